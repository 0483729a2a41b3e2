/*
 * Replaces accented Czech letters with plain ASCII ones through a lookup table built once at class
 * load, and offers string repetition and null-tolerant concatenation.
 */
package cz.drabevex.util;

import java.util.HashMap;

public class StringUtils {

	private static HashMap czechChars = new HashMap();

	/**
	 * Each character here maps to the US_ASCII entry at the same index, so both must keep equal
	 * length and order.
	 */
	private static String UTF_16_STR = "ěščřžýáíéóúůďťňĚŠČŘŽÝÁÍÉÓÚŮĎŤŇ";

	private static String US_ASCII[] = {"e", "s", "c", "r", "z", "y", "a", "i",
			"e", "o", "u", "u", "d", "t", "n", "E", "S", "C", "R",
			"Z", "Y", "A", "I", "E", "O", "U", "U", "D", "T", "N"};

	// maps each accented Czech character to its plain ASCII counterpart
	static {

		for (int i = 0; i < UTF_16_STR.length(); i++) {
			czechChars.put(new Character(UTF_16_STR.charAt(i)), US_ASCII[i]);
		}
	}


	public static String stripDiacritics(String str) {

		StringBuffer stripped = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			// Characters not in the table, such as ASCII, give null and are copied unchanged, so
			// "Řeka" becomes "Reka".
			String asciiChar = (String)czechChars.get(new Character(str.charAt(i)));
			if (asciiChar != null) {
				stripped.append(asciiChar);
			} else {
				stripped.append(str.charAt(i));
			}
		}
		return stripped.toString();
	}
	
	public static String repeat(String str, int n) {
	   // Zero or negative n gives an empty string; repeat("ab", 3) gives "ababab".
	   if (n > 0) {
		 StringBuffer buff = new StringBuffer(n * str.length());
		 for (int i = 0; i < n; i++) {
			 buff.append(str);
		 }
		 return buff.toString();
	   }
	   return "";
	}
	
	public static String concat(String res, String esc) {
		        
		// A null argument counts as empty, so concat(null, null) returns "".
		if(res != null && esc != null) {
			 return new StringBuffer(res).append(esc).toString();
		} else if(res != null) {
			 return res;
		} else if(esc != null) {
			 return esc;
		} else {
			return "";
		}
	}
}
