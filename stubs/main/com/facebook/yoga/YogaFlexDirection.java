// Stand-in for com.facebook.yoga.YogaFlexDirection (Yoga's Android binding); the constants are in the order of the engine's values.
package com.facebook.yoga;

/**
 * Lacks Yoga's ROW_REVERSE.
 */
public enum YogaFlexDirection { COLUMN, COLUMN_REVERSE, ROW }
