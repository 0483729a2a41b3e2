/*
 * Runs the SQL text written in the tag body against a Statement taken from an enclosing
 * ConnectionTag, and publishes the resulting ResultSet for nested tags. doStartTag reads the table
 * id, the "offset" request parameter and the sort fields from an enclosing TableTag, and the
 * statement and error template from the connection tag. The body is buffered only when a statement
 * exists. doAfterBody then rewrites the query with order by, limit and offset clauses, runs it,
 * and hands the ResultSet to the connection tag and to page scope under the tag id. It also writes
 * the limit and offset as request attributes keyed by the table id. doEndTag and release reset
 * every field through init so a reused instance starts clean.
 */
package cz.drabevex.tags.db;

import cz.drabevex.tags.table.TableTag;
import cz.drabevex.tags.util.Debug;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class QueryTag extends BodyTagSupport {
  private static final long serialVersionUID = -6401716058440776110L;
  private ResultSet _rs = null;
  private Statement _st = null;
  /**
   * Error output template; the first ExceptionTag.EXECUTED_QUERY and EXCEPTION_MESSAGE
   * placeholders in it are filled in by processExceptionBody.
   */
  private String _exceptionBody = "";

  private String idName = "rs";
  /**
   * When non-null, this replaces any order by clause already in the query.
   */
  private String sortFields = null;
  private String tabId = "table";
  /**
   * True runs executeQuery and publishes the rows; false runs executeUpdate and leaves _rs null.
   */
  private boolean result = true;
  private boolean sort = false;
  /**
   * Zero for limit or offset means that clause is not appended.
   */
  private int limit = 0;
  private int offset = 0;

  public QueryTag() {
    super();
    init();
  }

  public void setExceptionBody(String value) {
    _exceptionBody = value;
  }

  public String getExceptionBody() {
    return _exceptionBody;
  }

  public void setId(String value) {
    idName = value;
  }

  public String getId() {
    return idName;
  }

  public void setLimit(int value) {
    limit = value;
  }

  public void setOffset(int value) {
    offset = value;
  }

  public void setResult(boolean value) {
    result = value;
  }

  public void setResultSet(ResultSet value) {
    _rs = value;
  }

  public ResultSet getResultSet() {
    return _rs;
  }

  public void setSort(boolean value) {
    sort = value;
  }

  public boolean getSort() {
    return sort;
  }

  public void setStatement(Statement value) {
    _st = value;
  }

  public Statement getStatement() {
    return _st;
  }

  public int doAfterBody() throws JspException {

    Debug.printMillis("db:query:doAfterBody");

    try {
      BodyContent bodyContent = getBodyContent();
      JspWriter out = bodyContent.getEnclosingWriter();
      // The buffered body text is the SQL itself; clearing it afterwards leaves nothing of it in
      // the buffer.
      String query = bodyContent.getString();
      bodyContent.clearBody();
      ConnectionTag connTag_parent = (ConnectionTag) findAncestorWithClass(this, ConnectionTag.class);
      // Without a connection tag, the statement from doStartTag or setStatement stays in use.
      if (connTag_parent != null)
        _st = connTag_parent.getSQLStatement();
      try {
        if (_st != null) {
          if (result) {
            if (sortFields != null) {
              // The search runs on a lower-cased copy so "ORDER BY" matches too. Everything from
              // that point on is cut, e.g. "select * from t ORDER BY a" with sort fields "b"
              // becomes "select * from t  order by b".
              String lowerQuery = query.toLowerCase();
              if (lowerQuery.indexOf("order by") != -1)
                query = query.substring(0, lowerQuery.indexOf("order by"));
              query = query + " order by " + sortFields;
            }
            if (limit > 0)
              query = query + " limit " + Integer.toString(limit + 1);
            if (offset > 0)
              query = query + " offset " + Integer.toString(offset);
            _rs = _st.executeQuery(query);
            if (_rs != null) {
              // The connection tag keeps the ResultSet so a nested ResultTag can fetch it in its
              // prepare step.
              if (connTag_parent != null) connTag_parent.setResultSet(_rs);
              pageContext.setAttribute(getId(), _rs, PageContext.PAGE_SCOPE);
            }
          } else {
            _st.executeUpdate(query);
            _rs = null;
          }
        }
      } catch (SQLException ex) {
        // SQL errors are written to the page through the template rather than aborting the page.
        processExceptionBody(out, query, ex);
      }
    } catch (Exception ex) {
      handleBodyContentException(ex);
    }
    // These are set even after a failure or without a statement; ResultTag reads, e.g., "tableLmt"
    // to cap its rows.
    pageContext.getRequest().setAttribute(tabId + "Lmt", Integer.toString(limit));
    pageContext.getRequest().setAttribute(tabId + "Ofst", Integer.toString(offset));
    return SKIP_BODY;
  }

  public int doEndTag() throws JspException {
    Debug.printMillis("db:query:doEndTag");
    init();
    return EVAL_PAGE;
  }

  public int doStartTag() throws JspException {
    Debug.printMillis("db:query:doStartTag");
    TableTag tabTag_parent = (TableTag) findAncestorWithClass(this, TableTag.class);
    if (tabTag_parent != null) {
      tabId = tabTag_parent.getId();
      // A missing or non-numeric parameter leaves offset at 0.
      String offsetStr = pageContext.getRequest().getParameter("offset");
      String sortFieldsID = tabTag_parent.getSortFieldsID();
      try {
        if (offsetStr != null)
          offset = Integer.parseInt(offsetStr);
      } catch (NumberFormatException ex) {
      }
      // A null attribute leaves the query order unchanged.
      sortFields = (String) pageContext.getAttribute(sortFieldsID);
    }
    ConnectionTag connTag_parent = (ConnectionTag) findAncestorWithClass(this, ConnectionTag.class);
    if (connTag_parent != null) {
      _st = connTag_parent.getSQLStatement();
      _exceptionBody = connTag_parent.getExceptionBody();
    }
    // Without a statement the body is skipped and doAfterBody never runs the query.
    if (theBodyShouldBeEvaluated()) {
      return EVAL_BODY_BUFFERED;
    } else {
      return SKIP_BODY;
    }
  }

  public void handleBodyContentException(Exception ex) throws JspException {
    throw new JspException("error in QueryTag: " + ex);
  }

  public void init() {
    idName = "rs";
    tabId = "table";
    result = true;
    sort = false;
    sortFields = null;
    limit = 0;
    offset = 0;
    _rs = null;
    _st = null;
    _exceptionBody = "";
  }

  public void processExceptionBody(JspWriter out, String query, SQLException ex)
      throws JspException {
    int qryIdx = _exceptionBody.indexOf(ExceptionTag.EXECUTED_QUERY);
    int qryLen = ExceptionTag.EXECUTED_QUERY.length();
    int exIdx = _exceptionBody.indexOf(ExceptionTag.EXCEPTION_MESSAGE);
    int exLen = ExceptionTag.EXCEPTION_MESSAGE.length();
    StringBuffer buffer = new StringBuffer(_exceptionBody);
    if (qryIdx != -1)
      buffer.replace(qryIdx, qryIdx + qryLen, query);
    // The message placeholder is looked up again in the buffer, because the query text inserted
    // before it shifts its position.
    if ((exIdx = buffer.indexOf(ExceptionTag.EXCEPTION_MESSAGE)) != -1)
      buffer.replace(exIdx, exIdx + exLen, ex.toString());
    try {
      out.println(buffer.toString());
    } catch (IOException ex1) {
      throw new JspException("" + ex1);
    }
  }

  @Override
  public void release() {
    super.release();
    init();
  }

  public boolean theBodyShouldBeEvaluated() {
    if (_st == null)
      return false;
    else
      return true;
  }
}
