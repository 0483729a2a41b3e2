/*
 * Base for page tests. Before each test it starts the embedded container once per JVM, passing
 * port 0, and `get` reads the actual port back from the connector. It then installs a fresh cookie
 * store and rebuilds the `test_item` table. Subclasses fetch pages with `get`, which returns the
 * body with whitespace collapsed, and check fragments with `assertContains`. `sql` opens its own
 * `DriverManager` connection on each call, using the example listener's settings.
 */
package cz.drabevex;

import cz.drabevex.example.ExampleListener;
import cz.drabevex.example.ExampleServer;

import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.apache.catalina.startup.Tomcat;
import org.junit.Before;

/**
 * Renders the test pages of src/test/webapp in the embedded container that the example uses,
 * against the database of this machine.
 */
public abstract class PageTestSupport {
  /**
   * Static, so every test class in the JVM shares one running container; it is started lazily and
   * never stopped here.
   */
  private static Tomcat tomcat;

  @Before
  public void startContainer() throws Exception {
    if (tomcat == null)
      tomcat = ExampleServer.start("src/test/webapp", 0);
    // `HttpURLConnection` uses the default `CookieHandler`, so cookies a page sets (such as a
    // remembered sort order) go back on later requests in the same test but never reach the next
    // test.
    CookieHandler.setDefault(new CookieManager());
    // The table is rebuilt before each test, so data one test changes cannot leak into another.
    createItems();
  }

  /** The table test_item, with the rows Apples, Pears and Plums. */
  protected static void createItems() throws Exception {
    sql("drop table if exists test_item");
    sql("create table test_item (id int primary key, name varchar(40), note text, qty int,"
        + " big bigint, price double, amount decimal(12,2), flag boolean, day date, at time,"
        + " stamp datetime)");
    // Row 1 fills every column: markup and a newline in note, a value beyond int range in big, and
    // date and time given as strings for the driver to convert. Rows 2 and 3 leave note and the
    // temporal columns null. Each array is one `executeUpdate`.
    sql("insert into test_item values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        new Object[] {1, "Apples", "a<b>\nc", 5, 9000000000L, 2.5, "1234567.50", true,
            "2026-01-15", "08:05:09", "2026-01-15 08:05:09"},
        new Object[] {2, "Pears", null, 1, 1, 1, 1, false, null, null, null},
        new Object[] {3, "Plums", null, 1, 1, 1, 1, false, null, null, null});
  }

  /** The page's output; cookies go back within one test. */
  protected static String get(String pathAndQuery) throws Exception {
    URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/" + pathAndQuery);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    // This sends the request. For a status of 400 or above, `getInputStream` throws, so the error
    // stream is read instead to put the body into the failure message.
    int status = conn.getResponseCode();
    try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
      String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      if (status != 200)
        throw new AssertionError(pathAndQuery + " gave " + status + ": " + body);
      // Each whitespace run becomes one space, so expected fragments need not match the page's
      // line breaks or indentation; for example, "a \n\t b" becomes "a b".
      return body.replaceAll("\\s+", " ");
    }
  }

  /**
   * This is a plain substring check that stops at the first missing text, so the order of the
   * fragments is not checked.
   */
  protected static void assertContains(String page, String... expected) {
    for (String text : expected) {
      if (!page.contains(text))
        throw new AssertionError("missing " + text + " in: " + page);
    }
  }

  /** Runs each statement with the given parameters. */
  protected static void sql(String statement, Object[]... rows) throws Exception {
    try (Connection db = DriverManager.getConnection(ExampleListener.URL, ExampleListener.USER,
        ExampleListener.PASSWORD); PreparedStatement st = db.prepareStatement(statement)) {
      // With no rows, the statement runs once without parameters, as the DDL does; otherwise it
      // runs once per row, with each row setting positions 1..n.
      if (rows.length == 0)
        st.executeUpdate();
      for (Object[] row : rows) {
        for (int i = 0; i < row.length; i++)
          st.setObject(i + 1, row[i]);
        st.executeUpdate();
      }
    }
  }
}
