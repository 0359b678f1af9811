package kz.prilano.VTalk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kz.prilano.VTalk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "itys";
  public static final int VERSION_CODE = 162;
  public static final String VERSION_NAME = "3.1.7";
}
