package cz.drabevex.tags.cookie.el;

import cz.drabevex.tags.util.CookieUtil;
import cz.drabevex.tags.util.ExpressionUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/** Tag nastavi atribut id z hodnot parametru param, pripadne z cookie se
  * stejnym jmenem. Vysledek ulozi do cookie a vystavi do zadaneho scopu,
  * bez hodnoty atribut ze scopu odstrani. Atribut param muze byt EL vyraz.
  */

public class ArrayAttributeTag extends TagSupport {
  private static final Collection EMPTY_VALUE = new Vector();
  private String id;
  private int scope = PageContext.PAGE_SCOPE;
  private Collection value = null;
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
   * Parameter values win over the cookie. With neither, value stays null and the attribute is
   * removed.
   */
  public int doStartTag()
  throws JspException
  {
    // Vyhodnoti atributy
    EvaluateExpressions();

    // param is already evaluated here, so an EL expression has become the actual request parameter
    // name.
    if (id != null) {
      // zadano jmeno cookie
      String[] paramValues = null;
      if (param != null) {
        // zadan nazev parametru
        paramValues = pageContext.getRequest().getParameterValues(param);
      }

      if (paramValues != null) {
      	// parametr ma hodnoty - vezmeme je a cookie se podle nich nastavi
        value = Arrays.asList(paramValues);
      } else {
        // hodnoty vezmeme z cookie
        Collection cookieValue = CookieUtil.getCookieCollection((HttpServletRequest)pageContext.getRequest(), id);
        // A missing cookie leaves value as it was.
        if (cookieValue != null) {
          value = cookieValue;
        }
      }

      // vlozi nebo smaze cookie
      CookieUtil.setCookieCollection((HttpServletResponse)pageContext.getResponse(),
        (HttpServletRequest)pageContext.getRequest(), id, value);

      if (value != null) {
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

  public void setParam(String val) {
    param = val;
  }

  // *****************************************
  // EL support
  // *****************************************

  private void EvaluateExpressions() throws JspException {
    // Replaces the raw expression with its result, so evaluation must happen before param is read.
    // init in doEndTag clears it anyway.
    param = ExpressionUtil.evalString( "attribute", "param", this.param, this, pageContext);
  }
}
