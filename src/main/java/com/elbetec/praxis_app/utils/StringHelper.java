package com.elbetec.praxis_app.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small text helpers.
 */
public class StringHelper {

    /** The text, left-padded with the character to the given length. */
    public static String padLeft(String text, char padding, int length) {
        StringBuilder padded = new StringBuilder();
        // A text already at or over the length comes back unchanged, never cut. For example,
        // padLeft("7", '0', 3) gives "007".
        for (int i = text.length(); i < length; i++) {
            padded.append(padding);
        }
        return padded.append(text).toString();
    }

    /**
     * Only the five XML names and decimal or hex references match. Others, such as "&nbsp;", stay
     * in the text.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos);");

    /** The text with its XML entities and numeric character references replaced by their characters. */
    public static String unescapeEntities(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = ENTITY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String c;
            switch (name) {
                case "amp": c = "&"; break;
                case "lt": c = "<"; break;
                case "gt": c = ">"; break;
                case "quot": c = "\""; break;
                case "apos": c = "'"; break;
                default:
                    // The name starts with '#' here, so charAt(1) is the character after it.
                    boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
                    // For example, "&#228;" and "&#xE4;" both give "ä". A number too long for int,
                    // or above 0x10FFFF, throws.
                    c = new String(Character.toChars(Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10)));
            }
            // quoteReplacement keeps "$" and "\" literal. Otherwise appendReplacement would read
            // them as group references.
            m.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        return m.appendTail(out).toString();
    }

    /**
     * The href may be in single or double quotes. The label runs up to the first "</a>", may span
     * lines, and any tags inside it stay as text.
     */
    private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href=[\"']([^\"']*)[\"'][^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * The text with each HTML link (<a href="url">label</a>) turned into its label carrying a link
     * to url; the rest of the text stays as it is.
     */
    public static Spanned detectLinks(String text) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        Matcher m = LINK.matcher(text);
        int last = 0;
        while (m.find()) {
            out.append(text, last, m.start());
            int start = out.length();
            out.append(m.group(2));
            out.setSpan(new URLSpan(m.group(1)), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            last = m.end();
        }
        // Text after the last link, or all of it when there is no link, is copied unchanged.
        return out.append(text, last, text.length());
    }
}
