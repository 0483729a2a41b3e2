/*
 * Runs the SQL text in its body through the Statement of the enclosing ConnectionTag. doStartTag
 * evaluates the result, limit and offset expressions, takes the table id, an offset request
 * parameter and the sort fields from an enclosing TableTag, and copies the statement and exception
 * template from the ConnectionTag; without a statement the body is skipped. doAfterBody rewrites
 * the query, runs it, publishes any result set, and stores limit and offset as request attributes
 * keyed by the table id. SQL errors are printed through the exception template instead of being
 * thrown.
 */
package cz.drabevex.tags.db.el;

import cz.drabevex.tags.table.el.TableTag;
import cz.drabevex.tags.util.ExpressionUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.taglibs.standard.tag.common.core.NullAttributeException;

public class QueryTag extends BodyTagSupport{

  private ResultSet _rs = null;
  private Statement _st = null;
  private String _exceptionBody = "";

  // tag attribute variables
  private String idName = "rs";
  /**
   * Raw expressions for limit, offset and result, evaluated into the int and boolean fields at
   * each doStartTag.
   */
  private String limit_ = null;
  private String offset_ = null;
  private String result_ = null;
  /**
   * Value of the page attribute named by the TableTag's sort-fields id; null leaves the query's
   * ordering alone.
   */
  private String sortFields = null;
  /**
   * Prefix for the request attributes written after the query; "table" unless an enclosing
   * TableTag supplies its id.
   */
  private String tabId = "table";
  /**
   * True runs executeQuery and publishes the rows; false runs executeUpdate and publishes nothing.
   */
  private boolean result = true;
  private boolean sort = false;
  private int limit = 0;
  private int offset = 0;


  public QueryTag()
  {
    super();
    init();
  }

  public void setExceptionBody(String value)
  {
    _exceptionBody = value;
  }

  public String getExceptionBody()
  {
    return _exceptionBody;
  }

  public void setId(String value)
  {
    idName = value;
  }
  public String getId()
  {
    return idName;
  }

  public void setLimit(String value)
  {
    limit_ = value;
  }

  public void setOffset(String value)
  {
    offset_ = value;
  }

  public void setResult(String value)
  {
    result_ = value;
  }

  public void setResultSet(ResultSet value)
  {
    _rs = value;
  }

  public ResultSet getResultSet()
  {
    return _rs;
  }

  public void setSort(boolean value)
  {
    sort = value;
  }

  public boolean getSort()
  {
    return sort;
  }

  public void setStatement(Statement value)
  {
    _st = value;
  }

  public Statement getStatement()
  {
    return _st;
  }

  public int doAfterBody()
    throws JspException
  {
    String query = null;
    // obtain a handle to our ConnectionTag which contains the
	  // actual SQL executable statement handle

    try {
      BodyContent bodyContent = getBodyContent();
      JspWriter out = bodyContent.getEnclosingWriter();
      // The evaluated body is the SQL text; clearing it keeps the query out of the page output.
      query = bodyContent.getString();
      bodyContent.clearBody();
      ConnectionTag connTag_parent = (ConnectionTag)findAncestorWithClass(this, ConnectionTag.class);
      if (connTag_parent != null)
      {
        _st = connTag_parent.getSQLStatement();
      }

      try
      {
        if (_st != null)
        {
          if (result)
          {
            if (sortFields != null)
            {
              // drop any existing ORDER BY clause, whatever its case
              int orderByIndex = query.toLowerCase().indexOf("order by");
              // Cuts the query at the first "order by" in any case before appending the sort
              // fields; for example, "select * from t ORDER BY a" with sortFields "b desc" becomes
              // "select * from t  order by b desc".
              if (orderByIndex != -1)
              {
                query = query.substring(0,orderByIndex);
              }
              query += " order by " + sortFields;
            }

            if (limit > 0)
            {
              // Asks for one row more than limit: limit 10 appends " limit 11".
              query += " limit " + Integer.toString(limit+1);
            }

            if (offset > 0)
            {
              // Offset follows limit, so limit 10 and offset 20 on "select * from t" give "select
              // * from t limit 11 offset 20".
              query += " offset " + Integer.toString(offset);
            }

            _rs = _st.executeQuery(query);
            if (_rs != null)
            {
              if (connTag_parent != null) connTag_parent.setResultSet(_rs);
              // Published in page scope under id, "rs" by default, and on the ConnectionTag, which
              // closes it at cleanup.
              pageContext.setAttribute(getId(),_rs,PageContext.PAGE_SCOPE);
            }
          }
          else
          {
            _st.executeUpdate(query);
            _rs = null;
          }
        }
      }
      catch (SQLException ex)
      {
	      // The message shows the query as sent, with any appended clauses, and the page
	      // continues.
	      processExceptionBody(out, query, ex);
      }
    } catch (Exception ex)
    {
      // run following wrapper overloadable workhorse method,
      // default action is to throw a wrapper JspException.
      handleBodyContentException(ex);
    }
    // Reached after success or a handled SQL error, but not after other exceptions, since
    // handleBodyContentException throws; with tab id "table" and limit 10 this sets "tableLmt" to
    // "10".
    pageContext.getRequest().setAttribute(tabId+"Lmt",Integer.toString(limit));
    pageContext.getRequest().setAttribute(tabId+"Ofst",Integer.toString(offset));

    return SKIP_BODY;
  }

  //=========================================================================
  // Resets the state once the tag is done.
  //
  public int doEndTag() throws JspException
  {
    // Full reset, including id and table id, so a reused handler starts from defaults.
    init();
    return EVAL_PAGE;
  }

  //=========================================================================
  // Picks up paging and sorting from the enclosing table and the statement
  // from the enclosing connection before processing the body.
  //
  public int doStartTag()
    throws JspException
  {
    EvaluateExpressions();

    TableTag tabTag_parent = (TableTag)findAncestorWithClass(this, TableTag.class);
    if (tabTag_parent != null)
    {
      tabId = tabTag_parent.getId();
      // A request parameter "offset" overrides the evaluated offset attribute; an unparsable value
      // such as "abc" is ignored and the attribute value stays.
      String offsetStr = pageContext.getRequest().getParameter("offset");
      String sortFieldsID = tabTag_parent.getSortFieldsID();

      try
      {
        if (offsetStr != null)
          offset = Integer.parseInt(offsetStr);
      } catch (NumberFormatException ex) {}
      sortFields = (String)pageContext.getAttribute(sortFieldsID);
    }

    ConnectionTag connTag_parent = (ConnectionTag)findAncestorWithClass(this, ConnectionTag.class);
    if (connTag_parent != null)
    {
      _st = connTag_parent.getSQLStatement();
      // The template is copied now, so an ExceptionTag in the connection affects this query only
      // if its body has already been processed.
      _exceptionBody = connTag_parent.getExceptionBody();
    }

    if (theBodyShouldBeEvaluated())
      return EVAL_BODY_TAG;
    else
      return SKIP_BODY;
  }

  //=========================================================================
  // Handles exceptions thrown while processing the body.
  //
  public void handleBodyContentException(Exception ex)
    throws JspException
  {
    throw new JspException("error in QueryTag: " + ex);
  }

  //***************************************************************************
  // Init any saved state.
  public void init()
  {
    idName = "rs";
    tabId = "table";
    result = true;
    result_ = null;
    sort = false;
    sortFields = null;
    limit = 0;
    limit_ = null;
    offset = 0;
    offset_ = null;
    _rs = null;
    _st = null;
    _exceptionBody = "";
  }

  //***************************************************************************
  // Writes the exception body with the query and exception message filled in.
  public void processExceptionBody(JspWriter out, String query, SQLException ex)
    throws JspException
  {
    int qryIdx = _exceptionBody.indexOf(ExceptionTag.EXECUTED_QUERY);
    int qryLen = ExceptionTag.EXECUTED_QUERY.length();
    int exIdx = _exceptionBody.indexOf(ExceptionTag.EXCEPTION_MESSAGE);
    int exLen = ExceptionTag.EXCEPTION_MESSAGE.length();
    StringBuffer buffer = new StringBuffer(_exceptionBody);

    if (qryIdx != -1)
      buffer.replace(qryIdx, qryIdx+qryLen, query);
    // Searched again in the buffer because replacing the query placeholder shifts later positions;
    // only first occurrences are replaced.
    if ((exIdx = buffer.indexOf(ExceptionTag.EXCEPTION_MESSAGE)) != -1)
      buffer.replace(exIdx, exIdx+exLen, ex.toString());
    try
    {
      out.println(buffer.toString());
    }
    catch (IOException e)
    {
      throw new JspException("" + e);
    }
  }

  //***************************************************************************
  // Reinitialize any saved state.
  public void release()
  {
    super.release();
    init();
  }

  //***************************************************************************
  // The body is evaluated only when a statement is available.
  public boolean theBodyShouldBeEvaluated()
  {
    // With no ConnectionTag or no statement, the body is skipped and no query runs.
    if (_st == null)
      return false;
    return true;
  }


/**
 * Evaluates the result, limit and offset attribute expressions, falling
 * back to their defaults when they evaluate to null.
 */
    private void EvaluateExpressions() throws JspException {
	try {
	    // When an expression gives null, the defaults are result true, limit 0 and offset 0; since
	    // both clauses need a value above 0, zero or negative numbers add nothing.
	    Boolean r = ExpressionUtil.evalBoolean( "query", "result", result_, this, pageContext);
            if( r != null )
              result = r.booleanValue( );
            else
              result = true;
	} catch (NullAttributeException ex) {
            this.result = true;
	}
	try {
	    Integer r = ExpressionUtil.evalInteger( "query", "limit", limit_, this, pageContext);
            if( r != null )
              limit = r.intValue( );
            else
              limit = 0;
	} catch (NullAttributeException ex) {
            this.limit = 0;
	}
	try {
	    Integer r = ExpressionUtil.evalInteger( "query", "offset", offset_, this, pageContext);
            if( r != null )
              offset = r.intValue( );
            else
              offset = 0;
	} catch (NullAttributeException ex) {
            this.offset = 0;
	}
    }
}
