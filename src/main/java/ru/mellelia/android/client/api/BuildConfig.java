package ru.mellelia.android.client.api;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.mellelia.android.client.api";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String BASE_URL = "https://m.cab-service.example/service-json/1/SERVICE_KEY_PLACEHOLDER/";
  public static final boolean DEBUG_MODE = false;
  public static final String GIT_COMMIT = "20358d8";
  public static final String GEO_URL = "http://geo.cab-service.example/seek/";
}
