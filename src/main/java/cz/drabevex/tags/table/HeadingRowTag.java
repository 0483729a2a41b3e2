/*
 * Writes one heading row: the buffered body wrapped in a <tr> with optional class and style.
 * Inside a TableTag it sets its id as the table's last row id. When the table produces CSV, _row
 * collects values that nested tags add through getRow, and doAfterBody joins them into one CSV
 * line for the table's addHeading. doEndTag resets every field, so values never carry over to the
 * next use of an instance.
 */
package cz.drabevex.tags.table;

import cz.drabevex.util.csv.CSVFormat;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Heading row tag: the plain twin of cz.drabevex.tags.table.el.HeadingRowTag.
 */
public class HeadingRowTag extends BodyTagSupport {
    // tag parameters
    private String  className  = null;
    private String  style      = null;
    private String  id         = null;
    private boolean ignore     = false;

    // copied from the parent TableTag
    private boolean _csv       = false;

    // CSV values of the heading row
    private Vector  _row       = null;

    // set default values
    public void init() {
        className = null;
        style     = null;
        id        = null;
        ignore    = false;
        _csv      = false;
        _row      = null;
    }

    // initial steps
    public int doStartTag() throws JspException {
        TableTag tabTag_parent = (TableTag)findAncestorWithClass(this, TableTag.class);
        if (tabTag_parent != null) {
            // The CSV flag is copied here because _row exists only when CSV is on, and doAfterBody
            // checks _row.
            _csv = tabTag_parent.getCsv();
            if (_csv) {
                // The list is emptied on reuse rather than created anew.
                if (_row == null)
                    _row = new Vector();
                else
                    _row.removeAllElements();
            }
            // A null id is passed on as it stands.
            tabTag_parent.setLastRowId(id);
        }
        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag() throws JspException {
        init();
        return EVAL_PAGE;
    }

    // tag parameters
    public String getId() {return(id);}
    public void   setId(String value) {id = value;}

    public void   setClassName(String value) {
        // An empty class name counts as none, so no empty class attribute is printed.
        if ((value != null) && (value.length() == 0))
            className = null;
        else
            className = value;
    }

    public void   setStyle(String value) {style = value;}

    public void   setIgnore(boolean value) {ignore = value;}

    // parent - table tag methods
    public boolean getCsv() {return(_csv);}
    // parent - column tag methods
    public Vector  getRow() {return(_row);}

    // report an error by rethrowing it as JspException
    public void handleBodyContentException(Exception ex) throws JspException {
        throw new JspException("error in HeadingRowTag: "+ex);
    }

    // writes content of the tag
    public int doAfterBody() throws JspException {
        try {
            BodyContent bodyContent = getBodyContent();
            JspWriter out = bodyContent.getEnclosingWriter();

            TableTag tabTag_parent = (TableTag)findAncestorWithClass(this, TableTag.class);
            if (tabTag_parent != null) {
                String csv_row = null;
                // With ignore set, or without CSV, addHeading still runs but gets null.
                if (_row != null && !ignore) {
                    String array[] = new String[_row.size()];
                    for (int i=0;i<_row.size();i++) array[i] = (String)_row.elementAt(i);
                    // Values are joined with ";" and quoted with a double quote.
                    csv_row = CSVFormat.createRow(array, ";", "\"");
                }
                tabTag_parent.addHeading(csv_row);
            }
            out.print( "<tr"+(className != null ? " class=\""+className+"\"" : "")
                            +(style != null ? " style=\""+style+"\"" : "")
                     +">");
            // The buffered cells go to the enclosing writer between the row's tags; SKIP_BODY
            // renders the body once.
            bodyContent.writeOut(out);
            bodyContent.clearBody();
            out.print( "</tr>");
        }
        catch(Exception ex) {
            handleBodyContentException(ex);
        }
        return(SKIP_BODY);
    }
}
