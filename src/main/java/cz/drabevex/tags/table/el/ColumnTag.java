/*
 * Writes one HTML table cell around its body. When the enclosing RowTag is collecting CSV output,
 * it also appends the cell's text to that row's value list. doStartTag evaluates the class, style
 * and name expressions and picks up the row list and CSV flag from the RowTag. doAfterBody records
 * the CSV values and then prints the td element, and doEndTag resets the fields for the next use.
 */
package cz.drabevex.tags.table.el;

import cz.drabevex.tags.util.ExpressionUtil;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.taglibs.standard.tag.common.core.NullAttributeException;

public class ColumnTag extends BodyTagSupport {
  private String  className = null;
  private String  style     = null;
  private String  name;
  /**
   * Row value list and CSV flag taken from the enclosing RowTag; they stay null and false when
   * there is no RowTag.
   */
  private Vector  _row      = null;
  private boolean _csv      = false;
  /**
   * When set, the cell adds an empty CSV value, but its HTML is still written.
   */
  private boolean ignored   = false;
  private int     colspan   = 1;
  private int     rowspan   = 1;

  public void setClassName(String value) {
    className = value;
  }
  public String getClassName() {
    return className;
  }
  public void setColspan(int value)
      {
        colspan = value;
      }
  public int getColspan()
      {
        return colspan;
      }
  public void setIgnore(boolean value)
      {
        ignored = value;
      }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
  public void setRowspan(int value)
      {
        rowspan = value;
      }
  public int getRowspan()
      {
        return rowspan;
      }
  public void setStyle(String value)
      {
        style = value;
      }
  public String getStyle()
      {
        return style;
      }

  public int doAfterBody() throws JspException
    {
      try
        {
          BodyContent bodyContent = getBodyContent();
          JspWriter out = bodyContent.getEnclosingWriter();
          // Reads the row state again here instead of relying on the copy taken in doStartTag.
          RowTag row_parent = (RowTag)findAncestorWithClass(this,RowTag.class);
          if (row_parent != null)
            {
              _row = row_parent.getRow();
              _csv = row_parent.getCsv();
              // CSV values are collected only when the row supplies a list and CSV mode is on; the
              // HTML cell below is written either way.
              if ( (_row!=null) && _csv )
                {
                  if (!ignored)
                    {
                      // Trimmed body text. A lone "&nbsp;" placeholder becomes an empty value.
                      String csvValue = bodyContent.getString().trim();
                      if (csvValue.equals("&nbsp;"))
                        csvValue = "";
                      _row.add(csvValue);
                    }
                  else
                    _row.add("");
                  // Pads with colspan-1 empty values so that later values stay under their
                  // columns: colspan 3 adds two, and colspan 1 or less adds none.
                  for (int cnt=colspan; cnt-- > 1;)
                    _row.add("");
                }
            }

          this.writeTagBodyContent(out,bodyContent);
        }
      catch (Exception ex)
          {
            handleBodyContentException(ex);
          }
      return SKIP_BODY;
    }

  public int doEndTag() throws JspException
    {
      // Resets all attributes and the borrowed row state so that none of them leak into the next
      // use of this handler.
      init();
      return EVAL_PAGE;
    }

  public int doStartTag() throws JspException
    {
      EvaluateExpressions();

      RowTag row_parent = (RowTag)findAncestorWithClass(this,RowTag.class);
      if (row_parent != null)
        {
          _row = row_parent.getRow();
          _csv = row_parent.getCsv();
        }

      return EVAL_BODY_BUFFERED;
    }

  public void handleBodyContentException(Exception ex) throws JspException {
    throw new JspException("error in ColumnTag: "+ex);
  }

  public void init()
      {
        className = null;
        style     = null;
        colspan   = 1;
        rowspan   = 1;
        name      = null;
        ignored   = false;
        _csv      = false;
        _row      = null;
      }

  public void release()
      {
        super.release();
        init();
      }

  public void writeTagBodyContent(JspWriter out, BodyContent bodyContent) throws IOException
      {
      out.print("<td");
      if (className!=null)
          out.print(" class=\""+className+"\"");
      if (style!=null)
          out.print(" style=\""+style+"\"");
      if (name!=null)
          out.print(" name=\""+name+"\"");
      // colspan and rowspan are written only when above 1, which is the HTML default.
      if (colspan>1)
          out.print(" colspan=\""+colspan+"\"");
      if (rowspan>1)
          out.print(" rowspan=\""+rowspan+"\"");
      out.print(">");
      bodyContent.writeOut(out);
      bodyContent.clearBody();
      out.print("</td>");
      }


  /**
   * A null evaluation result leaves the attribute unset, so it is left out of the td element.
   */
  private void EvaluateExpressions() throws JspException {
    try {
      this.className = (String) ExpressionUtil.evalNotNull(
          "col", "className", this.className, String.class, this,
          this.pageContext);
    }
    catch (NullAttributeException ex) {
      className = null;
    }
    try {
      this.style = (String) ExpressionUtil.evalNotNull(
          "col", "style", this.style, String.class, this,
          this.pageContext);
    }
    catch (NullAttributeException ex) {
      style = null;
    }
    try {
      this.name = (String) ExpressionUtil.evalNotNull(
          "col", "name", this.name, String.class, this,
          this.pageContext);
    }
    catch (NullAttributeException ex) {
      name = null;
    }
  }
}
