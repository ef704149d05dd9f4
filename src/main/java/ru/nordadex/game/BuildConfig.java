package ru.nordadex.game;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.nordadex.game";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 81;
  public static final String VERSION_NAME = "0.9.70";
}
