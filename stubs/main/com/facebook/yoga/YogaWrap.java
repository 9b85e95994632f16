// Stand-in for com.facebook.yoga.YogaWrap (Yoga's Android binding); the constants are in the order of the engine's values.
package com.facebook.yoga;

/**
 * Lacks Yoga's WRAP_REVERSE.
 */
public enum YogaWrap { NO_WRAP, WRAP }
