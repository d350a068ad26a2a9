package com.ralrano.rn.growth;

/** 页面生命周期回调。 */
public interface GrowthPageLifecycle {

    /** 页面可见。 */
    void onShow();

    /** 页面被隐藏。 */
    void onHide();
}
