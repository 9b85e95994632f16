// Stand-in for com.facebook.yoga.YogaAlign (Yoga's Android binding); the constants are in the order of the engine's values.
package com.facebook.yoga;

/**
 * Lacks Yoga's BASELINE, SPACE_BETWEEN and SPACE_AROUND.
 */
public enum YogaAlign { AUTO, FLEX_START, CENTER, FLEX_END, STRETCH }
