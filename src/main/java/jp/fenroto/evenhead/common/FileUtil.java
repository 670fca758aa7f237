package jp.fenroto.evenhead.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * CSV records of the data files, and the strings of the binary definition file (MS932).
 */
public final class FileUtil {
    private static final Charset CHARSET = Charset.forName("MS932");

    private FileUtil() {
    }

    /**
     * Reads the next record, or null at the end. Quotes are taken off, a doubled quote inside
     * them is one quote, and a quoted field may hold commas and line breaks (given back as "\n").
     * Empty lines are skipped.
     */
    public static ArrayList<String> CsvRead(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        while (line != null && line.isEmpty()) {
            line = reader.readLine();
        }
        if (line == null) {
            return null;
        }

        ArrayList<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        int i = 0;
        while (true) {
            if (i == line.length()) {
                if (!quoted) {
                    break;
                }
                // the quoted field goes on in the next line
                String next = reader.readLine();
                if (next == null) {
                    break;
                }
                field.append('\n');
                line = next;
                i = 0;
                continue;
            }
            char c = line.charAt(i++);
            if (quoted) {
                if (c != '"') {
                    field.append(c);
                } else if (i < line.length() && line.charAt(i) == '"') {
                    field.append('"');
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }

    /**
     * Writes one record. fields[i] is put in quotes, with its quotes doubled, where quote[i] is
     * true. The record ends with CR LF unless isLast is true.
     */
    public static void CsvWrite(BufferedWriter writer, ArrayList<String> fields,
                                ArrayList<Boolean> quote, boolean isLast) throws IOException {
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                writer.write(',');
            }
            if (quote.get(i)) {
                writer.write('"' + fields.get(i).replace("\"", "\"\"") + '"');
            } else {
                writer.write(fields.get(i));
            }
        }
        if (!isLast) {
            writer.write("\r\n");
        }
    }

    /**
     * Reads a string of exactly length bytes. BufferUnderflowException when fewer remain.
     */
    public static String getFixString(ByteBuffer buf, int length) {
        byte[] bytes = new byte[length];
        buf.get(bytes);
        return new String(bytes, CHARSET);
    }

    /**
     * Reads a string given as its byte count, lengthFieldSize bytes big-endian, and its bytes.
     * BufferUnderflowException when the data ends early.
     */
    public static String getString(ByteBuffer buf, int lengthFieldSize) {
        int length = 0;
        for (int i = 0; i < lengthFieldSize; i++) {
            length = (length << 8) | (buf.get() & 0xff);
        }
        return getFixString(buf, length);
    }

    /**
     * The inverse of getString.
     */
    public static void writeString(DataOutputStream out, String s, int lengthFieldSize)
            throws IOException {
        byte[] bytes = s.getBytes(CHARSET);
        for (int i = lengthFieldSize - 1; i >= 0; i--) {
            out.write(bytes.length >>> (8 * i));
        }
        out.write(bytes);
    }
}
