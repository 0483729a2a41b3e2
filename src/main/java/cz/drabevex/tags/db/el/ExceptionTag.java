package cz.drabevex.tags.db.el;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ExceptionTag extends BodyTagSupport {

  public static final String EXECUTED_QUERY = "<executed-query/>";
  public static final String EXCEPTION_MESSAGE = "<exception-message/>";

  // tag attribute variables
  private String idName = "ex";

  public ExceptionTag() {

    super();
    idName = "ex";
  }

	/**
	 * Sets name ID attribute.
	 */
  public void setId( String value )
  {
    idName = value;
  }

  public String getId() {

    return idName;
  }

  public int doAfterBody()
    throws JspException {

    try {
      BodyContent bodyContent = getBodyContent();
      String body = bodyContent.getString();
      bodyContent.clearBody();
      ConnectionTag connTag_parent = (ConnectionTag)findAncestorWithClass(this, ConnectionTag.class);

      if (connTag_parent != null) {
        connTag_parent.setExceptionBody(body);
      }

    } catch (Exception ex) {

      // run following wrapper overloadable workhorse method,
      // default action is to throw a wrapper JspException.
      handleBodyContentException(ex);
    }

    return SKIP_BODY;
  }

  //=========================================================================
  // Resets the state once the tag is done.
  //
  public int doEndTag() throws JspException {

    idName = "ex";
    return EVAL_PAGE;
  }

  //=========================================================================
  // The body is always evaluated.
  //
  public int doStartTag()
    throws JspException {

    return EVAL_BODY_TAG;
  }

  //=========================================================================
  // Handles exceptions thrown while processing the body.
  //
  public void handleBodyContentException(Exception ex)
    throws JspException {

    throw new JspException("error in ExceptionTag: " + ex);
  }

  //***************************************************************************
  // Reinitialize any saved state.
  public void release() {

    super.release();
    idName = "ex";
  }

  public boolean theBodyShouldBeEvaluated() {

    return true;
  }


}
