/*
 * Runtime type checks by instanceof. Each returns false for null, and isNumber is also true for
 * any BigDecimal.
 */
package cz.drabevex.tags.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TypeUtils {

	public static boolean isDate(Object o) {
		return o instanceof Date;
	}

	public static boolean isList(Object o) {
		return o instanceof List;
	}

	public static boolean isMap(Object o) {
		return o instanceof Map;
	}

	public static boolean isBigDecimal(Object o) {
		return o instanceof BigDecimal;
	}

	public static boolean isNumber(Object o) {
		return o instanceof Number;
	}

	public static boolean isBoolean(Object o) {
		return o instanceof Boolean;
	}

}
