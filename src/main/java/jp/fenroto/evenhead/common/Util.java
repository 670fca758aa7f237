package jp.fenroto.evenhead.common;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns Serializable objects into text for the shared preferences and back.
 */
public final class Util {
    private Util() {
    }

    /**
     * Java serialization in Base64. A null object gives a text that reads back as null.
     */
    public static String SerializableToBase64(Serializable obj) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream stream = new ObjectOutputStream(bytes);
            stream.writeObject(obj);
            stream.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The inverse of SerializableToBase64; null for an empty or unreadable text.
     */
    public static Serializable SerializableFromBase64(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            ObjectInputStream stream = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            Serializable obj = (Serializable) stream.readObject();
            stream.close();
            return obj;
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}
