/*
 * Loops with JSTL's LoopTagSupport over the result set of the enclosing el ConnectionTag, stopping
 * after a row limit. prepare takes the limit from the limit expression, lets a request attribute
 * "<table id>Lmt" override it inside a TableTag, and fetches the result set. hasNext looks one row
 * ahead and steps back, next moves the cursor and counts rows, and doAfterBody ends the loop at
 * the limit. doEndTag reports the count to the ConnectionTag and as "<table id>Cnt", then resets
 * every field for reuse.
 */
package cz.drabevex.tags.db.el;

import cz.drabevex.tags.table.el.TableTag;
import cz.drabevex.tags.util.ExpressionUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.core.LoopTagSupport;

import org.apache.taglibs.standard.tag.common.core.NullAttributeException;

/**
 * The el twin of cz.drabevex.tags.db.ResultTag: loops over the rows of the enclosing el
 * ConnectionTag, with the limit of the enclosing el TableTag or its own limit attribute.
 */
public class ResultTag extends LoopTagSupport {

  private ResultSet _rs = null;

  // tag attribute variables
  private String limit_ = null;
  private String tabId = "table";
  /**
   * finished is set once the loop is over; hasNext marks a look-ahead that found a row.
   */
  private boolean finished = false;
  private boolean hasNext = false;
  private int limit = 0;
  private int records = 0;

  public ResultTag()
  {
    super();
    init();
  }

  public void setLimit(String value)
  {
    limit_ = value;
  }

  public int doAfterBody()
    throws JspException
  {
    // A limit of 0 or less means no limit; with limit 2, the loop stops once records reaches 2.
    if ((limit <= 0 || records < limit) && !finished)
      return super.doAfterBody();
    finished = true;
    return SKIP_BODY;
  }

  public int doEndTag()
    throws JspException
  {
    finishBody();
    init();
    return super.doEndTag();
  }

  public boolean hasData()
  {
    // No data only when the loop has ended without returning a single row.
    if (finished && records <= 0)
      return false;
    return true;
  }

  public void init()
  {
    tabId = "table";
    limit = 0;
    limit_ = null;
    records = 0;
    hasNext = false;
    finished = false;
    _rs = null;
  }

  public boolean firstRow()
    throws SQLException
  {
    if (_rs != null)
      return _rs.isFirst();
    return false;
  }

  public boolean lastRow()
    throws SQLException
  {
    // After a successful look-ahead, a further row exists, so the row is not last and the cursor
    // is not asked.
    if (_rs != null && !hasNext)
      return _rs.isLast();
    return false;
  }

  public void release()
  {
    super.release();
    init();
  }

  protected boolean hasNext()
    throws JspTagException
  {
    if (finished)
      return false;
    return hasNextRecord();
  }

  private boolean hasNextRecord()
    throws JspTagException
  {
    if (_rs != null)
    {
      try
      {
        if (hasNext)
          return true;
        // isLast is checked first, so a cursor on the first row here still has a row after it.
        if (_rs.isLast() || _rs.isAfterLast())
        {
          finished = true;
          return false;
        }
        if (_rs.isBeforeFirst() || _rs.isFirst())
          return true;
        // Moving forward and back needs a scrollable result set.
        if (_rs.next())
        {
          // look ahead one row, then step back
          hasNext = true;
          _rs.previous();
          return true;
        }
      }
      catch (Throwable ex)
      {
        throw new JspTagException("error in ResultTag: " + ex);
      }
    }
    finished = true;
    hasNext = false;
    return false;
  }

  protected Object next()
    throws JspTagException
  {
    if (_rs == null)
      throw new NoSuchElementException();
    try
    {
      if ((hasNext || !finished) && _rs.next())
      {
        hasNext = false;
        records++;
        return _rs;
      }
    }
    catch (Throwable ex)
    {
      throw new JspTagException("error in ResultTag: " + ex);
    }
    finished = true;
    hasNext = false;
    return null;
  }

  protected void prepare()
    throws JspTagException
  {
    try
    {
      // An attribute that is not given yields null and keeps the current limit; an expression that
      // gives null is ignored.
      Integer r = ExpressionUtil.evalInteger("result", "limit", limit_, this, pageContext);
      if (r != null)
        limit = r.intValue();
    }
    catch (NullAttributeException ex) {}
    catch (JspException ex)
    {
      throw new JspTagException(ex.getMessage());
    }
    TableTag tabTag_parent = (TableTag)findAncestorWithClass(this, TableTag.class);
    if (tabTag_parent != null)
    {
      tabId = tabTag_parent.getId();
      String limitStr = (String)pageContext.getRequest().getAttribute(tabId+"Lmt");
      if (limitStr != null)
      {
        try
        {
          // A non-numeric request value leaves the attribute's limit in force.
          limit = Integer.parseInt(limitStr);
        } catch (NumberFormatException ex) {}
      }
    }
    ConnectionTag connTag_parent = (ConnectionTag)findAncestorWithClass(this, ConnectionTag.class);
    if (connTag_parent != null)
      _rs = connTag_parent.getResultSet();
  }

  private void finishBody()
    throws JspTagException
  {
    ConnectionTag connTag_parent = (ConnectionTag)findAncestorWithClass(this, ConnectionTag.class);
    int count = records;
    if (connTag_parent != null)
    {
      connTag_parent.setFinished(true);
      connTag_parent.setCount(count);
    }
    // One row left unread adds 1 to the count; with limit 2 over three rows, "Cnt" becomes 3.
    if (hasNextRecord())
      count++;
    pageContext.setAttribute(tabId+"Cnt", Integer.toString(count), PageContext.REQUEST_SCOPE);
  }
}
