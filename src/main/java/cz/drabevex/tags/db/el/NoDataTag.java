/*
 * Shows its body only when the enclosing ConnectionTag's hasNoData is true, which needs finished
 * set and count exactly 0. doStartTag skips evaluation otherwise, and doAfterBody checks again
 * before writing. Outside a ConnectionTag the body is evaluated but nothing is written.
 */
package cz.drabevex.tags.db.el;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class NoDataTag extends BodyTagSupport{

  public NoDataTag()
  {
    super();
  }

  public int doAfterBody()
    throws JspException
  {
    try
    {
      BodyContent bodyContent = getBodyContent();
      JspWriter out = bodyContent.getEnclosingWriter();
      ConnectionTag connTag_parent = (ConnectionTag)findAncestorWithClass(this, ConnectionTag.class);
      if (connTag_parent != null)
      {
        if (connTag_parent.hasNoData())
        {
          bodyContent.writeOut(out);
          bodyContent.clearBody();
        }
      }
    }
    catch (Exception ex)
    {
      handleBodyContentException(ex);
    }
    // SKIP_BODY keeps the body to a single evaluation.
    return SKIP_BODY;
  }

  public int doEndTag() throws JspException
  {
    return EVAL_PAGE;
  }

  //=========================================================================
  // Skips the body when the enclosing connection has data.
  //
  public int doStartTag()
    throws JspException
  {
    ConnectionTag connTag_parent = (ConnectionTag)findAncestorWithClass(this, ConnectionTag.class);
    if (connTag_parent != null)
    {
      // With a ConnectionTag present, any state other than hasNoData skips the body; with none,
      // evaluation goes on.
      if (!connTag_parent.hasNoData())
        return SKIP_BODY;
    }
    return EVAL_BODY_TAG;
  }

  //=========================================================================
  // Handles exceptions thrown while processing the body.
  //
  public void handleBodyContentException(Exception ex)
    throws JspException
  {
    throw new JspException("error in ExceptionTag: " + ex);
  }

  public void release()
  {
    super.release();
  }

}
