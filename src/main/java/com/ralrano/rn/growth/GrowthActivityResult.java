/*
 * Immutable value object passed to a hasActivity callback, carrying whether new content can be
 * shown, the experiment group and an activity number. The nested Callback interface delivers it
 * asynchronously, and HIDDEN is a shared instance for the case where nothing is shown.
 */
package com.ralrano.rn.growth;

import androidx.annotation.NonNull;

/**
 * {@link AviaGrowthManager#hasActivity(android.app.Activity, GrowthActivityResult.Callback)} 的结果。
 *
 * <p>{@code abGroup} 为用户所在的实验分组；{@link #hasNewActivity()} 表示当前是否有
 * 新活动可展示。
 */
public final class GrowthActivityResult {

    /** 用户所在的实验分组。 */
    @NonNull
    private final String abGroup;

    /** 全局活动序号。 */
    private final int activityNum;

    /** 当前是否有新的活动可展示。 */
    private final boolean hasNewActivity;

    /**
     * Fields are stored exactly as given with no checks; abGroup is only annotated non-null, so
     * callers must not pass null.
     */
    public GrowthActivityResult(boolean hasNewActivity, @NonNull String abGroup, int activityNum) {
        this.hasNewActivity = hasNewActivity;
        this.abGroup = abGroup;
        this.activityNum = activityNum;
    }

    /** 用户所在的实验分组 */
    @NonNull
    public String getAbGroup() {
        return abGroup;
    }

    /** 全局活动序号 */
    public int getActivityNum() {
        return activityNum;
    }

    /** 当前是否有新的活动可展示。 */
    public boolean hasNewActivity() {
        return hasNewActivity;
    }

    @Override
    @NonNull
    public String toString() {
        return "<GrowthActivityResult has=" + hasNewActivity
                + " ab=" + abGroup + " num=" + activityNum + ">";
    }

    /** 异步回调接口。 */
    public interface Callback {
        void onResult(@NonNull GrowthActivityResult result);
    }

    /** 无活动可展示时的兜底结果。 */
    public static final GrowthActivityResult HIDDEN = new GrowthActivityResult(false, "", 0);
}
