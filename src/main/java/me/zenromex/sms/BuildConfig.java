package me.zenromex.sms;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "me.zenromex.sms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "umovmesms";
  public static final int VERSION_CODE = 206;
  public static final String VERSION_NAME = "02.06";
}
