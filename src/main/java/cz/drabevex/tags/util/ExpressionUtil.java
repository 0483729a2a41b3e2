package cz.drabevex.tags.util;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;
import org.apache.taglibs.standard.tag.common.core.NullAttributeException;

/**
 * Evaluates the ${...} expressions of the el tags' attributes through the JSTL 1.0 evaluator. A
 * null expression (an attribute not given) gives null.
 */
public class ExpressionUtil {

  /** The value of the expression; a null value throws NullAttributeException. */
  public static Object evalNotNull(String tagName, String attributeName, String expression,
      Class expectedType, Tag tag, PageContext pageContext) throws JspException {
    if (expression == null)
      return null;
    Object result = ExpressionEvaluatorManager.evaluate(attributeName, expression, expectedType,
        tag, pageContext);
    if (result == null)
      throw new NullAttributeException(tagName, attributeName);
    return result;
  }

  public static String evalString(String tagName, String attributeName, String expression,
      Tag tag, PageContext pageContext) throws JspException {
    return (String) evalNotNull(tagName, attributeName, expression, String.class, tag, pageContext);
  }

  public static Boolean evalBoolean(String tagName, String attributeName, String expression,
      Tag tag, PageContext pageContext) throws JspException {
    return (Boolean) evalNotNull(tagName, attributeName, expression, Boolean.class, tag, pageContext);
  }

  public static Integer evalInteger(String tagName, String attributeName, String expression,
      Tag tag, PageContext pageContext) throws JspException {
    return (Integer) evalNotNull(tagName, attributeName, expression, Integer.class, tag, pageContext);
  }

  /** The text made safe to print in HTML: markup characters become entities, null gives "". */
  public static String softFilterHTML(String text) {
    if (text == null)
      return "";
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }
}
