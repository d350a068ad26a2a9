/*
 * Lazily created singleton that hands out two fixed string constants used as support-configuration
 * identifiers.
 */
package org.cocos2dx.javascript;

public class AviaPackageManager {

    public static String TAG = "AviaPackageManager";

    private static AviaPackageManager mInstance;

    public static AviaPackageManager Get(){
        if (mInstance == null){
            mInstance = new AviaPackageManager();
        }
        return mInstance;
    }

    public String Avia_getZendeskVIPSupportSection() {
        return "bingoclashandroidapptags";
    }

    public String Avia_getZendeskFAQListID() {
        return "360002291239";
    }
}
