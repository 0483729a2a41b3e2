/*
 * Renders a "next page" link for a paged table, using the tag body as the text of an anchor that
 * points to the current request URI with the offset moved one page forward. doStartTag resolves
 * the table id and CSS class and reads limit, offset and count from request parameters or from
 * request attributes keyed by the table id. It also copies all other request parameters into a
 * query suffix. doAfterBody writes the anchor only when count exceeds one page, and doEndTag
 * returns every field to its default.
 */
package cz.drabevex.tags.table.el;

import cz.drabevex.tags.util.ExpressionUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.taglibs.standard.tag.common.core.NullAttributeException;

public class ForwardTag extends BodyTagSupport {
  private String className = null;
  /**
   * Query-string suffix of the request's other parameters, with each pair starting with "&"; it is
   * null when there are none.
   */
  private String parameters = null;
  private String tableId = "table";
  private int count  = 0;
  private int limit  = 0;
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


  /**
   * Runs once after the buffered body is evaluated; returning SKIP_BODY stops any repetition, and
   * any write failure becomes a JspException.
   */
  public int doAfterBody() throws JspException {
    try
    {
      BodyContent bodyContent = getBodyContent();
      JspWriter out = bodyContent.getEnclosingWriter();

      this.writeTagBodyContent(out,bodyContent);
    }
    catch (Exception ex)
      {
        handleBodyContentException(ex);
      }
    return SKIP_BODY;
  }


  /**
   * Resets every field so that attribute values and parsed numbers do not carry over to the next
   * use of this handler.
   */
  public int doEndTag() throws JspException
      {
        init();
        return EVAL_PAGE;
      }

  public int doStartTag() throws JspException
      {
         // tableId must be resolved first, because it names the request attributes read below.
         EvaluateExpressions();

        HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();

        String limitStr  = req.getParameter(limitParName);
        String offsetStr = req.getParameter(offsetParName);
        String countStr  = (String)req.getAttribute(tableId+"Cnt");

        // Limit comes from the request parameter or, when that is absent, from attribute
        // tableId+"Lmt". A value that does not parse is ignored and leaves limit unchanged, which
        // is 0 after init.
        if (limitStr!=null)
          {
            try
              {
                limit = Integer.parseInt(limitStr);
              }
            catch (NumberFormatException e)
              {/*ignore*/}
          }
        else
          {
            limitStr = (String)req.getAttribute(tableId+"Lmt");
            if (limitStr!=null)
              {
                try
                  {
                    limit = Integer.parseInt(limitStr);
                  }
                catch (NumberFormatException e)
                  {/*ignore*/}
              }
          }

        // Offset follows the same order, falling back to attribute tableId+"Ofst".
        if (offsetStr!=null)
          {
            try
              {
                offset = Integer.parseInt(offsetStr);
              }
            catch (NumberFormatException e)
              {/*ignore*/}
          }
        else
          {
            offsetStr = (String)req.getAttribute(tableId+"Ofst");
            if (offsetStr!=null)
              {
                try
                  {
                    offset = Integer.parseInt(offsetStr);
                  }
                catch (NumberFormatException e)
                  {/*ignore*/}
              }
          }

        // count is read only from attribute tableId+"Cnt", and it decides below whether the link
        // is shown.
        if (countStr!=null)
          {
            try
              {
                count = Integer.parseInt(countStr);
              }
            catch (NumberFormatException e)
              {/*ignore*/}
          }

        // Request parameters are URL-encoded so they cannot break out of the href attribute.
        String enc = pageContext.getResponse().getCharacterEncoding();
        if (enc == null) enc = "ISO-8859-1";
        StringBuffer buf = new StringBuffer(256);
        Enumeration names = req.getParameterNames();
        try
          {
            while (names.hasMoreElements())
              {
                String name = (String)names.nextElement();
                // The paging parameters are excluded because the link writes its own values. A
                // multi-valued parameter adds one pair per value.
                if ( (!name.equals(limitParName)) && (!name.equals(offsetParName)) )
                  {
                    String[] param = req.getParameterValues(name);
                    for (int i = 0; i < param.length; i++)
                      {
                        buf.append("&");
                        buf.append(URLEncoder.encode(name, enc));
                        buf.append("=");
                        buf.append(URLEncoder.encode(param[i], enc));
                      }
                  }
              }
          }
        catch (UnsupportedEncodingException e)
          {
            throw new JspException("error in NopTag: "+e);
          }

        // Nothing copied leaves parameters null, so no suffix is appended.
        if (buf.length()>0)
          {
            parameters = buf.toString();
          }

        return EVAL_BODY_BUFFERED;
      }

  public void handleBodyContentException(Exception ex) throws JspException
       {
          throw new JspException("error in NopTag: "+ex);
       }

  public void init()
      {
        tableId = "table";
        offset = 0;
        limit  = 0;
        count  = 0;
        limitParName = "limit";
        offsetParName = "offset";
        parameters = null;
        className = null;
      }

  public void release()
      {
        super.release();
        this.init();
      }

  public void writeTagBodyContent(JspWriter out, BodyContent bodyContent) throws IOException
    {
      // The link is shown only when count exceeds limit and limit is positive; with limit 0 no
      // link is written. When no link is written, the buffered body is not output either.
      if (count>limit && limit>0)
        {
          HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
          String uri = req.getRequestURI();
          // The next offset is offset+limit: offset 0 with limit 20 gives offset=20&limit=20,
          // followed directly by the copied parameters.
          out.print("<a accessKey=\".\" href=\""+ExpressionUtil.softFilterHTML(uri)+"?"+offsetParName+"="+Integer.toString(offset+limit)+"&"+limitParName+"="+Integer.toString(limit));
          if (parameters!=null) out.print(parameters);
          out.print("\"");
          if (className!=null) out.print(" class=\""+className+"\"");
          out.print(">");
          bodyContent.writeOut(out);
          bodyContent.clearBody();
          out.print("</a>");
        }
    }

  /**
   * A null result from either expression falls back to its default: "table" for tableId, and no
   * class attribute for className.
   */
  private void EvaluateExpressions() throws JspException
      {
        try {
          tableId = (String) ExpressionUtil.evalNotNull(
              "forward", "tableId", tableId, String.class, this, pageContext);
        }
        catch (NullAttributeException ex)
          {
            tableId = "table";
          } try {
          className = (String) ExpressionUtil.evalNotNull(
              "forward", "className", className, String.class, this, pageContext);
        }
        catch (NullAttributeException ex)
          {
            className = null;
          }
      }

  /**
   * These names are read in doStartTag, so they must be set before it runs; init restores "limit"
   * and "offset" after every use.
   */
  public void setLimitParameter(String name)
      {
        limitParName = name;
      }

  public void setOffsetParameter(String name)
      {
        offsetParName = name;
      }

  public String getLimitParameter()
      {
        return limitParName;
      }
  public String getOffsetParameter()
      {
        return offsetParName;
      }
}
