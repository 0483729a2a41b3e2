/*
 * Renders a table header as a `<thead>` element around the buffered tag body, with optional class,
 * style and title attributes. doStartTag adds the context path to default image paths, evaluates
 * the EL attributes and reads the id of the enclosing TableTag. doAfterBody publishes that table's
 * sort fields as a page attribute, puts the collected ordering text into the title and writes the
 * markup. doEndTag and release both call init, so a reused instance starts again from the default
 * values.
 */
package cz.drabevex.tags.table.el;

import cz.drabevex.tags.util.ExpressionUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.taglibs.standard.tag.common.core.NullAttributeException;

public class HeadingTag extends BodyTagSupport {

  private String className = null;
  private String style = null;
  private String _style = null;
  private String _tid = null;
  /**
   * Default image paths. doStartTag adds the context path only while a field still equals its
   * default, so a path set by the page is used as given; with context "/app", "/images/do.gif"
   * becomes "/app/images/do.gif".
   */
  private String descActiveImg = "/images/do.gif";
  private String descImg = "/images/dn.gif";
  private String ascActiveImg = "/images/uo.gif";
  private String ascImg = "/images/un.gif";
  private String descAlt = "";
  private String ascAlt = "";
  private boolean sortColumns = false;
  private boolean sortMulti = false;
  private String title = null;

  /**
   * Ordering entries added by addTitleElement, keyed by Integer position so that getOrdering joins
   * them in ascending position order; a repeated position replaces the earlier entry.
   */
  private TreeMap sortHeaders = new TreeMap();

  public int doStartTag() throws JspException {
    HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();

	// This runs before EvaluateExpressions, so an image whose expression yields
	// NullAttributeException falls back to the default path without the context path.
	if (descActiveImg.equals("/images/do.gif")) descActiveImg = req.getContextPath() + descActiveImg;
    if (descImg.equals("/images/dn.gif")) descImg = req.getContextPath() + descImg;
    if (ascActiveImg.equals("/images/uo.gif")) ascActiveImg = req.getContextPath() + ascActiveImg;
    if (ascImg.equals("/images/un.gif")) ascImg = req.getContextPath() + ascImg;
    
    EvaluateExpressions();
    TableTag tabTag_parent = (TableTag) findAncestorWithClass(this, TableTag.class);

    if (tabTag_parent != null) {
      _tid = tabTag_parent.getId();
    }

    // Buffering collects the body into BodyContent, which doAfterBody then wraps in the `<thead>`
    // markup.
    return EVAL_BODY_BUFFERED;
  }

  public int doEndTag() throws JspException {
    // Resets every field, including sortHeaders, after each use of the tag.
    init();
    return EVAL_PAGE;
  }

  public String getClassName() {
    return this.className;
  }

  public void setClassName(String value) {
    // An empty string is stored as null, so no class attribute is written for it.
    if (value != null && value.length() == 0)
      this.className = null;
    else
      this.className = value;
  }

  public String getStyle() {
    return this.style;
  }

  public void setStyle(String value) {
    this.style = value;
  }

  public boolean getSortColumns() {
      return this.sortColumns;
    }

  public void setSortColumns(boolean value) {
      this.sortColumns = value;
  }

  public void handleBodyContentException(Exception ex) throws JspException {
    throw new JspException("error in RowTag: " + ex);
  }

  public void writeTagBodyContent(JspWriter out, BodyContent bodyContent)
      throws IOException {

    // write begin tag
    out.print("<thead");

    if (_style != null) {
      // _style is copied from className in doAfterBody, after expressions have been evaluated.
      out.print(" class=\"" + _style + "\"");
    }

    if (style != null) {
      out.print(" style=\"" + style + "\"");
    }

    if (title != null) {
        out.print(" title=\"" + title + "\"");
      }

    out.print(">");
    
    // write content
    bodyContent.writeOut(out);
    // The body has already been copied to the enclosing writer; clearing it keeps buffered text
    // from being written a second time.
    bodyContent.clearBody();

    // write end tag
    out.print("</thead>");

  }

  public int doAfterBody() throws JspException {

    try {
      BodyContent bodyContent = getBodyContent();
      JspWriter out = bodyContent.getEnclosingWriter();
      TableTag tabTag_parent = (TableTag) findAncestorWithClass(this, TableTag.class);

      _style = className;

      if (tabTag_parent != null) {
        _tid = tabTag_parent.getId();
        TreeMap sortFields = tabTag_parent.getSortFields();
        String sortFieldsID = tabTag_parent.getSortFieldsID();
        // Joins the parent's sort field values in TreeMap key order with bare commas, for example
        // "name" and "date" give "name,date", and stores the result in page scope under the
        // parent's sortFieldsID. Nothing is set when the map is null or empty.
        if (sortFields != null && sortFields.size() > 0) {
          StringBuffer buf = new StringBuffer(100);
          Iterator it = sortFields.values().iterator();
          while(it.hasNext()) {
            buf.append((String) it.next());
            if (it.hasNext()) buf.append(",");
          }
          pageContext.setAttribute(sortFieldsID, buf.toString());
        }
      }

      if (title != null) {
          // Only the first "{ordering}" is replaced. With entries 1→"Name ascending" and 2→"Date
          // descending", the title "Sorted by {ordering}" becomes "Sorted by Name ascending, Date
          // descending".
          int pos = title.indexOf("{ordering}");
          if (pos != -1) {
            title = title.substring(0, pos) + getOrdering() + title.substring(pos+"{ordering}".length());
          }
        }

      writeTagBodyContent(out, bodyContent);

    } catch (Exception ex) {
      handleBodyContentException(ex);
    }

    // SKIP_BODY stops the body after one pass, so the header is written once.
    return SKIP_BODY;
  }

  /**
   * Evaluates each attribute with evalNotNull, and a NullAttributeException sets only that
   * attribute to a fallback. descAlt and ascAlt fall back to "descending" and "ascending" rather
   * than to their initial empty strings.
   */
  private void EvaluateExpressions() throws JspException {

    try {
      this.className = (String) ExpressionUtil.evalNotNull("head", "className",
          this.className, String.class, this, pageContext);
    } catch (NullAttributeException ex) {
      this.className = null;
    }

    try {
      this.style = (String) ExpressionUtil.evalNotNull("head", "style",
          this.style, String.class, this, pageContext);
    } catch (NullAttributeException ex) {
      this.style = null;
    }

    try {
        this.descAlt = (String) ExpressionUtil.evalNotNull("hcol", "descAlt",
            this.descAlt, String.class, this, pageContext);
      } catch (NullAttributeException ex) {
        this.descAlt = "descending";
      }

    try {
        this.ascAlt = (String) ExpressionUtil.evalNotNull("hcol", "ascAlt",
            this.ascAlt, String.class, this, pageContext);
      } catch (NullAttributeException ex) {
        this.ascAlt = "ascending";
      }

    try {
      this.ascImg = (String) ExpressionUtil.evalNotNull("hcol", "ascImg",
          this.ascImg, String.class, this, pageContext);
    } catch (NullAttributeException ex) {
      this.ascImg = "/images/un.gif";
    }

    try {
        this.descImg = (String) ExpressionUtil.evalNotNull("hcol", "descImg",
            this.descImg, String.class, this, pageContext);
      } catch (NullAttributeException ex) {
        this.descImg = "/images/dn.gif";
      }

    try {
        this.ascActiveImg = (String) ExpressionUtil.evalNotNull("hcol", "ascActiveImg",
            this.ascActiveImg, String.class, this, pageContext);
      } catch (NullAttributeException ex) {
        this.ascActiveImg = "/images/uo.gif";
      }

    try {
        this.descActiveImg = (String) ExpressionUtil.evalNotNull("hcol", "descActiveImg",
            this.descActiveImg, String.class, this, pageContext);
      } catch (NullAttributeException ex) {
        this.descActiveImg = "/images/do.gif";
      }

    try {
        this.title = (String) ExpressionUtil.evalNotNull("hcol", "title",
            this.title, String.class, this, pageContext);
      } catch (NullAttributeException ex) {
        this.title = null;
      }


  }

  /**
  * @return Returns the ascActiveImg.
  */
 public String getAscActiveImg() {
     return ascActiveImg;
 }
 /**
  * @param ascActiveImg The ascActiveImg to set.
  */
 public void setAscActiveImg(String ascActiveImg) {
     this.ascActiveImg = ascActiveImg;
 }
 /**
  * @return Returns the descActiveImg.
  */
 public String getDescActiveImg() {
     return descActiveImg;
 }
 /**
  * @param descActiveImg The descActiveImg to set.
  */
 public void setDescActiveImg(String descActiveImg) {
     this.descActiveImg = descActiveImg;
 }
 /**
  * @return Returns the ascAlt.
  */
 public String getAscAlt() {
     return ascAlt;
 }
 /**
  * @param ascAlt The ascAlt to set.
  */
 public void setAscAlt(String ascAlt) {
     this.ascAlt = ascAlt;
 }
 /**
  * @return Returns the descAlt.
  */
 public String getDescAlt() {
     return descAlt;
 }
 /**
  * @param descAlt The descAlt to set.
  */
 public void setDescAlt(String descAlt) {
     this.descAlt = descAlt;
 }
 /**
  * @return Returns the ascImg.
  */
 public String getAscImg() {
     return ascImg;
 }
 /**
  * @param ascImg The ascImg to set.
  */
 public void setAscImg(String ascImg) {
     this.ascImg = ascImg;
 }
 /**
  * @return Returns the descImg.
  */
 public String getDescImg() {
     return descImg;
 }
 /**
  * @param descImg The descImg to set.
  */
 public void setDescImg(String descImg) {
     this.descImg = descImg;
 }
 /**
  * @return Returns the sortMulti.
  */
 public boolean isSortMulti() {
     return sortMulti;
 }
 /**
  * @param sortMulti The sortMulti to set.
  */
 public void setSortMulti(boolean sortMulti) {
     this.sortMulti = sortMulti;
 }
 /**
  * @return Returns the title.
  */
 public String getTitle() {
     return title;
 }
 /**
  * @param title The title to set.
  */
 public void setTitle(String title) {
     this.title = title;
 }

 /**
  * Add sort element to header
  */
 public void addTitleElement(int pos, String header, boolean desc) {
    if (header != null) {
    // A null header is ignored. The stored text is the header, a space and the alt text chosen by
    // desc at the time of the call; for example, pos 1, "Name", true with descAlt "descending"
    // stores "Name descending".
    sortHeaders.put(new Integer(pos), header + " " + (desc?descAlt:ascAlt));
    }
 }

 /**
  * Return header ordering
  */
 private String getOrdering() {
     // Returns an empty string when no entries were added; otherwise the entries are separated by
     // a comma and a space.
     StringBuffer buf = new StringBuffer();

     Iterator it = sortHeaders.values().iterator();
     while (it.hasNext()) {
       buf.append((String) it.next());
       if (it.hasNext()) buf.append(", ");
     }

     return buf.toString();
   }
 /**
  * Reinitializate this object
  */
 public void init() {
     this.className = null;
     this.style = null;
     this._style = null;

     this._tid = null;
     this.descActiveImg = "/images/do.gif";
     this.descImg = "/images/dn.gif";
     this.ascActiveImg = "/images/uo.gif";
     this.ascImg = "/images/un.gif";
     this.descAlt = "";
     this.ascAlt = "";
     this.sortColumns = false;
     this.sortMulti = false;
     this.title = null;
     sortHeaders.clear();
 }
 
 public void release() {
     // Also clears the tag-specific fields through init, which doEndTag calls as well.
     super.release();
     init();
 }
}
