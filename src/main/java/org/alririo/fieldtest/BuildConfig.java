package org.alririo.fieldtest;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.alririo.fieldtest";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEVICE_ENROLLMENT = true;
  public static final boolean LOCAL_NO_DEVICE_AUTH = false;
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.1.2";
}
