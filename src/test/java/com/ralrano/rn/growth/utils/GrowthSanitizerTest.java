/*
 * Checks that GrowthSanitizer.sanitize removes credential-like keys at any depth, including
 * objects inside arrays, while keeping other keys and null values.
 */
package com.ralrano.rn.growth.utils;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GrowthSanitizerTest {
  @Test
  public void sanitizeDropsCredentialKeysAtEveryDepthAndKeepsTheRest() throws Exception {
    JSONObject input = new JSONObject()
        .put("X-Access_Key", "k").put("user_token", "kept").put("none", JSONObject.NULL)
        .put("list", new JSONArray().put(new JSONObject().put("Client-Secret", "s").put("n", 1)))
        .put("ctx", new JSONObject().put("deviceId", "d").put("ok", true));
    // user_token survives while X-Access_Key, Client-Secret and deviceId go, so matching is not a
    // plain search for "token"; the null value is kept.
    assertEquals("{\"user_token\":\"kept\",\"none\":null,\"list\":[{\"n\":1}],\"ctx\":{\"ok\":true}}",
        GrowthSanitizer.sanitize(input).toString());
    // A null input gives an empty object rather than null.
    assertEquals("{}", GrowthSanitizer.sanitize(null).toString());
  }
}
