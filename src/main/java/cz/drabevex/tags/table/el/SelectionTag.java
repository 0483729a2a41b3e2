/*
 * Emits three JavaScript functions for the enclosing table: s_<id>, whose body is this tag's
 * buffered content, sel_<id>, which records the clicked row and optionally moves the highlight
 * class to it, and rs_<id>, which calls sel_ and then s_. The rs_ name and the row_<id>_<num>
 * element ids match what RowTag writes, so a row click reaches this handler. doStartTag gathers
 * settings from the enclosing TableTag and InitTag, and doAfterBody writes the script.
 */
package cz.drabevex.tags.table.el;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class SelectionTag extends BodyTagSupport {

    private String id = "table";
    private String var = "selected_row_id";
    private String rowId = null;
    private String selectionStyle = "selection";
    
    private boolean _highlight = true;

    public int doStartTag()
        throws JspException {

        TableTag tabTag_parent = (TableTag) findAncestorWithClass(this, TableTag.class);

        if (tabTag_parent != null) {

            // When the table reports it is not initialised the body is skipped, so doAfterBody
            // never runs and no script is written.
            if (!tabTag_parent.getInit()) {
            
                return SKIP_BODY;
            }

            var = tabTag_parent.getVarName();
            // RowTag reads the table's selection flag in its doStartTag to decide whether to add
            // an onclick call to rs_<id>.
            tabTag_parent.setSelection(true);
            selectionStyle = tabTag_parent.getSelectedRowClass();
        }
        
        InitTag init_parent = (InitTag) findAncestorWithClass(this, InitTag.class);
        
        if (init_parent != null) {
        
            // rowId, when an enclosing InitTag gives it, names a script variable that receives the
            // selected row's element id.
            rowId = init_parent.getRowId();
        }

        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag()
        throws JspException {

        init();

        return EVAL_PAGE;
    }

    public void handleBodyContentException(Exception ex)
        throws JspException {

        throw new JspException("error in SelectionTag: " + ex);
    }

    public void writeTagBodyContent(JspWriter out, BodyContent bodyContent) 
        throws IOException {

        out.println("function s_" + id + "()");
        out.println("{");
        bodyContent.writeOut(out);
        bodyContent.clearBody();
        out.println("}");
        
        out.println("function sel_" + id + "(id,num)");
        out.println("{");
        
        // Restores the previously selected row, whose number is kept in srn_<id>, to the class
        // saved in p_cl_<id>, then saves the new row's class and applies selectionStyle; for table
        // t and row 2 the new element is row_t_2.
        if (_highlight) {

			out.println("if (srn_" + id + "!='')");
			out.println("{");
			out.println("var p_row = document.getElementById('row_" + id + "_'+srn_" + id + ");");
			out.println("p_row.className = p_cl_" + id + ";");
			out.println("}");
			out.println("var row = document.getElementById('row_" + id + "_'+num);");
			out.println("p_cl_" + id + " = row.className;");
			out.println("row.className = '" + selectionStyle + "';");
		}
        
        out.println("srn_" + id + "=num;");

        if (rowId != null) {
        
            out.println(rowId + "='row_" + id + "_'+num;");
        }
        
        // The script variable named by var receives the row id passed by the onclick handler.
        out.println(var + "=id;");
        out.println("}");

        out.println("function rs_" + id + "(id,num)");
        out.println("{");
        out.println("sel_" + id + "(id,num);");
        out.println("s_" + id + "();");
        out.println("}");
    }

    public int doAfterBody()
        throws JspException {

        try {

            BodyContent bodyContent = getBodyContent();
            JspWriter out = bodyContent.getEnclosingWriter();

            TableTag tabTag_parent = (TableTag) findAncestorWithClass(this, TableTag.class);

            if (tabTag_parent != null) {

                // Without an enclosing table the defaults table and selected_row_id name the
                // functions and the target variable.
                id = tabTag_parent.getId();
                var = tabTag_parent.getVarName();
            }

            writeTagBodyContent(out, bodyContent);

        } catch(Exception ex) {
        
            handleBodyContentException(ex);
        }

        return SKIP_BODY; 
    }

    public void init() {

        id = "table";
        var = "selected_row_id";
        rowId = null;
        selectionStyle = "selection";
        
        _highlight = true;
    }

    public void release() {

        super.release();

        init();
    }
}
