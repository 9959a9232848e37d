package com.synomex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gwcc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "GWCC";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
  public static final String SENDER_ID = "YOUR_SENDER_ID";
  public static final int APP_DEFAULT_THEME = 2;
  public static final String DB_NAME = "gwcc";
  public static final int DB_VERSION = 36;
  public static final String DOMAIN_NAME = "platform.example";
  public static final String AUTHORITY = "com.gwcc.database";
  public static final boolean IS_DEFAULT_USER_LOGIN = false;
  public static final boolean IS_HIDE_FILE_SECTION = true;
  public static final boolean IS_HIDE_NOTE = true;
  public static final boolean IS_HIDE_POST = true;
  public static final String APP_URL_CONTENT_TYPE = "https://apps.platform.example";
  public static final String DEFAULT_TEMPLATE_SUB_DOMAIN = "sampletemplate";
  public static final String REST_API_HOST = "https://api.platform.example";
  public static final String APP_FILE_HOST = "https://appfiles.platform.example";
  public static final String SOCKET_HOST = "https://socket.platform.example";
  public static final String FILE_HOST = "https://files.platform.example";
  public static final String INTEGRATION_HOST = "https://integration.platform.example";
  public static final String COFIG_REST_API_HOST = "https://api.platform.example";
  public static final String ELASTIC_SEARCH_HOST = "https://login.platform.example";
}
