package com.britenia.sunday.plugin.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Collections {
    public static boolean isEmpty(Collection<?> collection) {
        // null counts as empty.
        return collection == null || collection.isEmpty();
    }

    /**
     * Unlike Arrays.asList, the list is a new ArrayList, so it can grow.
     */
    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        // The items are copied, so changing the list leaves the passed array as it was.
        return new ArrayList<>(Arrays.asList(items));
    }
}
