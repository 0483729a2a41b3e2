/*
 * Lends a pooled database connection and a Statement to the tags in its body. doStartTag takes the
 * DbConnectionBroker from the pool expression, else the "pool" page attribute, else the "pool"
 * servlet-context attribute. It publishes the connection and statement as page attributes named by
 * conn and stmt, and evaluates the body only if all three exist. doEndTag (through reinit) and
 * doFinally both close and free everything and null the fields, so whichever runs second has
 * nothing left to release.
 */
package cz.drabevex.tags.db.el;

import com.javaexchange.dbConnectionBroker.DbConnectionBroker;

import cz.drabevex.tags.util.ExpressionUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.apache.taglibs.standard.tag.common.core.NullAttributeException;

/**
 * TryCatchFinally makes the container call doFinally even when the body throws, so the connection
 * still goes back to the pool.
 */
public class ConnectionTag extends BodyTagSupport implements TryCatchFinally{


  private Connection _db = null;
  private DbConnectionBroker _pool = null;
  private ResultSet _rs = null;
  private Statement _st = null;
  private String _exceptionBody = "";

  // tag attribute variables
  private String conn = "db";
  private String pool = null;
  private String stmt = "st";
  private boolean finished = false;
  private int count = 0;

  public ConnectionTag()
  {
    super();
    init();
  }

  public void setConn(String value)
  {
    conn = value;
  }

  public String getConn()
  {
    return conn;
  }

  public void setCount(int value)
  {
    count = value;
  }

  public void setExceptionBody(String value)
  {
    _exceptionBody = value;
  }

  public String getExceptionBody()
  {
    return _exceptionBody;
  }

  public void setFinished(boolean value)
  {
    finished = value;
  }

  /**
   * Writes the same field as setConn, so id and conn both name the page attribute that holds the
   * connection.
   */
  public void setId(String value)
  {
    conn = value;
  }
  public String getId()
  {
    return conn;
  }

  public void setPool(String value)
  {
    pool = value;
  }

  public String getPool()
  {
    return pool;
  }

  public void setResultSet(ResultSet value)
  {
    _rs = value;
  }

  public ResultSet getResultSet()
  {
    return _rs;
  }

  public void setSQLStatement(Statement value)
  {
    _st = value;
  }

  public Statement getSQLStatement()
  {
    return _st;
  }

  public void setStmt(String value)
  {
    stmt = value;
  }

  public String getStmt()
  {
    return stmt;
  }

  /**
   * Writes the buffered body out once; returning SKIP_BODY stops any further evaluation.
   */
  public int doAfterBody()
    throws JspException
  {
    try {
      BodyContent bodyContent = getBodyContent();
      JspWriter out = bodyContent.getEnclosingWriter();
      // write out the body
      writeTagBodyContent(out, bodyContent);
    } catch (Exception ex)
    {
      // delegate to the overridable exception handler
      handleBodyContentException(ex);
    }

    return SKIP_BODY;
  }

  /**
   * Prints and rethrows so the error still reaches the page; the container then calls doFinally.
   */
  public void doCatch(Throwable throwable)
    throws Throwable
  {
    throwable.printStackTrace();
    throw throwable;
  }

  //=========================================================================
  // Releases the connection and resets the state once the tag is done.
  //
  public int doEndTag() throws JspException
  {
    reinit();
    return EVAL_PAGE;
  }

  /**
   * Same release steps as reinit, but _pool, the template and the counters are left as they are;
   * after doEndTag has run, every field checked here is already null.
   */
  public void doFinally()
  {
    try
    {
      if (_rs != null)
        _rs.close();
      if (_st != null)
        _st.close();
    }
    catch (SQLException err) {}
    finally
    {
      // Cleared even when a close throws, so a second cleanup pass does not close them again.
      _rs = null;
      _st = null;
    }

    if (_pool != null && _db != null)
    {
      _pool.freeConnection(_db);
    }
    // Nulled after freeing so a later doFinally or reinit cannot free the same connection twice.
    _db = null;
  }

  //=========================================================================
  // Obtains a pooled connection and a statement before processing the body.
  //
  public int doStartTag()
    throws JspException
  {
    EvaluateExpressions();
    if (_pool == null)
    {
      _pool = (DbConnectionBroker)pageContext.getAttribute("pool");
      if (_pool == null)
      {
        _pool = (DbConnectionBroker)this.pageContext.getServletContext().getAttribute("pool");
      }
    }
    if (_pool != null)
    {
      // A null connection leaves nothing published, and theBodyShouldBeEvaluated then skips the
      // body.
      _db = _pool.getConnection();
      if (_db != null)
      {
        pageContext.setAttribute(conn, _db);
        try
        {
        	_st = _db.createStatement();
        }
        catch (SQLException ex)
        {
        	// A failed createStatement is swallowed; the connection is still held and freed at
        	// cleanup, but the body is skipped.
        	_st = null;
        }
        if (_st != null)
        {
          pageContext.setAttribute(stmt, _st);
        }
      }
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
    // SQL exceptions are rendered through the exception body template
    if (ex instanceof SQLException)
    {
	    JspWriter out = pageContext.getOut();
      // No query text is known here, so "&nbsp;" fills the executed-query placeholder; the
      // template goes to the page's current writer.
      processExceptionBody(out,"&nbsp;",(SQLException)ex);
    }
    else
      throw new JspException("error in ConnectionTag: " + ex);
  }

  //***************************************************************************
  // Whether rows are expected to be available.
  public boolean hasData()
  {
    // True unless finished is set and count is zero or less; for example, finished false with
    // count 0 still reports data.
    if (finished && count <= 0)
      return false;
    else
      return true;
  }

  public boolean hasNoData()
  {
    // True only when finished is set and count is exactly 0; a negative count makes both this and
    // hasData false.
    if (finished && count == 0)
      return true;
    else
      return false;
  }

  //***************************************************************************
  // Init any saved state.
  public void init()
  {
    // Unlike reinit, this also restores the pool, conn and stmt attribute defaults; it runs from
    // the constructor.
    pool = null;
    conn = "db";
    stmt = "st";
    _db = null;
    _st = null;
    _rs = null;
    _pool = null;
    _exceptionBody = "";
    finished = false;
    count = 0;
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
    // Searched again in the buffer because the query replacement shifts positions: for the
    // template "Q:<executed-query/> E:<exception-message/>" and query "select 1", chars 2 to 19
    // become "select 1", moving the second placeholder. Only the first occurrence of each
    // placeholder is replaced.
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
  // Reinitialize any saved state at end of page.
  public void reinit()
  {
    try
    {
      if (_rs != null)
        _rs.close();
      if (_st != null)
        _st.close();
    }
    catch (SQLException err) {}
    finally
    {
      _rs = null;
      _st = null;
    }

    if (_pool != null && _db != null)
    {
      _pool.freeConnection(_db);
    }
    // Dropping _pool makes the next doStartTag resolve the pool again.
    _pool = null;
    _db = null;
    _exceptionBody = "";
    finished = false;
    count = 0;
  }

  //***************************************************************************
  // Called on a Tag handler to release state.
  public void release()
  {
    super.release();
    reinit();
  }

  //***************************************************************************
  // The body is evaluated only when a pool, a connection and a statement
  // are available.
  public boolean theBodyShouldBeEvaluated()
  {
    if (_pool == null)
      return false;
    if (_db == null)
      return false;
    if (_st == null)
      return false;
    return true;
  }

  //***************************************************************************
  // Write tag body at end of tag.
  public void writeTagBodyContent(JspWriter out, BodyContent bodyContent)
    throws IOException
  {
    bodyContent.writeOut(out);
    bodyContent.clearBody();
  }



/**
 * Evaluates the pool attribute expression. If it evaluates to null,
 * no pool is set.
 */
    private void EvaluateExpressions() throws JspException {
	try {
	    // A NullAttributeException from the evaluation leaves _pool null, so doStartTag falls back
	    // to the attribute lookups.
	    this._pool = (DbConnectionBroker) ExpressionUtil.evalNotNull( "connection", "pool", pool, DbConnectionBroker.class, this, pageContext );
	} catch (NullAttributeException ex) {
            this._pool = null;
	}
    }

}
