/*
 * Times code sections: initMillis sets a start point, and printMillis prints the milliseconds
 * elapsed since then.
 */
package cz.drabevex.util;

public class Debug {

	private static long millis = 0;

	public static void initMillis() {
		millis = System.currentTimeMillis();
	}

	public static void printMillis(String msg) {

		System.out.println(msg + ": " + (System.currentTimeMillis() - millis));
	}
}
