/*
 * Turns an SVG string into a list of SVGPath shapes. The string is first passed through
 * PreferenceStore.decode and then parsed into an XmlResponse, and each direct child element
 * becomes one SVGPath in document order. Attribute names are lowercased. "type" fills the type
 * field, "d" on a path element becomes the RichPath, and every other attribute is kept in the
 * properties map. Circle elements are converted into a path afterwards. The constructor fills the
 * protected paths list and does no drawing itself.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker.svg;

import android.content.Context;
import android.graphics.Path;
import android.view.View;

import com.richpath.RichPath;

import storage.PreferenceStore;
import xml.XmlResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SVGView extends View {

    protected List<SVGPath> paths = new ArrayList<>();

    public SVGView(Context context, String svgData) {
        super(context);

        svgData = PreferenceStore.decode(svgData);

        XmlResponse xml = XmlResponse.parse(svgData);

        // A null parse result leaves paths empty, but the view is still constructed.
        if (xml != null) {
            for (XmlResponse response : xml.elements) {
                SVGPath svgPath = new SVGPath();
                // The entry is added before its attributes are read, so every child element yields
                // an SVGPath. Any element that is neither a path with "d" nor a circle keeps a
                // null path.
                paths.add(svgPath);

                String elementName = response.name.toLowerCase();
                Map<String, String> properties = new HashMap<>();

                // Only attribute names are compared case-insensitively; values keep their case. A
                // "d" attribute on an element other than path lands in properties.
                for (Map.Entry<String, String> entry : response.attributes.entrySet()) {
                    String name = entry.getKey().toLowerCase();
                    String value = entry.getValue();

                    if (name.equals("type"))
                        svgPath.type = value;
                    else if (name.equals("d") && elementName.equals("path"))
                        svgPath.path = new RichPath(value);
                    else
                        properties.put(name, value);
                }

                svgPath.properties = properties;

                // Circles become a path here; cx and cy default to zero, a missing r makes
                // parseFloat throw and aborts the constructor.
                if (elementName.equals("circle")) {
                    Path p = new android.graphics.Path();
                    float cx = svgPath.properties.containsKey("cx") ? Float.parseFloat(svgPath.properties.get("cx")) : 0f;
                    float cy = svgPath.properties.containsKey("cy") ? Float.parseFloat(svgPath.properties.get("cy")) : 0f;
                    float r = Float.parseFloat(svgPath.properties.get("r"));
                    p.addCircle(cx, cy, r, Path.Direction.CW);
                    svgPath.path = new RichPath(p);

                    // Removing the geometry attributes leaves only the remaining data in
                    // properties. For example, circle cx="5" cy="5" r="2" fill="red" ends with
                    // just fill.
                    svgPath.properties.remove("cx");
                    svgPath.properties.remove("cy");
                    svgPath.properties.remove("r");
                }
            }
        }
    }
}
