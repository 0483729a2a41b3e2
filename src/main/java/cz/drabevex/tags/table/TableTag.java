/*
 * Wraps its buffered body in an HTML table and, unless simple, writes a GET form before it. The
 * form carries the request's parameters and the current sort order as hidden inputs. doStartTag
 * loads a Navigation object, and in csv mode a row list, from the session under the table id or a
 * previous table id. It reads the sort order from request parameters first and from cookies
 * second. While the body runs, child tags read settings through the getters and add CSV rows,
 * count rows and ask for row classes. doAfterBody saves rows and navigation back to the session
 * and writes the markup. doEndTag resets every field through init.
 */
package cz.drabevex.tags.table;

import cz.drabevex.tags.util.CookieUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class TableTag extends BodyTagSupport {

    /**
     * Drives the form id, the table element id, the sort parameter and cookie names, and the
     * session key unless prevId is set.
     */
    private String id = "table";
    /**
     * When set through setPrevTableId, session rows and navigation are read and stored under this
     * key instead of id.
     */
    private String prevId = null;
    private String className = null;
    private String style = null;
    private boolean pretty = true;
    private boolean simple = false;
    /**
     * Read by SelectionTag, which skips its body when this is false.
     */
    private boolean init = false;
    private boolean selection = false;
    private boolean action = false;
    private boolean csv = false;
    private boolean auto = false;
    /**
     * Continue mode keeps the stored navigation state and appends to the CSV rows already in the
     * session.
     */
    private boolean cont = false;
    
    /**
     * Created only in csv mode; addRow and addHeading check csv before touching it.
     */
    private Vector _rows = null;
    
    private String _var = "selected_row_id";
    private String _lastRowId = "";
    
    /**
     * Incremented once per updateRowCounter call; its parity picks the row class and it gates
     * auto-selection.
     */
    private int _counter = 0;
    
    private boolean evenOdd = true;
    private boolean highlight = true;
    private String evenRowClass = "even";
    private String oddRowClass = "odd";
    private String selectedRowClass = "selection";
    
    private boolean sorted = false;
    /**
     * Keys are Integer positions starting at 0, so iterating values gives the sort fields in their
     * submitted order.
     */
    private TreeMap sortFields = new TreeMap();
    private Navigation navigation = new Navigation();
    private String sortFieldsID = "tableOrder";
    private String sortFieldsCookiePrefix = "table";
    private String sortFieldsCookieName = "tableOrder";
    private String sortFieldsCountCookieName = "tableCount";

    @Override
    public int doStartTag() throws JspException {

        String tid = (prevId != null) ? prevId : id;
        this.navigation = (Navigation) pageContext.getSession().getAttribute(tid + "Navigation");
        if (navigation == null) {
            navigation = new Navigation();
        } else if (!cont) {
            navigation.clear();
        }

        if (csv) {
            this._rows = (Vector) pageContext.getSession().getAttribute(tid);
            // When continuing, ";" is appended as a separator before the new rows. Otherwise any
            // stored list is replaced by an empty Vector of capacity 20 that grows by 20.
            if (this._rows != null && cont) {
                this._rows.add(";");
            } else {
                this._rows = new Vector(20, 20);
            }
        }
        
        final HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
        final HttpServletResponse resp = (HttpServletResponse) pageContext.getResponse();

        // Names are rebuilt for each request. For id "orders" at URI "/app/list.jsp" the parameter
        // is "ordersOrder", the cookie prefix is "/app/list.jsporders", and the cookies are
        // "/app/list.jspordersOrder" and "/app/list.jspordersCount".
        sortFieldsID = id + "Order";
        sortFieldsCookiePrefix = req.getRequestURI() + id;
        sortFieldsCookieName = sortFieldsCookiePrefix + "Order";
        sortFieldsCountCookieName = sortFieldsCookiePrefix + "Count";

        String[] param;
        String count;

        //1. sort order from request parameters
        sorted = false;
        // Only the presence of the Count parameter is checked, because the form always submits it
        // when a sort exists; its value is not read.
        count = req.getParameter(sortFieldsID + "Count");
        if (count != null) {
            param = req.getParameterValues(sortFieldsID);
            if (param != null) {
                for (int i = 0; i < param.length; i++) {
                    if (sorted == false) {
                        sorted = true;
                    }
                    sortFields.put(new Integer(i), param[i]);
                }
                if (sorted) {
                    // Cookies under the prefix are removed before the new order array is written,
                    // so stale order cookies do not survive.
                    CookieUtil.invalidateCookiePrefix(resp, req, sortFieldsCookiePrefix);
                    CookieUtil.setCookieArray(resp, sortFieldsCookieName, param);
                }
            }
            // A submitted count with no order values means an explicit empty sort. The "0" count
            // cookie records it so later requests without parameters still treat the table as
            // sorted.
            if (sorted == false) {
                sorted = true;
                CookieUtil.invalidateCookiePrefix(resp, req, sortFieldsCookiePrefix);
                CookieUtil.setCookie(resp, sortFieldsCountCookieName, "0");
            }
        }

        //2. sort order from cookies
        if (sorted == false) {
            String[] sortCols = CookieUtil.getCookieValues(req, sortFieldsCookieName);

            if (sortCols != null) {
                for (int i = 0; i < sortCols.length; i++) {
                    if (sorted == false) {
                        sorted = true;
                    }
                    sortFields.put(new Integer(i), sortCols[i]);
                }
            }
            // Only the count cookie is present, so the table is sorted with no fields.
            if (sorted == false) {
                count = CookieUtil.getCookieValue(req, sortFieldsCountCookieName);
                if (count != null) {
                    sorted = true;
                }
            }
        }
        return EVAL_BODY_BUFFERED;
    }

    @Override
    public int doEndTag() throws JspException {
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

    public void setClassName(String value) {
        className = value;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String value) {
        style = value;
    }

    public boolean getCsv() {
        return csv;
    }

    public void setCsv(boolean value) {
        csv = value;
    }

    public boolean getContinue() {
        return cont;
    }

    public void setContinue(boolean value) {
        cont = value;
    }

    public boolean getAuto() {
        return auto;
    }

    public void setAuto(boolean value) {
        auto = value;
    }

    public boolean getPretty() {
        return pretty;
    }

    public void setPretty(boolean value) {
        pretty = value;
    }

    public boolean getSimple() {
        return simple;
    }

    public void setSimple(boolean value) {
        simple = value;
    }

    public boolean getSelection() {
        return selection;
    }

    public void setSelection(boolean value) {
        selection = value;
    }

    public boolean getAction() {
        return action;
    }

    public void setAction(boolean value) {
        action = value;
    }

    public boolean getInit() {
        return init;
    }

    public void setInit(boolean value) {
        init = value;
    }

    public String getVarName() {
        return _var;
    }

    public void setVarName(String value) {
        _var = value;
    }

    public String getLastRowId() {
        return _lastRowId;
    }

    public void setLastRowId(String value) {
        _lastRowId = value;
    }

    /**
     * Equals the number of updateRowCounter calls so far.
     */
    public int getRowNum() {
        return _counter;
    }

    public void addRow(String row) {
        if (csv && row != null) {
            _rows.add(row);
        }
    }

    public void updateRowCounter() {
        _counter++;
    }

    public void addHeading(String row) {
        if (csv && row != null) {
            _rows.add(row);
        }
    }

    public String getRowClass() {        
        if(evenOdd){
          // Counter 0 gives evenRowClass and 1 gives oddRowClass; the method returns null when
          // even/odd striping is off.
          return (_counter % 2 != 0) ? oddRowClass : evenRowClass;
        }
        return null;
    }               
      
    public void writeTagBodyContent(JspWriter out, BodyContent bodyContent) throws IOException {

        final HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();

        if (!simple) {
            out.print("<form id=\"" + id + "Form\" action=\"" + escapeHtml(req.getRequestURI()) + "\" method=\"get\">"); 
            
            Enumeration names = req.getParameterNames();

            while(names.hasMoreElements()) {
              String name = (String)names.nextElement();
              String[] param = req.getParameterValues(name);
              for(int i=0; i < param.length; i++){
                // Parameters starting with sortFieldsID, such as ordersOrder and ordersOrderCount,
                // are left out because the current order is written separately below.
                if(!name.startsWith(sortFieldsID))
                  out.print("<input type=\"hidden\" name=\""+escapeHtml(name)+"\" value=\""+escapeHtml(param[i])+"\"/>");                                         
              }
            }

            // Fields get ids numbered from 1, such as ordersOrder1 and ordersOrder2. The Count
            // input is written whenever sorted is true, even with value 0, so the next submit
            // takes the request-parameter branch.
            if (sorted || sortFields.size() > 0) { 
                if (sortFields.size() > 0) {                   
                    Iterator it = sortFields.values().iterator();
                    int i = 0;
                    while (it.hasNext()) {
                        String field = (String)it.next();
                        out.print("<input type=\"hidden\" id=\"" + this.sortFieldsID + Integer.toString(i + 1) + "\" name=\"" + this.sortFieldsID + "\" value=\"" + escapeHtml(field) + "\"/>");
                        i++;
                    }
                }
                out.print("<input type=\"hidden\" id=\"" + this.sortFieldsID + "Count\" name=\"" + this.sortFieldsID + "Count\" value=\"" + sortFields.size() + "\"/>");
            }
            out.print("</form>"); 
        } 
        
        //main part  
        out.print("<table id=\"" + id + "\"");
        if (className != null) {
            out.print(" class=\"" + className + "\"");
        }
        if (style != null) {
            out.print(" style=\"" + style + "\"");
        }
        out.print(">");
        
        bodyContent.writeOut(out);
        bodyContent.clearBody();
        out.print("</table>");

        //select the row automatically when the table has only a few rows, and at least one
        if (auto && _counter > 0 && _counter <= 2 && selection) {
            out.print("<script type=\"text/javascript\">");
            out.println("<!--");
            out.println(_var + "='" + _lastRowId + "';");
            out.println("srn_" + id + "=" + (_counter - 1) + ";");
            out.println("rs_" + id + "(" + _var + "," + "srn_" + id + ");");
            out.print("//-->");
            out.print("</script>");
        }
    }

    // escapes a value for use inside an HTML attribute
    private static String escapeHtml(String value) {
        // A null input returns null. The ampersand is replaced first so entities produced by later
        // replacements are not escaped twice.
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    public void handleBodyContentException(Exception ex) throws JspException {
        throw new JspException("error in TableTag: " + ex);
    }

    public int doAfterBody() throws JspException {
        try {
            BodyContent bodyContent = getBodyContent();
            JspWriter out = bodyContent.getEnclosingWriter();

            // Rows and navigation are saved under the same key doStartTag reads them from.
            String tid = (prevId != null) ? prevId : id;
            // Session state is stored before any markup is written, so a failure while writing
            // still leaves it saved.
            if (csv) {
                pageContext.getSession().setAttribute(tid, this._rows);
            }

            pageContext.getSession().setAttribute(tid + "Navigation", this.navigation);

            writeTagBodyContent(out, bodyContent);
        } catch (Exception ex) {
            handleBodyContentException(ex);
        }
        // The body is evaluated once.
        return SKIP_BODY;
    }

    /**
     * Returns the live map, so callers see and can change this tag's sort order.
     */
    public TreeMap getSortFields() {
        return sortFields;
    }

    public boolean isSorted() {
        return sorted;
    }

    public Navigation getNavigation() {
        return navigation;
    }

    public boolean isEvenOdd() {
        return evenOdd;
    }

    public void setEvenOdd(boolean evenOdd) {
        this.evenOdd = evenOdd;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public String getEvenRowClass() {
        return evenRowClass;
    }

    public void setEvenRowClass(String evenRowClass) {
        this.evenRowClass = evenRowClass;
    }

    public String getOddRowClass() {
        return oddRowClass;
    }

    public void setOddRowClass(String oddRowClass) {
        this.oddRowClass = oddRowClass;
    }

    public String getSelectedRowClass() {
        return selectedRowClass;
    }

    public void setSelectedRowClass(String selectedRowClass) {
        this.selectedRowClass = selectedRowClass;
    }

    public String getSortFieldsID() {
        return sortFieldsID;
    }

    public String getSortFieldsCookieName() {
        return sortFieldsCookieName;
    }

    public void setPrevTableId(String value) {
        prevId = value;
    }
    
    /**
     * Restores every default, including a new sortFields map so one use's sort order does not
     * carry into the next.
     */
    public void init(){
        this.id = "table";
        this.prevId = null;
        this.className = null;
        this.style = null;
        this.pretty = true;
        this.simple = false;
        this.init = false;
        this.selection = false;
        this.action = false;
        this.csv = false;
        this.auto = false;
        this.cont = false;
    
        this._rows = null;

        this._var = "selected_row_id";
        this._lastRowId = "";

        this._counter = 0;
    
        this.evenOdd = true;
        this.highlight = true;
        this.evenRowClass = "even";
        this.oddRowClass = "odd";
        this.selectedRowClass = "selection";
    
        this.sorted = false;
        this.sortFields = new TreeMap();
        this.navigation = new Navigation();
        this.sortFieldsID = "tableOrder";
        this.sortFieldsCookiePrefix = "table";
        this.sortFieldsCookieName = "tableOrder";
        this.sortFieldsCountCookieName = "tableCount";
    } 
    
    /**
     * Resets the fields to their defaults after the superclass releases its own state.
     */
    public void release(){
      super.release();
      init();    
    }

}
