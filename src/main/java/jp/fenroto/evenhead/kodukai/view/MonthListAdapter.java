/*
 * Adapter for the monthly summary list. Each row shows a month label, the month's income and
 * expense totals, and their difference, all formatted with comma grouping.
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
import jp.fenroto.evenhead.kodukai.data.MonthData;

class MonthListAdapter extends ArrayAdapter<MonthData> {
    MonthListAdapter(Context context, List<MonthData> list) {
        super(context, R.layout.month_list_detail, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and the layout is inflated only when none is passed.
        if (convertView == null) {
            // 行のLayoutを設定
            final LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.month_list_detail, parent, false);
        }

        final TextView month = convertView.findViewById(R.id.txt_month);
        final TextView in = convertView.findViewById(R.id.txt_month_in);
        final TextView out = convertView.findViewById(R.id.txt_month_out);
        final TextView remainder = convertView.findViewById(R.id.txt_month_remainder);

        // positionに応じたデータを設定
        final MonthData curr_data = getItem(position);
        // A null item returns the row without new text.
        if (null == curr_data) {
            return convertView;
        }

        // The month value is shown as stored, followed by a fixed suffix.
        month.setText(curr_data.getMonth() + "月分合計");
        final int in_total = curr_data.getInTotal();
        final int out_total = curr_data.getOutTotal();
        in.setText(String.format(Locale.JAPAN, "%,d", in_total));
        out.setText(String.format(Locale.JAPAN, "%,d", out_total));
        // The remainder is worked out here: income 30000 and expense 12500 show "30,000", "12,500"
        // and "17,500", and a larger expense gives a negative figure with a minus sign.
        remainder.setText(String.format(Locale.JAPAN, "%,d", in_total - out_total));

        return convertView;
    }
}
