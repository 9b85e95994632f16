package json;

/** Makes the bodies that start empty. */
public class JsonBodyFactory {
    private static final JsonBodyFactory INSTANCE = new JsonBodyFactory();

    public static JsonBodyFactory getInstance() {
        return INSTANCE;
    }

    /** An empty object. */
    public JsonBody create() {
        // A new, separate object on every call.
        return new JsonBody();
    }
}
