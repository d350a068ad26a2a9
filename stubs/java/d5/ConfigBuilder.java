// Stand-in for the hot-update client's config builder: collects the module, device id, retry
// count and debug flag that a5.HotUpdater.init takes.
package d5;

public final class ConfigBuilder {
  /** The settings a5.HotUpdater works with. */
  public record Config(String module, String deviceId, int retryCount, boolean debug) {}

  private String module = "default";
  private String deviceId;
  private int retryCount;
  private boolean debug;

  public static ConfigBuilder builder() {
    return new ConfigBuilder();
  }

  public ConfigBuilder setModule(String module) {
    this.module = module;
    return this;
  }

  public ConfigBuilder setDeviceId(String deviceId) {
    this.deviceId = deviceId;
    return this;
  }

  public ConfigBuilder setRetryCount(int retryCount) {
    this.retryCount = Math.max(0, retryCount);
    return this;
  }

  public ConfigBuilder setDebug(boolean debug) {
    this.debug = debug;
    return this;
  }

  public Config build() {
    return new Config(module, deviceId, retryCount, debug);
  }
}
