// Stand-in for com.facebook.yoga.YogaMeasureMode (Yoga's Android binding); the constants are in the order of the engine's values.
package com.facebook.yoga;

public enum YogaMeasureMode { UNDEFINED, EXACTLY, AT_MOST }
