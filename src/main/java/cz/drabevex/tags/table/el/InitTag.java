/*
 * Writes a hidden table row holding a script block that declares JavaScript variables for the
 * enclosing table: the selected-row variable named by var and set to the escaped value, srn_ and
 * p_cl_ variables suffixed with the table id, an optional rowId variable, and then the buffered
 * body. doStartTag evaluates the value, gives the var name to the parent TableTag and sets its
 * init flag. doAfterBody takes the table id from that parent and writes the output.
 */
package cz.drabevex.tags.table.el;

import cz.drabevex.tags.util.ExpressionUtil;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.taglibs.standard.tag.common.core.NullAttributeException;

/**
 * Inicializace tabulky, tag nastavi
 * Atribut var, vraci id vybrane radky vzdy reprezentovane
 * ve tvaru {klic_radky} tzn. datove vazby {1} - pro radky vystup neobsahuje
 * slozenly klic.
 */
public class InitTag extends BodyTagSupport {

  /**
   * Used as the suffix of the generated variable names until doAfterBody replaces it with the
   * parent table's id.
   */
  private String id = "table";
  private String var = "selected_row_id";
  private String rowId = null;
  private String val = "";
  private String charset = null;
  private int size = 1;

  /** Starter for tag.
   */
  public int doStartTag() throws JspException {
    EvaluateExpressions();
    TableTag tabTag_parent = (TableTag) findAncestorWithClass(this, TableTag.class);

    if (tabTag_parent != null) {
      tabTag_parent.setVarName(this.var);
      tabTag_parent.setInit(true);
    }

    // The body is buffered so that it can be placed inside the script block.
    return EVAL_BODY_BUFFERED;
  }

  /** Ender for tag.
   */
  public int doEndTag() throws JspException {

    return EVAL_PAGE;
  }

  /** Return var name.
   */
  public String getVar() {
    return this.var;
  }

  /** Set var name.
   */
  public void setVar(String value) {
    this.var = value;
  }

  /** Set rowsize.
   */
  public void setSize(int value) {
    this.size = value;
  }

  /** Return value of rowsize.
   */
  public int getSize() {
    return this.size;
  }

  /** Return id name of row object.
   */
  public String getRowId() {
    return this.rowId;
  }

  /** Set name of row object.
   */
  public void setRowId(String value) {
    this.rowId = value;
  }

  /** Return initial value.
   */
  public String getValue() {
    return this.val;
  }

  /** Set initial value.
   */
  public void setValue(String value) {
    this.val = value;
  }

  public String getCharset() {
    return this.charset;
  }

  public void setCharset(String value) {
    this.charset = value;
  }

  public void handleBodyContentException(Exception ex) throws JspException {
    throw new JspException("error in InitTag: " + ex);
  }

  public void writeTagBodyContent(JspWriter out, BodyContent bodyContent)
      throws IOException {

    // vyplivnuti tela
    out
        .print("<tr style=\"display: none;\"><td><script type=\"text/javascript\"");
    if (charset != null)
      out.print(" charset=\"" + charset + "\"");
    out.print(">");
    out.println("<!--");
    // The value is escaped because it sits inside single quotes in the script.
    out.println("var " + var + "='" + escapeJsString(val) + "';");
    // With table id "orders" this declares srn_orders, and the line below declares p_cl_orders.
    out.println("var srn_" + id + "='';");
    if (rowId != null) {
      out.println("var " + rowId + "='';");
    }
    out.println("var p_cl_" + id + ";");
    bodyContent.writeOut(out);
    bodyContent.clearBody();
    out.println("//--></script></td></tr>");
  }

  private static String escapeJsString(String s) {
    if (s == null)
      return null;
    StringBuffer buf = new StringBuffer(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<'
          || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
        String hex = Integer.toHexString(c);
        buf.append("\\u").append("0000".substring(hex.length())).append(hex);
      } else {
        buf.append(c);
      }
    }
    return buf.toString();
  }

  public int doAfterBody() throws JspException {

    try {
      BodyContent bodyContent = getBodyContent();
      JspWriter out = bodyContent.getEnclosingWriter();

      TableTag tabTag_parent = (TableTag) findAncestorWithClass(this, TableTag.class);
      if (tabTag_parent != null) {
        // Without a TableTag ancestor the id keeps its current value, "table" by default.
        this.id = tabTag_parent.getId();
      }

      writeTagBodyContent(out, bodyContent);

    } catch (Exception ex) {
      handleBodyContentException(ex);
    }

    return SKIP_BODY;
  }

  /** 
   * Vyhodnocuje vsechny EL vyrazy.
   * @throws JspException
   */
  private void EvaluateExpressions() throws JspException {
    try {
      this.val = (String) ExpressionUtil.evalNotNull("init", "value", this.val,
          String.class, this, pageContext);
    } catch (NullAttributeException ex) {
      // A missing value becomes an empty string, so the selected-row variable starts as ''.
      this.val = "";
    }
  }

  public void release() {
    // Resets rowId, val, charset and size; var and id keep whatever values they last held.
    super.release();

    this.rowId = null;
    this.val = "";
    this.charset = null;
    this.size = 1;
  }

}
