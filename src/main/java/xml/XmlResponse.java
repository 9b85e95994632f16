/*
 * Copies a parsed DOM tree into a tree of these objects. parse builds the root with the private
 * constructor, which recursively takes the tag name, trimmed text, attributes and element
 * children, and then picks the message. The public constructor, addChild, putValue and
 * setAttribute build a tree in code instead, and toString writes such a tree out. Lookups by tag
 * return children in document order, and the first match wins.
 */
package xml;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * One element of a backend XML answer: its tag name, its text, its attributes and its child elements.
 * The message of an element is the text of its "message" child, or else its own text.
 * An element can also be built in code and written back as XML with toString().
 */
public class XmlResponse {

    public final String name;
    public String text;
    /** The parsed element's text, as text. */
    public String value;
    public final String message;
    public final List<XmlResponse> children = new ArrayList<>();
    private final Map<String, String> attributes = new LinkedHashMap<>();

    private XmlResponse(Element element) {
        this.name = element.getTagName();
        // getTextContent joins the text of all descendants, so a parent's text includes its
        // children's text; it is trimmed only at both ends.
        this.text = element.getTextContent().trim();
        this.value = text;
        NamedNodeMap attrs = element.getAttributes();
        // The attributes go into a LinkedHashMap in the order the DOM lists them, and toString
        // writes them in that same order.
        for (int i = 0; i < attrs.getLength(); i++) {
            attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only element nodes become children. Text and comment nodes are dropped here, and
            // their text survives only in the text field.
            if (node instanceof Element) {
                children.add(new XmlResponse((Element) node));
            }
        }
        // A "message" element does not search for a nested message child and uses its own text.
        // Example: for <error><message>Kein Zugang</message></error> the message is "Kein Zugang";
        // for <ok>fertig</ok> it is "fertig".
        XmlResponse messageChild = name.equals("message") ? null : getChild("message");
        this.message = messageChild != null ? messageChild.text : text;
    }

    /** A new empty element to be filled in code. */
    public XmlResponse(String name) {
        this.name = name;
        this.text = "";
        this.value = "";
        // message is final and set to "" here, so an element built in code always has an empty
        // message, even after children are added.
        this.message = "";
    }

    public void addChild(XmlResponse child) {
        children.add(child);
    }

    /** Adds a child element with the tag name and the text. */
    public void putValue(String tag, String value) {
        XmlResponse child = new XmlResponse(tag);
        // Only text is set here; the child's value stays "".
        child.text = value;
        children.add(child);
    }

    /** The parsed document's root, or null when the text is no XML. */
    public static XmlResponse parse(String data) {
        return parse(data, StandardCharsets.UTF_8.name());
    }

    /** As parse(data); the text is handed to the parser as characters, so no charset decoding applies. */
    public static XmlResponse parse(String data, String charset) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Every external entity or DTD named in the document resolves to empty input, so parse
            // never reads it from its system id.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Element root = builder.parse(new InputSource(new StringReader(data)))
                    .getDocumentElement();
            return new XmlResponse(root);
        } catch (Exception e) {
            return null;
        }
    }

    /** All child elements. */
    public List<XmlResponse> getItems() {
        return getChildren(null);
    }

    /** The child elements with the tag name; all of them for null or "". */
    public List<XmlResponse> getChildren(String tag) {
        // A new list is built on every call, so changing it never touches children.
        List<XmlResponse> result = new ArrayList<>();
        for (XmlResponse child : children) {
            if (tag == null || tag.isEmpty() || tag.equals(child.name)) {
                result.add(child);
            }
        }
        return result;
    }

    /** The first child element with the tag name, or null. */
    public XmlResponse getChild(String tag) {
        List<XmlResponse> children = getChildren(tag);
        return children.isEmpty() ? null : children.get(0);
    }

    /** The text of the first child element with the tag name, or "" when there is none. */
    public String getText(String tag) {
        return getText(tag, "");
    }

    public String getText(String tag, String fallback) {
        XmlResponse child = getChild(tag);
        // The fallback is used only when no such child exists; a child with empty text still
        // yields "".
        return child == null ? fallback : child.text;
    }

    /** The attribute's value, or null when the element has no such attribute. */
    public String getAttribute(String attribute) {
        return attributes.get(attribute);
    }

    public boolean hasAttribute(String attribute) {
        return attributes.containsKey(attribute);
    }

    public Map<String, String> getAttributes() {
        // The live map is returned, so puts or removes on it change this element and the XML it
        // writes.
        return attributes;
    }

    public String getAttributeOrDefault(String attribute, String fallback) {
        String value = attributes.get(attribute);
        // Also returns the fallback for an attribute that setAttribute stored with a null value.
        return value == null ? fallback : value;
    }

    public void setAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    /** The element as XML; an element with children writes them instead of its text. */
    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        xml.append('>');
        // Text is skipped once children exist, because a parsed parent's text already holds its
        // children's text, which would otherwise be written twice.
        if (children.isEmpty()) {
            xml.append(escape(text));
        }
        for (XmlResponse child : children) {
            xml.append(child);
        }
        return xml.append("</").append(name).append('>').toString();
    }

    private static String escape(String s) {
        // & is replaced first; if it were replaced last, the &lt; made from "<" would turn into
        // &amp;lt;. Attribute values are written in double quotes, so escaping the double quote is
        // enough there.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
