package biz.evvimex.vncmail;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "biz.evvimex.vncmail";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10540;
  public static final String VERSION_NAME = "3.0.5.7379";
}
