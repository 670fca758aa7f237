/*
 * Application subclass that builds one DataMgr over a Holder wrapping the application context in
 * onCreate, and hands it to any screen that calls getData.
 */
package jp.fenroto.evenhead.kodukai;

import android.app.Application;

import jp.fenroto.evenhead.kodukai.data.DataMgr;
import jp.fenroto.evenhead.kodukai.holder.Holder;

public class KodukaiApp extends Application {
    private DataMgr m_data;

    @Override
    public void onCreate() {
        super.onCreate();
        m_data = new DataMgr(new Holder(getApplicationContext()));
    }

    public DataMgr getData() {
        return m_data;
    }
}
