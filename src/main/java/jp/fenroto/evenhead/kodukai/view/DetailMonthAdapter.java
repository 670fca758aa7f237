/*
 * Array adapter that shows one row per monthly category total, as a month label and the formatted
 * sum.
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
import jp.fenroto.evenhead.kodukai.data.CategoryMonthData;

class DetailMonthAdapter extends ArrayAdapter<CategoryMonthData> {
    DetailMonthAdapter(Context context, List<CategoryMonthData> list) {
        super(context, R.layout.detail_month_list, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout is inflated only when no recycled row is passed in.
        if (convertView == null) {
            // 行のLayoutを設定
            final LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.detail_month_list, parent, false);
        }

        final TextView description = convertView.findViewById(R.id.txt_dtl_ml_description);
        final TextView price = convertView.findViewById(R.id.txt_dtl_ml_price);

        // positionに応じたデータを設定
        final CategoryMonthData curr_data = getItem(position);
        // A null item returns the row unchanged.
        if (null == curr_data) {
            return convertView;
        }

        // getMonth() is shown as stored, without the +1 used for Calendar months, and followed by
        // a fixed suffix; a value of 4 shows as "4" with the suffix.
        description.setText(curr_data.getMonth() + "月分合計");
        // The total gets comma grouping, e.g. 120000 becomes "120,000".
        price.setText(String.format(Locale.JAPAN, "%,d", curr_data.getTotal()));

        return convertView;
    }
}
