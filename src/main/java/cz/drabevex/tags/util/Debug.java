package cz.drabevex.tags.util;

/**
 * Statická třída pro nastavení debugovacích parametrů.
 *
 */
public class Debug {
	/**
	 * Starts at 0, so printMillis before initMillis prints milliseconds since the epoch.
	 */
	private static long millis = 0;

	/**
	 * Nastaví počátek měření.
	 */
	public static void initMillis() {
		millis = System.currentTimeMillis();
	}

	/**
	 * Vypíše na std. výstup čas uplynulý od času, který byl nastaven např. metodou initMillis()
	 * @param msg text k výpisu časové hodnoty
	 */
	public static void printMillis(String msg) {
		System.out.println(msg + ": " + (System.currentTimeMillis() - millis));
	}
}
