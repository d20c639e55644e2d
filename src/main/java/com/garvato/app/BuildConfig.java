package com.garvato.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.garvato.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.2.1";
  public static final int VERSION_CODE = 2026120401;
  public static final boolean ENABLE_APP_UPDATES = true;
  public static final boolean LEGACY_MIGRATION_BRIDGE = false;
  public static final String UPDATE_MANIFEST_NAME = "latest-garvato.json";
}
