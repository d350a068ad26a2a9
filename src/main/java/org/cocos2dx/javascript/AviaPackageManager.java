package org.cocos2dx.javascript;

public class AviaPackageManager {

    public static String TAG = "AviaPackageManager";

    private static AviaPackageManager mInstace;

    /**
     * Created on first call. The getters below return fixed strings and keep no state.
     */
    public static AviaPackageManager Get(){
        if (mInstace == null){
            mInstace = new AviaPackageManager();
        }
        return mInstace;
    }

    public String Avia_getZendeskVIPSupportSection() {
        return "bingoclashandroidapptags";
    }

    public String Avia_getZendeskFAQListID() {
        return "360002291239";
    }
}
