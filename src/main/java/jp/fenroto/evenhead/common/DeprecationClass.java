package jp.fenroto.evenhead.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.Serializable;

/**
 * Getters of Intent extras and Bundle values whose untyped forms are deprecated since API 33.
 * The typed forms are used only above API 33, where they work reliably. Each returns null when
 * the value is missing.
 */
@SuppressWarnings("deprecation")
public final class DeprecationClass {
    private DeprecationClass() {
    }

    public static Uri getUri(Intent intent, String key) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(key, Uri.class);
        }
        return intent.getParcelableExtra(key);
    }

    public static Uri getUri(Bundle bundle, String key) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            return bundle.getParcelable(key, Uri.class);
        }
        return bundle.getParcelable(key);
    }

    public static Serializable getSerializable(Intent intent, String key) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            return intent.getSerializableExtra(key, Serializable.class);
        }
        return intent.getSerializableExtra(key);
    }

    public static Serializable getSerializable(Bundle bundle, String key) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            return bundle.getSerializable(key, Serializable.class);
        }
        return bundle.getSerializable(key);
    }
}
