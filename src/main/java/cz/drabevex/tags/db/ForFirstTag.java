package cz.drabevex.tags.db;

import java.sql.SQLException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** Tag vypise sve telo jen na prvnim radku rodicovskeho ResultTag.
  */

public class ForFirstTag extends BodyTagSupport {
  private static final long serialVersionUID = -5756819742412997620L;
  private boolean reqdata = true;

  public ForFirstTag()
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

      // Checked again at output time. With reqdata false, a missing hasData does not block
      // output.
      ResultTag resTag_parent = (ResultTag) findAncestorWithClass(this, ResultTag.class);

      if (resTag_parent != null) {
        // data nejsou vyzadovana nebo jsou k dispozici
        if ( !this.reqdata || resTag_parent.hasData() ) {
          if ( resTag_parent.firstRow() ) {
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
    // One pass only; the tag body is never repeated.
    return (SKIP_BODY);
  }

  public int doEndTag()
    throws JspException
  {
    // reqdata is reset so a reused instance starts from the default true.
    this.reqdata = true;
    return (EVAL_PAGE);
  }

  /** Podminka, ktera rozhoduje, zda jsme na prvnim radku. Pokud ne ma se
    * obsah zahodit.
    * Zavise na ResultTag
    */

  public int doStartTag()
    throws JspException
  {
    // Without data (when reqdata is true) or off the first row the body is skipped. Outside a
    // ResultTag it is evaluated, but doAfterBody finds no parent and writes nothing.
    ResultTag resTag_parent = (ResultTag) findAncestorWithClass(this, ResultTag.class);
    if (resTag_parent != null) {
      try
      {
        if ( !this.reqdata || resTag_parent.hasData()) {
          if ( resTag_parent.firstRow() ) {
            return (EVAL_BODY_BUFFERED);
          } else {
            return (SKIP_BODY);
          }
        } else {
          return (SKIP_BODY);
        }
      } catch (SQLException ex) {
        // handleBodyContentException always throws, so the return below is never reached.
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
