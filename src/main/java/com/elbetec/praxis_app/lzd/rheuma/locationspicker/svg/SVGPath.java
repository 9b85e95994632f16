/*
 * Holds one drawable shape: its RichPath, its leftover attributes and an optional type value.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg;

import com.richpath.RichPath;

import java.util.Map;

public class SVGPath {
    public RichPath path;
    public Map<String, String> properties;
    public String type;
}
