/*
 * One ledger entry holding its date, description, kind, bank and category ids and price, plus a
 * running remainder that is set after construction. The id-less constructor leaves the id at 0,
 * while the other stores a given id. BankListAdapter reads these fields to draw a row: the price
 * goes in the income or expense column according to isRevenue, and the stored remainder is shown
 * beside it.
 */
package jp.fenroto.evenhead.kodukai.data;

import java.util.Calendar;

public class KodukaiData {
    /**
     * Not final, because the id-less constructor never assigns it and it keeps the default 0.
     */
    private int m_id;
    private final Calendar m_date;
    private final String m_description;
    private final Kind m_kind;
    private final int m_bank;
    private final int m_category;
    private final int m_price;
    /**
     * Running balance after this entry; neither constructor sets it, so it reads 0 until
     * setRemainder is called.
     */
    private int m_remainder;

    public KodukaiData(Calendar date, String description, Kind kind, int bank, int category, int price) {
        m_date = date;
        m_description = description;
        m_kind = kind;
        m_bank = bank;
        m_category = category;
        m_price = price;
    }

    public KodukaiData(int id, Calendar date, String description, Kind kind, int bank, int category, int price) {
        m_id = id;
        m_date = date;
        m_description = description;
        m_kind = kind;
        m_bank = bank;
        m_category = category;
        m_price = price;
    }

    public void setRemainder(int remainder) {
        m_remainder = remainder;
    }

    public int getId() {
        return m_id;
    }
    /**
     * Returns the stored Calendar object itself, so a caller that changes it changes this entry's
     * date.
     */
    public Calendar getDate() {
        return m_date;
    }
    public String getDescription() {
        return m_description;
    }
    public Kind getKind() {
        return m_kind;
    }
    /**
     * True only for CASH_IN, BANK_IN and ALL_IN; every OUT kind gives false.
     */
    public boolean isRevenue() {
        return (m_kind == Kind.KIND_CASH_IN ||
                m_kind == Kind.KIND_BANK_IN ||
                m_kind == Kind.KIND_ALL_IN);
    }
    public int getCategory() {
        return m_category;
    }
    public int getBank() {
        return m_bank;
    }
    public int getPrice() {
        return m_price;
    }
    public int getRemainder() {
        return m_remainder;
    }
}
