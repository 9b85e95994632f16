// Stand-in for com.facebook.yoga.YogaMeasureOutput (Yoga's Android binding): a size packed into a long.
package com.facebook.yoga;

public class YogaMeasureOutput {
    public static long make(int width, int height) {
        return ((long) Float.floatToRawIntBits(width)) << 32 | (Float.floatToRawIntBits(height) & 0xFFFFFFFFL);
    }

    /**
     * Package-private here but public in Yoga, which also has make(float, float).
     */
    static float getWidth(long output) {
        return Float.intBitsToFloat((int) (output >>> 32));
    }

    static float getHeight(long output) {
        return Float.intBitsToFloat((int) output);
    }
}
