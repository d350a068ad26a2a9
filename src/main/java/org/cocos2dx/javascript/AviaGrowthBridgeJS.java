/*
 * Lets the JavaScript layer drive the growth/task manager and get its answers back. JS calls
 * callNativeFunction with a JSON command, and reflection dispatches it to the public static method
 * of the same name. initAviaGrowthSDK must succeed before the other commands do anything. It
 * records the JS session, sets isInit, registers the message listener and page-lifecycle hooks,
 * and preloads into the container that init stored. Every later command must carry that same
 * session. Asynchronous results go out through callJSMethod, and they are dropped once the session
 * changes or releaseGrowth clears isInit.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.ralrano.rn.growth.AviaGrowthManager;
import com.ralrano.rn.growth.GrowthActivityResult;
import com.ralrano.rn.growth.GrowthMessageListener;
import com.ralrano.rn.growth.GrowthPageLifecycle;
import com.ralrano.rn.growth.config.GrowthConfig;

import java.lang.reflect.InvocationTargetException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>任务/增长系统原生桥接层</p>
 * @details 作为Java层与JavaScript层之间的桥梁，负责处理增长系统相关的原生调用。
 * 主要提供以下功能：
 * 1. 增长系统的初始化和配置管理
 * 2. 活动展示和页面控制
 * 3. 增长系统消息监听和处理
 * 4. 与JavaScript层的双向通信
 *
 * 所有增长系统相关的原生功能都通过这个类进行管理和调度。
 */
public class AviaGrowthBridgeJS {
    static Activity activity;
    public static String TAG = "AviaGrowthBridgeJS";
    /**
     * Keys whose values maskParam replaces with "***" before a command's parameters are logged.
     */
    private static final String[] SENSITIVE_KEYS = {"token", "accessKey"};
    /**
     * Holds the last dispatched method's return value; it is reset to "" on each call, so any
     * dispatch failure reaches JS as an empty string.
     */
    private static String result = "";

    // 是否已初始化
    static volatile boolean isInit = false;
    // js创建session
    static volatile int growthSession = 0;
    /**
     * Container passed to the manager's preload; it is set by init and may still be null, which
     * the preload log line reports.
     */
    static ViewGroup frameLayout;

    /**
     * 主动向js层派发消息
     * @param cmd 调用方法名
     * @param param 调用方法参数
     * @param session 用于区分js执行上下文的session
     */
    private static void callJSMethod(String cmd, JSONObject param, int session) throws JSONException {
        // Every push to JS uses the envelope {cmd, param, session}, so the JS receiver can ignore
        // messages from a session it has discarded.
        JSONObject objCMD = new JSONObject();
        objCMD.put("cmd", cmd);
        objCMD.put("param", param);
        objCMD.put("session", session);
        final String json = objCMD.toString();
        AppLog.d(TAG, "callJSMethod " + cmd );

        final Cocos2dxActivity appActivity = BridgeJS.appActivity;
        if (null != appActivity) {
            // Script evaluation is posted to the Cocos2d-x GL thread, where the JS engine runs;
            // manager callbacks may arrive on other threads. If BridgeJS.appActivity is null, the
            // message is silently lost.
            appActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    //调用js中的方法
                    Cocos2dxJavascriptJavaBridge.evalString("window.AviaGrowthSDK && window.AviaGrowthSDK.acceptanceMessage(" + json + ");");
                }
            });
        }
    }

    /**
     * 通过反射调用本类中与cmd同名的静态方法
     * @param param
     * {
     *     cmd: 方法名称,
     *     param: 参数
     * }
     * @return 被调用方法的返回值，失败时为空字符串
     * @throws JSONException
     */
    public static String callNativeFunction(String param) throws JSONException{
        JSONObject jsonObj = BridgeJS.convertToJSONObjectWithJSONString(param);
        result = "";
        if (jsonObj.has("cmd")){
            String cmd = jsonObj.getString("cmd");
            AppLog.d(TAG, "method: " + cmd);

            try {
                // With "param" the lookup is cmd(JSONObject), otherwise cmd(); for example,
                // {"cmd":"closeActivity","param":{"session":3}} runs closeActivity with
                // {"session":3}. getMethod finds only public methods, so callJSMethod, maskParam
                // and sameSession cannot be reached, and init(Activity, ViewGroup) never matches
                // either signature.
                if (jsonObj.has("param")){
                    JSONObject cmdParam = jsonObj.getJSONObject("param");
                    AppLog.d(TAG, "invoke: " + cmd + " with param: " + maskParam(cmdParam));
                    result = AviaGrowthBridgeJS.class.
                            getMethod(cmd, JSONObject.class).invoke(null, cmdParam).toString();

                }else {
                    AppLog.d(TAG, "invoke:" + cmd);
                    result = AviaGrowthBridgeJS.class.getMethod(cmd).invoke(null).toString();
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 关闭RN
     * @param jsonObj 含session参数
     */
    public static String closeActivity(JSONObject jsonObj){
        // Every command except init and release runs only for an initialised bridge with a
        // matching numeric session; otherwise it returns "".
        if(!sameSession(jsonObj)){
            return "";
        }
        AviaGrowthManager.getInstance().closeActivity();
        return "1";
    }

    /**
     * 检查是否有活动
     * @param jsonObj 含callbackId/session
     */
    public static String hasActivity(JSONObject jsonObj){
        if(!sameSession(jsonObj)){
            return "";
        }
        // The answer arrives later through a separate message, so JS needs callbackId to match it
        // to this request; without one nothing is sent.
        final String callbackId = jsonObj.optString("callbackId","");
        if(callbackId.isEmpty()){
            return "";
        }
        // The session is captured now so a late result can be discarded. For example, init with
        // session 5, then release with 6, makes growthSession 6 and isInit false, so the callback
        // sends nothing.
        final  int session = growthSession;
        AviaGrowthManager.getInstance().hasActivity(BridgeJS.appActivity, new GrowthActivityResult.Callback() {
            @Override
            public void onResult(GrowthActivityResult result) {
                if(isInit && session == growthSession){
                    try{
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("callbackId", callbackId);
                        jsonObject.put("hasNewActivity", result.hasNewActivity());
                        jsonObject.put("abGroup", result.getAbGroup());
                        jsonObject.put("activityNum", result.getActivityNum());
                        /**
                         * 解析后结构
                         * {
                         *     callbackId:'xxx',
                         *     hasNewActivity: 'bool',
                         *     abGroup: 'string',
                         *     activityNum: 'number'
                         * }
                         */
                        AppLog.d(TAG,"hasActivity result: " + jsonObject);
                        // Goes out as cmd "hasActivityResult" tagged with the captured session.
                        callJSMethod("hasActivityResult", jsonObject, session);
                    } catch (JSONException e) {
                        Log.e(TAG,"hasActivity result", e);
                    }
                }
            }
        });

        // "1" only means the query was started; the real answer is the hasActivityResult message.
        return "1";
    }

    /**
     * Must run before initAviaGrowthSDK for preload to receive a container.
     */
    public static void init(Activity activity, ViewGroup layout){
        AviaGrowthBridgeJS.activity = activity;
        frameLayout = layout;
    }

    /**
     * 初始化增长模块
     * @param jsonObj
     * {
     *  session: xxx,
     *  uniqueDeviceId: 'xxx', // 也可不传 默认使用deviceId
     *  deviceId: 'xxx',
     *  appId: 'xxx', // 应用ID
     *  ...其他初始化参数
     * }
     * @return string,非空才算成功
     */
    public static String initAviaGrowthSDK(JSONObject jsonObj){
        // session用于标记js运行环境是否改变
        if(!(jsonObj.opt("session") instanceof Number) || (null == BridgeJS.appActivity))
            return "";

        // Falls back to deviceId when uniqueDeviceId is empty, matching the documented "optional"
        // field.
        GrowthConfig growthConfig = GrowthConfig.fromJson(jsonObj);
        if(growthConfig.getUniqueDeviceId().isEmpty()) {
            growthConfig.setUniqueDeviceId(growthConfig.getDeviceId());
        }
        AppLog.d(TAG,
                "initAviaGrowthSDK env=" + growthConfig.getEnvironment()
                        + " appId=" + growthConfig.getAppId()
                        + " sourceFlag=" + growthConfig.getSourceFlag());

        AviaGrowthManager agMgr = AviaGrowthManager.getInstance();
        // On failure, isInit and growthSession are left as they were, so an earlier session keeps
        // working.
        if(!agMgr.initialize(BridgeJS.appActivity.getApplication(), growthConfig)){
            return "";
        }

        // The session is adopted only after the manager initialised successfully.
        growthSession = jsonObj.optInt("session");
        isInit = true;
        // Final copy for the listener; each listener thereafter forwards only while its own
        // session is current.
        final  int session = growthSession;

        // 添加消息监听（透传原始JSON）
        agMgr.addMessageListener(new GrowthMessageListener() {
            @Override
            public void onMessage(String jsonMessage) {
                if(isInit && session == growthSession && jsonMessage != null){
                    try{
                        JSONObject message = new JSONObject(jsonMessage);
                        // The manager's message is re-parsed so it nests as an object under
                        // "param", not as a string; unparseable messages are logged and dropped.
                        callJSMethod("callAviaGrowthMessage", message, session);
                    } catch ( JSONException jsonException) {
                        Log.e(TAG,"growth message parse failed");
                    }
                }
            }
        });
        // 页面生命周期（仅控制UI线程 _skipPause，不触发GL渲染）
        agMgr.setPageLifecycle(new GrowthPageLifecycle() {
            @Override
            public void onShow() {
                // The payment bridge also sets and clears Cocos2dxActivity._skipPause around its
                // cashier, so the two screens share the same flag.
                Cocos2dxActivity._skipPause = true;
            }

            @Override
            public void onHide() {
                Cocos2dxActivity._skipPause = false;
            }
        });
        AppLog.d(TAG, "preload container=" + (frameLayout != null));
        agMgr.preload(BridgeJS.appActivity, frameLayout);

        return "1";
    }

    /**
     * 创建参数日志副本，将敏感字段脱敏
     * @param param 原始参数对象
     * @return 脱敏后的日志字符串
     */
    private static String maskParam(JSONObject param) {
        try {
            // Copies through a toString round trip so that masking never alters the object handed
            // to the invoked method.
            JSONObject masked = new JSONObject(param.toString());
            for (String key : SENSITIVE_KEYS) {
                if (masked.has(key)) {
                    masked.put(key, "***");
                }
            }
            return masked.toString();
        } catch (JSONException e) {
            return "<invalid>";
        }
    }

    /**
     * 主动打开活动
     * @param jsonObj
     * {
     *  source: 'fixed',
     *  session：xxx
     *  ...其他参数
     * }
     */
    public static String openActivity(JSONObject jsonObj){
        if(!sameSession(jsonObj) || null == BridgeJS.appActivity){
            return "";
        }
        // A missing or empty "source" opens with entry "fixed"; the manager always receives an
        // empty extra JSON object.
        String entry = jsonObj.optString("source","");
        if(entry.isEmpty()){
            entry = "fixed";
        }
        AppLog.d(TAG, "openActivity entry=" + entry);
        AviaGrowthManager.getInstance().openActivity(BridgeJS.appActivity, entry, new JSONObject());

        return "1";
    }

    /**
     * 刷新任务状态
     * @param jsonObj  含session参数
     */
    public static String refreshTaskStatus(JSONObject jsonObj){
        if(!sameSession(jsonObj)){
            return "";
        }
        AviaGrowthManager.getInstance().refreshTaskStatus();
        return "1";
    }

    /**
     * 释放原生增长系统
     * @param jsonObj： 含session参数
     */
    public static String releaseGrowth(JSONObject jsonObj){
        // session用于标记js运行环境是否改变
        if(!(jsonObj.opt("session") instanceof Number))
            return "";

        // Adopting the new session here and clearing isInit first means in-flight listener
        // messages and hasActivity results fail their session checks. Every gated command then
        // returns "" until initAviaGrowthSDK succeeds again.
        growthSession = jsonObj.optInt("session");
        isInit = false;
        AviaGrowthManager.getInstance().removeMessageListener();
        AviaGrowthManager.getInstance().releaseSDK();

        return "1";
    }

    private static boolean sameSession(JSONObject jsonObj){
        // The session must be a JSON number; for example, {"session":"5"} fails even when
        // growthSession is 5.
        if(isInit && null != jsonObj && jsonObj.opt("session") instanceof Number
                && jsonObj.optInt("session") == growthSession){
            return true;
        }
        return false;
    }
    /**
     * 更新用户信息
     * @param jsonObj 透传的用户信息，更改后需更新
     * {
     *  token: 'xxx',
     *  session：xxx
     *  ...其他参数
     * }
     */
    public static String updateUserToken(JSONObject jsonObj){
        if(!sameSession(jsonObj)){
            return "";
        }
        // The whole object, session included, is forwarded to the manager as the new user state.
        AviaGrowthManager.getInstance().updateUserState(jsonObj);
        return "1";
    }
}
