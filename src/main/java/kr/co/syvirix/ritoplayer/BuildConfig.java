package kr.co.syvirix.ritoplayer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "kr.co.syvirix.ritoplayer";
  public static final String BUILD_TYPE = "debug";
}
