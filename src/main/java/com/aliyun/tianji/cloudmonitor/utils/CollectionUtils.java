/*
 * Returns a collection's first element in iteration order, or null for a null or empty collection.
 */
package com.aliyun.tianji.cloudmonitor.utils;

import java.util.Collection;

public class CollectionUtils {
    public static <T> T first(Collection<T> collection) {
        if(collection == null) {
            return null;
        }

        if(collection.isEmpty()) {
            return null;
        }

        return collection.iterator().next();
    }
}
