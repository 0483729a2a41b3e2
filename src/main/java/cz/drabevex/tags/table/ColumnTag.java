/*
 * JSP body tag that renders one table cell and, when its enclosing RowTag is collecting CSV, also
 * adds the cell's text to that row's list. doStartTag and doAfterBody both look up the RowTag
 * ancestor to get its row list and CSV flag. doAfterBody adds the CSV entries first and then
 * writes the td element with the buffered body. doEndTag and release call init, so attributes from
 * one use do not carry over to the next.
 */
package cz.drabevex.tags.table;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ColumnTag extends BodyTagSupport {
    
    private String className = null;
    private String name;
    private String style = null;
    private Vector _row = null;
    private boolean _csv = false;
    private boolean ignored = false;
    private int colspan = 1;
    private int rowspan = 1;
    
    public void setClassName(String value) {
        this.className = value;
    }
    
    public String getClassName() {
        return this.className;
    }
    
    public void setColspan(int value) {
        this.colspan = value;
    }
    
    public int getColspan() {
        return this.colspan;
    }
    
    public void setIgnore(boolean value) {
        this.ignored = value;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setRowspan(int value) {
        this.rowspan = value;
    }
    
    public int getRowspan() {
        return this.rowspan;
    }
    
    public void setStyle(String value) {
        this.style = value;
    }
    
    public String getStyle() {
        return this.style;
    }
    
    public int doAfterBody()
    throws JspException {
        try {
            BodyContent bodyContent = getBodyContent();
            JspWriter out = bodyContent.getEnclosingWriter();
            RowTag rowTag_parent
                = (RowTag)findAncestorWithClass(this, RowTag.class);
            // Without a RowTag ancestor nothing is added, and only the HTML cell is written.
            if (rowTag_parent != null) {
                _row = rowTag_parent.getRow();
                _csv = rowTag_parent.getCsv();
                // Each column adds exactly colspan CSV entries: its trimmed text (empty for
                // "&nbsp;" or an ignored column), then colspan-1 empty strings. Colspan 3 gives
                // "text", "", "", so later cells keep their HTML positions.
                if (_row != null && _csv == true) {
                    if (ignored == false) {
                        // getString returns the rendered body, so the CSV gets the same text as
                        // the cell with the surrounding whitespace removed.
                        String csvValue = bodyContent.getString().trim();
                        if (csvValue.equals("&nbsp;")) csvValue = "";
                        _row.add(csvValue);
                    }
                    else
                        _row.add("");
                    // The post-decrement compares before it subtracts. Colspan 1 adds nothing
                    // more, while colspan 3 runs the loop for 3 and 2 and adds two empty strings.
                    // A zero or negative colspan adds none.
                    int cnt = colspan;
                    while(cnt-- > 1) {
                        _row.add("");
                    }
                }
            }
            // The HTML is written even when CSV is on, so each cell appears in both outputs.
            writeTagBodyContent(out, bodyContent);
        }
        catch (Exception ex) {
            handleBodyContentException(ex);
        }
        return SKIP_BODY;
    }
    
    public int doEndTag()
    throws JspException {
        init();
        return EVAL_PAGE;
    }
    
    public int doStartTag()
    throws JspException {
        
        RowTag rowTag_parent
            = (RowTag)findAncestorWithClass(this, RowTag.class);
        if (rowTag_parent != null) {
            _row = rowTag_parent.getRow();
            _csv = rowTag_parent.getCsv();
        }
        
        // Buffering lets doAfterBody read the body text for the CSV before writing it out.
        return BodyTag.EVAL_BODY_BUFFERED;
    }
    
    /*
     * Handle an Exception thrown during doAfterBody
     *
     * @param ex Exception to be handled
     */
    public void handleBodyContentException(Exception ex)
    throws JspException {
        // Any failure in doAfterBody, such as an IOException from the writer, is rethrown as a
        // JspException whose message includes the original exception's text.
        throw new JspException("error in ColumnTag: " + ex);
    }
    
    public void init() {
        className = null;
        style = null;
        colspan = 1;
        rowspan = 1;
        name = null;
        ignored = false;
        _csv = false;
        _row = null;
    }
    
    public void release() {
        super.release();
        init();
    }
    
    public void writeTagBodyContent(JspWriter out, BodyContent bodyContent)
    throws IOException {
        
        out.print("<td");
        if (className != null) out.print(" class=\"" + className + "\"");
        if (style != null) out.print(" style=\"" + style + "\"");
        if (name != null) out.print(" name=\"" + name + "\"");
        // Span attributes are printed only when above 1, so colspan 2 gives colspan="2" and the
        // default of 1 adds nothing.
        if (colspan > 1) out.print(" colspan=\"" + colspan + "\"");
        if (rowspan > 1) out.print(" rowspan=\"" + rowspan + "\"");
        out.print(">");
        
        bodyContent.writeOut(out);
        // Clearing after writeOut drops the buffered text once it has been copied to the enclosing
        // writer.
        bodyContent.clearBody();
        
        out.print("</td>");
    }

}
