// Stand-in for com.facebook.yoga.YogaJustify (Yoga's Android binding); the constants are in the order of the engine's values.
package com.facebook.yoga;

/**
 * Lacks Yoga's SPACE_AROUND and SPACE_EVENLY.
 */
public enum YogaJustify { FLEX_START, CENTER, FLEX_END, SPACE_BETWEEN }
