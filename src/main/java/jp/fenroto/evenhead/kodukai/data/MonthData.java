/*
 * Immutable income and expense totals for one month; its package-private constructor means only
 * data-package code builds them.
 */
package jp.fenroto.evenhead.kodukai.data;

public class MonthData {
    private final int m_month;
    private final int m_in_total;
    private final int m_out_total;

    MonthData(int month, int in_total, int out_total) {
        m_month = month;
        m_in_total = in_total;
        m_out_total = out_total;
    }

    public int getMonth() {
        return m_month;
    }
    public int getInTotal() {
        return m_in_total;
    }
    public int getOutTotal() {
        return m_out_total;
    }
}
