/*
 * Shared names and limits for the growth module: three module names, four timeouts in
 * milliseconds, and the asset file names the bundle manager reads for the packaged bundle and its
 * version.
 */
package com.ralrano.rn.growth.config;

public final class GrowthConstants {
  private GrowthConstants() {}

  public static final String MODULE_NAME = "growth";
  public static final String NATIVE_MODULE_NAME = "AviaGrowthModule";
  public static final String EMITTER_MODULE_NAME = "AviaGrowthDataEmitter";
  public static final long LAUNCH_TIMEOUT_MS = 10_000L;
  public static final long HAS_ACTIVITY_TIMEOUT_MS = 18_000L;
  public static final long OPEN_ACK_TIMEOUT_MS = 5_000L;
  public static final long CLOSE_REQUEST_TIMEOUT_MS = 3_000L;
  public static final String BUNDLE_ASSET_NAME = "growth.android.bundle";
  public static final String BUNDLE_CONFIG_NAME = "growth.config.json";
}
