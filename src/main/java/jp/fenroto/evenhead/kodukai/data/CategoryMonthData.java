/*
 * Immutable total for one month; its constructor is package-private, so only code in the data
 * package creates these.
 */
package jp.fenroto.evenhead.kodukai.data;

public class CategoryMonthData {
    private final int m_month;
    private final int m_total;

    CategoryMonthData(int month, int total) {
        m_month = month;
        m_total = total;
    }

    public int getMonth() {
        return m_month;
    }
    public int getTotal() {
        return m_total;
    }
}
