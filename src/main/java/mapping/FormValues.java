package mapping;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Turns stored answers (a JSON object's members) into the values that a form takes.
 */
public class FormValues {

    /** One answer: the field's name and its value. */
    public static class Pair {
        final String key;
        final String value;

        public Pair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /** Each member of the map (a JSON object's, as JsonBody.root or toMap gives it) made a pair. */
    public static Map<String, String> collect(Object root, BiFunction<Object, Object, Pair> pair) {
        Map<String, String> values = new LinkedHashMap<>();
        // Anything but a Map, null included, gives an empty map.
        if (root instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) root).entrySet()) {
                Pair made = pair.apply(entry.getKey(), entry.getValue());
                // When keys repeat, the first keeps its place and the last value wins.
                values.put(made.key, made.value);
            }
        }
        return values;
    }
}
