/*
 * Maps and filters lists into new ArrayLists through its two callback interfaces, leaving the
 * input list unchanged.
 */
package com.brivitra.patientengagement.core.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ListUtil {
    public interface IMapping<A, B> {
        B apply(A item);
    }

    public interface IConditionalPredicate<T> {
        boolean test(T item);
    }

    private ListUtil() {
    }

    public static <A, B> List<B> map(List<A> list, IMapping<A, B> mapping) {
        List<B> result = new ArrayList<>();
        // A null list gives an empty result, not null; null items are still passed to the mapping.
        if (list != null) {
            for (A item : list) {
                result.add(mapping.apply(item));
            }
        }
        return result;
    }

    /**
     * Returns an ArrayList typed as Collection, keeping input order; a null list gives an empty
     * result.
     */
    public static <T> Collection<T> filter(List<T> list, IConditionalPredicate<T> predicate) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                if (predicate.test(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
