package cz.drabevex.tags.db;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** Tag vypise sve telo, pokud rodicovsky ConnectionTag nema zadna data.
  */

public class NoDataTag extends BodyTagSupport {

  public int doAfterBody()
    throws JspException
  {
    try
    {
      BodyContent bodyContent = getBodyContent();
      JspWriter out = bodyContent.getEnclosingWriter();

      ConnectionTag connTag_parent = (ConnectionTag) findAncestorWithClass(this, ConnectionTag.class);

      if (connTag_parent != null) {
        // Written only when the nearest ConnectionTag has a finished set with a count of exactly
        // 0.
        if ( connTag_parent.hasNoData() ) {
          // vypise zpracovane telo
          bodyContent.writeOut(out);
          bodyContent.clearBody();
        }
      }
    }
    catch (Exception ex)
    {
      handleBodyContentException(ex);
    }
    return (SKIP_BODY);
  }

  public int doEndTag()
    throws JspException
  {
    return (EVAL_PAGE);
  }

  /** Podminka, ktera rozhoduje, zda rodicovsky ConnectionTag nema data.
    * Pokud data ma, obsah se zahodi.
    */

  public int doStartTag()
    throws JspException
  {
    // With no enclosing ConnectionTag the body is still evaluated, but doAfterBody finds no parent
    // and discards it.
    ConnectionTag connTag_parent = (ConnectionTag) findAncestorWithClass(this, ConnectionTag.class);
    if (connTag_parent != null) {
      if ( connTag_parent.hasNoData()) {
        return (EVAL_BODY_BUFFERED);
      } else {
        return (SKIP_BODY);
      }
    }
    return (EVAL_BODY_BUFFERED);
  }

  /** Preda vyjimku dal jako JspException.
    */

  public void handleBodyContentException(Exception ex) throws JspException
  {
    // Always throws, so any failure while writing the body ends processing of the page.
    throw new JspException("error in ExceptionTag: " + ex);
  }

  /** init
    */

  public void release()
  {
    super.release();
  }
}
