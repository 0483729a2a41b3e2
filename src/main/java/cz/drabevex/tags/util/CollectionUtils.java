/*
 * Null-tolerant wrappers over JDK collection and map queries: a null collection, map or list gives
 * a neutral answer (0, false, -1 or null), and otherwise each call goes to the method of the same
 * name.
 */
package cz.drabevex.tags.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollectionUtils {

	private CollectionUtils() {
	}

	public static int size(Collection<?> c) {
		if (c == null)
			return 0;
		else
			return c.size();
	}

	public static boolean contains(Collection<?> c, Object o) {
		// A null element also gives false, so the collection's own contains is never asked about
		// null.
		if (c == null | o == null)
			return false;
		else
			return c.contains(o);
	}
	
	public static boolean containsAll(Collection<?> c, Collection<?> c1) {
		if (c == null | c1 == null)
			return false;
		else
			return c.containsAll(c1);
	}

	public static boolean containsKey(Map<?, ?> m, Object o) {
		if (m == null | o == null)
			return false;
		else
			return m.containsKey(o);
	}

	public static boolean containsValue(Map<?, ?> m, Object o) {
		if (m == null)
			return false;
		else if (o == null)
			return false;
		else
			return m.containsValue(o);
	}

	public static int indexOf(List l, Object o) {
		if (l == null)
			return -1;
		else if (o == null)
			return -1;
		else
			return l.indexOf(o);
	}

	/**
	 * Out-of-range indices still throw from the list's own subList.
	 */
	public static List subList(List l, int fromIndex, int toIndex) {
		if (l == null)
			return null;
		else
			return l.subList(fromIndex, toIndex);
	}
}
