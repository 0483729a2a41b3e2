/*
 * Expression-language variant of the array attribute tag. doStartTag first evaluates param, root
 * and user through ExpressionUtil. It then takes the values from the request parameter or, failing
 * that, from the PropertiesUtil group for root, user and id, stores the result with setGroup, and
 * sets or removes the scope attribute. id and scope are used as written, without evaluation.
 * doEndTag and release call init, so a reused handler starts clean.
 */
package cz.drabevex.tags.props.el;

import cz.drabevex.tags.util.ExpressionUtil;
import cz.drabevex.tags.util.PropertiesUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Create or update array attribute in page-scope/request-scope/session-scope/application-scope 
 * Arguments:
 * id - name of attribute
 * scope - page|request|session|application (default is page)
 * param - name of parameter in request to initialize attribute
 *
 */
public class ArrayAttributeTag
    extends TagSupport {
    
    private static final Collection EMPTY_VALUE = new Vector();
    
    private String id;
    private int scope = PageContext.PAGE_SCOPE;
    private Collection value = null;
    private String param = null;
    private String root = null;
    private String user = null;
    
    public void init() {
        id = null;
        scope = PageContext.PAGE_SCOPE;
        value = null;
        param = null;
        user = null;
        root = null;
    }
    
    public void release() {
        super.release();
        init();
    }
    
    public int doStartTag()
    throws JspException {
        
        // Evaluation must come first because the lookups below read param, root and user; the
        // results replace the raw attribute strings in those fields.
        EvaluateExpressions();
        
        if (id != null) {
            String[] paramValues = null;
            if (param != null) {
                paramValues = pageContext.getRequest().getParameterValues(param);
            }
            if (paramValues != null) {
                // Arrays.asList wraps the parameter array in a fixed-size list, so code reading
                // the attribute cannot add or remove elements.
                value = Arrays.asList(paramValues);
            }
            else {
                Collection propsValue
                    = PropertiesUtil.getGroup(root, user, id);
                if (propsValue != null) {
                    value = propsValue;
                }
            }
            PropertiesUtil.setGroup(root, user, id, value);
            if (value != null) {
                pageContext.setAttribute(id, value, scope);
            }
            else {
                // A null value clears any attribute of that name already in the scope.
                pageContext.removeAttribute(id, scope);
            }
        }
        return EVAL_BODY_INCLUDE;
    }
    
    public int doEndTag()
    throws JspException {
        init();
        return EVAL_PAGE;
    }
    
    public void setId(String val) {
        id = val;
    }
    
    /**
     * Unrecognised scope names leave the current scope unchanged, which is page by default.
     */
    public void setScope(String val) {
        if (val.equals("page")) {
            scope = PageContext.PAGE_SCOPE;
        }
        else if (val.equals("request")) {
            scope = PageContext.REQUEST_SCOPE;
        }
        else if (val.equals("session")) {
            scope = PageContext.SESSION_SCOPE;
        }
        else if (val.equals("application")) {
            scope = PageContext.APPLICATION_SCOPE;
        }
    }
    
    public void setParam(String val) {
        param = val;
    }
    
    /**
     * Each call passes the tag name "arrayAttribute", the attribute name and the raw value; unlike
     * the single-value EL tag, user is not lowercased here.
     */
    private void EvaluateExpressions() throws JspException {
        param = ExpressionUtil.evalString("arrayAttribute", "param", param, this, pageContext);
        root = ExpressionUtil.evalString("arrayAttribute", "root", root, this, pageContext);
        user = ExpressionUtil.evalString("arrayAttribute", "user", user, this, pageContext);
    }
    
    public void setUser(String user) {
        this.user = user;
    }
    
    public void setRoot(String root) {
        this.root = root;
    }

}
