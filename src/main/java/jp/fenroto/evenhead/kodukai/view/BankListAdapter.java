/*
 * Adapter that draws ledger entries as rows of date, description, income or expense amount, and
 * remainder. The amount goes in the income column when isRevenue is true and in the expense column
 * otherwise, with the other column blanked. The remainder shown is whatever setRemainder stored,
 * so the caller has to fill it in before the rows are shown.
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

class BankListAdapter extends ArrayAdapter<KodukaiData> {

    BankListAdapter(Context context, List<KodukaiData> kList) {
        super(context, R.layout.bank_list_detail, kList);
    }

    @Override
    public View getView(int pos, View cv, ViewGroup pvg) {
        View retv = cv;
        // The recycled row is reused when the list view gives one; only a missing row is inflated.
        if (retv == null) {
            // 新しくViewを生成する
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            retv = vi.inflate(R.layout.bank_list_detail, pvg, false);
        }

        TextView date = retv.findViewById(R.id.txt_bank_date);
        TextView description = retv.findViewById(R.id.txt_bank_description);
        TextView in = retv.findViewById(R.id.txt_bank_in);
        TextView out = retv.findViewById(R.id.txt_bank_out);
        TextView remainder = retv.findViewById(R.id.txt_bank_remainder);

        KodukaiData kData = getItem(pos);
        // For a null item the row is returned without setting any field.
        if (kData == null) {
            return retv;
        }

        Calendar cal = kData.getDate();
        // Calendar months count from 0, hence the +1; e.g. month index 2 and day 5 show as
        // year/3/5, with no zero padding.
        date.setText(cal.get(Calendar.YEAR) + "/" +
                (cal.get(Calendar.MONTH) + 1) + "/" +
                cal.get(Calendar.DAY_OF_MONTH));
        description.setText(kData.getDescription());
        // Only one amount column is filled; the other is set to empty so a recycled row keeps no
        // old figure.
        if (kData.isRevenue()) {
            in.setText(String.format(Locale.JAPAN, "%,d", kData.getPrice()));
            out.setText("");
        } else {
            in.setText("");
            out.setText(String.format(Locale.JAPAN, "%,d", kData.getPrice()));
        }
        remainder.setText(String.format(Locale.JAPAN, "%,d", kData.getRemainder()));
        return retv;
    }
}
