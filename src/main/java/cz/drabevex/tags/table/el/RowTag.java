/*
 * Renders one table row as a <tr> element around the buffered tag body, working with an enclosing
 * TableTag. doStartTag evaluates the EL attributes, copies the table's id, CSV, selection and
 * action flags and its current row number, and starts an empty cell vector when CSV export is on.
 * doAfterBody joins that vector into a CSV line for the table, chooses the row class, calls the
 * table's updateRowCounter, registers a non-empty row id with the table's navigation and writes
 * the markup. doEndTag then resets every field so the instance can be used again.
 */
package cz.drabevex.tags.table.el;

import cz.drabevex.tags.table.Navigation;
import cz.drabevex.tags.util.ExpressionUtil;
import cz.drabevex.util.csv.CSVFormat;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.taglibs.standard.tag.common.core.NullAttributeException;

public class RowTag extends BodyTagSupport {

    private String className = null;
    private String style = null;
    private String id = null;
    
    /**
     * When true, the row's CSV line is not passed to the table; the HTML row is still written.
     */
    private boolean ignore = false;

    private int _counter = 0;
    private int _row_num = 0;

    private boolean _csv = false;
    private boolean _selection = false;
    private boolean _action = false;

    /**
     * Cell values for CSV export, created only when the table had CSV on at doStartTag; every
     * element must be a String because doAfterBody casts each one.
     */
    private Vector _row = null;

    /**
     * _tid is the table id used in element ids and script function names, and _style is the class
     * actually written, taken from className or else the table's row class.
     */
    private String _tid = null;
    private String _style = null;

    private Navigation _navigation = null;

    public int doStartTag()
        throws JspException {

		// Evaluated first so id, className and style hold their final values before id is passed
		// to setLastRowId below.
		evaluateExpressions();
		
        TableTag tabTag_parent = (TableTag) findAncestorWithClass(this, TableTag.class);

        if (tabTag_parent != null) {

            _tid = tabTag_parent.getId();

            _csv = tabTag_parent.getCsv();
            _selection = tabTag_parent.getSelection();
            _action = tabTag_parent.getAction();

            _row_num = tabTag_parent.getRowNum();

            // Creates the cell vector on first use or clears leftovers, so each row's CSV line
            // starts with no cells.
            if (_csv) {

                if (_row == null) {
                
                    _row = new Vector();
                    
                } else {
                
                    _row.removeAllElements();
                    _counter = 0;
                }
            }
            
            tabTag_parent.setLastRowId(id);

        }

        // Buffers the body so doAfterBody can wrap it in the <tr> element once the row attributes
        // are known.
        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag()
        throws JspException {

        // Resetting here as well as in release keeps one row's attributes and CSV cells from
        // carrying into the next use of a pooled instance.
        init();

        return EVAL_PAGE;
    }

    public String getId() {

        return id;
    }

    public void setId(String value) {

        id = value;
    }

    public String getClassName() {

        return className;
    }

    /**
     * A blank or whitespace-only value becomes null, so doAfterBody falls back to the table's row
     * class.
     */
    public void setClassName(String value) {

        if (value != null && value.trim().length() == 0) {
        
            className = null;
            
        } else {

            className = value;
        }
    }

    public String getStyle() {

        return style;
    }

    public void setStyle(String value) {

        style = value;
    }

    public boolean getIgnore() {

        return ignore;
    }

    public void setIgnore(boolean value) {

        ignore = value;
    }

    public boolean getCsv() {

        return _csv;
    }

    public Vector getRow() {

        return _row;
    }

    /**
     * Wraps any failure from doAfterBody, including a ClassCastException from a non-String cell,
     * in a JspException.
     */
    public void handleBodyContentException(Exception ex)
        throws JspException {

        throw new JspException("error in RowTag: " + ex);
    }

    /**
     * When id is set, the element id has the form row_<tableId>_<rowNum>, so table t and row 3
     * give row_t_3; the selection and action handlers pass the script-escaped id and the row
     * number to rs_<tableId> and ra_<tableId>. An empty id still counts as set here.
     */
    public void writeTagBodyContent(JspWriter out, BodyContent bodyContent)
        throws IOException {

        out.print("<tr");

        if (_style != null) {

            out.print(" class=\"" + escapeAttribute(_style) + "\"");
        }

        if (style != null) {

            out.print(" style=\"" + escapeAttribute(style) + "\"");
        }

        if (id != null) {

            out.print(" id=\"row_" + _tid + "_" + _row_num + "\"");

            if (_selection) {
            
                out.print(" onclick=\"rs_" + _tid + "('" + escapeScriptString(id) + "','" + _row_num + "')\"");
            }
        
            if (_action) {
            
                out.print(" ondblclick=\"ra_" + _tid + "('" + escapeScriptString(id) + "','" + _row_num + "')\"");
            }
        }

        out.print(">");

        // The buffered body is written once and then cleared so it is not emitted again.
        bodyContent.writeOut(out);

        bodyContent.clearBody();

        out.print("</tr>");
    }

    public int doAfterBody()
        throws JspException { 

        try {

            BodyContent bodyContent = getBodyContent();
            JspWriter out = bodyContent.getEnclosingWriter();

            TableTag tabTag_parent = (TableTag) findAncestorWithClass(this, TableTag.class);

            // The row's own class wins; the table's row class is used only when none was given.
            _style = className;

            if (tabTag_parent != null) {

                _tid = tabTag_parent.getId();
                _csv = tabTag_parent.getCsv();
                _navigation = tabTag_parent.getNavigation();
                
                String csv_row = null;

                // Cells are copied into an array and joined with ';' as separator and '"' as quote
                // character before the line is handed to the table.
                if (_row != null && !ignore) {

					String [] array = new String [_row.size()]; 
				    for (int i = 0; i < _row.size(); i++) {
				        array[i] = (String) _row.elementAt(i);
				    }    
				 	csv_row = CSVFormat.createRow(array,";","\"");

                    tabTag_parent.addRow(csv_row);
                }

                if (_style == null) {

                    _style = tabTag_parent.getRowClass();
                }

                // The row number is read before updateRowCounter is called, so this row's markup
                // uses the value the table reports before that update.
                _row_num = tabTag_parent.getRowNum();
                tabTag_parent.updateRowCounter();

                // Unlike writeTagBodyContent, an empty id is skipped here, so only non-empty ids
                // reach the navigation.
                if (id != null && id.length() > 0) {
                
                    _navigation.addNew(id);
                }
            }

            writeTagBodyContent(out, bodyContent);

        } catch(Exception ex) {
        
            handleBodyContentException(ex);
        }

        // The body is evaluated once per row.
        return SKIP_BODY;
    }

    private static String escapeScriptString(String value) {

        StringBuffer sb = new StringBuffer(value.length());

        for (int i = 0; i < value.length(); i++) {

            char c = value.charAt(i);

            if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-' || c == '.') {

                sb.append(c);

            } else {

                // A char is at most 0xFFFF, so hex has one to four digits and the loop pads it on
                // the left, e.g. 27 becomes 0027.
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }

        return sb.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities for use inside a double-quoted
     * attribute, e.g. a"b becomes a&quot;b.
     */
    private static String escapeAttribute(String value) {

        StringBuffer sb = new StringBuffer(value.length());

        for (int i = 0; i < value.length(); i++) {

            char c = value.charAt(i);

            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }

        return sb.toString();
    }

	/**
	 * Each attribute is resolved as an EL expression against the page; a NullAttributeException
	 * leaves the attribute null. className and style are also nulled when blank, while id keeps an
	 * empty string.
	 */
	private void evaluateExpressions() throws JspException {
 			try {			
			className = (String)ExpressionUtil.evalNotNull("row", "className", className, String.class,
			this, pageContext);
 			} catch (NullAttributeException ex) {
			className=null;
			}
 			if (className!=null&&className.trim().length()==0) className=null;
 			try {			
			style = (String)ExpressionUtil.evalNotNull("row", "style", style, String.class,
			this, pageContext);
 			} catch (NullAttributeException ex) {
			style=null;
			}
 			if (style!=null&&style.trim().length()==0) style=null;
 			try {			
			id = (String)ExpressionUtil.evalNotNull("row", "id", id, String.class,
			this, pageContext);
 			} catch (NullAttributeException ex) {
			id=null;
			}
		}

    /**
     * Restores every field to its declared default; called from both doEndTag and release.
     */
    public void init() {

        className = null;
        style = null;
        id = null;

        ignore = false;

        _counter = 0;
        _row_num = 0;

        _csv = false;
        _selection = false;
        _action = false;

        _row = null;

        _tid = null;
        _style = null;

        _navigation = null;
    }

    public void release() {

        super.release();

        init();
    }
}
