package cz.drabevex.tags.db;

import java.sql.SQLException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** Tag vypise sve telo jen na poslednim radku rodicovskeho ResultTag.
  */

public class ForLastTag extends BodyTagSupport {
  private boolean reqdata = true;

  public ForLastTag()
  {
    this.reqdata = true;
  }

  /** atribut, ktery predepisuje, zda se pro vypis tela vyzaduji data
    */

  public void setReqdata(boolean value) {this.reqdata = value;}

  /** Pri splneni podminky zapise telo do JspWriter
    */

  public int doAfterBody()
    throws JspException
  {
    try
    {
      BodyContent bodyContent = getBodyContent();
      JspWriter out = bodyContent.getEnclosingWriter();

      // Same checks as doStartTag, repeated at output time. reqdata false drops the hasData
      // requirement.
      ResultTag resTag_parent = (ResultTag) findAncestorWithClass(this, ResultTag.class);
      if (resTag_parent != null) {
        // data nejsou vyzadovana nebo jsou k dispozici
        if ( !this.reqdata || resTag_parent.hasData() ) {
          if ( resTag_parent.lastRow() ) {
            // vypise zpracovane telo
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
    // One pass only; the body is not repeated per row.
    return (SKIP_BODY);
  }

  public int doEndTag()
    throws JspException
  {
    // Resets reqdata to the default for the next use of the instance.
    this.reqdata = true;
    return (EVAL_PAGE);
  }

  /** Podminka, ktera rozhoduje, zda jsme na poslednim radku. Pokud ne ma se
    * obsah zahodit.
    * Zavise na ResultTag
    */

  public int doStartTag()
    throws JspException
  {
    // Body is evaluated only on the last row of a ResultTag with data (or with reqdata false).
    // Outside a ResultTag it is evaluated but never written.
    ResultTag resTag_parent = (ResultTag) findAncestorWithClass(this, ResultTag.class);
    if (resTag_parent != null) {
      try
      {
        if ( !this.reqdata || resTag_parent.hasData()) {
          if ( resTag_parent.lastRow() ) {
            return (EVAL_BODY_BUFFERED);
          } else {
            return (SKIP_BODY);
          }
        } else {
          return (SKIP_BODY);
        }
      } catch (SQLException ex) {
        // handleBodyContentException always throws; the return is never reached.
        handleBodyContentException(ex);
        return (EVAL_BODY_BUFFERED);
      }
    }
    return (EVAL_BODY_BUFFERED);
  }

  /** Preda vyjimku dal jako JspException.
    */

  public void handleBodyContentException(Exception ex) throws JspException
  {
    throw new JspException("error in ExceptionTag: " + ex);
  }

  /** init
    */

  public void release()
  {
    super.release();
    this.reqdata = true;
  }
}
