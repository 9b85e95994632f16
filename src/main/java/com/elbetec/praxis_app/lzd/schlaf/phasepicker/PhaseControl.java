package com.elbetec.praxis_app.lzd.schlaf.phasepicker;

import java.util.Arrays;
import java.util.List;

/**
 * The phases of the sleep diary, by their number: 0 put to bed, 1 sleep, 2 whine, 3 cry, 4 eat;
 * each with its colour and its icon glyph.
 */
public class PhaseControl {
    /**
     * Indexed by phase number, as icons is; both lists must keep five entries in the same order.
     */
    public static final List<Integer> colors = Arrays.asList(0xFF607D8B, 0xFF3F51B5, 0xFFFF9800, 0xFFE53935, 0xFF43A047);
    public static final List<String> icons = Arrays.asList("\ue53a", "\ue3a8", "\ue811", "\ue7f3", "\ue56c");
}
