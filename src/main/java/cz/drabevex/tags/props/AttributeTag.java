/*
 * JSP tag that publishes a single string attribute under id in the chosen scope and keeps it in
 * step with PropertiesUtil. doStartTag picks a value by precedence and stores it through
 * PropertiesUtil.set and the page context. When nothing is found it invalidates the stored entry
 * instead. doEndTag and release reset all fields through init.
 */
package cz.drabevex.tags.props;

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
        
        if (id != null) {
            String paramValue = null;
            if (param != null) {
                paramValue = pageContext.getRequest().getParameter(param);
            }
            // The order is request parameter, then stored property, then the default attribute,
            // then a value already in the scope. With default="10" and a stored "20" the result is
            // "20", and a request parameter "30" would beat both.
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
                // The existing attribute is cast to String, so this fallback expects the scope to
                // hold a string under id.
                value = (String)pageContext.getAttribute(id, scope);
            }
            if (value != null) {
                PropertiesUtil.set(root, user, id, value);
                pageContext.setAttribute(id, value, scope);
            }
            else {
                // This branch is reached only when the scope has no attribute under id either, so
                // only the stored entry needs clearing.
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
    
    /**
     * The default is kept in value itself, so the later sources in doStartTag overwrite it.
     */
    public void setDefault(String val) {
        value = val;
    }
    
    public void setParam(String val) {
        param = val;
    }
    
    public void setUser(String user) {
        this.user = user;
    }
    
    public void setRoot(String root) {
        this.root = root;
    }
}
