/*
 * Lookup probe whose equals matches any KodukaiData with the same id, so it can be passed to list
 * lookups that call the argument's equals.
 */
package jp.fenroto.evenhead.kodukai.data;

public class ChkKodukaiData {
    private final int m_id;

    public ChkKodukaiData(int id) {
        m_id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj.getClass() != KodukaiData.class) {
            return false;
        }
        KodukaiData data = (KodukaiData)obj;
        if (data.getId() == m_id) {
            return true;
        }
        return false;
    }
}
