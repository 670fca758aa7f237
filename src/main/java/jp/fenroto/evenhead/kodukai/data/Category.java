/*
 * Immutable total for one category id, with getRate giving that total's share of an overall total.
 */
package jp.fenroto.evenhead.kodukai.data;

public class Category {
    private final int m_id;
    private final int m_total;

    public Category(int id, int total) {
        m_id = id;
        m_total = total;
    }

    public int getId() {
        return m_id;
    }
    public int getTotal() {
        return m_total;
    }

    /**
     * Result is a percentage, not a fraction; e.g. a category total of 2500 against a total of
     * 10000 gives 25.0.
     */
    public double getRate(int total) {
        return (double)m_total / total * 100.0;
    }
}
