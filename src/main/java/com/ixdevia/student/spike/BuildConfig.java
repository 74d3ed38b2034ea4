package com.ixdevia.student.spike;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixdevia.student.spike";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 65;
  public static final String VERSION_NAME = "0.29.5";
  public static final String STUDENT_API_URL = "https://api.student-backend.example";
  public static final boolean FIREBASE_CONFIGURED = true;
}
