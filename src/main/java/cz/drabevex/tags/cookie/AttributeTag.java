package cz.drabevex.tags.cookie;

import cz.drabevex.tags.util.CookieUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/** Tag, ktery dostane pozadavek a pokusi se z nej dostat pozadovane parametry.
  * param -- <param> odkud se bere nastavovany atribut
  * scope -- <page> (default), <request>, <session> nebo <application>
  * id -- jmeno atributu a cookie
  * default -- vychozi hodnota vlozena do ID
  */

public class AttributeTag extends TagSupport {
  private String id;
  private int scope = PageContext.PAGE_SCOPE;
  private String value = null;
  private String param = null;

  public void init() {
    id = null;
    scope = PageContext.PAGE_SCOPE;
    value = null;
    param = null;
  }

  public void release() {
    super.release();
    init();
  }

  /**
   * Order of precedence: request parameter, then default, then the scoped attribute. CookieUtil
   * then chooses between the cookie and this candidate.
   */
  public int doStartTag()
  throws JspException
  {
    if (id != null) {
      // zadano jmeno cookie
      if (param != null) {
      	// zadan nazev parametru
      	String paramValue = pageContext.getRequest().getParameter(param);
      	if (paramValue != null) {
      	  // parametr ma hodnotu - vezmeme ji
      	  value = paramValue;
      	}
      }

      // Consulted only when neither parameter nor default gave a value. A non-String attribute
      // throws ClassCastException.
      if (value == null) {
        // hodnota z atributu ve scopu
        value = (String) pageContext.getAttribute(id, scope);
      }

      // nacte hodnotu z cookie nebo ji do cookie ulozi
      value = CookieUtil.getOrSaveCookieProperty((HttpServletRequest)pageContext.getRequest(),
        (HttpServletResponse)pageContext.getResponse(), id, param, value);

      // Whitespace-only counts as empty: a value of "  " removes the attribute rather than storing
      // it.
      if (value != null && value.trim().length() != 0) {
        pageContext.setAttribute(id, value, scope);
      } else {
        pageContext.removeAttribute(id, scope);
      }
    }

    return Tag.EVAL_BODY_INCLUDE;
  }

  /** ukonci tag a uvolni vsechno, co vzniklo
   */

  public int doEndTag()
  throws JspException
  {
    init();
    return Tag.EVAL_PAGE;
  }

  public void setId(String val) {
    id = val;
  }

  /**
   * Unrecognised names keep the previous scope. A null val throws NullPointerException.
   */
  public void setScope(String val) {
    if (val.equals("page")) {
      scope = PageContext.PAGE_SCOPE;
    } else if (val.equals("request")) {
      scope = PageContext.REQUEST_SCOPE;
    } else if (val.equals("session")) {
      scope = PageContext.SESSION_SCOPE;
    } else if (val.equals("application")) {
      scope = PageContext.APPLICATION_SCOPE;
    }
  }

  /**
   * The default goes straight into value, so it is the starting candidate that a request parameter
   * can overwrite.
   */
  public void setDefault(String val) {
    value = val;
  }

  public void setParam(String val) {
    param = val;
  }
}
