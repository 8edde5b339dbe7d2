package tv.melnolia.android;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tv.melnolia.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "melnolia";
  public static final int VERSION_CODE = 10502;
  public static final String VERSION_NAME = "1.5.2";
}
