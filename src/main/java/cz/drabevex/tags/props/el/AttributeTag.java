/*
 * Expression-language variant of the single attribute tag. doStartTag evaluates param, default,
 * root and user. It then picks a value from the request parameter, the stored property, the
 * evaluated default and finally an existing scope attribute, in that order. A value that is found
 * is saved through PropertiesUtil.set and set in the scope; otherwise the stored entry is
 * invalidated. init, run from doEndTag and release, resets every field.
 */
package cz.drabevex.tags.props.el;

import cz.drabevex.tags.util.ExpressionUtil;
import cz.drabevex.tags.util.PropertiesUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Create or update attribute in page-scope/request-scope/session-scope/application-scope.
 * Arguments:
 * id - name of attribute
 * scope - page|request|session|application (default is page)
 * default - default value
 * param - name of parameter in request to initialize attribute
 *
 */
public class AttributeTag
    extends TagSupport {
    
    private String id;
    private int scope = PageContext.PAGE_SCOPE;
    private String value = null;
    private String param = null;
    private String root = null;
    private String user = null;
    
    public void init() {
        id = null;
        scope = PageContext.PAGE_SCOPE;
        value = null;
        param = null;
        root = null;
        user = null;
    }
    
    public void release() {
        super.release();
        init();
    }
    
    public int doStartTag()
    throws JspException {
        
        // This must run before the lookups, because they read the evaluated param, root, user and
        // default.
        EvaluateExpressions();
        
        if (id != null) {
            String paramValue = null;
            if (param != null) {
                paramValue = pageContext.getRequest().getParameter(param);
            }
            if (paramValue != null) {
                value = paramValue;
            }
            else {
                String propsValue = PropertiesUtil.get(root, user, id);
                if (propsValue != null) {
                    value = propsValue;
                }
            }
            if (value == null) {
                // This is reached only when neither the request, the store nor the default gave a
                // value, and the scope attribute must then be a String.
                value = (String)pageContext.getAttribute(id, scope);
            }
            if (value != null) {
                PropertiesUtil.set(root, user, id, value);
                pageContext.setAttribute(id, value, scope);
            }
            else {
                PropertiesUtil.invalidate(root, user, id);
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
     * Only exact lower-case scope names are recognised; other values keep the previous scope.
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
    
    public void setDefault(String val) {
        value = val;
    }
    
    public void setParam(String val) {
        param = val;
    }
    
    private void EvaluateExpressions() throws JspException {
        param = ExpressionUtil.evalString("attribute", "param", param, this, pageContext);
        // The default attribute arrives in value through setDefault, so it is evaluated in place
        // like the others.
        value = ExpressionUtil.evalString("attribute", "default", value, this, pageContext);
        root = ExpressionUtil.evalString("attribute", "root", root, this, pageContext);
        user = ExpressionUtil.evalString("attribute", "user", user, this, pageContext);
        // Lowercasing means "Admin" and "ADMIN" both reach PropertiesUtil as "admin".
        if(user != null) {
            user = user.toLowerCase();
        }
    }
    
    public void setUser(String user) {
        this.user = user;
    }
    
    public void setRoot(String root) {
        this.root = root;
    }
}
