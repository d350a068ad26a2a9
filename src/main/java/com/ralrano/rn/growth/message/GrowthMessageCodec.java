/*
 * Validates, builds and redacts the JSON messages passed between the React Native page and native
 * code. decode accepts only a strictly shaped envelope, named callAviaGrowthMessage with a data
 * object holding type, payload, timestamp, instanceVersion and an optional sessionId, and wraps
 * the parts in a Message. Any deviation yields null. envelope builds the same shape in the other
 * direction, and redact copies a JSON tree with contact and sensitive string values masked.
 */
package com.ralrano.rn.growth.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrano.rn.growth.utils.GrowthSanitizer;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RN/JS Bridge 消息 JSON 编解码和协议校验器。
 */
public final class GrowthMessageCodec {
  private static final Set<String> CONTACT_KEYS = new HashSet<>(Arrays.asList("phone", "email"));
  private static final String MASK = "***";

  /**
   * Immutable view of a decoded message; envelope is the whole parsed object, while payload is the
   * object inside it.
   */
  public static final class Message {
    @NonNull public final JSONObject envelope;
    @NonNull public final String type;
    @NonNull public final JSONObject payload;
    public final int instanceVersion;
    @Nullable public final String sessionId;

    Message(@NonNull JSONObject envelope, @NonNull String type, @NonNull JSONObject payload,
        int instanceVersion, @Nullable String sessionId) {
      this.envelope = envelope;
      this.type = type;
      this.payload = payload;
      this.instanceVersion = instanceVersion;
      this.sessionId = sessionId;
    }
  }
  private GrowthMessageCodec() {}

  /**
   * 返回通过校验的消息，校验失败时返回 null。
   */
  @Nullable
  public static Message decode(@Nullable String json) {
    if (json == null) return null;
    JSONObject parsed;
    try {
      parsed = new JSONObject(json);
    } catch (JSONException e) {
      return null;
    }
    // The name compared here matches GrowthMessageType.EVENT_RN_TO_NATIVE.
    if (!"callAviaGrowthMessage".equals(parsed.opt("eventName"))) return null;
    Object dataObject = parsed.opt("data");
    if (!(dataObject instanceof JSONObject)) return null;
    JSONObject data = (JSONObject) dataObject;
    Object typeObject = data.opt("type");
    // A blank type such as a string of spaces is rejected, but a valid type is kept untrimmed.
    if (!(typeObject instanceof String) || ((String) typeObject).trim().isEmpty()) return null;
    Object payloadObject = data.opt("payload");
    if (!(payloadObject instanceof JSONObject)) return null;
    Long timestamp = exactInteger(data.opt("timestamp"));
    // Zero is allowed, negatives and fractional values such as 1.5 are not.
    if (timestamp == null || timestamp < 0) return null;
    Long parsedInstanceVersion = exactInteger(data.opt("instanceVersion"));
    // The range check makes the intValue conversion below lossless, so 2147483648 is rejected
    // rather than wrapped.
    if (parsedInstanceVersion == null || parsedInstanceVersion <= 0
        || parsedInstanceVersion > Integer.MAX_VALUE) {
      return null;
    }
    String sessionId = null;
    // The key is optional, but once present it must be a non-blank string; an explicit JSON null
    // fails because opt returns JSONObject.NULL.
    if (data.has("sessionId")) {
      Object sessionObject = data.opt("sessionId");
      if (!(sessionObject instanceof String) || ((String) sessionObject).trim().isEmpty()) {
        return null;
      }
      sessionId = (String) sessionObject;
    }
    return new Message(parsed, (String) typeObject, (JSONObject) payloadObject,
        parsedInstanceVersion.intValue(), sessionId);
  }

  @NonNull
  public static String describe(@Nullable JSONObject envelope) {
    // Only reads fields for logging; missing fields print as empty strings and no validation is
    // done.
    JSONObject data = envelope == null ? null : envelope.optJSONObject("data");
    if (data == null) return "<invalid>";
    return "type=" + data.optString("type", "")
        + " sessionId=" + data.optString("sessionId", "")
        + " instanceVersion=" + data.optString("instanceVersion", "");
  }

  @NonNull
  public static JSONObject envelope(@NonNull String eventName, @NonNull String type,
      @Nullable JSONObject payload, @Nullable Integer instanceVersion, @Nullable String sessionId) {
    return envelope(eventName, type, payload, instanceVersion, sessionId, System.currentTimeMillis());
  }

  @NonNull
  static JSONObject envelope(@NonNull String eventName, @NonNull String type,
      @Nullable JSONObject payload, @Nullable Integer instanceVersion,
      @Nullable String sessionId, long timestamp) {
    JSONObject data = new JSONObject();
    JSONObject result = new JSONObject();
    try {
      data.put("type", type);
      // A null payload becomes an empty object, so decode on the receiving side still finds an
      // object.
      data.put("payload", payload == null ? new JSONObject() : payload);
      data.put("timestamp", timestamp);
      // Both optional fields are omitted entirely when null.
      if (instanceVersion != null) data.put("instanceVersion", instanceVersion.intValue());
      if (sessionId != null) data.put("sessionId", sessionId);
      result.put("eventName", eventName);
      result.put("data", data);
    } catch (JSONException ignored) {
    }
    return result;
  }

  @Nullable
  private static Long exactInteger(@Nullable Object value) {
    // Boxed integral types convert directly; other numbers such as Double take the decimal path
    // below.
    if (value instanceof Integer || value instanceof Long
        || value instanceof Short || value instanceof Byte) {
      return ((Number) value).longValue();
    }
    if (!(value instanceof Number)) return null;
    try {
      BigDecimal decimal = new BigDecimal(value.toString());
      // 5.0 strips to scale 0 and passes as 5, while 5.5 keeps scale 1 and returns null; zero
      // skips the check so that a value like 0.0 is accepted.
      if (decimal.signum() != 0 && decimal.stripTrailingZeros().scale() > 0) return null;
      // Values beyond the long range, such as 1e20, throw ArithmeticException and return null;
      // non-numeric text such as NaN throws NumberFormatException.
      return decimal.longValueExact();
    } catch (NumberFormatException | ArithmeticException ignored) {
      return null;
    }
  }

  /**
   * Builds a new object and leaves the source untouched; a null source gives an empty object.
   */
  public @NonNull
  static JSONObject redact(@Nullable JSONObject source) {
    JSONObject result = new JSONObject();
    if (source == null) return result;
    Iterator<String> keys = source.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object value = source.opt(key);
      try {
        // Only non-empty strings are masked; sensitive keys holding numbers, objects or empty
        // strings go through redactValue instead.
        if ((GrowthSanitizer.isSensitiveKey(key) || CONTACT_KEYS.contains(key))
            && value instanceof String && !((String) value).isEmpty()) {
          result.put(key, MASK);
        } else {
          result.put(key, redactValue(value));
        }
      } catch (JSONException ignored) {
      }
    }
    return result;
  }

  /**
   * Objects and arrays are rebuilt recursively, so nested contact fields are masked too; other
   * values are returned as they are.
   */
  private static Object redactValue(Object value) {
    if (value instanceof JSONObject) return redact((JSONObject) value);
    if (value instanceof JSONArray) {
      JSONArray source = (JSONArray) value;
      JSONArray result = new JSONArray();
      for (int i = 0; i < source.length(); i++) result.put(redactValue(source.opt(i)));
      return result;
    }
    return value;
  }
}
