package ru.daltalio.reader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.daltalio.reader";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "0.6.0";
  public static final boolean PUSH_CONFIGURED = true;
  public static final String RUSTORE_PROJECT_ID = "YOUR_RUSTORE_PROJECT_ID";
}
