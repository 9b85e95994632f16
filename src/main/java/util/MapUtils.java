package util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Map helpers that return new maps and leave the given one as it is. */
public class MapUtils {

    /** The same keys, in the same order, with each value mapped. */
    public static <K, V, R> Map<K, R> mapValues(Map<K, V> map, Function<? super V, ? extends R> mapper) {
        // A LinkedHashMap keeps the iteration order of the given map, whether that is sorted or
        // insertion order.
        Map<K, R> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            result.put(entry.getKey(), mapper.apply(entry.getValue()));
        }
        return result;
    }
}
