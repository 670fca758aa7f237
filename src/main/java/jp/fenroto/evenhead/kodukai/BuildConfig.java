package jp.fenroto.evenhead.kodukai;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.fenroto.evenhead.kodukai";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.32.00";
  public static final int VERSION_CODE = 13200;
  // Fields from default config.
  public static final long BUILD_TIME = 1729584452061L;
}
