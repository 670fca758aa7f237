/*
 * Adapter over DataMgr's bank list that draws each bank's name and its balance with thousands
 * separators. The balance is asked from DataMgr by bank id each time a row is drawn. A recycled
 * row is reused when the list view passes one, and a new one is inflated otherwise.
 */
package jp.fenroto.evenhead.kodukai.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Locale;

import jp.fenroto.evenhead.kodukai.R;
import jp.fenroto.evenhead.kodukai.data.Bank;
import jp.fenroto.evenhead.kodukai.data.DataMgr;

class AmountOnHandAdapter extends ArrayAdapter<Bank> {
    private final DataMgr m_mgr;

    AmountOnHandAdapter(Context context, DataMgr mgr) {
        // The bank list is taken once here, but balances are not cached, so each redraw shows
        // DataMgr's current figure.
        super(context, R.layout.aoh_bank_list, mgr.getBankList());
        m_mgr = mgr;
    }

    @Override
    public View getView(int pos, View cv, ViewGroup pvg) {
        View retv = cv;
        if (retv == null) {
            // 新しくViewを生成する
            LayoutInflater vi;
            vi = (LayoutInflater)pvg.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            retv = vi.inflate(R.layout.aoh_bank_list, pvg, false);
        }

        TextView name = retv.findViewById(R.id.txt_bank_name);
        TextView money = retv.findViewById(R.id.txt_bank_money);

        Bank bank = getItem(pos);

        // Both branches set every field, because a recycled row still holds the previous bank's
        // text.
        if (bank != null) {
            // ListViewで表示する文字列を設定する
            name.setText(bank.getName());
            // E.g. a balance of 1234567 is shown as 1,234,567.
            money.setText(String.format(Locale.JAPAN, "%,d", m_mgr.getBankTotal(bank.getId())));

        } else {
            // 表示する文字列をクリアする
            name.setText("");
            money.setText("0");
        }
        return retv;
    }
}
