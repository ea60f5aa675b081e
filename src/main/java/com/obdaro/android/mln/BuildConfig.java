package com.obdaro.android.mln;

public final class BuildConfig {
  /** This build is the test app, which offers the debug menu. */
  public static final boolean TEST_MODE = true;
  public static final String VERSION_NAME = "4.35.1.1";
}
