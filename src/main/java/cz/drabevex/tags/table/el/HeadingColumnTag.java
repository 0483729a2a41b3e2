/*
 * Renders one heading cell of a table as an HTML th element and, when the column is sortable, adds
 * sort icons and feeds the CSV export. In doStartTag it evaluates its attribute expressions and
 * copies state from the enclosing heading row, table and heading tags: the row's CSV value vector,
 * the table's id and shared sort-field map, and the heading's icon settings. The body is buffered
 * and handled once in doAfterBody. That method appends the CSV value to the row vector, writes the
 * cell with its sort links and reports position, header text and direction to the heading tag.
 * doEndTag clears all evaluated and copied state through init.
 */
package cz.drabevex.tags.table.el;

import cz.drabevex.tags.util.ExpressionUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.taglibs.standard.tag.common.core.NullAttributeException;

/**
 * Heading column tag.
 */
public class HeadingColumnTag extends BodyTagSupport {
    // parameters copied from parent TableTag
    private String   _sortFieldsID  = "tableOrder";
    /**
     * Shared with the parent table, not copied: keys are 1-based sort positions and values are
     * field names, with " desc" appended for descending order. This tag writes into it only while
     * the table is not yet sorted.
     */
    private TreeMap  _sortFields    = null;
    /**
     * When true, the map holds an order already in effect, so it is only read, and the active icon
     * comes from it rather than from the desc attribute.
     */
    private boolean  _sorted        = false;

    // tag parameters
    private String   className      = null;
    private String   style          = null;
    private int      colspan        = 1;
    private int      rowspan        = 1;
    private boolean  ignored        = false;
    private boolean  descend        = false;
    /**
     * The underscore fields hold the raw desc, orderBy and orderByPos attribute expressions;
     * EvaluateExpressions turns them into the boolean and int fields next to them.
     */
    private String   _descend       = null;
    private boolean  orderBy        = false;
    private String   _orderBy       = null;
    /**
     * 1-based position of this column's first field in the sort, 0 for none; writeTagBodyContent
     * later replaces it with the computed position.
     */
    private int      orderByPos     = 1;
    private String   _orderByPos    = null;

    /**
     * Comma-separated list of field names; one click on an icon toggles all of them together.
     */
    private String   field          = null;

    // heading text of the column
    private String   header         = null;

    // heading image parameters copied from parent HeadingTag
    private String   descActiveImg  = "/images/do.gif";
    private String   descImg        = "/images/dn.gif";
    private String   ascActiveImg   = "/images/uo.gif";
    private String   ascImg         = "/images/un.gif";
    private String   descAlt        = "descending";
    private String   ascAlt         = "ascending";
    /**
     * When true, a click adds to the existing sort columns instead of replacing them, both in the
     * emitted script and in getPositions.
     */
    private boolean  _multi         = false;

    // parent HeadingRowTag
    private boolean  _csv           = false;
    /**
     * Vector owned by the row tag; each column appends its cell values to it in document order.
     */
    private Vector   _row           = null;

    // parent TableTag
    private String   _tid           = null;

    // set default values
    public void init() {
        _sortFieldsID = "tableOrder";
        _sortFields   = null;
        _sorted       = false;
        
    	className     = null;
        style         = null;
    	colspan       = 1;
        rowspan       = 1;
        descend       = false;
        _descend      = null;
        orderBy       = false;
        _orderBy      = null;
        orderByPos    = 1;
        _orderByPos   = null;

        field         = null;

        header        = null;
        descActiveImg = "/images/do.gif";
        descImg       = "/images/dn.gif";
        ascActiveImg  = "/images/uo.gif";
        ascImg        = "/images/un.gif";
        descAlt       = "descending";
        ascAlt        = "ascending";
        _multi        = false;

        _csv          = false;
        _row          = null;

        _tid          = null;
    }

    // initial steps
    public int doStartTag() throws JspException {
        // evaluate tag parameters
        EvaluateExpressions();

        // find parent rowTag
        HeadingRowTag rowTag_parent = (HeadingRowTag)findAncestorWithClass(this, cz.drabevex.tags.table.el.HeadingRowTag.class);
        // Each parent lookup is null-checked, so the tag also runs outside a row, table or heading
        // and keeps its defaults; without a table there is no sort map and no icons are written.
        if (rowTag_parent != null) {
            // init all tag parameters
            _row     = rowTag_parent.getRow();
            _csv     = rowTag_parent.getCsv();
        }

        // find parent tableTag
        TableTag tableTag_parent = (TableTag)findAncestorWithClass(this, cz.drabevex.tags.table.el.TableTag.class);
        if (tableTag_parent != null) {
            // init all tag parameters
            _tid = tableTag_parent.getId();
            _sortFields = tableTag_parent.getSortFields();
            _sorted     = tableTag_parent.isSorted();
            _sortFieldsID = tableTag_parent.getSortFieldsID();
        }

        // find parent HeadingTag
        HeadingTag heading = (HeadingTag)findAncestorWithClass(this, cz.drabevex.tags.table.el.HeadingTag.class);
        if (heading != null) {
            descActiveImg = heading.getDescActiveImg();
            descImg = heading.getDescImg();
            ascActiveImg = heading.getAscActiveImg();
            ascImg = heading.getAscImg();
            descAlt = heading.getDescAlt();
            ascAlt = heading.getAscAlt();
            _multi = heading.isSortMulti();
        }

        // include body content
        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag() throws JspException {
        // Resetting here means a reused instance starts without the sort state, parent data or
        // evaluated attributes of this use.
        init();
        return EVAL_PAGE;
    }

    // tag parameters
    public String getClassName() {return(className);}
    public void   setClassName(String value) {className = value;}

    public String getStyle() {return(style);}
    public void   setStyle(String value) {style = value;}

    public int    getColspan() {return(colspan);}
    public void   setColspan(int value) {colspan = value;}

    public int    getRowspan() {return(rowspan);}
    public void   setRowspan(int value) {rowspan = value;}

    public String getField() {return(field);}
    public void   setField(String value) {field = value;}

    public void   setOrderBy(String value) {_orderBy = value;}
    public void   setDesc(String value) {_descend = value;}

    public void   setIgnore(boolean value) {ignored = value;}

    public void   setOrderByPos(String value) {_orderByPos = value;}

    // report an error by rethrowing it as JspException
    public void handleBodyContentException(Exception ex) throws JspException {
        throw new JspException("error in ColumnTag: "+ex);
    }

    // heading column method
    public void writeTagBodyContent(JspWriter out, BodyContent bodyContent) throws IOException {
        // Each attribute is omitted when null, and colspan and rowspan appear only when greater
        // than 1.
        out.print("<th"+(className != null ? " class=\""+className+"\"" : "")
                         +(style != null ? " style=\""+style+"\"" : "")
                         +(colspan > 1 ? " colspan=\""+colspan+"\"" : "")
                         +(rowspan > 1 ? " rowspan=\""+rowspan+"\"" : "")
                         +">");

        // The header text is captured before writeOut and clearBody empty the buffer.
        header = bodyContent.getString();
        bodyContent.writeOut(out);
        bodyContent.clearBody();

        // write ordering icons if there's a "field" attribute naming a field and parent TableTag with sort fields is set
        String[] fields = getFields();
        // The field != null test short-circuits before fields.length is read, because getFields
        // returns null for a null field. An empty field string gives zero tokens and so no icons.
        if ((field != null) && (_sortFields != null) && (fields.length > 0)) {
            String descImage = descImg;
            String ascImage = ascImg;
            int[] pos = getPositions(fields);
            // The first field's computed position becomes the position reported to the heading tag
            // in doAfterBody.
            orderByPos = pos[0];

            // copy columns for ordering to structure
            if (orderBy && !_sorted) {
                // Fields are registered only before the table is sorted, so the page declares the
                // default order. For example, orderByPos 2, fields "a,b" and desc true give 2:"a
                // desc" and 3:"b desc". TreeMap keys are unique, so an equal position replaces an
                // earlier entry.
                for (int i=0;i<fields.length;i++) _sortFields.put( new Integer(pos[i]), fields[i]+(descend ? " desc" : "") );
            }
            // write icons
            out.print("&nbsp;&nbsp;");
            // isSortedField may rewrite descend and orderBy from the map, so the active image and
            // the reported direction follow the order in effect. For an unsorted column the header
            // is dropped, so the heading tag receives null.
            if (isSortedField(fields[0])) {
                // set active image
                if (descend) {
                    descImage = descActiveImg;
                }
                else {
                    ascImage = ascActiveImg;
                }
            }
            else {
                // reset header if the current column is not sorted
                header = null;
            }
            // For each field, each link's onClick calls the toggle function with the table id, the
            // field's position, its name and the multi flag, then submits the table's ordering.
            // For example, table "t1" with fields "a,b" at positions 1 and 2 gives
            // toggleDesc('t1',1,'a',false);toggleDesc('t1',2,'b',false);submitOrdering('t1').
            out.print("<a href=\"#\" class=\"no-print\" onClick=\"");
            for (int i=0;i<fields.length;i++) out.print("toggleDesc('"+_tid+"',"+pos[i]+",'"+fields[i]+"',"+(_multi ? "true" : "false")+");");
            out.print(               "submitOrdering('"+_tid+"')");
            out.print("\"><img src=\""+descImage+"\" alt=\""+descAlt+"\"/></a>");
            out.print("&nbsp;");
            out.print("<a href=\"#\" class=\"no-print\" onClick=\"");
            for (int i=0;i<fields.length;i++) out.print("toggleAsc('"+_tid+"',"+pos[i]+",'"+fields[i]+"',"+(_multi ? "true" : "false")+");");
            out.print(               "submitOrdering('"+_tid+"')");
            out.print("\"><img src=\""+ascImage+"\" alt=\""+ascAlt+"\"/></a>");
        }
        else {
            // reset header if there's nothing to be sorted
            header = null;
        }
        out.print("</th>");
    }

    // writes content of the tag
    public int doAfterBody() throws JspException {
        try {
            // get content
            BodyContent bodyContent = getBodyContent();
            // Output goes to the enclosing writer, because the body content is this tag's own
            // buffer.
            JspWriter out = bodyContent.getEnclosingWriter();

            // find parent rowTag
            HeadingRowTag rowTag_parent = (HeadingRowTag)findAncestorWithClass(this, cz.drabevex.tags.table.el.HeadingRowTag.class);
            if (rowTag_parent != null) {
                _row     = rowTag_parent.getRow();
                _csv     = rowTag_parent.getCsv();

                // A value is exported only when the row supplies a vector and CSV is on. An
                // ignored column still adds an empty value, so later columns keep their place.
                // colspan minus one further empty values follow: colspan 3 adds two and colspan 1
                // or less adds none.
                if ((_row != null) && _csv) {
                    if (!ignored) {
                        // The cell is trimmed, and a lone "&nbsp;" is exported as an empty CSV
                        // value.
                        String cval = bodyContent.getString().trim();
                        if (cval.equals("&nbsp;")) cval = "";
                        _row.add(cval);
                    }
                    else {
                        _row.add("");
                    }
                    // add empty columns if colspan occurs
                    for (int i=colspan;i-->1;) _row.add("");
                }
            }

            // write tag body
            writeTagBodyContent(out, bodyContent);

            // find parent HeadingTag
            HeadingTag heading = (HeadingTag)findAncestorWithClass(this, cz.drabevex.tags.table.el.HeadingTag.class);
            if (heading != null) {
                // This runs after writeTagBodyContent, so the heading tag gets the computed
                // position and the direction taken from the map, not the raw attribute values.
                heading.addTitleElement(orderByPos, header, descend);
            }
        }
        catch(Exception ex) {
            handleBodyContentException(ex);
        }
        // SKIP_BODY stops a second body evaluation, so each value is appended and each cell
        // written once.
        return(SKIP_BODY);
    }

    // evaluate tag parameters
    private void EvaluateExpressions() throws JspException {
        try {
            // A NullAttributeException counts as an absent attribute: null for strings and false
            // for the two flags.
            className = (String)ExpressionUtil.evalNotNull("hcol", "className", className, String.class, this, pageContext);
        }
        catch(NullAttributeException ex) {
            className = null;
        }
        try {
            style = (String)ExpressionUtil.evalNotNull("hcol", "style", style, String.class, this, pageContext);
        }
        catch(NullAttributeException ex) {
            style = null;
        }
        try {
            field = (String)ExpressionUtil.evalNotNull("hcol", "field", field, String.class, this, pageContext);
        }
        catch(NullAttributeException ex) {
            field = null;
        }
        try {
            Boolean r = ExpressionUtil.evalBoolean("hcol", "desc", _descend, this, pageContext);
            if (r != null) descend = r.booleanValue(); else descend = false;
        }
        catch(NullAttributeException ex) {
            descend = false;
        }
        try {
            Boolean r = ExpressionUtil.evalBoolean("hcol", "orderBy", _orderBy, this, pageContext);
            if (r != null) orderBy = r.booleanValue(); else orderBy = false;
        }
        catch(NullAttributeException ex) {
            orderBy = false;
        }
        try {
            Integer r = ExpressionUtil.evalInteger("hcol", "orderByPos", _orderByPos, this, pageContext);
            // Without an explicit position, the default is 1 when orderBy is set and 0 otherwise,
            // so orderBy must be evaluated first. Any positive position then forces orderBy true,
            // so orderByPos="2" alone makes the column part of the default sort.
            if (r != null) orderByPos = r.intValue(); else orderByPos = orderBy ? 1 : 0;
        }
        catch(NullAttributeException ex) {
            orderByPos = orderBy ? 1 : 0;
        }
        // force order flag if position has been set
        if (orderByPos > 0) orderBy = true;
    }

    // split "field" attribute into array
    private String[] getFields() {
        if (field != null) {
            // StringTokenizer skips empty tokens and does not trim, so "a,,b" gives two fields and
            // " b" keeps its space.
            StringTokenizer tok = new StringTokenizer(field, ",", false);
            String[] fields = new String[tok.countTokens()];
            for (int i=0;tok.hasMoreTokens();i++) fields[i] = tok.nextToken();
            return(fields);
        }
        return(null);
    }
    // find ordering positions for field attribute and fill it into array
    private int[] getPositions(String[] fields) {
        if ((fields != null) && (_sortFields != null)) {
            int[] pos = new int[fields.length];
            // Example: orderByPos 3 and fields "a,b" give positions 3 and 4.
            if (!_sorted) {
                // if columns are not sorted yet set sequentially position values
                // from orderByPos for listed fields (all 0, appended, when orderByPos is 0)
                for (int i=0;i<fields.length;i++) pos[i] = orderByPos > 0 ? orderByPos + i : 0;
                return(pos);
            }
            if (!_multi) {
                // if columns are sorted but non-multicolumn sort is enabled
                // than replace existing sort columns with new field settings
                for (int i=0;i<fields.length;i++) pos[i] = i + 1;
                return(pos);
            }

            // find on which positions the fields are ordered
            // (if none is found, place them after the existing sort fields)
            int i = 1;
            // i is the 1-based position of the current map entry in ascending key order, and j is
            // the next field still to match. Fields must appear in the map in the same relative
            // order. With map {1:"name", 2:"age desc"}, field "age" misses at 1 and matches at 2,
            // giving [2]. Field "x" matches nothing, the loop ends with i at 3, and it gets [3].
            int j = 0;
            boolean found = false;
            // cycle through sorted fields
            for (Iterator it=_sortFields.values().iterator();it.hasNext() && (j<fields.length);i++) {
                String sortedField = (String)it.next();
                if (fields[j].equals(sortedField) ||
                    (fields[j]+" desc").equals(sortedField)) {
                    found = true;
                    pos[j++] = i;
                }
            }
            if (!found) {
                // This fallback runs only when no field matched at all.
                for (j=0;j<fields.length;j++) pos[j] = i++;
            }
            return(pos);
        }
        return(null);
    }
    // check if the column attribute is set to be sorted
    private boolean isSortedField(String fld) {
        // Once the table is sorted, the map decides. orderBy is cleared, then set again with
        // descend false for the plain name or true for name plus " desc". Before sorting, the
        // orderBy attribute value is returned unchanged.
        if (_sorted && (_sortFields != null)) {
            orderBy=false;
            if (_sortFields.containsValue(fld)) {
                descend = false;
                orderBy = true;
            }
            else if (_sortFields.containsValue(fld+" desc")) {
                descend = true;
                orderBy = true;
            }
        }
        return orderBy;
    }
}
