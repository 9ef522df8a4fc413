package net.cysadex.android.softphone;

/*
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.cysadex.triplet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "triplet";
  public static final int VERSION_CODE = 155;
  public static final String VERSION_NAME = "1.1.17";
}
