package util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * List helpers that return new lists and leave the given one as it is.
 */
public class ListUtils {

    /** A predicate under the name older callers use. */
    public interface Filter<T> extends Predicate<T> {
        /**
         * Older callers implement only this method; test forwards to it, so a Filter works
         * wherever a Predicate is taken.
         */
        boolean isIncluded(T item);

        default boolean test(T item) {
            return isIncluded(item);
        }
    }

    /** The first item that matches, or null. */
    public static <T> T find(List<T> list, Predicate<? super T> predicate) {
        for (T item : list) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The matching items in list order, or an empty list when none match.
     */
    public static <T> List<T> filter(List<T> list, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * One result per item, in the same order; null results are kept.
     */
    public static <T, R> List<R> map(List<T> list, Function<? super T, ? extends R> mapper) {
        List<R> result = new ArrayList<>();
        for (T item : list) {
            result.add(mapper.apply(item));
        }
        return result;
    }
}
