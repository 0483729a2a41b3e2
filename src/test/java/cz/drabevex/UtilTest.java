/*
 * Tests the helper classes directly, plus one page test that evaluates EL functions. `StringUtils`
 * and `TypeUtils` exist in two packages, and each pair must give identical answers. Because the
 * class extends `PageTestSupport`, its `@Before` still starts the container and rebuilds the table
 * before every test here, including the ones that make no request.
 */
package cz.drabevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cz.drabevex.tags.table.Navigation;
import cz.drabevex.tags.util.CollectionUtils;
import cz.drabevex.util.csv.CSVFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class UtilTest extends PageTestSupport {

  @Test
  public void elFunctionsWorkInAPage() throws Exception {
    // The page prints each function result separated by "|", so the whole sequence is compared as
    // one string.
    assertContains(get("functions/fn.jsp"),
        "[3|0|true|false|true|false|true|false|true|false|2|-1|[b, c]|]");
  }

  @Test
  public void csvRowsAndFile() throws Exception {
    // Each value is wrapped in the quote string and joined with the separator, with no separator
    // after the last value.
    assertEquals("\"a\";\"b c\"", CSVFormat.createRow(new String[] {"a", "b c"}, ";", "\""));
    // An embedded quote is doubled: 5" disk becomes "5"" disk".
    assertEquals("\"5\"\" disk\"", CSVFormat.createRow(new String[] {"5\" disk"}, ";", "\""));
    assertEquals("", CSVFormat.createRow(new String[0], ";", "\""));
    File dir = Files.createTempDirectory("csv").toFile();
    // Rows are written verbatim, each followed by the platform line separator.
    CSVFormat.createFile(new Vector<String>(Arrays.asList("\"Žluťoučký\"", "\"kůň\"")), "out.csv", dir.getPath());
    byte[] written = Files.readAllBytes(new File(dir, "out.csv").toPath());
    String nl = System.lineSeparator();
    assertEquals("\"Žluťoučký\"" + nl + "\"kůň\"" + nl, new String(written, Charset.forName("windows-1250")));
    // The content is 11 characters for the first row plus 5 for the second, 16 in all, one byte
    // each in windows-1250; a multibyte encoding such as UTF-8 would give more, so this pins the
    // charset.
    assertEquals(nl.length() * 2 + 16, written.length);
    // Writing into a directory that does not exist must surface as an `UncheckedIOException`, not
    // a checked one.
    assertThrows(UncheckedIOException.class,
        () -> CSVFormat.createFile(new Vector<String>(), "out.csv", new File(dir, "missing").getPath()));
  }

  @Test
  public void navigationStepsThroughRecordsAndSurvivesSerialisation() throws Exception {
    Navigation nav = new Navigation();
    nav.addNew("1,a,x,p");
    nav.setNew("2,b,y,q");
    nav.addNew("3");
    // Before `setCurrent` is called, no previous record is reported.
    assertFalse(nav.isHasPrev());
    nav.setCurrent("2,b,y,q");
    assertTrue(nav.isHasNext() && nav.isHasPrev());
    assertEquals("3", nav.getNext());
    assertEquals("1,a,x,p", nav.getPrev());
    // The numbered getters split a record on commas into its first four fields.
    assertEquals("1|a|x|p", nav.getPrev1() + "|" + nav.getPrev2() + "|" + nav.getPrev3() + "|" + nav.getPrev4());
    assertEquals("2|b|y|q", nav.getCurrent1() + "|" + nav.getCurrent2() + "|" + nav.getCurrent3() + "|" + nav.getCurrent4());
    // "3" has no comma, yet all four next getters return "3", as asserted here.
    assertEquals("3|3|3|3", nav.getNext1() + "|" + nav.getNext2() + "|" + nav.getNext3() + "|" + nav.getNext4());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(nav);
    }
    // A round trip through Java serialisation must keep the current record and its neighbours.
    Navigation copy = (Navigation) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals("2,b,y,q", copy.getCurrent());
    assertEquals("3", copy.getNext());
    // Moving the original to the last record leaves it with no next record; the copy is
    // independent of it.
    nav.setCurrent("3");
    assertFalse(nav.isHasNext());
    copy.clear();
    assertFalse(copy.isHasNext() || copy.isHasPrev());
  }

  @Test
  public void stringUtilsStripRepeatAndConcat() {
    String czech = "Příliš žluťoučký kůň ĚŠČŘŽÝÁÍÉÓÚŮĎŤŇ";
    String plain = "Prilis zlutoucky kun ESCRZYAIEOUUDTN";
    assertEquals(plain, cz.drabevex.util.StringUtils.stripDiacritics(czech));
    assertEquals(plain, cz.drabevex.tags.util.StringUtils.stripDiacritics(czech));
    // A count of 0 in one class and -1 in the other both give an empty string.
    assertEquals("abab|", cz.drabevex.util.StringUtils.repeat("ab", 2) + "|" + cz.drabevex.util.StringUtils.repeat("ab", 0));
    assertEquals("abab|", cz.drabevex.tags.util.StringUtils.repeat("ab", 2) + "|" + cz.drabevex.tags.util.StringUtils.repeat("ab", -1));
    // A null argument acts as empty, and two nulls give "" rather than null; if they gave null,
    // the joined result would end in "null".
    assertEquals("ab|a|b|", cz.drabevex.util.StringUtils.concat("a", "b") + "|" + cz.drabevex.util.StringUtils.concat("a", null)
        + "|" + cz.drabevex.util.StringUtils.concat(null, "b") + "|" + cz.drabevex.util.StringUtils.concat(null, null));
    assertEquals("ab|a|b|", cz.drabevex.tags.util.StringUtils.concat("a", "b") + "|" + cz.drabevex.tags.util.StringUtils.concat("a", null)
        + "|" + cz.drabevex.tags.util.StringUtils.concat(null, "b") + "|" + cz.drabevex.tags.util.StringUtils.concat(null, null));
  }

  @Test
  public void typeUtilsTellTypes() {
    // Expected codes per value: Date D, List L, Map M, `BigDecimal` both B and N, Integer N,
    // Boolean B, and null and String nothing; each value's codes end with "_".
    Object[] values = {new Date(), Arrays.asList(1), Collections.emptyMap(), BigDecimal.ONE, 1, true, null, "x"};
    String util = "";
    String tags = "";
    for (Object o : values) {
      util += (cz.drabevex.util.TypeUtils.isDate(o) ? "D" : "") + (cz.drabevex.util.TypeUtils.isList(o) ? "L" : "")
          + (cz.drabevex.util.TypeUtils.isMap(o) ? "M" : "") + (cz.drabevex.util.TypeUtils.isBigDecimal(o) ? "B" : "")
          + (cz.drabevex.util.TypeUtils.isNumber(o) ? "N" : "") + (cz.drabevex.util.TypeUtils.isBoolean(o) ? "B" : "") + "_";
      tags += (cz.drabevex.tags.util.TypeUtils.isDate(o) ? "D" : "") + (cz.drabevex.tags.util.TypeUtils.isList(o) ? "L" : "")
          + (cz.drabevex.tags.util.TypeUtils.isMap(o) ? "M" : "") + (cz.drabevex.tags.util.TypeUtils.isBigDecimal(o) ? "B" : "")
          + (cz.drabevex.tags.util.TypeUtils.isNumber(o) ? "N" : "") + (cz.drabevex.tags.util.TypeUtils.isBoolean(o) ? "B" : "") + "_";
    }
    assertEquals("D_L_M_BN_N_B___", util);
    // The tags package must classify every value exactly as the util package does.
    assertEquals(util, tags);
  }

  @Test
  public void collectionUtilsAnswerForNullsToo() {
    List<String> l = Arrays.asList("a", "b", "c");
    assertEquals(3, CollectionUtils.size(l));
    // A null collection counts as size 0 rather than throwing.
    assertEquals(0, CollectionUtils.size(null));
    assertTrue(CollectionUtils.contains(l, "b"));
    // Both a null element and a null collection answer false.
    assertFalse(CollectionUtils.contains(l, null) || CollectionUtils.contains(null, "b"));
    assertTrue(CollectionUtils.containsAll(l, Arrays.asList("a", "c")));
    // A null second collection makes `containsAll` false.
    assertFalse(CollectionUtils.containsAll(Arrays.asList("a"), l) || CollectionUtils.containsAll(l, null));
    assertTrue(CollectionUtils.containsKey(Collections.singletonMap("k", "v"), "k"));
    assertFalse(CollectionUtils.containsKey(null, "k") || CollectionUtils.containsKey(Collections.emptyMap(), null));
    assertTrue(CollectionUtils.containsValue(Collections.singletonMap("k", "v"), "v"));
    assertFalse(CollectionUtils.containsValue(null, "v") || CollectionUtils.containsValue(Collections.emptyMap(), null));
    assertEquals(2, CollectionUtils.indexOf(l, "c"));
    // Both a null element and a null list give -1, so -1 + -1 + 1 = -1.
    assertEquals(-1, CollectionUtils.indexOf(l, null) + CollectionUtils.indexOf(null, "c") + 1);
    assertEquals(Arrays.asList("b", "c"), CollectionUtils.subList(l, 1, 3));
    // A null list yields a null sublist instead of an exception.
    assertNull(CollectionUtils.subList(null, 0, 1));
  }
}
