/*
 * Holds the host app's settings for the growth module as non-null strings, two flags and an opaque
 * JSON map. fromJson and toJson map fields to JSON keys, some renamed, environment as "env" and
 * language as "lang". Setters turn null into "", and every path into or out of extra copies it, so
 * callers cannot change a config's extra afterwards. validate reports the first blank required
 * field or an unknown environment.
 */
package com.ralrano.rn.growth.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GrowthConfig {

  /**
   * Numeric prefixes of validate's error strings, e.g. "1001: appId is required".
   */
  public static final int ERROR_MISSING_FIELD = 1001;
  public static final int ERROR_INVALID_ENVIRONMENT = 1002;

  private @NonNull String appId = "";
  private @NonNull String accessKey = "";
  private @NonNull String sourceFlag = "";
  /**
   * Same default fromJson uses when "env" is absent; validate accepts only prod, test or sandbox.
   */
  private @NonNull String environment = "prod";
  private @NonNull String language = "en-US";
  private @NonNull String deviceId = "";
  private @NonNull String uniqueDeviceId = "";
  private @NonNull String countryCode = "";
  private @NonNull String appVersion = "";
  private @NonNull String cpCode = "";
  private @NonNull String deviceInfo = "";
  private @NonNull String channelId = "";
  private boolean enableDebug = false;
  /**
   * Defaults to true; toJson does not write it, so copy sets it by hand.
   */
  private boolean enableHotUpdate = true;
  private @NonNull JSONObject extra = new JSONObject();

  @NonNull
  private static JSONObject copyJson(@Nullable JSONObject source) {
    JSONObject target = new JSONObject();
    if (source == null) {
      return target;
    }
    try {
      for (Iterator<String> it = source.keys(); it.hasNext(); ) {
        String key = it.next();
        target.put(key, source.opt(key));
      }
    } catch (JSONException ignored) {
    }
    return target;
  }

  @NonNull
  public static GrowthConfig fromJson(@Nullable JSONObject json) {
    GrowthConfig config = new GrowthConfig();
    // A null input gives an all-default config, which validate rejects for the blank appId.
    if (json == null) return config;
    config.appId = json.optString("appId", "");
    config.accessKey = json.optString("accessKey", "");
    config.sourceFlag = json.optString("sourceFlag", "");
    config.environment = json.optString("env", "prod");
    config.language = json.optString("lang", "en-US");
    config.deviceId = json.optString("deviceId", "");
    config.uniqueDeviceId = json.optString("uniqueDeviceId", "");
    config.countryCode = json.optString("countryCode", "");
    config.appVersion = json.optString("appVersion", "");
    config.cpCode = json.optString("cpCode", "");
    config.deviceInfo = json.optString("deviceInfo", "");
    config.channelId = json.optString("channelId", "");
    config.enableDebug = json.optBoolean("enableDebug", false);
    config.enableHotUpdate = json.optBoolean("enableHotUpdate", true);
    // Reads extra only from a nested "extra" object; other top-level keys that are not fields are
    // dropped.
    config.extra = copyJson(json.optJSONObject("extra"));
    return config;
  }

  @NonNull
  public GrowthConfig copy() {
    // toJson omits enableHotUpdate and spreads extra's keys at the top level rather than under
    // "extra", so fromJson(toJson()) would reset the flag to true and lose extra; the two lines
    // below restore them.
    GrowthConfig copy = fromJson(toJson());
    // Runtime-only switch and opaque host extras still need explicit copies.
    copy.enableHotUpdate = this.enableHotUpdate;
    copy.extra = copyJson(this.extra);
    return copy;
  }

  @NonNull
  public String getAccessKey() {
    return accessKey;
  }

  @NonNull
  public String getAppId() {
    return appId;
  }

  @NonNull
  public String getAppVersion() {
    return appVersion;
  }

  @NonNull
  public String getChannelId() {
    return channelId;
  }

  @NonNull
  public String getCountryCode() {
    return countryCode;
  }

  @NonNull
  public String getCpCode() {
    return cpCode;
  }

  @NonNull
  public String getDeviceId() {
    return deviceId;
  }

  @NonNull
  public String getDeviceInfo() {
    return deviceInfo;
  }

  @NonNull
  public String getEnvironment() {
    return environment;
  }

  @NonNull
  public JSONObject getExtra() {
    // Returns a copy, so changing the result does not alter this config.
    return copyJson(extra);
  }

  @NonNull
  public String getLanguage() {
    return language;
  }

  @NonNull
  public String getSourceFlag() {
    return sourceFlag;
  }

  @NonNull
  public String getUniqueDeviceId() {
    return uniqueDeviceId;
  }

  public boolean isEnableDebug() {
    return enableDebug;
  }

  public boolean isEnableHotUpdate() {
    return enableHotUpdate;
  }

  public void setAccessKey(@Nullable String accessKey) {
    this.accessKey = orEmpty(accessKey);
  }

  public void setAppId(@Nullable String appId) {
    this.appId = orEmpty(appId);
  }

  public void setAppVersion(@Nullable String appVersion) {
    this.appVersion = orEmpty(appVersion);
  }

  public void setChannelId(@Nullable String channelId) {
    this.channelId = orEmpty(channelId);
  }

  public void setCountryCode(@Nullable String countryCode) {
    this.countryCode = orEmpty(countryCode);
  }

  public void setCpCode(@Nullable String cpCode) {
    this.cpCode = orEmpty(cpCode);
  }

  public void setDeviceId(@Nullable String deviceId) {
    this.deviceId = orEmpty(deviceId);
  }

  public void setDeviceInfo(@Nullable String deviceInfo) {
    this.deviceInfo = orEmpty(deviceInfo);
  }

  public void setEnableDebug(boolean enableDebug) {
    this.enableDebug = enableDebug;
  }

  public void setEnableHotUpdate(boolean enableHotUpdate) {
    this.enableHotUpdate = enableHotUpdate;
  }

  public void setEnvironment(@Nullable String environment) {
    // Unlike fromJson, null becomes "" here rather than "prod", which validate then rejects with
    // ERROR_INVALID_ENVIRONMENT.
    this.environment = orEmpty(environment);
  }

  public void setExtra(@Nullable JSONObject extra) {
    this.extra = copyJson(extra);
  }

  public void setLanguage(@Nullable String language) {
    this.language = orEmpty(language);
  }

  public void setSourceFlag(@Nullable String sourceFlag) {
    this.sourceFlag = orEmpty(sourceFlag);
  }

  public void setUniqueDeviceId(@Nullable String uniqueDeviceId) {
    this.uniqueDeviceId = orEmpty(uniqueDeviceId);
  }

  @NonNull
  public JSONObject toJson() {
    // Starts from extra so the named keys written below replace any extra entry with the same
    // name.
    JSONObject json = copyJson(extra);
    try {
      json.put("appId", appId);
      json.put("accessKey", accessKey);
      json.put("sourceFlag", sourceFlag);
      json.put("env", environment);
      json.put("lang", language);
      json.put("deviceId", deviceId);
      json.put("uniqueDeviceId", uniqueDeviceId);
      json.put("countryCode", countryCode);
      json.put("appVersion", appVersion);
      json.put("cpCode", cpCode);
      json.put("deviceInfo", deviceInfo);
      json.put("channelId", channelId);
      json.put("enableDebug", enableDebug);
    } catch (JSONException ignored) {
    }
    return json;
  }

  @NonNull
  @Override
  public String toString() {
    return "<GrowthConfig appId=" + appId + " sourceFlag=" + sourceFlag + " env=" + environment
        + " debug=" + enableDebug + " hotUpdate=" + enableHotUpdate + ">";
  }

  /**
   * Returns "<code>: <msg>" when a field is missing or the environment is invalid, null when valid.
   */
  @Nullable
  public String validate() {
    // Checked in this order and only the first blank one is reported; trim makes whitespace count
    // as blank, so appId "  " gives "1001: appId is required".
    String[][] required = {{"appId", appId}, {"accessKey", accessKey}, {"sourceFlag", sourceFlag}};
    for (String[] field : required) {
      if (field[1].trim().isEmpty()) {
        return ERROR_MISSING_FIELD + ": " + field[0] + " is required";
      }
    }
    // The match is case-sensitive, so "Prod" fails with 1002.
    if (!"prod".equals(environment) && !"test".equals(environment) && !"sandbox".equals(environment)) {
      return ERROR_INVALID_ENVIRONMENT + ": environment must be prod, test or sandbox";
    }
    return null;
  }

  @NonNull
  private static String orEmpty(@Nullable String value) {
    return value == null ? "" : value;
  }
}
