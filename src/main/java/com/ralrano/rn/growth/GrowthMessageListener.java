package com.ralrano.rn.growth;

/** RN 消息回调协议。 */
public interface GrowthMessageListener {

    /** RN 发出的消息回调。 */
    void onMessage(String body);
}
