// Stand-in for com.facebook.yoga.YogaDisplay (Yoga's Android binding); the constants are in the order of the engine's values.
package com.facebook.yoga;

public enum YogaDisplay { FLEX, NONE }
