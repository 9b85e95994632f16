package de.elbetec.libs.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import U3.FontCache;

/**
 * Styles views from a CSS theme in the app's assets (folder "themes"), read when the first view is
 * styled.
 * A style string names an element and classes ("label.colored.centered") or only classes
 * (".darkBar"). A rule applies when the element it names (if any) is the style's element and all its
 * classes are among the style's classes; rules with more classes win, and of equal ones the later.
 * Only the properties of the applying rules are set, but each of them every time, so a view can be
 * restyled with other classes.
 * Properties: background-color (with border-radius: a rounded background) on any view; color,
 * font-size, font-family (a font of FontCache or of the system), font-weight (bold or normal),
 * text-align (left, center, right) and text-transform (uppercase or none) on text views.
 */
public class StyleManager {

    private static final String TAG = "StyleManager";
    /**
     * Created lazily without locking, so use it from one thread only.
     */
    private static StyleManager instance;

    private final Map<String, String> themes = new HashMap<>();
    private String theme;
    private List<Rule> rules;

    private static class Rule {
        final String element;
        final List<String> classes;
        final Map<String, String> properties;

        /**
         * "label.icon" gives element "label" and classes [icon]. ".darkBar" gives an empty
         * element, which matches any element.
         */
        Rule(String selector, Map<String, String> properties) {
            String[] parts = selector.split("\\.");
            element = parts[0];
            classes = Arrays.asList(parts).subList(1, parts.length);
            this.properties = properties;
        }
    }

    public static StyleManager getInstance() {
        if (instance == null) {
            instance = new StyleManager();
        }
        return instance;
    }

    /**
     * Only records the asset file name; nothing is read until rules are needed.
     */
    public void addTheme(String name, String file) {
        themes.put(name, file);
    }

    /**
     * Drops the parsed rules so that the next styling reads the new theme's file.
     */
    public void setTheme(String name) {
        theme = name;
        rules = null;
    }

    public void applyStyles(View view, String styles) {
        Map<String, String> p = properties(view.getContext(), styles);
        String background = p.get("background-color");
        // Rounded corners need a drawable; without border-radius a plain colour replaces the
        // background.
        if (background != null && p.containsKey("border-radius")) {
            GradientDrawable drawable = new GradientDrawable();
            // Color.parseColor takes #RRGGBB, #AARRGGBB or a few colour names and throws on
            // anything else, such as rgb().
            drawable.setColor(Color.parseColor(background));
            drawable.setCornerRadius(size(p.get("border-radius")));
            view.setBackground(drawable);
        } else if (background != null) {
            view.setBackgroundColor(Color.parseColor(background));
        }
        if (!(view instanceof TextView)) return;

        TextView tv = (TextView) view;
        if (p.containsKey("color")) {
            tv.setTextColor(Color.parseColor(p.get("color")));
        }
        if (p.containsKey("font-size")) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size(p.get("font-size")));
        }
        String family = p.get("font-family");
        if (family != null || p.containsKey("font-weight")) {
            // Without a family, the weight is applied to the current typeface. A family missing
            // from FontCache falls back to a system font of that name. font-family alone resets
            // bold to normal.
            Typeface base = family == null ? tv.getTypeface() : FontCache.get(family);
            if (base == null && family != null) base = Typeface.create(family, Typeface.NORMAL);
            tv.setTypeface(Typeface.create(base, "bold".equals(p.get("font-weight")) ? Typeface.BOLD : Typeface.NORMAL));
        }
        String align = p.get("text-align");
        if (align != null) {
            // Vertical centring is always set. Any value but center or right aligns left.
            tv.setGravity(Gravity.CENTER_VERTICAL | (align.equals("center") ? Gravity.CENTER_HORIZONTAL
                    : align.equals("right") ? Gravity.RIGHT : Gravity.LEFT));
        }
        if (p.containsKey("text-transform")) {
            // Any value other than uppercase turns all caps off.
            tv.setAllCaps("uppercase".equals(p.get("text-transform")));
        }
    }

    /**
     * A colour of the theme, e.g. getIntValue(".colored", "color").
     */
    public int getIntValue(String style, String property) {
        // Reads without a context, so it sees rules only after a view has been styled; until then
        // the property is missing and parseColor fails.
        return Color.parseColor(properties(null, style).get(property));
    }

    private Map<String, String> properties(Context context, String style) {
        // A style with no element, such as ".colored", has an empty element here, so it matches
        // only rules that name no element.
        String[] parts = style.trim().split("\\.");
        List<String> classes = Arrays.asList(parts).subList(1, parts.length);
        Map<String, String> result = new HashMap<>();
        for (Rule rule : getRules(context)) {
            // Rules come sorted by class count, so later putAll calls overwrite:
            // ".colored.centered" beats ".colored".
            if ((rule.element.isEmpty() || rule.element.equals(parts[0])) && classes.containsAll(rule.classes)) {
                result.putAll(rule.properties);
            }
        }
        return result;
    }

    /**
     * The rules of the current theme, sorted so that winning rules come last; none if the theme
     * cannot be read (or no context to read it with has been seen yet).
     */
    private List<Rule> getRules(Context context) {
        // Read once per theme. rules stays non-null even when reading fails, so no new read is
        // tried until setTheme.
        if (rules == null && context != null) {
            rules = new ArrayList<>();
            try (InputStream in = context.getAssets().open("themes/" + themes.get(theme))) {
                // "\\A" makes the whole stream one token. Comments are stripped first so that
                // braces or semicolons in them cannot split rules. An empty file makes next()
                // throw, which is caught.
                String css = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("(?s)/\\*.*?\\*/", "");
                for (String block : css.split("}")) {
                    String[] parts = block.split("\\{");
                    // Text after the last closing brace has no '{' and is skipped.
                    if (parts.length < 2) continue;
                    Map<String, String> properties = new HashMap<>();
                    for (String declaration : parts[1].split(";")) {
                        int colon = declaration.indexOf(':');
                        // A declaration with no name is skipped; the value keeps any later colons.
                        if (colon > 0) {
                            properties.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
                        }
                    }
                    // "a, b { ... }" yields one rule per selector, and the rules share one
                    // property map.
                    for (String selector : parts[0].split(",")) {
                        rules.add(new Rule(selector.trim(), properties));
                    }
                }
                // a stable sort: of rules with as many classes the later stays later
                Collections.sort(rules, (a, b) -> a.classes.size() - b.classes.size());
            } catch (Exception e) {
                Log.e(TAG, "cannot read theme " + theme, e);
            }
        }
        // With no context and nothing read yet, this is an empty list, so styling sets nothing.
        return rules == null ? Collections.<Rule>emptyList() : rules;
    }

    /**
     * A length such as "16sp", "4dp" or "2px" in pixels; without a unit it is dp.
     */
    private static float size(String value) {
        // At font scale 1 and density 2, "16sp" is 32 px; a bare "4" counts as 4 dp.
        int unit = value.endsWith("px") ? TypedValue.COMPLEX_UNIT_PX
                : value.endsWith("sp") ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP;
        return TypedValue.applyDimension(unit, Float.parseFloat(value.replaceAll("[a-z]", "")),
                Resources.getSystem().getDisplayMetrics());
    }
}
