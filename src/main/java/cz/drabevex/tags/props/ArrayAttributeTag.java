/*
 * JSP tag that publishes a multi-valued attribute under id in the chosen scope. doStartTag takes
 * the values from the named request parameter when it is present, and otherwise from the
 * PropertiesUtil group for root, user and id. It writes the result back with setGroup and then
 * sets or removes the scope attribute. doEndTag and release call init, so each use of a handler
 * starts from the defaults.
 */
package cz.drabevex.tags.props;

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
        
        if (id != null) {
            String[] paramValues = null;
            if (param != null) {
                paramValues = pageContext.getRequest().getParameterValues(param);
            }
            // Request values win over stored ones: with param="color" and a request carrying
            // color=red&color=blue, value becomes [red, blue] and replaces any stored group.
            if (paramValues != null) {
                value = Arrays.asList(paramValues);
            }
            else {
                Collection propsValue
                    = PropertiesUtil.getGroup(root, user, id);
                if (propsValue != null) {
                    value = propsValue;
                }
            }
            // setGroup runs on every path, even with a null value when neither source had data.
            PropertiesUtil.setGroup(root, user, id, value);
            if (value != null) {
                pageContext.setAttribute(id, value, scope);
            }
            else {
                // A null value removes any attribute of the same name already in that scope.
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
     * Only the four exact lower-case names change the scope; any other string keeps the current
     * one, which is page by default.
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
    
    public void setUser(String user) {
        this.user = user;
    }
    
    public void setRoot(String root) {
        this.root = root;
    }
}
