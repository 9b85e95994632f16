package com.elbetec.praxis_app;

// Fields from build type: release
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.elbetec.praxis_app.uin";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "uin";

  public static final int VERSION_CODE = 10018;

  public static final String VERSION_NAME = "3.2.10018";
}
