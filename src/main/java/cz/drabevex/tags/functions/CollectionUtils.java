/*
 * Null-tolerant wrappers over Collection, Map and List queries for use from JSP pages. A null
 * container gives 0, false, -1 or null instead of an exception. Each lookup with a null element
 * returns its "not found" value without calling the underlying collection.
 */
package cz.drabevex.tags.functions;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * More free to use methods while comparing collections
 *
 *
 * Notes about exception handling: silent accepting of null parameters in order
 * to make JSP pages simpler.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    public static int size(Collection c) {
        if (c == null) {
            return 0;
        }
        return c.size();
    }

    public static boolean contains(Collection c, Object o) {
        if (c == null) {
            return false;
        }
        // A null element returns false even when the collection holds null, so contains(list,
        // null) is false for [null].
        if (o == null) {
            return false;
        }
        return c.contains(o);
    }

    public static boolean containsAll(Collection c, Collection c1) {
        if (c == null) {
            return false;
        }
        if (c1 == null) {
            return false;
        }
        return c.containsAll(c1);
    }

    public static boolean containsKey(Map m, Object o) {
        if (m == null) {
            return false;
        }
        if (o == null) {
            return false;
        }
        return m.containsKey(o);
    }

    public static boolean containsValue(Map m, Object o) {
        if (m == null) {
            return false;
        }
        if (o == null) {
            return false;
        }
        return m.containsValue(o);
    }

    public static int indexOf(List l, Object o) {
        if (l == null) {
            return -1;
        }
        if (o == null) {
            return -1;
        }
        return l.indexOf(o);
    }

    public static List subList(List l, int fromIndex, int toIndex) {
        if (l == null) {
            return null;
        }
        // The indices are not checked here, so out-of-range values still throw
        // IndexOutOfBoundsException from List.subList.
        return l.subList(fromIndex, toIndex);
    }
}
