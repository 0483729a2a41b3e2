/*
 * Renders the plain and el db tag example pages and checks their output against the three rows the
 * example table starts with. It covers listing rows, where connections come from and that they go
 * back, queries with offset, limit and order, value formatting under concurrent rendering, and
 * first and last row markers.
 */
package cz.drabevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class DbTagsTest extends PageTestSupport {

  @Test
  public void plainAndElTagsListTheRows() throws Exception {
    assertContains(get("db/list.jsp"), "[1:Apples][2:Pears][3:Plums]");
    // With limit -1, split keeps empty trailing pieces, so the piece count minus one is the number
    // of "[row]" markers: three rows give four pieces.
    assertEquals(3, get("db/list-el.jsp").split("\\[row\\]", -1).length - 1);
  }

  @Test
  public void connectionTakesThePoolOfTheTagThePageOrTheApplication() throws Exception {
    for (String page : new String[] {"db/connection.jsp", "db/connection-el.jsp"}) {
      // more renderings than the pool has connections: each goes back at the end
      for (int i = 0; i < 12; i++)
        get(page);
      String out = get(page);
      assertContains(out, "[app pool:true:true]", "[tag pool:true:true]");
      assertFalse(out, out.contains("[page pool]") || out.contains("[no pool]"));
      // a failing body fails the page
      assertContains(assertThrows(AssertionError.class, () -> get(page + "?fail=1")).getMessage(), " gave 500");
    }
  }

  @Test
  public void queryRunsSelectsUpdatesAndFailuresWithinTheTable() throws Exception {
    assertContains(get("db/query.jsp"), "ERR[select nonsense from nowhere|java.sql.SQL", "[rs:true]",
        "(Apples)(Pears)", "[cnt:3]", "[no data]");
    // offset=1 skips the first row, and the count falls to 2.
    assertContains(get("db/query.jsp?offset=1"), "(Pears)(Quinces)", "[cnt:2]");
    // A non-numeric offset starts from the first row, and "name desc" reverses the order.
    assertContains(get("db/query.jsp?offset=x&tOrder=name+desc&tOrderCount=1"),
        "(Quinces)(Pears)", "[cnt:3]");
  }

  @Test
  public void elQueryEvaluatesResultLimitAndOffset() throws Exception {
    assertContains(get("db/query-el.jsp?limit=2"), "ERR[select nonsense from nowhere|java.sql.SQL",
        "[rs:true]", "(Apples)(Pears) </table> [cnt:3] (Apples)(Pears)(Quinces)", "[no data]");
    assertContains(get("db/query-el.jsp?limit=2&offset=1"), "</table> [cnt:2] (Pears)(Quinces) [no data]");
  }

  @Test
  public void valuePrintsEachTypeOrStoresIt() throws Exception {
    assertContains(get("db/value.jsp"), "text[Apples] memo[a&lt;b&gt;<br/>c]",
        "int[5|9000000000|]", "real[2.5|2.5|1234567.5]", "bool[true|Ano]",
        "money[1.234.567,50|1 234 567.5|1.234.567,5]", "date[15.1.2026|15 January 2026]",
        "time[08:05:09|8.05]", "datetime[15.1.2026 08:05:09|2026-01-15 08:05]",
        "stored[6|Apples]", "null[] no[Ne][true]");
    // pages rendered at the same time print the same dates, times and amounts
    String expected = get("db/formats.jsp");
    assertContains(expected, "[2.1.2026|00:01:01|1.1.2026 01:00:01|1.001,25]");
    // Thirty-two renderings on 8 threads must each match one sequential rendering, so formatting
    // in one request must not leak into another.
    ExecutorService threads = Executors.newFixedThreadPool(8);
    List<Future<String>> pages = new ArrayList<>();
    for (int i = 0; i < 32; i++)
      pages.add(threads.submit(() -> get("db/formats.jsp")));
    for (Future<String> page : pages)
      assertEquals(expected, page.get());
    threads.shutdown();
  }

  @Test
  public void firstLastAndNoDataMarkTheRows() throws Exception {
    String out = get("db/rows.jsp");
    // The first marker precedes the first row and the last marker follows the final one.
    assertContains(out, "first:Apples;Pears;Plums:last;");
    assertFalse(out, out.contains("[outside]") || out.contains("[no connection]"));
    out = get("db/rows-el.jsp");
    assertContains(out, "first:row;row;row:last;");
    assertFalse(out, out.contains("[outside]") || out.contains("[no connection]"));
  }
}
