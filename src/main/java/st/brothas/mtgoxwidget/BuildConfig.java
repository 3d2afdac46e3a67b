package st.brothas.mtgoxwidget;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "st.brothas.mtgoxwidget";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 242;
  public static final String VERSION_NAME = "1.8.86";
}
