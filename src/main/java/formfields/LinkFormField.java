package formfields;

import com.elbetec.praxis_app.extform.fields.MetaquestionField;

import java.util.LinkedHashMap;
import java.util.Map;

import xml.XmlResponse;

/** A read-only note with links, {@code <link url="...">shown name</link>}, kept by url. */
public class LinkFormField extends MetaquestionField {
    public Map links = new LinkedHashMap<String, String>();

    public LinkFormField(XmlResponse response) {
        super(response);
        for (XmlResponse link : response.getChildren("link")) {
            // Keyed by url: a repeated url keeps its first position and takes the last name.
            links.put(link.getAttribute("url"), link.text);
        }
    }
}
