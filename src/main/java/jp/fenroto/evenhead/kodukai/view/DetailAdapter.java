/*
 * Array adapter that fills one list row per entry with its date, description and amount.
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
import jp.fenroto.evenhead.kodukai.data.KodukaiData;

class DetailAdapter extends ArrayAdapter<KodukaiData> {
    DetailAdapter(Context context, List<KodukaiData> list) {
        super(context, R.layout.detail_list, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list passes one, and the layout is inflated only when
        // it does not.
        if (convertView == null) {
            // 行のLayoutを設定
            final LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.detail_list, parent, false);
        }

        final TextView date = convertView.findViewById(R.id.txt_dtl_date);
        final TextView description = convertView.findViewById(R.id.txt_dtl_description);
        final TextView price = convertView.findViewById(R.id.txt_dtl_price);

        // positionに応じたデータを設定
        final KodukaiData curr_data = getItem(position);
        // A null item leaves the row without new text.
        if (null == curr_data) {
            return convertView;
        }

        final Calendar datetime = curr_data.getDate();
        // Calendar.MONTH is zero-based, hence the +1, and nothing is zero-padded, so month index 0
        // and day 5 give "year/1/5".
        date.setText(datetime.get(Calendar.YEAR) + "/" +
                (datetime.get(Calendar.MONTH) + 1) + "/" +
                datetime.get(Calendar.DATE));
        description.setText(curr_data.getDescription());
        // "%,d" with Locale.JAPAN groups thousands with commas, e.g. 12345 becomes "12,345".
        price.setText(String.format(Locale.JAPAN, "%,d", curr_data.getPrice()));

        return convertView;
    }
}
