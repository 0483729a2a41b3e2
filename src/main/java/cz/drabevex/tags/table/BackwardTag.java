package cz.drabevex.tags.table;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Writes a link to the previous page of the table, if the offset is greater than zero.
 * Expects row count saved in request scope in this way: '<tableId>Cnt'.
 * Limit and offset are taken from the request parameters, then from request
 * attributes of the same names, then from '<tableId>Lmt' and '<tableId>Ofst';
 * the parameter names can be specified here
 * eg. '<tagTableExt:backward className="pg_nx" limitParameter="limit" offsetParameter="offset">'.
 * First is used, if exists.
 */
public class BackwardTag
    extends BodyTagSupport {
    
    private String className = null;

    private String parameters = null;

    private String tableId = "table";

    private int count = 0;
    
    private int limit = 0;

    private int offset = 0;
    
    private String limitParName = "limit";
    private String offsetParName = "offset";

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
    
    public void setTableId(String tableId) {
        this.tableId = tableId;
    }
    
    public String getTableId() {
        return tableId;
    }
    
    public int doAfterBody()
        throws JspException {
        try {
            BodyContent bodyContent = getBodyContent();
            JspWriter out = bodyContent.getEnclosingWriter();
            writeTagBodyContent(out, bodyContent);
        }
        catch (Exception ex) {
            handleBodyContentException(ex);
        }
        return SKIP_BODY;
    }
    
    public int doEndTag()
        throws JspException {
        // Resets every field, including tableId and the parameter names, because containers may
        // reuse the instance.
        init();
        return EVAL_PAGE;
    }
    
    /**
     * limit and offset each come from the first source present: request parameter, request
     * attribute of the same name, then "<tableId>Lmt" or "<tableId>Ofst". If that source fails to
     * parse, later sources are not tried and the field keeps its reset value of 0.
     */
    public int doStartTag()
        throws JspException {
        
        HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
        String limitStr = req.getParameter(limitParName);
        String offsetStr = req.getParameter(offsetParName);
        // The count attribute must be a String; any other type fails the cast.
        String countStr = (String)req.getAttribute(tableId + "Cnt");
        
        if (limitStr != null) {
            try {
                limit = Integer.parseInt(limitStr);
            }
            catch(NumberFormatException e) {}
        }
        else {
            limitStr = (String)req.getAttribute(limitParName);
            if (limitStr != null) {
                try {
                    limit = Integer.parseInt(limitStr);
                }
                catch(NumberFormatException e) {}
            }
            else {
                limitStr = (String)req.getAttribute(tableId + "Lmt");
                if (limitStr != null) {
                    try {
                        limit = Integer.parseInt(limitStr);
                    }
                    catch(NumberFormatException e) {}
                }
            }
        }

        if (offsetStr != null) {
            try {
                offset = Integer.parseInt(offsetStr);
            }
            catch(NumberFormatException e) {}
        }
        else {
            offsetStr = (String)req.getAttribute(offsetParName);
            if (offsetStr != null) {
                try {
                    offset = Integer.parseInt(offsetStr);
                }
                catch(NumberFormatException e) {}
            }
            else {
                offsetStr = (String)req.getAttribute(tableId + "Ofst");
                if (offsetStr != null) {
                    try {
                        offset = Integer.parseInt(offsetStr);
                    }
                    catch(NumberFormatException e) {}
                }
            }
        }

        if (countStr != null) {
            try {
                count = Integer.parseInt(countStr);
            }
            catch(NumberFormatException e) {}
        }
        
        // Every other request parameter is carried into the link, one pair per value, each
        // prefixed with "&" to follow the limit pair. Parameters q="a b" and tag=x,y give
        // "&q=a+b&tag=x&tag=y". The limit and offset parameters are left out so they are not
        // repeated.
        StringBuffer buf = new StringBuffer(256);
        Enumeration names = req.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            if ( !name.equals(limitParName) && !name.equals(offsetParName) ) {
                String[] param = req.getParameterValues(name);
                for (int i=0; i<param.length; i++) {
                    buf.append("&");
                    buf.append(encode(name));
                    buf.append("=");
                    buf.append(encode(param[i]));
                }
            }
        }
        // Stays null when the request has no other parameters.
        if (buf.length() > 0) parameters = buf.toString();
        
        return BodyTag.EVAL_BODY_BUFFERED;
    }
    
    /*
     * URL-encodes a request parameter name or value for use in the link.
     */
    private static String encode(String value)
        throws JspException {
        try {
            // Every Java platform must support UTF-8, so the wrapped exception is not expected.
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new JspException(e);
        }
    }
    
    /*
     * Escapes a value for use inside a double-quoted HTML attribute.
     */
    private static String escapeAttribute(String value) {
        // null becomes the empty string. The single quote is escaped too, so the result also fits
        // single-quoted attributes.
        if (value == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(value.length() + 16);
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
    
    /*
     * Handle an Exception thrown during doAfterBody
     *
     * @param ex Exception to be handled
     */
    public void handleBodyContentException(Exception ex)
        throws JspException {
        throw new JspException("error in NopTag: " + ex);
    }
    
    public void init() {
        tableId = "table";
        offset = 0;
        limit = 0;
        count = 0;
        limitParName = "limit";
        offsetParName = "offset";
        parameters = null;
        className = null;
    }
    
    public void release() {
        super.release();
        init();
    }
    
    public void writeTagBodyContent(JspWriter out, BodyContent bodyContent)
        throws IOException {
        // On the first page (offset 0) no link is written and the body is dropped.
        if (offset > 0) {
            HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
            String uri = req.getRequestURI();
            // Steps back one page, clamped at 0. Offset 50 with limit 20 gives 30; offset 10 with
            // limit 20 gives 0. With limit 0 the link keeps the same offset.
            int nextOffset = (offset > limit) ? offset - limit : 0;
            // Only the request URI passes through escapeAttribute. The link gets the access key
            // ",".
            out.print("<a accessKey=\",\" href=\"" + escapeAttribute(uri) + "?" + offsetParName + "=" + Integer.toString(nextOffset)
                + "&" + limitParName + "=" + Integer.toString(limit));
            if (parameters != null) out.print(parameters);
            out.print("\"");
            if (className != null) out.print(" class=\"" + className + "\"");
            out.print(">");
            bodyContent.writeOut(out);
            bodyContent.clearBody();
            out.print("</a>");
        }
    }
    
    /**
     * Define the parameter, by which is the limit given in request.
     *
     * @param name the parameter name
     */
    public void setLimitParameter(String name) {
        this.limitParName = name;
    }
    
    /**
     * Define the parameter, by which is the offset given in request.
     *
     * @param name the parameter name
     */
    public void setOffsetParameter(String name) {
        this.offsetParName = name;
    }
    
    /**
     * Get the limit parameter name.
     *
     * @return the parameter name
     */
    public String getLimitParameter() {
        return this.limitParName;
    }
    
    /**
     * Get the offset parameter name.
     *
     * @return the parameter name
     */
    public String getOffsetParameter() {
        return this.offsetParName;
    }
}
