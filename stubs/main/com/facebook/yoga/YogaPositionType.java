// Stand-in for com.facebook.yoga.YogaPositionType (Yoga's Android binding); the constants are in the order of the engine's values.
package com.facebook.yoga;

public enum YogaPositionType { STATIC, RELATIVE, ABSOLUTE }
