/*
 * Builds a copy of a JSON object with credential keys removed at every nesting level. sanitize
 * walks the keys, drops those that isSensitiveKey matches, and sends each remaining value through
 * sanitizeValue, which recurses into nested objects and arrays by calling back into sanitize. The
 * input is only read.
 */
package com.ralrano.rn.growth.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recursively strips credential keys from Growth payloads.
 */
public final class GrowthSanitizer {

    /** Exact keys that must never be logged or returned. Lower-case, inputs lower-cased. */
    private static final Set<String> EXACT_KEYS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(
                    "token",
                    "accesskey",
                    "xaccesskey",
                    "authorization",
                    "userid",
                    "accountid",
                    "deviceid",
                    "uniquedeviceid",
                    "accesstoken",
                    "refreshtoken",
                    "idtoken",
                    "password",
                    "secret",
                    "appsecret",
                    "clientsecret"
            )));

    private GrowthSanitizer() {
        // utility
    }

    /**
     * A null key is never sensitive. Only whole normalized keys count: "Access_Token" becomes
     * "accesstoken" and is denied, while "tokenId" becomes "tokenid", which is not in the set, so
     * it is kept.
     */
    public static boolean isSensitiveKey(@Nullable String key) {
        if (key == null) {
            return false;
        }
        // Exact match only, after normalizing case, dash and underscore so variants
        // (xAccessKey/x-access-key, deviceId/device-id, client_secret, App-Secret…) are all denied.
        return EXACT_KEYS.contains(key.toLowerCase(Locale.ROOT).replace("-", "").replace("_", ""));
    }

    /**
     * Returns a sanitized deep copy. Sensitive keys are removed; nested values are retained.
     */
    @NonNull
    public static JSONObject sanitize(@Nullable JSONObject input) {
        JSONObject out = new JSONObject();
        if (input == null) {
            return out;
        }
        Iterator<String> it = input.keys();
        while (it.hasNext()) {
            String key = it.next();
            // A sensitive key is dropped together with its whole value, so a nested object under
            // e.g. "token" is never examined.
            if (isSensitiveKey(key)) {
                continue;
            }
            Object value = sanitizeValue(input.opt(key));
            // Null here means sanitizeValue met a type it does not keep, so the key is left out
            // rather than stored.
            if (value == null) {
                continue;
            }
            try {
                out.put(key, value);
            } catch (JSONException ignored) {
                // non-finite numbers etc. — drop the offending entry
            }
        }
        return out;
    }

    @Nullable
    private static Object sanitizeValue(@Nullable Object value) {
        if (value instanceof JSONObject) {
            return sanitize((JSONObject) value);
        }
        // Arrays are rebuilt item by item and unsupported items are skipped, so the cleaned array
        // can be shorter and later items shift down, e.g. [1, x, 2] with x unsupported becomes [1,
        // 2].
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            JSONArray cleaned = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                Object item = sanitizeValue(arr.opt(i));
                if (item != null) {
                    cleaned.put(item);
                }
            }
            return cleaned;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        // JSONObject.NULL is kept so an explicit JSON null survives the copy; a Java null or any
        // other type falls through to null below and is dropped by the caller.
        if (value == JSONObject.NULL) {
            return value;
        }
        return null;
    }
}
