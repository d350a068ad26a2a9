package org.cocos2dx.javascript;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state and helpers of the game's JS bridges.
 */
public class BridgeJS {

    /** The game's activity, set when AppActivity is created. */
    public static Cocos2dxActivity appActivity;

    public static JSONObject convertToJSONObjectWithJSONString(String json) throws JSONException {
        return new JSONObject(json);
    }
}
