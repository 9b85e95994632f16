// Stand-in for com.facebook.yoga.YogaOverflow (Yoga's Android binding); the constants are in the order of the engine's values.
package com.facebook.yoga;

public enum YogaOverflow { VISIBLE, HIDDEN, SCROLL }
