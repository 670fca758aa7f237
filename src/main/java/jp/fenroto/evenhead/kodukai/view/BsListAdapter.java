/*
 * Adapter that lists either income or expense categories, as chosen at construction. Each row
 * shows the category's name from DataMgr, its total, and its share of a fixed overall total as a
 * percentage with two decimals. The flag picks which DataMgr name lookup the id goes through, so
 * the ids must come from the matching side.
 */
package jp.fenroto.evenhead.kodukai.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import jp.fenroto.evenhead.kodukai.R;
import jp.fenroto.evenhead.kodukai.data.Category;
import jp.fenroto.evenhead.kodukai.data.DataMgr;

class BsListAdapter extends ArrayAdapter<Category> {
    private final boolean m_is_income;
    /**
     * Denominator for every row's rate, fixed at construction; rows never add up their own totals.
     */
    private final int m_total;
    private final DataMgr m_mgr;

    BsListAdapter(Context context, List<Category> category_list, boolean is_income, int total, DataMgr mgr) {
        super(context, R.layout.bs_list, category_list);
        m_is_income = is_income;
        m_total = total;
        m_mgr = mgr;
    }

    @Override
    public View getView(int pos, View cv, ViewGroup pvg) {
        View retv = cv;
        if (retv == null) {
            // 新しくViewを生成する
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            retv = vi.inflate(R.layout.bs_list, pvg, false);
        }

        TextView category = retv.findViewById(R.id.txt_bs_category);
        TextView money = retv.findViewById(R.id.txt_bs_money);
        TextView rate = retv.findViewById(R.id.txt_bs_rate);

        Category ca_data = getItem(pos);
        if (ca_data == null) {
            return retv;
        }

        // The income flag picks whether the id is looked up among income or expense category
        // names.
        if (m_is_income) {
            category.setText(m_mgr.getInCategoryName(ca_data.getId()));
        } else {
            category.setText(m_mgr.getOutCategoryName(ca_data.getId()));
        }
        money.setText(String.format(Locale.JAPAN, "%,d", ca_data.getTotal()));
        // E.g. 2500 against a total of 12000 gives 20.8333, which %.2f shows as 20.83.
        rate.setText(String.format(Locale.JAPAN, "%.2f", ca_data.getRate(m_total)));
        return retv;
    }
}
