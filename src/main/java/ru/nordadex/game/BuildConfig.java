package ru.nordadex.game;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.nordadex.game";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 81;
  public static final String VERSION_NAME = "0.9.70";
  // Development key for AppMetrica (it must be UUID-shaped); a release build puts its own here.
  public static final String APPMETRICA_API_KEY = "00000000-0000-4000-8000-000000000000";
}
