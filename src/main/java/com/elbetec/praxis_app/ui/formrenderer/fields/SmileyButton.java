/*
 * Shows one option of a 2 to 5 step scale as a button with a face glyph above a small translated
 * label. Static tables keyed by the option count give a glyph array and a parallel colour array
 * for each direction. positiveDirection selects the table, and the 1-based position picks the
 * entry. The glyph is fixed in the constructor; setActive changes only its colour, either to the
 * position's colour or to the grey default. Counts outside the tables fall back to the 5-entry
 * arrays. Positions outside the array get a fallback glyph and grey.
 */
package com.elbetec.praxis_app.ui.formrenderer.fields;

import common.Strings;

import android.content.Context;
import android.graphics.Color;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.ui.YButton1;

import de.elbetec.libs.layout.LayoutDimens;
import de.elbetec.libs.layout.TextLayout;

import java.util.HashMap;
import java.util.Map;

public class SmileyButton extends YButton1 {

    /**
     * The 5-entry NEG array holds five glyphs in order; the 4-entry array drops the middle one,
     * the 3-entry array keeps both ends and the middle, and the 2-entry array keeps only the ends.
     */
    private static final String[] EMOJIS_NEG_5 = new String[] {
            "\uE81E", "\uE81F", "\uE820", "\uE821", "\uE822"
    };
    private static final String[] EMOJIS_NEG_4 = new String[] {
            "\uE81E", "\uE81F", "\uE821", "\uE822"
    };
    private static final String[] EMOJIS_NEG_3 = new String[] {
            "\uE81E", "\uE820", "\uE822"
    };
    private static final String[] EMOJIS_NEG_2 = new String[] {
            "\uE81E", "\uE822"
    };

    /**
     * Each POS glyph array is the NEG array of the same size in reverse order.
     */
    private static final String[] EMOJIS_POS_5 = new String[] {
            "\uE822", "\uE821", "\uE820", "\uE81F", "\uE81E"
    };
    private static final String[] EMOJIS_POS_4 = new String[] {
            "\uE822", "\uE821", "\uE81F", "\uE81E"
    };
    private static final String[] EMOJIS_POS_3 = new String[] {
            "\uE822", "\uE820", "\uE81E"
    };
    private static final String[] EMOJIS_POS_2 = new String[] {
            "\uE822", "\uE81E"
    };

    /**
     * Colour arrays line up entry for entry with the glyph arrays of the same size and direction.
     */
    private static final int[] COLORS_NEG_5 = new int[] {
            -16728064, -4860670, -18432, -888832, -4259046
    };
    private static final int[] COLORS_NEG_4 = new int[] {
            -16728064, -4860670, -888832, -4259046
    };
    private static final int[] COLORS_NEG_3 = new int[] {
            -16728064, -18432, -4259046
    };
    private static final int[] COLORS_NEG_2 = new int[] {
            -16728064, -4259046
    };
    /**
     * Each POS colour array is the NEG colour array of the same size reversed.
     */
    private static final int[] COLORS_POS_5 = new int[] {
            -4259046, -888832, -18432, -4860670, -16728064
    };
    private static final int[] COLORS_POS_4 = new int[] {
            -4259046, -888832, -4860670, -16728064
    };
    private static final int[] COLORS_POS_3 = new int[] {
            -4259046, -18432, -16728064
    };
    private static final int[] COLORS_POS_2 = new int[] {
            -4259046, -16728064
    };

    /**
     * Filled once in the static block with the keys 2 to 5; other keys return null, and the
     * lookups then fall back to key 5.
     */
    private static final Map<Integer, String[]> EMOJIS_MAP_NEG = new HashMap<>();
    private static final Map<Integer, String[]> EMOJIS_MAP_POS = new HashMap<>();
    private static final Map<Integer, int[]> COLORS_MAP_NEG = new HashMap<>();
    private static final Map<Integer, int[]> COLORS_MAP_POS = new HashMap<>();

    /**
     * Used both for an inactive button and for a position with no table entry.
     */
    private static final int COLOR_DEFAULT = Color.LTGRAY;

    static {
        EMOJIS_MAP_NEG.put(5, EMOJIS_NEG_5);
        EMOJIS_MAP_NEG.put(4, EMOJIS_NEG_4);
        EMOJIS_MAP_NEG.put(3, EMOJIS_NEG_3);
        EMOJIS_MAP_NEG.put(2, EMOJIS_NEG_2);

        EMOJIS_MAP_POS.put(5, EMOJIS_POS_5);
        EMOJIS_MAP_POS.put(4, EMOJIS_POS_4);
        EMOJIS_MAP_POS.put(3, EMOJIS_POS_3);
        EMOJIS_MAP_POS.put(2, EMOJIS_POS_2);

        COLORS_MAP_NEG.put(5, COLORS_NEG_5);
        COLORS_MAP_NEG.put(4, COLORS_NEG_4);
        COLORS_MAP_NEG.put(3, COLORS_NEG_3);
        COLORS_MAP_NEG.put(2, COLORS_NEG_2);

        COLORS_MAP_POS.put(5, COLORS_POS_5);
        COLORS_MAP_POS.put(4, COLORS_POS_4);
        COLORS_MAP_POS.put(3, COLORS_POS_3);
        COLORS_MAP_POS.put(2, COLORS_POS_2);
    }

    public String key;
    public String val;
    private final TextLayout iconLbl;
    private final int numberOfOptions;
    private final int position;
    /**
     * Chooses the POS tables when true and the NEG tables when false.
     */
    private boolean positiveDirection;

    public SmileyButton(String key, String val, Context context, int numberOfOptions, int position, boolean positiveDirection) {
        super(context);
        this.key = key;
        this.val = val;
        this.numberOfOptions = numberOfOptions;
        this.position = position;
        this.positiveDirection = positiveDirection;

        setFlexDirection(YogaFlexDirection.COLUMN);
        // The 60dp maximum width caps how wide each button can grow in its row.
        setMaxWidth(LayoutDimens.dp(60));
        setAlignItems(YogaAlign.CENTER);

        iconLbl = new TextLayout(context);
        iconLbl.applyStyles("label.iconCamera.iconSmiley");
        iconLbl.setWidth(LayoutDimens.dp(40));
        appendChild(iconLbl);

        TextLayout descLbl = new TextLayout(context);
        descLbl.applyStyles("label.verysmall.centered.gray01");
        descLbl.setMargin(YogaEdge.BOTTOM, LayoutDimens.dp(10));
        descLbl.setText2(Strings.get(this.val));
        appendChild(descLbl);

        setInitialIcon();
    }

    /**
     * Example: 3 options, position 2, positive direction gives COLORS_POS_3[1], which is -18432.
     */
    private int getColorValue() {
        Map<Integer, int[]> temp = positiveDirection ? COLORS_MAP_POS : COLORS_MAP_NEG;
        int[] array = temp.get(numberOfOptions);
        // An option count of 7 or 1 has no table, so the 5-entry array is used.
        if (array == null) {
            array = temp.get(5);
        }
        // position is 1-based; 0, a negative value or anything past the array length gives
        // COLOR_DEFAULT.
        if (array != null && position > 0 && position <= array.length) {
            return array[position - 1];
        } else {
            return COLOR_DEFAULT;
        }
    }

    /**
     * Uses the same lookup and fallbacks as getColorValue, but on the glyph tables.
     */
    private void setInitialIcon() {
        Map<Integer, String[]> temp = positiveDirection ? EMOJIS_MAP_POS : EMOJIS_MAP_NEG;
        String[] array = temp.get(numberOfOptions);
        if (array == null) {
            array = temp.get(5);
        }
        // An out-of-range position gets a glyph that appears in none of the tables.
        if (array != null && position > 0 && position <= array.length) {
            iconLbl.setText2(array[position - 1]);
        } else {
            iconLbl.setText2("\uE81C");
        }
    }

    /**
     * The colour is recomputed on each activation from the fixed count, position and direction.
     */
    public void setActive(boolean active) {
        if (active) {
            int color = getColorValue();
            iconLbl.setTextColor2(color);
        } else {
            iconLbl.setTextColor2(COLOR_DEFAULT);
        }
    }
}
