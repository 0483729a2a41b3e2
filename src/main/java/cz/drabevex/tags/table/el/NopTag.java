/*
 * Adds an empty CSV cell to the row of the nearest enclosing RowTag, or to the row of the nearest
 * HeadingRowTag when there is no RowTag, but only when that ancestor has a row and CSV output is
 * on. The tag body is included unchanged, and doEndTag and release clear the cached row and flag.
 */
package cz.drabevex.tags.table.el;

import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class NopTag extends TagSupport {

  private boolean _csv = false;
  private Vector _row = null;

  public int doStartTag() throws JspException {
    RowTag rowTag_parent = (RowTag) findAncestorWithClass(this, RowTag.class);

    if (rowTag_parent != null) {
      _row = rowTag_parent.getRow();
      _csv = rowTag_parent.getCsv();

      if (_row != null && _csv) {
        _row.add("");
      }
    } else {
      // A HeadingRowTag is looked up only when no RowTag ancestor exists.
      HeadingRowTag heading = (HeadingRowTag) findAncestorWithClass(this,
          HeadingRowTag.class);
      if (heading != null) {
        _row = heading.getRow();
        _csv = heading.getCsv();

        if (_row != null && _csv) {
          _row.add("");
        }
      }
    }

    return EVAL_BODY_INCLUDE;
  }

  public int doEndTag() throws JspException {

    init();

    return EVAL_PAGE;
  }

  public void init() {

    _csv = false;
    _row = null;

  }
  
  public void release() {
      super.release();
      init();
  }

}
