package ru.mellelia.android.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.mellelia.android.client.vezettaxi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vezettaxi";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "2.05";
  public static final String BASE_URL = "https://m.cab-service.example/service-json/8/SERVICE_KEY_PLACEHOLDER/";
  public static final String YANDEX_API_KEY = "YANDEX_API_KEY_PLACEHOLDER";
  public static final String SUPPORT_EMAIL = "bugs@cab-service.example";
  public static final boolean ACTIVATIONS = false;
}
