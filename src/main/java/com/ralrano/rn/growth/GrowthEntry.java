/*
 * Two string constants naming the entrance types for opening activity pages.
 */
package com.ralrano.rn.growth;

/** 入口类型 */
public final class GrowthEntry {

    public static final String FIXED = "fixed";

    public static final String PROMPT = "prompt";

    private GrowthEntry() {
    }
}
