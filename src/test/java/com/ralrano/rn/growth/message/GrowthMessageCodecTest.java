/*
 * Checks GrowthMessageCodec.decode against a valid callAviaGrowthMessage envelope and against
 * one-field variations of it. The first test shows that whole-number doubles pass and that
 * sessionId may be absent. The second shows that every other malformed field, and text that is not
 * JSON, makes decode return null.
 */
package com.ralrano.rn.growth.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GrowthMessageCodecTest {
  /**
   * Builds a valid CLOSE envelope, then overwrites one key: eventName and data at the top level,
   * any other key inside data.
   */
  private static JSONObject envelope(String key, Object value) throws Exception {
    JSONObject data = new JSONObject().put("type", "CLOSE").put("payload", new JSONObject())
        .put("timestamp", 1700000000000L).put("instanceVersion", 7).put("sessionId", "s1");
    JSONObject envelope = new JSONObject().put("eventName", "callAviaGrowthMessage").put("data", data);
    (key.equals("eventName") || key.equals("data") ? envelope : data).put(key, value);
    return envelope;
  }

  @Test
  public void decodeKeepsWholeNumbersAndOptionalSession() throws Exception {
    // 5.0 is a whole number, so the timestamp passes even though it is a double.
    GrowthMessageCodec.Message message = GrowthMessageCodec.decode(envelope("timestamp", 5.0).toString());
    assertEquals(7, message.instanceVersion);
    assertEquals("s1", message.sessionId);
    JSONObject noSession = envelope("type", "TRACE_DATA");
    noSession.getJSONObject("data").remove("sessionId");
    // A missing sessionId decodes to null rather than failing, unlike an explicit JSON null below.
    assertNull(GrowthMessageCodec.decode(noSession.toString()).sessionId);
  }

  @Test
  public void decodeRejectsEachMalformedField() throws Exception {
    // Each pair breaks one rule. Examples: a wrong eventName, non-object data or payload, a blank
    // type or sessionId, a negative, fractional or string timestamp, an instanceVersion of 0 or
    // above the int range (2147483648 or 1e20), and a JSON null sessionId.
    Object[][] broken = {
        {"eventName", "onAviaGrowthMessage"}, {"data", "x"}, {"type", "  "}, {"payload", new JSONArray()},
        {"timestamp", -1}, {"timestamp", 1.5}, {"timestamp", "1"}, {"instanceVersion", 0},
        {"instanceVersion", 2147483648L}, {"instanceVersion", 1e20}, {"sessionId", JSONObject.NULL},
        {"sessionId", " "},
    };
    for (Object[] field : broken) {
      // The assertion message names the field and its value, so a failure shows which case was let
      // through.
      assertNull(field[0] + "=" + field[1],
          GrowthMessageCodec.decode(envelope((String) field[0], field[1]).toString()));
    }
    assertNull(GrowthMessageCodec.decode("not json"));
  }
}
