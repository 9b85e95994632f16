// Stand-in for com.facebook.yoga.YogaMeasureFunction (Yoga's Android binding).
package com.facebook.yoga;

public interface YogaMeasureFunction {
    /** Returns the size as packed by {@link YogaMeasureOutput#make(int, int)}. */
    long measure(YogaNode node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode);
}
