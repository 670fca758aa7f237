/*
 * Income and expense totals that either start at zero and grow through addTotal, or are read back
 * from a ByteBuffer by load. load reads two ints, income first and then expense, and moves the
 * buffer on by eight bytes.
 */
package jp.fenroto.evenhead.kodukai.data;

import java.nio.ByteBuffer;

public class Total {
    private int m_in_total;
    private int m_out_total;

    Total() {
        m_in_total = 0;
        m_out_total = 0;
    }

    private Total(int in_total, int out_total) {
        m_in_total = in_total;
        m_out_total = out_total;
    }

    /**
     * Reads the two ints at the buffer's current position in that order; e.g. stored values 1200
     * then 300 give in=1200 and out=300.
     */
    static Total load(ByteBuffer buf, int ver) {
        int in = buf.getInt();
        int out = buf.getInt();
        return new Total(in, out);
    }

    /**
     * Adds each amount to its own running total; int sums wrap around on overflow.
     */
    void addTotal(int in_total, int out_total) {
        m_in_total += in_total;
        m_out_total += out_total;
    }

    public int getInTotal() {
        return m_in_total;
    }

    public int getOutTotal() {
        return m_out_total;
    }
}
