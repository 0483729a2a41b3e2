/*
 * Renders a "previous page" link for a paged table by wrapping the tag body in an anchor that
 * points to the current request URI with a smaller offset. doStartTag resolves the table id and
 * CSS class and reads limit, offset and count from request parameters or from request attributes
 * keyed by the table id. It also collects all other request parameters into a query suffix.
 * doAfterBody writes the anchor only when the current offset is positive, and doEndTag resets
 * every field to its default so the next use of the handler starts from defaults.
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

public class BackwardTag extends BodyTagSupport {
  private String className = null;
  /**
   * Query-string suffix built from the request's other parameters, with each pair prefixed by "&";
   * it is null when there are none.
   */
  private String parameters = null;
  private String tableId = "table";
  private int count  = 0;
  private int limit  = 0;
  private int offset = 0;
  /**
   * Names of the request parameters that carry the page size and the first-row offset; both are
   * excluded from the copied parameters and written explicitly into the link.
   */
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
   * Runs once after the buffered body is evaluated, and returning SKIP_BODY stops any repetition.
   * Any failure while writing is rethrown as a JspException.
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
   * Restores defaults after each use, so attribute values and parsed numbers do not carry over to
   * the next tag that reuses this handler.
   */
  public int doEndTag() throws JspException
      {
        init();
        return EVAL_PAGE;
      }

  public int doStartTag() throws JspException
      {
         // Expressions are evaluated first because tableId decides which request attributes are
         // read below.
         EvaluateExpressions();

        HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();

        String limitStr  = req.getParameter(limitParName);
        String offsetStr = req.getParameter(offsetParName);
        String countStr  = (String)req.getAttribute(tableId+"Cnt");

        // Limit lookup order is the request parameter, then a request attribute under the same
        // name, then attribute tableId+"Lmt". A value that is present but not numeric is skipped
        // without falling through to the next source, so limit keeps its current value (0 after
        // init).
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
            limitStr = (String)req.getAttribute(limitParName);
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
          }


        // Offset uses the same three-step lookup, ending with attribute tableId+"Ofst"; an
        // unparseable value leaves offset unchanged.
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
            offsetStr = (String)req.getAttribute(offsetParName);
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
          }

        // count is read only from attribute tableId+"Cnt", and it has no parameter fallback.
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
                // The paging parameters are left out because the link supplies its own values. A
                // parameter with several values adds one name=value pair per value, e.g. a=1&a=2.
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

        // parameters stays null when nothing was copied, and the link then ends after the limit
        // value.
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
      // The link is written only when offset is above zero; otherwise neither the anchor nor the
      // buffered body is output.
      if (offset>0)
        {
          HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
          String uri = req.getRequestURI();
          // Steps back one page, clamped at zero: offset 30 with limit 20 gives 10, while offset
          // 10 or 20 with limit 20 gives 0.
          int nextOffset = (offset>limit ? offset-limit : 0);
          // The copied parameters follow directly after the limit value, since each one already
          // starts with "&".
          out.print("<a accessKey=\",\" href=\""+ExpressionUtil.softFilterHTML(uri)+"?"+offsetParName+"="+Integer.toString(nextOffset)+"&"+limitParName+"="+Integer.toString(limit));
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
   * An attribute expression that evaluates to null falls back to a default: "table" for tableId,
   * and no class attribute for className.
   */
  private void EvaluateExpressions() throws JspException
      {
        try {
          tableId = (String) ExpressionUtil.evalNotNull(
              "backward", "tableId", tableId, String.class, this, pageContext);
        }
        catch (NullAttributeException ex)
          {
            tableId = "table";
          } try {
          className = (String) ExpressionUtil.evalNotNull(
              "backward", "className", className, String.class, this, pageContext);
        }
        catch (NullAttributeException ex)
          {
            className = null;
          }
      }

  /**
   * The paging parameter names are read in doStartTag, so they must be set before it runs; init
   * resets them after every use.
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
