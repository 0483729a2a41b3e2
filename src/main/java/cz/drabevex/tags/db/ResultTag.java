/*
 * A JSTL loop tag that walks the rows of the ResultSet held by an enclosing ConnectionTag, handing
 * out the ResultSet itself as each item. prepare reads the row limit that QueryTag stored as a
 * request attribute, and the ResultSet and error template from the connection tag. hasNext and
 * next peek one row ahead with next and previous, so the ResultSet must support moving backwards.
 * They stop once the limit is reached, counting delivered rows in records. When the loop ends,
 * finishBody reports the finished state and count to the connection tag and stores a row count
 * under the table id. doEndTag and release then reset all state.
 */
package cz.drabevex.tags.db;

import cz.drabevex.tags.table.TableTag;
import cz.drabevex.tags.util.Debug;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.core.LoopTagSupport;

public class ResultTag extends LoopTagSupport {
  private static final long serialVersionUID = -9105275007254330058L;
  private ResultSet _rs = null;
  private String _exceptionBody = "";

  private String idName = "rs";
  private String tabId = "table";
  /**
   * Set once rows run out or the limit is hit; only init clears it.
   */
  private boolean finished = false;
  /**
   * True when a look-ahead found a following row and stepped the cursor back onto the current one.
   */
  private boolean hasNext = false;
  /**
   * Zero means no cap. With QueryTag's "limit 11" for limit 10, only 10 rows are looped.
   */
  private int limit = 0;
  private int records = 0;

  public ResultTag() {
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

  public int getLimit() {
    return limit;
  }

  @Override
  public int doAfterBody() throws JspException {
    Debug.printMillis("db:result:doAfterBody");
    // E.g. with limit 10, after the tenth row records is 10, so the loop ends even if an eleventh
    // row was fetched.
    if ((limit <= 0 || records < limit) && !finished)
      return super.doAfterBody();
    finished = true;
    return SKIP_BODY;
  }

  @Override
  public int doEndTag() throws JspException {
    Debug.printMillis("db:result:doEndTag");
    // This must run before init, which clears records and tabId.
    finishBody();
    init();
    return super.doEndTag();
  }

  @Override
  public int doStartTag() throws JspException {
    Debug.printMillis("db:result:doStartBody");
    int ret = super.doStartTag();
    if (ret == SKIP_PAGE)
      finishBody();
    return ret;
  }

  public void handleBodyContentException(Exception ex) throws JspException {
    if (ex instanceof SQLException) {
      JspWriter out = pageContext.getOut();
      // No query text is known here, so the query placeholder becomes a non-breaking space entity.
      processExceptionBody(out, "&nbsp;", (SQLException) ex);
    } else {
      throw new JspException("error in ResultTag: " + ex);
    }
  }

  public boolean hasData() {
    // Before the loop ends this reports data regardless of count; hasNoData reports no data only
    // after the loop ended with a count of exactly zero.
    if (finished && getLoopStatus().getCount() <= 0)
      return false;
    return true;
  }

  public boolean hasNoData() {
    if (finished && getLoopStatus().getCount() == 0)
      return true;
    return false;
  }

  public void init() {
    idName = "rs";
    tabId = "table";
    limit = 0;
    records = 0;
    hasNext = false;
    finished = false;
    _rs = null;
    _exceptionBody = "";
  }

  public boolean firstRow() throws SQLException {
    if (_rs != null)
      return _rs.isFirst();
    else
      return false;
  }

  public boolean lastRow() throws SQLException {
    if (_rs != null) {
      // A row already seen by look-ahead proves this is not the last row, so the driver is not
      // asked.
      if (hasNext)
        return false;
      else
        return _rs.isLast();
    } else {
      return false;
    }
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

  public boolean shouldEvaluateRestOfPageAfterEndTag() {
    return true;
  }

  protected boolean hasNext() throws JspTagException {
    if (finished)
      return false;
    return hasNextRecord();
  }

  private boolean hasNextRecord() throws JspTagException {
    if (_rs != null) {
      try {
        if (hasNext)
          return true;
        if (_rs.isLast() || _rs.isAfterLast()) {
          finished = true;
          return false;
        } else {
          // For an empty result set none of these checks hold and next fails, so control reaches
          // the end below and marks the loop finished.
          if (_rs.isBeforeFirst())
            return true;
          else if (_rs.isFirst())
            return true;
          else if (_rs.next()) {
            // look ahead one row, then step back
            hasNext = true;
            _rs.previous();
            return true;
          }
        }
      } catch (Throwable ex) {
        // Any failure, including one from previous() on a cursor that cannot move back, becomes a
        // tag exception.
        throw new JspTagException("error in ResultTag: " + ex);
      }
    }
    finished = true;
    hasNext = false;
    return false;
  }

  protected Object next() throws JspTagException {
    if (_rs != null) {
      try {
        if (hasNext) {
          // This consumes the row already confirmed by the look-ahead.
          if (_rs.next()) {
            hasNext = false;
            records++;
            return _rs;
          } else {
            finished = true;
            return null;
          }
        } else if (!finished && _rs.next()) {
          hasNext = false;
          records++;
          return _rs;
        } else {
          finished = true;
          hasNext = false;
          return null;
        }
      } catch (Throwable ex) {
        throw new JspTagException("error in ResultTag: " + ex);
      }
    } else {
      // With no ResultSet there is nothing to iterate.
      throw new NoSuchElementException();
    }
  }

  protected void prepare() throws JspTagException {
    TableTag tabTag_parent = (TableTag) findAncestorWithClass(this, TableTag.class);
    if (tabTag_parent != null) {
      tabId = tabTag_parent.getId();
      // Written by QueryTag's doAfterBody under the same table id; an unparsable value leaves
      // limit at 0.
      String limitStr = (String) pageContext.getRequest().getAttribute(tabId + "Lmt");
      if (limitStr != null) {
        try {
          limit = Integer.parseInt(limitStr);
        } catch (NumberFormatException ex) {
        }
      }
    }
    ConnectionTag connTag_parent = (ConnectionTag) findAncestorWithClass(this, ConnectionTag.class);
    if (connTag_parent != null) {
      _rs = connTag_parent.getResultSet();
      _exceptionBody = connTag_parent.getExceptionBody();
    }
  }

  private void finishBody() throws JspTagException {
    ConnectionTag connTag_parent = (ConnectionTag) findAncestorWithClass(this, ConnectionTag.class);
    // This is taken before the look-ahead below, so the connection tag gets the number of rows
    // actually looped.
    int count = records;
    if (connTag_parent != null) {
      connTag_parent.setFinished(true);
      connTag_parent.setCount(count);
    }
    // A remaining row shows more data beyond this page. E.g. 11 rows fetched with limit 10 leaves
    // the cursor on row 10, the look-ahead finds row 11, and count becomes 11.
    if (hasNextRecord())
      count++;
    // Stored as a string in request scope, e.g. under "tableCnt".
    pageContext.setAttribute(tabId + "Cnt", Integer.toString(count),
        PageContext.REQUEST_SCOPE);
  }
}
