// Stand-in for com.facebook.yoga.YogaEdge (Yoga's Android binding); the constants are in the order of the engine's values.
package com.facebook.yoga;

public enum YogaEdge { LEFT, TOP, RIGHT, BOTTOM, START, END, HORIZONTAL, VERTICAL, ALL }
