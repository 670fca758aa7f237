package jp.fenroto.evenhead.common;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A data folder, or a file in it, addressed by a file:// Uri.
 */
public class FileContract {
    private final File m_file;

    private FileContract(File file) {
        m_file = file;
    }

    public static FileContract getInstance(Context context, Uri uri) {
        return new FileContract(new File(uri.getPath()));
    }

    public Uri getUri() {
        return Uri.fromFile(m_file);
    }

    /**
     * The Uri string, which Holder stores and parses back.
     */
    @Override
    public String toString() {
        return getUri().toString();
    }

    public String getDisplayPath() {
        return m_file.getAbsolutePath();
    }

    /**
     * The file of that name in this folder, or null when there is none.
     */
    public FileContract findFile(String name) {
        File file = new File(m_file, name);
        return file.isFile() ? new FileContract(file) : null;
    }

    /**
     * Creates an empty file of exactly that name in this folder. A failure shows when the file is
     * opened.
     */
    public FileContract createFile(String name) {
        File file = new File(m_file, name);
        try {
            new FileOutputStream(file).close();
        } catch (IOException e) {
            // openOutputStream reports it
        }
        return new FileContract(file);
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(m_file);
    }

    /**
     * Opens the file for writing from its start; the old contents go.
     */
    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(m_file);
    }

    public boolean delete() {
        return m_file.delete();
    }

    public boolean renameTo(String newName) {
        return m_file.renameTo(new File(m_file.getParentFile(), newName));
    }
}
