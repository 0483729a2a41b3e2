/*
 * Renders the table tag test pages through the container and checks exact HTML fragments. The
 * first test shows that a sort order given as `tOrder`/`tOrderCount` is echoed into the hidden
 * form and remembered through a cookie until a count of 0 clears it. The second covers row markup,
 * generated scripts, CSV output and paging. The third covers a variant whose table id comes from
 * `tid`, with a seeded order, sort links and two sort keys.
 */
package cz.drabevex;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TableTagsTest extends PageTestSupport {

  @Test
  public void tableResubmitsParametersAndKeepsTheSortOrderInCookies() throws Exception {
    // The value `%3Ca%3E` decodes to "<a>" and must come back HTML-escaped in the hidden input;
    // "name desc" puts Plums first.
    String out = get("table/table.jsp?q=%3Ca%3E&tOrder=name+desc&tOrderCount=1");
    assertContains(out, "<form id=\"tForm\" action=\"/table/table.jsp\" method=\"get\">"
        + "<input type=\"hidden\" name=\"q\" value=\"&lt;a&gt;\"/>"
        + "<input type=\"hidden\" id=\"tOrder1\" name=\"tOrder\" value=\"name desc\"/>"
        + "<input type=\"hidden\" id=\"tOrderCount\" name=\"tOrderCount\" value=\"1\"/></form>"
        + "<table id=\"t\" class=\"grid\" style=\"width:50%\">", "<td>Plums</td>");
    // Without parameters, the order comes back from the cookie the previous request set, so row 0
    // is still id 3 (Plums).
    assertContains(get("table/table.jsp"), "value=\"name desc\"", "id=\"row_t_0\" onclick=\"rs_t('3','0')\"");
    // A count of 0 drops the ordering, so rows fall back to id order and row 0 is Apples (id 1).
    out = get("table/table.jsp?tOrderCount=0");
    assertContains(out, "<input type=\"hidden\" id=\"tOrderCount\" name=\"tOrderCount\" value=\"0\"/></form>",
        "id=\"row_t_0\" onclick=\"rs_t('1','0')\"");
    // The cleared state is also what the cookie remembers for the next request.
    assertContains(get("table/table.jsp"), "name=\"tOrderCount\" value=\"0\"/></form>");
  }

  @Test
  public void rowsColumnsScriptsCsvNavigationAndPaging() throws Exception {
    // A non-numeric offset must still render the page from the first row.
    String out = get("table/table.jsp?offset=x");
    assertContains(out, "var selected_row_id='v'; var srn_t=''; var rid=''; var p_cl_t; function s_t() { s();}",
        "rid='row_t_'+num; selected_row_id=id; }", "function ra_t(id,num) { sel_t(id,num); a_t(); }",
        "<thead class=\"h\" title=\"Items\"><tr class=\"hr\"><th>Name</th></tr></thead>",
        "<tr class=\"even\" id=\"row_t_0\" onclick=\"rs_t('1','0')\" ondblclick=\"ra_t('1','0')\"><td>Apples</td>"
            + "<td class=\"c\" style=\"color:red\" name=\"q\" colspan=\"2\">5</td><td>x</td></tr>",
        "<tr class=\"odd\" id=\"row_t_1\"", "nav[1] null",
        "csv[\"\", \"Apples\";\"\";\"5\";\"\";\"\", \"Pears\";\"\";\"1\";\"\";\"\", ;, \"Plums\"]",
        "<tr class=\"mine\" id=\"row_u_0\" onclick=\"rs_u('3','0')\">", "selected_row_id='3'; srn_u=0;");
    // On the first page there is no prev link, and no `srn_w` text may appear.
    assertFalse(out, out.contains("prev</a>") || out.contains("srn_w"));
    // At offset 2, the prev link points back to offset 0 with limit 2, matching a page size of 2.
    assertContains(get("table/table.jsp?offset=2"),
        "<a accessKey=\",\" href=\"/table/table.jsp?offset=0&limit=2\" class=\"back\">prev</a>");
  }

  @Test
  public void elHeadingColumnsSeedSortAndPage() throws Exception {
    // The path parameter ";v&w" must survive into generated links; `tid=e` names the table e, and
    // `seed=true` yields the order "name desc" without any `eOrder` parameter.
    String out = get("table/table-el.jsp;v&w?tid=e&seed=true");
    assertContains(out, "<input type=\"hidden\" id=\"eOrder1\" name=\"eOrder\" value=\"name desc\"/>",
        "<thead title=\"By Name down\">",
        "<th>Name&nbsp;&nbsp;<a href=\"#\" class=\"no-print\" onClick=\"toggleDesc('e',1,'name',true);"
            + "submitOrdering('e')\"><img src=\"/images/do.gif\" alt=\"down\"/></a>",
        "<img src=\"/ic/a.png\" alt=\"up\"/>",
        "toggleAsc('e',0,'qty',true);toggleAsc('e',0,'id',true);submitOrdering('e')",
        "<tr class=\"even\" id=\"row_e_0\" onclick=\"rs_e('1','0')\" ondblclick=\"ra_e('1','0')\"><td>Plums</td>"
            + "<td class=\"ec\" colspan=\"2\">1</td></tr>",
        "<a accessKey=\".\" href=\"/table/table-el.jsp;v&amp;w?offset=2&limit=2&tid=e&seed=true\" class=\"next\">next</a>",
        "csv[\"Name\";\"\";\"Qty\";\"\", \"Plums\";\"\";\"1\";\"\", \"Pears\";\"\";\"1\";\"\"]");
    // Sorting by qty up, then id down, gives Plums (qty 1, id 3), Pears (qty 1, id 2), Apples (qty
    // 5); offset 2 leaves only Apples on this page.
    out = get("table/table-el.jsp;v&w?tid=e&eOrder=qty&eOrder=id+desc&eOrderCount=2&offset=2");
    assertContains(out, "<thead title=\"By Qty up\">",
        "toggleDesc('e',1,'qty',true);toggleDesc('e',2,'id',true);submitOrdering('e')\"><img src=\"/images/dn.gif\"",
        "<img src=\"/images/uo.gif\" alt=\"up\"/>", "<td>Apples</td>",
        "<a accessKey=\",\" href=\"/table/table-el.jsp;v&amp;w?offset=0&limit=2&tid=e&eOrder=qty&eOrder=id+desc&eOrderCount=2\">prev</a>");
    // This is the last page, so no next link appears.
    assertFalse(out, out.contains("next</a>"));
  }
}
