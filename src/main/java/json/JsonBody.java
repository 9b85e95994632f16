package json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A view of a JSON value. A missing member or unparsable text reads as a body of type NULL, so
 * chains of get calls never fail. An object can take new members (put).
 */
public class JsonBody {

    public enum Type {
        NULL, VALUE, OBJECT, ARRAY
    }

    public Type type;
    final JsonElement element;

    /** An empty object. */
    public JsonBody() {
        this(new JsonObject());
    }

    /** An object with the map's entries. */
    public JsonBody(Map<String, ?> map) {
        this(new Gson().toJsonTree(map));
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

    /** Sets a member of an object; the value may be a text, number, boolean, null or a body. */
    public void put(String key, Object value) {
        element.getAsJsonObject().add(key, value instanceof JsonBody ? ((JsonBody) value).element : new Gson().toJsonTree(value));
    }

    /** The names of an object's members; empty for anything else. */
    public Set<String> keySet() {
        return type == Type.OBJECT ? element.getAsJsonObject().keySet() : new java.util.HashSet<>();
    }

    /** A plain value as text, number or boolean; null for null; an object or array as its body. */
    public Object getValue() {
        if (type == Type.VALUE) {
            com.google.gson.JsonPrimitive value = element.getAsJsonPrimitive();
            return value.isString() ? value.getAsString() : value.isBoolean() ? (Object) value.getAsBoolean() : value.getAsNumber();
        }
        return type == Type.NULL ? null : this;
    }

    /** An object's members with their values (getValue); members that are null are left out. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : keySet()) {
            Object value = get(key).getValue();
            if (value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

    /** The JSON text; a plain value as its text. */
    @Override
    public String toString() {
        return type == Type.VALUE ? element.getAsString() : element.toString();
    }
}
