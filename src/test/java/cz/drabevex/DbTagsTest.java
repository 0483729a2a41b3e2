package cz.drabevex;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class DbTagsTest extends PageTestSupport {

  @Before
  public void items() throws Exception {
    sql("drop table if exists test_item");
    sql("create table test_item (id int primary key, name varchar(40))");
    sql("insert into test_item values (?, ?)", new Object[] {1, "Apples"}, new Object[] {2, "Pears"});
  }

  @Test
  public void plainAndElTagsListTheRows() throws Exception {
    assertContains(get("db/list.jsp"), "[1:Apples][2:Pears]");
    assertEquals(2, get("db/list-el.jsp").split("\\[row\\]", -1).length - 1);
  }
}
