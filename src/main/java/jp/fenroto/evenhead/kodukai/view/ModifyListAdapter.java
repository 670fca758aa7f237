/*
 * Adapter for the edit list, showing each entry's date, description, kind label, category name,
 * bank name and amount. The kind decides which cells are filled: a category for cash and automatic
 * kinds, a bank name for every kind except plain cash. Names are looked up through the data
 * manager given to the constructor.
 */
package jp.fenroto.evenhead.kodukai.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.fenroto.evenhead.kodukai.R;
import jp.fenroto.evenhead.kodukai.data.DataMgr;
import jp.fenroto.evenhead.kodukai.data.Kind;
import jp.fenroto.evenhead.kodukai.data.KodukaiData;

class ModifyListAdapter extends ArrayAdapter<KodukaiData> {
    private final DataMgr m_mgr;

    ModifyListAdapter(Context context, DataMgr manager, List<KodukaiData> list) {
        super(context, R.layout.modify_list_detail, list);
        m_mgr = manager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // 行のLayoutを設定
            final LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated only when the list passes no recycled row.
            convertView = inflater.inflate(R.layout.modify_list_detail, parent, false);
        }

        final TextView date = convertView.findViewById(R.id.txt_mod_date);
        final TextView description = convertView.findViewById(R.id.txt_mod_description);
        final TextView kind = convertView.findViewById(R.id.txt_mod_kind);
        final TextView category = convertView.findViewById(R.id.txt_mod_category);
        final TextView bank = convertView.findViewById(R.id.txt_mod_bank);
        final TextView price = convertView.findViewById(R.id.txt_mod_price);

        // positionに応じたデータを設定
        final KodukaiData curr_data = getItem(position);
        // A null item returns the row without filling it.
        if (null == curr_data) {
            return convertView;
        }

        final Calendar datetime = curr_data.getDate();
        date.setText(datetime.get(Calendar.YEAR) + "/" +
                (datetime.get(Calendar.MONTH) + 1) + "/" +
                datetime.get(Calendar.DATE));
        description.setText(curr_data.getDescription());

        final Kind k_kind = curr_data.getKind();
        String kind_string;
        // Each of the six named Kind values maps to a fixed label, and any other value gets an
        // empty label.
        switch (k_kind) {
            case KIND_CASH_IN:
                kind_string = "入金";
                break;
            case KIND_CASH_OUT:
                kind_string = "出金";
                break;
            case KIND_BANK_IN:
                kind_string = "預金預入";
                break;
            case KIND_BANK_OUT:
                kind_string = "預金引出";
                break;
            case KIND_ALL_IN:
                kind_string = "自動振込";
                break;
            case KIND_ALL_OUT:
                kind_string = "自動引出";
                break;
            default:
                kind_string = "";
                break;
        }
        kind.setText(kind_string);

        // Only cash and automatic kinds carry a category: in kinds use the in table and out kinds
        // the out table. For example KIND_ALL_OUT shows an out-category name, while KIND_BANK_IN
        // leaves the cell empty.
        if ((k_kind == Kind.KIND_CASH_IN) || (k_kind == Kind.KIND_ALL_IN)) {
            category.setText(m_mgr.getInCategoryName(curr_data.getCategory()));
        } else if ((k_kind == Kind.KIND_CASH_OUT) || (k_kind == Kind.KIND_ALL_OUT)) {
            category.setText(m_mgr.getOutCategoryName(curr_data.getCategory()));
        } else {
            // Emptied explicitly so that a recycled row doesn't keep an earlier category.
            category.setText("");
        }

        // Plain cash entries clear the bank cell, and every other kind, including ones that fall
        // to the default label, shows a bank name looked up from the entry's bank number.
        if ((k_kind == Kind.KIND_CASH_IN) || (k_kind == Kind.KIND_CASH_OUT)) {
            bank.setText("");
        } else {
            bank.setText(m_mgr.getBankName(curr_data.getBank()));
        }
        // The amount is shown as stored with comma grouping, and the kind label shows which
        // direction it goes.
        price.setText(String.format(Locale.JAPAN, "%,d", curr_data.getPrice()));

        return convertView;
    }
}
