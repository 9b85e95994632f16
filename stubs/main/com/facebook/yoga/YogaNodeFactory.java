// Stand-in for com.facebook.yoga.YogaNodeFactory (Yoga's Android binding).
package com.facebook.yoga;

public class YogaNodeFactory {
    public static YogaNode create() {
        return new YogaNode();
    }
}
