package cz.drabevex.tags.util;

/**
 * Statická tøída pro nastavení debugovacích parametrù.
 *
 */
public class Debug {
	/**
	 * Starts at 0, so printMillis before initMillis prints milliseconds since the epoch.
	 */
	private static long millis = 0;

	/**
	 * Nastaví poèátek mìøení.
	 */
	public static void initMillis() {
		millis = System.currentTimeMillis();
	}

	/**
	 * Vypíše na std. výstup èas uplynulý od èasu, který byl nastaven napø. metodou initMillis()
	 * @param msg text k výpisu èasové hodnoty
	 */
	public static void printMillis(String msg) {
		System.out.println(msg + ": " + (System.currentTimeMillis() - millis));
	}
}
