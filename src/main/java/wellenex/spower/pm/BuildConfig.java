package wellenex.spower.pm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "wellenex.spower.pm";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9000;
  public static final String VERSION_NAME = "0.9.0";
}
