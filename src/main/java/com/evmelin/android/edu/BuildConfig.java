package com.evmelin.android.edu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evmelin.android.edu.tjsnkxx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tjsnkxx";
  public static final int VERSION_CODE = 416;
  public static final String VERSION_NAME = "1.1.416";
}
