package cz.drabevex.tags.db;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** Tag bez parametru, jehoz telo se ulozi jako exception body rodicovskeho
  * ConnectionTag. Konstanty EXECUTED_QUERY a EXCEPTION_MESSAGE se v tomto
  * textu nahradi dotazem a zpravou vyjimky.
  */

public class ExceptionTag extends BodyTagSupport {
  private static final long serialVersionUID = -2180281847851523426L;
  /**
   * These literals are replaced by ConnectionTag.processExceptionBody when a body SQLException
   * occurs.
   */
  public static final String EXECUTED_QUERY = "<executed-query/>";
  public static final String EXCEPTION_MESSAGE = "<exception-message/>";
  private String idName = "ex";

  public ExceptionTag() {
    this.idName = "ex";
  }

  /** Identifikator tagu.
    */

  public void setId(String value) {this.idName = value;}

  /** Identifikator tagu.
    */

  public String getId() {return this.idName;}

  /** Predava zpracovane telo rodicovskemu ConnectionTag.
    */

  public int doAfterBody()
    throws JspException
  {
    try
    {
      BodyContent bodyContent = getBodyContent();
      // The body is captured and cleared, so nothing reaches the page here. It is shown only if
      // ConnectionTag later handles an SQLException.
      String body = bodyContent.getString( );

      bodyContent.clearBody();

      // Without an enclosing ConnectionTag the captured body is discarded.
      ConnectionTag connTag_parent = (ConnectionTag) findAncestorWithClass(this, ConnectionTag.class);

      if (connTag_parent != null) {
        connTag_parent.setExceptionBody(body);
      }
    }
    catch (Exception ex)
    {
      handleBodyContentException(ex);
    }
    return (SKIP_BODY);
  }

  /** Vrati id na vychozi hodnotu.
   */

  public int doEndTag()
    throws JspException
  {
    this.idName = "ex";
    return (EVAL_PAGE);
  }

  /** Telo se vzdy vyhodnoti do bufferu.
    */

  public int doStartTag()
  throws JspException
  {
    // The body is always buffered so doAfterBody can take it as a string instead of printing it.
    return (EVAL_BODY_BUFFERED);
  }

  /** Pokud nastala tato vyjimka, tak nepromine nic.
    * Dava vyjimku nahoru.
    */

  public void handleBodyContentException(Exception ex) throws JspException
  {
    // Always throws; any failure while capturing the body ends the tag.
    throw new JspException("error in ExceptionTag: " + ex);
  }

  /** metoda init
   */

  public void release()
  {
    super.release();
    this.idName = "ex";
  }

  /** Telo se ma vyhodnotit vzdy.
    */

  public boolean theBodyShouldBeEvaluated()
  {
    return (true);
  }
}
