/*
 * Immutable pair of a bank's numeric id and its display name; AmountOnHandAdapter draws one row
 * per Bank and looks up its balance by this id.
 */
package jp.fenroto.evenhead.kodukai.data;

public class Bank {
    private final int m_id;
    private final String m_name;

    public Bank(int id, String name) {
        m_id = id;
        m_name = name;
    }

    public int getId() {
        return m_id;
    }
    public String getName() {
        return m_name;
    }
}
