package com.evtenia.okhttp3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final java.lang.String APPLICATION_ID = "com.evtenia.okhttp3";
  public static final java.lang.String BUILD_TYPE = "release";
  public static final java.lang.String FLAVOR = "thin";
  public static final int VERSION_CODE = 943;
  public static final java.lang.String VERSION_NAME = "3.2.43";
  public static final java.lang.String BUILD_TIME = "2018-07-16T13:36:05Z";
  public static final java.lang.String GIT_SHA = "cf371dee";
}
