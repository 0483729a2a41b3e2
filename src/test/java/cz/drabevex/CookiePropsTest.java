/*
 * Renders example pages that keep form values in cookies or in the properties table, and calls
 * PropertiesUtil and PropertiesDao directly. Each test checks what the page or call returns and
 * what rows remain in the table. As the stored rows show, keys are prefix.user.name, or
 * prefix.name without a user, and array or group items add an index to the name.
 */
package cz.drabevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import cz.drabevex.example.ExampleListener;
import cz.drabevex.sql.QueryExecutor;
import cz.drabevex.tags.util.PropertiesDao;
import cz.drabevex.tags.util.PropertiesUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class CookiePropsTest extends PageTestSupport {

  /** The rows of the properties table whose key starts with the prefix, as key=value, sorted. */
  private static String stored(String prefix) throws Exception {
    // Reads through its own DriverManager connection rather than any pool used by the code under
    // test.
    try (Connection db = DriverManager.getConnection(ExampleListener.URL, ExampleListener.USER,
        ExampleListener.PASSWORD)) {
      ResultSet rs = db.createStatement().executeQuery("select * from properties");
      TreeSet<String> rows = new TreeSet<String>();
      while (rs.next()) {
        // Filtering by prefix happens in Java; the TreeSet sorts the rows, so the expected text
        // does not depend on table order.
        if (rs.getString(1).startsWith(prefix))
          rows.add(rs.getString(1) + "=" + rs.getString(2));
      }
      return rows.toString();
    }
  }

  @Test
  public void cookieTagsKeepValuesInCookies() throws Exception {
    assertContains(get("cookie/attr.jsp?color=red&size=S&size=M"), "color[red] sizes[[S, M]]");
    // No parameters, so the values come back from what the first request saved.
    assertContains(get("cookie/attr.jsp"), "color[red] sizes[[S, M]]");
    // A color of "+" is a space, which prints as an empty color while the sizes stay.
    assertContains(get("cookie/attr.jsp?color=+"), "color[] sizes[[S, M]]");
  }

  @Test
  public void elCookieTagsTakeParameterDefaultScopeThenCookie() throws Exception {
    assertContains(get("cookie/attr-el.jsp?color=red&shade=dark&size=S&size=M"),
        "color[red] shade[dark] sizes[[S, M]]");
    // Color and sizes come back without parameters, but shade changes from dark to grey, so shade
    // is not saved between requests.
    assertContains(get("cookie/attr-el.jsp"), "color[red] shade[grey] sizes[[S, M]]");
  }

  @Test
  public void propsTagsKeepValuesInTheDatabase() throws Exception {
    assertContains(get("props/attr.jsp?color=red&size=S&size=M&size=L"), "color[red] sizes[[S, M, L]]");
    assertContains(get("props/attr.jsp"), "color[red] sizes[[S, M, L]]");
    // Three sizes become three indexed rows, sizes0 to sizes2.
    assertEquals("[plain.Ann.color=red, plain.Ann.sizes0=S, plain.Ann.sizes1=M, plain.Ann.sizes2=L]",
        stored("plain.Ann."));
    assertContains(get("props/attr-el.jsp?user=Ann&color=green&size=XL"), "color[green] sizes[[XL]]");
    // A user name in another case reaches the same rows, stored under a lower-case user.
    assertContains(get("props/attr-el.jsp?user=ANN"), "color[green] sizes[[XL]]");
    assertEquals("[el.ann.color=green, el.ann.sizes0=XL]", stored("el.ann."));
  }

  @Test
  public void propertiesUtilStoresValuesArraysAndGroups() throws Exception {
    PropertiesUtil.init();
    PropertiesUtil.set("util", "u", "a", "it's");
    // User names are case-sensitive here: "u" and "U" are separate keys, and a null user gives
    // util.a.
    PropertiesUtil.set("util", "U", "a", "upper");
    PropertiesUtil.set("util", null, "a", "app wide");
    PropertiesUtil.set("util", "u", "arrow", "->");
    // Under another prefix, so invalidating the util group must leave it in place.
    PropertiesUtil.set("xutil", "u", "grp", "other");
    PropertiesUtil.setArray("util", "u", "arr", new String[] {"x", "y", "z"});
    PropertiesUtil.setGroup("util", "u", "grp", Arrays.asList("p", "q"));
    assertEquals("it's", PropertiesUtil.get("util", "u", "a"));
    assertArrayEquals(new String[] {"x", "y", "z"}, PropertiesUtil.getArray("util", "u", "arr"));
    assertEquals(Arrays.asList("p", "q"), PropertiesUtil.getGroup("util", "u", "grp"));
    assertEquals("[util.U.a=upper, util.a=app wide, util.u.a=it's, util.u.arr0=x, util.u.arr1=y,"
        + " util.u.arr2=z, util.u.arrow=->, util.u.grp0=p, util.u.grp1=q]", stored("util."));

    // A null value returns the stored one; a non-null value replaces it and is returned.
    assertEquals("it's", PropertiesUtil.getAndSaveProperty("util", "u", "a", null));
    assertEquals("new", PropertiesUtil.getAndSaveProperty("util", "u", "a", "new"));
    assertNull(PropertiesUtil.getAndSaveProperty("util", "u", "none", null));
    assertEquals(Arrays.asList("x", "y", "z"), PropertiesUtil.getAndSavePropertyArray("util", "u", "arr", null));
    // A one-item array replaces three, and arr1 and arr2 disappear from the table.
    assertEquals(Arrays.asList("w"), PropertiesUtil.getAndSavePropertyArray("util", "u", "arr", new String[] {"w"}));
    PropertiesUtil.invalidate("util", null, "a");
    PropertiesUtil.invalidateGroup("util", "u", "grp");
    assertNull(PropertiesUtil.get("util", null, "a"));
    assertEquals("[util.U.a=upper, util.u.a=new, util.u.arr0=w, util.u.arrow=->]", stored("util."));
    assertEquals("[xutil.u.grp=other]", stored("xutil."));
  }

  @Test
  public void propertiesUtilGoesOnWhenAStatementFails() throws Exception {
    // Renaming the table makes every statement fail; the finally block restores it for the other
    // tests.
    sql("rename table properties to properties_off");
    try {
      PropertiesUtil.set("broken", null, "a", "kept in memory");
      // The failed write still leaves the value in memory.
      assertEquals("kept in memory", PropertiesUtil.get("broken", null, "a"));
    } finally {
      sql("rename table properties_off to properties");
    }
    try {
      // A null name must throw IllegalArgumentException, which ends the test early.
      PropertiesUtil.set("broken", null, null, "x");
    } catch (IllegalArgumentException expected) {
      return;
    }
    throw new AssertionError("a null name was taken");
  }

  @Test
  public void propertiesDaoWorksOnAQueryExecutor() throws Exception {
    // Clears dao rows left by earlier runs, so the stored counts start from nothing.
    sql("delete from properties where \"key\" like 'dao.%'");
    try (Connection db = DriverManager.getConnection(ExampleListener.URL, ExampleListener.USER,
        ExampleListener.PASSWORD)) {
      // Inserted before load, so load must pick it up.
      sql("insert into properties values ('dao.old', 'loaded')");
      PropertiesDao dao = new PropertiesDao();
      dao.setExecutor(new QueryExecutor(db));
      dao.load();
      assertEquals("loaded", dao.get("dao", null, "old"));
      dao.set("dao", "u", "a", "1");
      dao.set("xdao", "u", "arr", "kept");
      dao.setArray("dao", "u", "arr", new String[] {"x", "y"});
      dao.setGroup("dao", "u", "grp", Arrays.asList("p"));
      assertArrayEquals(new String[] {"x", "y"}, dao.getArray("dao", "u", "arr"));
      assertEquals(Arrays.asList("p"), dao.getGroup("dao", "u", "grp"));
      dao.invalidate("dao", null, "old");
      // Removing the "arr" group deletes arr0 and arr1 but keeps xdao.u.arr, which has another
      // prefix.
      dao.invalidateGroup("dao", "u", "arr");
      assertNull(dao.get("dao", null, "old"));
      assertEquals("[dao.u.a=1, dao.u.grp0=p]", stored("dao."));
      assertEquals("[xdao.u.arr=kept]", stored("xdao."));

      sql("rename table properties to properties_off");
      try {
        PropertiesDao broken = new PropertiesDao();
        broken.setExecutor(new QueryExecutor(db));
        // Unlike PropertiesUtil, the DAO throws on a failing table, and a failed set leaves no
        // value in memory.
        assertThrows(RuntimeException.class, broken::load);
        assertThrows(RuntimeException.class, () -> broken.set("dao", null, "b", "2"));
        assertNull(broken.get("dao", null, "b"));
      } finally {
        sql("rename table properties_off to properties");
      }
    }
  }
}
