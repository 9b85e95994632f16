package json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Builds a JSON object (put) or array (add) for a request body. Values may be texts, numbers,
 * booleans, null or other built bodies.
 */
public class JsonBuilder {

    private static final Gson GSON = new Gson();
    private final JsonElement element;

    private JsonBuilder(JsonElement element) {
        this.element = element;
    }

    public static JsonBuilder object() {
        return new JsonBuilder(new JsonObject());
    }

    public static JsonBuilder array() {
        return new JsonBuilder(new JsonArray());
    }

    public JsonBuilder put(String key, Object value) {
        element.getAsJsonObject().add(key, toElement(value));
        return this;
    }

    public JsonBuilder add(Object value) {
        element.getAsJsonArray().add(toElement(value));
        return this;
    }

    public JsonBody build() {
        return JsonBody.parse(element.toString());
    }

    private static JsonElement toElement(Object value) {
        return value instanceof JsonBody ? ((JsonBody) value).element : GSON.toJsonTree(value);
    }
}
