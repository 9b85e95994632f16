package json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A view of a JSON value. A missing member or unparsable text reads as a body of type NULL, so
 * chains of get calls never fail; put sets a member of an object.
 */
public class JsonBody {

    public enum Type {
        NULL, VALUE, OBJECT, ARRAY
    }

    public final Type type;
    private final JsonElement element;

    /** An empty object. */
    public JsonBody() {
        this(new JsonObject());
    }

    private JsonBody(JsonElement element) {
        this.element = element == null ? JsonNull.INSTANCE : element;
        if (this.element.isJsonObject()) {
            type = Type.OBJECT;
        } else if (this.element.isJsonArray()) {
            type = Type.ARRAY;
        } else if (this.element.isJsonPrimitive()) {
            type = Type.VALUE;
        } else {
            type = Type.NULL;
        }
    }

    public static JsonBody parse(String text) {
        try {
            return new JsonBody(JsonParser.parseString(text));
        } catch (RuntimeException e) {
            return new JsonBody(JsonNull.INSTANCE);
        }
    }

    public JsonBody get(String key) {
        return new JsonBody(type == Type.OBJECT ? element.getAsJsonObject().get(key) : null);
    }

    /** Sets the member of this object to the text. */
    public JsonBody put(String key, String value) {
        element.getAsJsonObject().addProperty(key, value);
        return this;
    }

    /** The value as text, or null when it is no plain value. */
    public String asString() {
        return type == Type.VALUE ? element.getAsString() : null;
    }

    public String asString(String fallback) {
        String value = asString();
        return value == null ? fallback : value;
    }

    public int asInt() {
        return (int) asLongOrDefault(0);
    }

    public long asLongOrDefault(long fallback) {
        try {
            return type == Type.VALUE ? element.getAsLong() : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The value as a number, or null when it is none. */
    public Long asLong() {
        return type == Type.VALUE && asString().matches("-?\\d+") ? element.getAsLong() : null;
    }

    /** The items of an array; empty for anything else. */
    public List<JsonBody> list() {
        List<JsonBody> items = new ArrayList<>();
        if (type == Type.ARRAY) {
            for (JsonElement item : element.getAsJsonArray()) {
                items.add(new JsonBody(item));
            }
        }
        return items;
    }

    /** The item at the index of an array, or a NULL body. */
    public JsonBody at(int index) {
        List<JsonBody> items = list();
        return index < items.size() ? items.get(index) : new JsonBody(JsonNull.INSTANCE);
    }

    public boolean asBoolean(boolean fallback) {
        return type == Type.VALUE ? element.getAsBoolean() : fallback;
    }

    @Override
    public String toString() {
        return element.toString();
    }
}
