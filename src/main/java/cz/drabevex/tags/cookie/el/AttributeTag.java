package cz.drabevex.tags.cookie.el;

import cz.drabevex.tags.util.CookieUtil;
import cz.drabevex.tags.util.ExpressionUtil;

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
   * Order of precedence: request parameter, default, scoped attribute, cookie. The cookie is
   * written or invalidated here directly. When no value is found, the scope attribute is left as
   * it was.
   */
  public int doStartTag()
  throws JspException
  {
    // Vyhodnoti atributy
    EvaluateExpressions();

    if (id != null) {
      // zadano jmeno cookie
      String paramValue = null;
      if (param != null) {
      	// zadan nazev parametru
      	paramValue = pageContext.getRequest().getParameter(param);
      }

      if (paramValue != null) {
      	// parametr ma hodnotu - vezmeme ji
      	value = paramValue;
      }

      // Reached only when neither parameter nor default gave a value. A non-String attribute
      // throws ClassCastException.
      if (value == null) {
        // hodnota z atributu ve scopu
        value = (String) pageContext.getAttribute(id, scope);
      }

      // The cookie is the last source, so it never overrides a parameter, default or scoped value.
      if (value == null) {
      	// test, zda je hodnota v cookies
      	String cookieValue = CookieUtil.getCookieValue((HttpServletRequest)pageContext.getRequest(), id);
      	if (cookieValue != null) {
      		value = cookieValue;
      	}
      }

      // No trim check here: an empty string still counts as a value, so it is written to the
      // cookie and the scope.
      if (value != null) {
        CookieUtil.setCookie((HttpServletResponse)pageContext.getResponse(), id, value);
        pageContext.setAttribute(id, value, scope);
      } else {
        // zadna hodnota - cookie se zrusi
        CookieUtil.invalidateCookie((HttpServletResponse)pageContext.getResponse(), id);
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

  public void setDefault(String val) {
    value = val;
  }

  public void setParam(String val) {
    param = val;
  }

  // *****************************************
  // EL support
  // *****************************************

  private void EvaluateExpressions() throws JspException {
    // Both attributes are evaluated before use, so param and default may be EL expressions. The
    // results overwrite the raw strings until init clears them.
    param = ExpressionUtil.evalString( "attribute", "param", this.param, this, pageContext);
    value = ExpressionUtil.evalString( "attribute", "default", this.value, this, pageContext);
  }
}
