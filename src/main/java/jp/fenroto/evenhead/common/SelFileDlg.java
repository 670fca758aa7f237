package jp.fenroto.evenhead.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.fenroto.evenhead.kodukai.R;

/**
 * Folder chooser on the file system. It starts at the file:// Uri in the SelFileIntentFile
 * extra (the external storage when there is none) and returns the chosen folder's file:// Uri
 * under the same key. Back and キャンセル return RESULT_CANCELED.
 */
public class SelFileDlg extends Activity {
    /**
     * What is chosen; passed in the SelFileIntentMode extra.
     */
    public enum FMODE {
        FOLDER
    }

    private static final String KEY_CURRENT = "current folder";
    private static final String PARENT_LABEL = "..";

    private File m_current;
    /** The folders of the list, in list order; the first is the parent when there is one. */
    private final ArrayList<File> m_entries = new ArrayList<>();

    private TextView m_txt_path;
    private ListView m_lv_files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sel_file_dlg);
        // Back finishes with this result.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        // FOLDER is the only mode: only folders are listed, and one of them is chosen.
        FMODE mode = (FMODE) DeprecationClass.getSerializable(intent,
                getString(R.string.SelFileIntentMode));
        if (mode == FMODE.FOLDER) {
            setTitle("フォルダ選択");
        }

        m_txt_path = (TextView) findViewById(R.id.txt_sel_path);
        m_lv_files = (ListView) findViewById(R.id.lv_sel_files);
        m_lv_files.setOnItemClickListener(new OnEntry());
        findViewById(R.id.btn_sel_ok).setOnClickListener(new OnOk());
        findViewById(R.id.btn_sel_cancel).setOnClickListener(new OnCancel());

        File start = null;
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString(KEY_CURRENT);
            if (path != null) {
                start = new File(path);
            }
        } else {
            Uri uri = DeprecationClass.getUri(intent, getString(R.string.SelFileIntentFile));
            if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
                start = new File(uri.getPath());
            }
        }
        if (start == null) {
            start = Environment.getExternalStorageDirectory();
        }
        // A folder that has gone is replaced by its nearest existing parent.
        while (start != null && !start.isDirectory()) {
            start = start.getParentFile();
        }
        if (start == null) {
            start = new File("/");
        }
        showFolder(start);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CURRENT, m_current.getAbsolutePath());
    }

    /**
     * Shows the folder: its path, ".." when it has a parent, then its subfolders by name.
     */
    private void showFolder(File folder) {
        m_current = folder;
        m_entries.clear();
        ArrayList<String> labels = new ArrayList<>();

        File parent = folder.getParentFile();
        if (parent != null) {
            m_entries.add(parent);
            labels.add(PARENT_LABEL);
        }
        ArrayList<File> folders = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    folders.add(child);
                }
            }
        }
        Collections.sort(folders, new ByName());
        for (File child : folders) {
            m_entries.add(child);
            labels.add(child.getName());
        }

        m_txt_path.setText(folder.getAbsolutePath());
        m_lv_files.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                labels));
    }

    private static class ByName implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            int result = a.getName().compareToIgnoreCase(b.getName());
            return result != 0 ? result : a.getName().compareTo(b.getName());
        }
    }

    private class OnEntry implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showFolder(m_entries.get(position));
        }
    }

    private class OnOk implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent data = new Intent();
            data.putExtra(getString(R.string.SelFileIntentFile), Uri.fromFile(m_current));
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private class OnCancel implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
