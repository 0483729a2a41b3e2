/*
 * Renders a table's heading row as an HTML tr element and builds that row's CSV line. doStartTag
 * evaluates the attributes and copies the id, CSV flag and row number from the enclosing table
 * tag. When CSV is on, it prepares an empty value vector, and it records this row's id as the
 * table's last row id. While the body is evaluated, nested heading column tags append their cell
 * texts to that vector through getRow. doAfterBody then joins the values into one CSV line, passes
 * it (or null) to the table's addHeading and writes the buffered cells inside the tr.
 */
package cz.drabevex.tags.table.el;

import cz.drabevex.tags.util.ExpressionUtil;
import cz.drabevex.util.csv.CSVFormat;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.taglibs.standard.tag.common.core.NullAttributeException;

/**
 * Heading row tag.
 */
public class HeadingRowTag extends BodyTagSupport {
    // tag parameters
    private String  className  = null;
    private String  style      = null;
    private String  id         = null;

    /**
     * Keeps the row out of the CSV export: the table still gets addHeading, but with null.
     */
    private boolean ignore     = false;
    // copied
    private int     _counter   = 0;
    private int     _row_num   = 0;
    private boolean _csv       = false;
    private boolean _selection = false;
    private boolean _action    = false;

    // CSV values of the heading row
    private Vector  _row       = null;
    // parent TableTag
    private String  _tid       = null;

    private String  _style     = null;

    // set default values
    public void init() {
        className = null;
        style     = null;
        id        = null;
        ignore    = false;
        // copied
        _counter = 0;
        _row_num = 0;
        _csv = false;
        _selection = false;
        _action = false;
        _row = null;
        _tid = null;
        _style = null;
    }

    // initial steps
    public int doStartTag() throws JspException {
        // evaluate tag parameters
        EvaluateExpressions();

        // find parent tableTag
        TableTag tabTag_parent = (TableTag)findAncestorWithClass(this, cz.drabevex.tags.table.el.TableTag.class);
        if (tabTag_parent != null) {
            // init all tag parameters
            _tid = tabTag_parent.getId();
            _csv = tabTag_parent.getCsv();
            _selection = tabTag_parent.getSelection();
            _action = tabTag_parent.getAction();
            _row_num = tabTag_parent.getRowNum();
            // The vector exists only in CSV mode, so columns get null from getRow and collect
            // nothing otherwise. A vector left from earlier is emptied and the counter reset, so
            // no values carry over.
            if (_csv) {
                if (_row == null) {
                    // initial creation of the heading vector
                    _row = new Vector();
                }
                else {
                    // reset values if called on second row
                    _row.removeAllElements();
                    _counter = 0;
                }
            }
            // The id is passed even when null.
            tabTag_parent.setLastRowId(id);
        }

        // include body content
        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag() throws JspException {
        init();
        return EVAL_PAGE;
    }

    // tag parameters
    public String getId() {return(id);}
    public void   setId(String value) {id = value;}

    public String getClassName() {return(className);}
    /**
     * An empty class string is stored as null, so no empty class attribute is written.
     */
    public void   setClassName(String value) {
        if ((value != null) && (value.length() == 0))
            className = null;
        else
            className = value;
    }

    public String getStyle() {return(style);}
    public void   setStyle(String value) {style = value;}

    public boolean getIgnore() {return(ignore);}
    public void    setIgnore(boolean value) {ignore = value;}

    // parent - table tag methods
    public boolean getCsv() {return(_csv);}
    // parent - column tag methods
    public Vector  getRow() {return(_row);}

    // report an error by rethrowing it as JspException
    public void handleBodyContentException(Exception ex) throws JspException {
        throw new JspException("error in RowTag: "+ex);
    }

    // heading row method
    public void writeTagBodyContent(JspWriter out, BodyContent bodyContent) throws IOException {
        out.print( "<tr"+(className != null ? " class=\""+className+"\"" : "")
                        +(style != null ? " style=\""+style+"\"" : "")
                 +">");

        // The body already holds the th cells, because column tags write to their enclosing
        // writer, which is this tag's body content.
        bodyContent.writeOut(out);
        bodyContent.clearBody();

        out.print( "</tr>");
    }

    // writes content of the tag
    public int doAfterBody() throws JspException {
        try {
            // get content
            BodyContent bodyContent = getBodyContent();
            JspWriter out = bodyContent.getEnclosingWriter();

            // find parent tableTag
            TableTag tabTag_parent = (TableTag)findAncestorWithClass(this, cz.drabevex.tags.table.el.TableTag.class);

            _style = className;
            if (tabTag_parent != null) {
                _tid = tabTag_parent.getId();
                _csv = tabTag_parent.getCsv();

                String csv_row = null;
                // csv_row stays null when there is no vector or the row is ignored. Otherwise the
                // values are joined by CSVFormat.createRow with ";" as separator and a double
                // quote as quote character. addHeading is called for every heading row, with or
                // without a line.
                if (_row != null && !ignore) {
                    // generate CSV row separated by [;] and with texts in quotes ["]
                    String array[] = new String[_row.size()];
                    for (int i=0;i<_row.size();i++) array[i] = (String)_row.elementAt(i);
                    csv_row = CSVFormat.createRow(array, ";", "\"");
                }
                // add head row into table
                tabTag_parent.addHeading(csv_row);
                _row_num = tabTag_parent.getRowNum();
            }
            writeTagBodyContent(out, bodyContent);
        }
        catch(Exception ex) {
            handleBodyContentException(ex);
        }

        // terminate the body
        return(SKIP_BODY);
    }

    // evaluate tag parameters
    private void EvaluateExpressions() throws JspException {
        try {
            // A NullAttributeException is treated like an absent attribute and leaves the value
            // null.
            className = (String)ExpressionUtil.evalNotNull("hrow", "className", className, String.class, this, pageContext);
        }
        catch(NullAttributeException ex) {
            className = null;
        }
        try {
            style = (String)ExpressionUtil.evalNotNull("hrow", "style", style, String.class, this, pageContext);
        }
        catch(NullAttributeException ex) {
            style = null;
        }
        try {
            id = (String)ExpressionUtil.evalNotNull("hrow", "id", id, String.class, this, pageContext);
        }
        catch(NullAttributeException ex) {
            id = null;
        }
    }
}
