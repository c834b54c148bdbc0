package br.com.taltabex.muaway.game;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.taltabex.muaway.game";
  public static final String BUILD_TYPE = "release_standalone";
  public static final String FLAVOR = "Default";
  public static final int VERSION_CODE = 3075;
  public static final String VERSION_NAME = "3.4.34";
  public static final String APP_SCHEME = "muaway-game-default";
}
