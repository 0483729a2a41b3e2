/*
 * Text helpers: stripDiacritics replaces each mapped accented character with its plain letter,
 * using a lookup built once in the static block. Repeat and concat build strings without failing
 * on a non-positive count or null parts.
 */
package cz.drabevex.tags.util;

import java.util.HashMap;

public class StringUtils {
	private static HashMap czechChars = new HashMap();
	private static String UTF_16_STR = "\u011b\u0161\u010d\u0159\u017e\u00fd\u00e1\u00ed\u00e9\u00f3\u00fa\u016f\u010f\u0165\u0148"
			+ "\u011a\u0160\u010c\u0158\u017d\u00dd\u00c1\u00cd\u00c9\u00d3\u00da\u016e\u010e\u0164\u0147";
	private static String US_ASCII[] = new String[] { "e", "s", "c", "r", "z",
			"y", "a", "i", "e", "o", "u", "u", "d", "t", "n", "E", "S", "C",
			"R", "Z", "Y", "A", "I", "E", "O", "U", "U", "D", "T", "N" };
	static {
		// Character i of UTF_16_STR maps to US_ASCII[i], so both tables must keep the same length
		// and order.
		for (int i = 0; i < UTF_16_STR.length(); i++) {
			czechChars.put(new Character(UTF_16_STR.charAt(i)), US_ASCII[i]);
		}
	}

	public static String stripDiacritics(String input) {
		StringBuffer buffer = new StringBuffer(input.length());
		for (int i = 0; i < input.length(); i++) {
			String chr;
			if ((chr = (String) czechChars
					.get(new Character(input.charAt(i)))) != null)
				buffer.append(chr);
			else
				buffer.append(input.charAt(i));
		}
		return buffer.toString();
	}

	public static String repeat(String str, int count) {
		// For example, repeat("ab", 3) gives "ababab"; a count of zero or below gives an empty
		// string.
		if (count > 0) {
			StringBuffer result = new StringBuffer(count * str.length());
			for (int i = 0; i < count; i++)
				result.append(str);
			return result.toString();
		} else
			return "";
	}

	public static String concat(String str1, String str2) {
		if (str1 != null && str2 != null)
			return str1 + str2;
		else if (str1 != null)
			return str1;
		else if (str2 != null)
			return str2;
		else
			return "";
	}
}
