/*
 * Converts between org.json values and React Native bridge values in both directions.
 * convertJsonToWritableMap and convertJsonToWritableArray call each other to turn a JSON tree into
 * WritableMap and WritableArray. readableMapToJson goes the other way through the map's HashMap
 * form, with wrap and mapToJson recursing over nested maps and lists.
 */
package com.ralrano.rn.growth.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public static WritableArray convertJsonToWritableArray(JSONArray jsonArray) throws JSONException {
        WritableArray writableArray = Arguments.createArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            // A value whose type matches none of the branches below gets no push, so the output
            // can be shorter than the input.
            Object object = jsonArray.get(i);
            if (object instanceof JSONObject) {
                writableArray.pushMap(convertJsonToWritableMap((JSONObject) object));
            } else if (object instanceof JSONArray) {
                writableArray.pushArray(convertJsonToWritableArray((JSONArray) object));
            } else if (object instanceof Boolean) {
                writableArray.pushBoolean((boolean) object);
            } else if (object instanceof Integer) {
                writableArray.pushInt((int) object);
            } else if (object instanceof Double) {
                writableArray.pushDouble((double) object);
            } else if (object instanceof Long) {
                // Longs are sent as doubles, which are exact only up to 2^53, so 9007199254740993L
                // arrives as 9007199254740992.
                writableArray.pushDouble((long) object);
            } else if (object instanceof String) {
                writableArray.pushString((String) object);
            } else if (object == JSONObject.NULL) {
                writableArray.pushNull();
            }
        }
        return writableArray;
    }

    public static WritableMap convertJsonToWritableMap(JSONObject jsonObject) throws JSONException {
        WritableMap writableMap = Arguments.createMap();
        Iterator<String> jsonObjectKeys = jsonObject.keys();
        while(jsonObjectKeys.hasNext()){
            String key = jsonObjectKeys.next();
            // A value matching none of the branches below is left out of the map, so its key is
            // missing from the output.
            Object object = jsonObject.get(key);
            if (object instanceof JSONObject) {
                writableMap.putMap(key, convertJsonToWritableMap((JSONObject) object));
            } else if (object instanceof JSONArray) {
                writableMap.putArray(key, convertJsonToWritableArray((JSONArray) object));
            } else if (object instanceof Boolean) {
                writableMap.putBoolean(key, (boolean) object);
            } else if (object instanceof Integer) {
                writableMap.putInt(key, (int) object);
            } else if (object instanceof Double) {
                writableMap.putDouble(key, (double) object);
            } else if (object instanceof Long) {
                writableMap.putDouble(key, (long) object);
            } else if (object instanceof String) {
                writableMap.putString(key, (String) object);
            } else if (object == JSONObject.NULL) {
                writableMap.putNull(key);
            }
        }
        return writableMap;
    }

    /**
     * Converts an RN {@code ReadableMap} (via its nested {@code HashMap} form) into a
     * {@link JSONObject}. Any value JSON cannot represent is dropped rather than crashing.
     */
    public static JSONObject readableMapToJson(ReadableMap map) {
        JSONObject json = new JSONObject();
        if (map == null) {
            return json;
        }
        // toHashMap turns nested maps and arrays into Java Maps and Lists, which wrap converts
        // recursively. A failing put drops only that one key.
        for (Map.Entry<String, Object> entry : map.toHashMap().entrySet()) {
            try {
                json.put(entry.getKey(), wrap(entry.getValue()));
            } catch (JSONException ignored) {
                // non-JSON-serializable value — drop this entry
            }
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static Object wrap(Object value) {
        // Maps become JSONObjects and Lists become JSONArrays. Any other value is returned as is,
        // except that null becomes JSONObject.NULL so the key stays present as a JSON null.
        if (value instanceof Map) {
            return mapToJson((Map<Object, Object>) value);
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<Object>) value) {
                array.put(wrap(item));
            }
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }

    private static JSONObject mapToJson(Map<Object, Object> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            try {
                // Keys are stringified with String.valueOf, so a null key becomes "null", and two
                // keys with the same string form collide, the later put replacing the earlier one.
                json.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
            } catch (JSONException ignored) {
            }
        }
        return json;
    }
}
