package com.elbetec.praxis_app.utils;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import xml.XmlResponse;

/**
 * Backend XML helpers. An error answer of the backend is an {@code <error>} root with a numeric
 * {@code <code>} and a {@code <message>}, e.g. {@code <error><code>100</code><message>account
 * deleted</message></error>}.
 */
public class XMLHelper {

    /** An error the backend reported in its XML answer. */
    public static class XmlException extends RuntimeException {
        public final int code;

        public XmlException(String message, int code) {
            super(message);
            this.code = code;
        }
    }

    /** The error the answer reports, or null when it is no error answer. */
    public static XmlException responseError(XmlResponse xml) {
        // Only the root's name decides, so any other root counts as success.
        if (!xml.name.equals("error")) {
            return null;
        }
        int code;
        try {
            // A code that does not parse as an int becomes 0.
            code = Integer.parseInt(xml.getText("code"));
        } catch (NumberFormatException e) {
            code = 0;
        }
        return new XmlException(xml.message, code);
    }

    /** The map as {@code <map><entry key="k">v</entry>…</map>}, which XMLtoMap reads back. */
    public static String mapToXML(Map<String, String> map) {
        StringBuilder xml = new StringBuilder("<map>");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Keys and values are escaped, so '&', '<', '>' and quotes in them cannot break the
            // XML.
            xml.append("<entry key=\"").append(TextUtils.htmlEncode(entry.getKey())).append("\">")
                .append(TextUtils.htmlEncode(entry.getValue())).append("</entry>");
        }
        return xml.append("</map>").toString();
    }

    /**
     * Reads the format mapToXML writes. When the text cannot be parsed, the map is empty. A
     * repeated key keeps its last value, and entries keep their order.
     */
    public static Map<String, String> XMLtoMap(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        XmlResponse xml = XmlResponse.parse(text);
        if (xml != null) {
            for (XmlResponse entry : xml.getChildren("entry")) {
                map.put(entry.getAttribute("key"), entry.text);
            }
        }
        return map;
    }
}
