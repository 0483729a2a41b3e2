/*
 * Renders its body only when the enclosing ResultTag's lastRow is true and, while reqdata holds,
 * hasData is also true. The test decides evaluation in doStartTag and is made again in doAfterBody
 * before anything is written. Without an enclosing ResultTag the body is evaluated but its output
 * is dropped.
 */
package cz.drabevex.tags.db.el;

import cz.drabevex.tags.util.ExpressionUtil;

import java.sql.SQLException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.taglibs.standard.tag.common.core.NullAttributeException;

public class ForLastTag extends BodyTagSupport{

  /**
   * Raw reqData expression; reqdata holds its evaluated value for the current tag use.
   */
  private String reqdata_ = "";
  private boolean reqdata = true;

  public ForLastTag()
  {
    super();
    reqdata = true;
    reqdata_ = "";
  }

  public void setReqdata(String value)
  {
    reqdata_ = value;
  }

  public int doAfterBody()
    throws JspException
  {
    try
    {
      BodyContent bodyContent = getBodyContent();
      JspWriter out = bodyContent.getEnclosingWriter();
      ResultTag resTag_parent = (ResultTag)findAncestorWithClass(this, ResultTag.class);
      if (resTag_parent != null)
      {
        if (!reqdata || resTag_parent.hasData())
        {
          if (resTag_parent.lastRow())
          {
            bodyContent.writeOut(out);
            bodyContent.clearBody();
          }
        }
      }
    }
    catch (Exception ex)
    {
      handleBodyContentException(ex);
    }
    return SKIP_BODY;
  }

  //=========================================================================
  // Resets the state once the tag is done.
  //
  public int doEndTag() throws JspException
  {
    // Back to defaults so a reused handler begins with data required and no expression set.
    reqdata = true;
    reqdata_ = "";
    return EVAL_PAGE;
  }

  //=========================================================================
  // Evaluates the body only on the last row of the enclosing result.
  //
  public int doStartTag()
    throws JspException
  {
    EvaluateExpressions();
    ResultTag resTag_parent = (ResultTag)findAncestorWithClass(this, ResultTag.class);
    if (resTag_parent != null)
    {
      try
      {
        // hasData is skipped when reqdata is false; either it or lastRow may throw SQLException.
        if ((!reqdata || resTag_parent.hasData()) && resTag_parent.lastRow())
          return EVAL_BODY_TAG;
        else
          return SKIP_BODY;
      }
      catch (SQLException ex)
      {
        handleBodyContentException(ex);
        // Reached only if an override of handleBodyContentException returns instead of throwing.
        return EVAL_BODY_TAG;
      }
    }
    else
    {
      return EVAL_BODY_TAG;
    }
  }

  //=========================================================================
  // Handles exceptions thrown while processing the tag.
  //
  public void handleBodyContentException(Exception ex)
    throws JspException
  {
    throw new JspException("error in ExceptionTag: " + ex);
  }

  //***************************************************************************
  // Reinitialize any saved state.
  public void release()
  {
    super.release();
    reqdata = true;
    reqdata_ = "";
  }


/**
 * Evaluates the reqdata attribute expression. A null result or a null
 * attribute turns the data requirement off.
 */
    private void EvaluateExpressions() throws JspException {
	try {
	    // Null or a NullAttributeException disables the data requirement; reqData "true" makes
	    // output also need hasData.
	    Boolean r = ExpressionUtil.evalBoolean( "forLast", "reqData", reqdata_, this, pageContext);
            if( r != null )
              reqdata = r.booleanValue( );
            else
              reqdata = false;
	} catch (NullAttributeException ex) {
            this.reqdata = false;
	}
    }
}
