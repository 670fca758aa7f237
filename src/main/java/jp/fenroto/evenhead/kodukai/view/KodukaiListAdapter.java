/*
 * Adapter for the main transaction list. Each row shows the date, description, category name, the
 * amount in either the income or the expense column, and the remainder. Category names come from
 * the data manager passed to the constructor, using the in or out table depending on whether the
 * entry is revenue.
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
import jp.fenroto.evenhead.kodukai.data.KodukaiData;

class KodukaiListAdapter extends ArrayAdapter<KodukaiData> {
    private final DataMgr m_mgr;

    KodukaiListAdapter(Context context, DataMgr manager, List<KodukaiData> list) {
        super(context, R.layout.list_detail, list);
        m_mgr = manager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // 行のLayoutを設定
            final LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_detail, parent, false);
        }

        final TextView date = convertView.findViewById(R.id.txt_date);
        final TextView description = convertView.findViewById(R.id.txt_description);
        final TextView category = convertView.findViewById(R.id.txt_category);
        final TextView in = convertView.findViewById(R.id.txt_in);
        final TextView out = convertView.findViewById(R.id.txt_out);
        final TextView remainder = convertView.findViewById(R.id.txt_remainder);

        // positionに応じたデータを設定
        final KodukaiData curr_data = getItem(position);
        if (null == curr_data) {
            return convertView;
        }

        final Calendar datetime = curr_data.getDate();
        // The +1 turns the zero-based Calendar month into the shown month number, and there is no
        // zero padding.
        date.setText(datetime.get(Calendar.YEAR) + "/" +
                (datetime.get(Calendar.MONTH) + 1) + "/" +
                datetime.get(Calendar.DATE));
        description.setText(curr_data.getDescription());

        // Both amount columns are set on every call, one filled and one emptied, because a
        // recycled row may still hold the other column's text from an earlier entry.
        if (curr_data.isRevenue()) {
            // A category number is looked up in the table for the entry's direction, because the
            // in and out tables are separate.
            category.setText(m_mgr.getInCategoryName(curr_data.getCategory()));
            in.setText(String.format(Locale.JAPAN, "%,d", curr_data.getPrice()));
            out.setText("");
        } else {
            category.setText(m_mgr.getOutCategoryName(curr_data.getCategory()));
            in.setText("");
            out.setText(String.format(Locale.JAPAN, "%,d", curr_data.getPrice()));
        }
        // The remainder is read from the entry as stored, not computed here, and is shown for
        // income and expense rows alike.
        remainder.setText(String.format(Locale.JAPAN, "%,d", curr_data.getRemainder()));

        return convertView;
    }
}
