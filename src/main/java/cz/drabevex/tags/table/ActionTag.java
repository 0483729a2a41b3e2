/*
 * JSP body tag that wraps its body in a generated JavaScript function for an enclosing table.
 * doStartTag skips the body when the ancestor TableTag has selection turned off, and otherwise
 * marks the table as having an action. doAfterBody then writes the script through
 * writeTagBodyContent, using the table's id.
 */
package cz.drabevex.tags.table;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Implements action JavaScript function. To be used only within tag selection.
 */
public class ActionTag
    extends BodyTagSupport {
    
    private String id = "table";
    private String var = "selected_row_id";

    public int doStartTag()
        throws JspException {
        TableTag tabTag_parent = (TableTag)findAncestorWithClass(this, TableTag.class);
        // Without an enclosing TableTag the body is still buffered and written, using the default
        // id "table".
        if (tabTag_parent != null) {
            if (tabTag_parent.getSelection() == false) {
                return SKIP_BODY;
            }
            var = tabTag_parent.getVarName();
            tabTag_parent.setAction(true);
        }
        return BodyTag.EVAL_BODY_BUFFERED;
    }
    
    public int doEndTag()
        throws JspException {
        return EVAL_PAGE;
    }
    
    /*
     * Handle an Exception thrown during doAfterBody
     *
     * @param ex Exception to be handled
     */
    public void handleBodyContentException(Exception ex)
        throws JspException {
        throw new JspException("error in SelectionTag: " + ex);
    }
    
    /**
     * Print the content - can be override as necessary.
     *
     */
    public void writeTagBodyContent(JspWriter out, BodyContent bodyContent)
        throws IOException {
        
        out.println("function a_" + id + "()");
        out.println("{");
        
        // The buffered body becomes the body of a_<id>, and clearing it keeps it from being
        // written a second time.
        bodyContent.writeOut(out);
        bodyContent.clearBody();
        
        out.println("}");
        
        // For table id "orders" this emits ra_orders(id,num), which calls sel_orders(id,num) and
        // then a_orders().
        out.println("function ra_" + id + "(id,num)");
        out.println("{");
        out.println("sel_" + id + "(id,num);");
        out.println("a_" + id + "();");
        out.println("}");
    }
    
    /*
     * Process the body action just completed, if any.
     *
     * @return SKIP_BODY or EVAL_BODY_AGAIN
     */
    public int doAfterBody()
        throws JspException {
        try {
            BodyContent bodyContent = getBodyContent();
            JspWriter out = bodyContent.getEnclosingWriter();
            TableTag tabTag_parent = (TableTag)findAncestorWithClass(this, TableTag.class);
            if (tabTag_parent != null) {
                // The id is read again from the parent here, so the function names match the
                // table's current id.
                id = tabTag_parent.getId();
                var = tabTag_parent.getVarName();
            }
            writeTagBodyContent(out, bodyContent);
        }
        catch (Exception ex) {
            handleBodyContentException(ex);
        }
        // SKIP_BODY ends the tag after one pass, so the script is written once.
        return SKIP_BODY;
    }
    
    /**
     * Release state
     */
    public void release() {
        super.release();
    }
}
