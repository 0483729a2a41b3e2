package cz.drabevex.tags.db;

import com.javaexchange.dbConnectionBroker.DbConnectionBroker;

import cz.drabevex.tags.util.Debug;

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

/** Tag vytvari spojeni k databazi pro dalsi tagy v body. Vyuziva connection
  * pool z DbConnectionBroker. Pokud pool neni nastaven, hleda se atribut "pool"
  * v kontextu stranky a potom v kontextu aplikace.
  * Ze spojeni se vytvori statement; connection i statement se vlozi do kontextu
  * stranky pod jmeny conn a stmt. Telo se vyhodnoti, jen pokud je k dispozici
  * pool, connection i statement. Na konci tagu se uzavre resultset a statement
  * a connection se vrati do poolu.
  */

public class ConnectionTag extends BodyTagSupport implements TryCatchFinally
{
  private static final long serialVersionUID = 4618528308697099459L;
  private Connection _db = null;
  private DbConnectionBroker pool = null;
  private ResultSet _rs = null;
  private Statement _st = null;
  private String _exceptionBody = "";
  private String conn = "db";
  private String stmt = "st";
  /**
   * finished and count are set by a query tag in the body and drive hasData and hasNoData.
   */
  private boolean finished = false;
  private int count = 0;

  public ConnectionTag()
  {
    init();
  }

  /** Jmeno atributu pro connection.
    */

  public void setConn(String value) {this.conn = value;}

  /** Jmeno atributu pro connection.
    */

  public String getConn() {return this.conn;}

  /** Pocet zaznamu, ktery nastavuje tag provadejici dotaz do DB.
    * Pouziva se v hasData a hasNoData.
    */

  public void setCount(int value) {this.count = value;}

  /** Nastavuje telo, ktere se ma vypsat, pokud nastala vyjimka.
    */

  public void setExceptionBody(String value) {this._exceptionBody = value;}

  /** Vraci telo, ktere se ma vypsat, pokud nastala vyjimka.
    */

  public String getExceptionBody() {return this._exceptionBody;}

  /** Hodnota se pripravi ve vysledcich tagu, ktera rika, zda jeho pouziti
    * vysledkove mnozina skoncila.
    */

  public void setFinished(boolean value) {this.finished = value;}

  /** Jmeno atributu pro connection.
    */

  public void setId(String value) {this.conn = value;}

  /** Jmeno atributu pro connection.
    */

  public String getId() {return this.conn;}

  /** Nastavuje pool, ke kteremu se ma pripojit.
    */

  public void setPool(DbConnectionBroker value) {this.pool = value;}

  /** Vraci pool, ke kteremu se ma pripojit.
    */

  public DbConnectionBroker getPool() {return this.pool;}

  /** Nastavuje resultset, se kterym se pracuje
    */

  public void setResultSet(ResultSet value) {this._rs = value;}

  /** Vraci resultset, se kterym se pracuje
    */

  public ResultSet getResultSet() {return this._rs;}

  /** Nastavuje statement.
    */

  public void setSQLStatement(Statement value)
  {
    this._st = value;
  }

  /** Vraci statement.
    */

  public Statement getSQLStatement() {return this._st;}

  /** Jmeno atributu pro statement.
    */

  public void setStmt(String value) {this.stmt = value;}

  /** Jmeno atributu pro statement.
    */

  public String getStmt() {return this.stmt;}

  /** Deleguje zpracovane tela na JspWriter.
    */

  public int doAfterBody()
    throws JspException
  {
    try
    {
      BodyContent bodyContent = getBodyContent();
      JspWriter out = bodyContent.getEnclosingWriter();
      // vypise zpracovane telo
      writeTagBodyContent(out, bodyContent);
    }
    catch (Exception ex)
    {
      handleBodyContentException(ex);
    }
    // Returning SKIP_BODY after one pass means the body is evaluated only once.
    return (SKIP_BODY);
  }

  /** vychyceny vyjimky
  */

  public void doCatch(Throwable throwable)
    throws Throwable
  {
    // The throwable is printed and rethrown, so the page fails as it would without the tag.
    // doFinally still runs afterwards and frees the resources.
    throwable.printStackTrace();
    throw throwable;
  }

  public int doEndTag()
    throws JspException
  {
    // reinit closes everything and doFinally does so again. This is harmless because each close
    // method nulls its field, so a second call does nothing.
    reinit();
    return (EVAL_PAGE);
  }

  /** uzavre resultset a statement a vrati spojeni do connection pool
    */

  public void doFinally()
  {
    // The result set and statement are closed before the connection goes back to the pool, because
    // they depend on it.
    closeResultSet();
    closeStatement();
    closeConnection();
  }

  public int doStartTag()
    throws JspException
  {
    Debug.initMillis();
    Debug.printMillis("db:connextion:doStartTag");
    // Pool lookup order: the pool set on the tag, then the page attribute "pool", then the
    // application attribute "pool".
    if (this.pool == null) {
      this.pool = (DbConnectionBroker) pageContext.getAttribute("pool");
      if ( this.pool == null ) {
        this.pool = (DbConnectionBroker) pageContext.getServletContext().getAttribute("pool");
      }
    }
    if (this.pool != null) {
      this._db = pool.getConnection();

      if (this._db != null) {
        // The connection attribute is set even if createStatement fails. The body is then skipped,
        // but the connection is still returned in doFinally.
        pageContext.setAttribute(this.conn, this._db);
        try
        {
          this._st = this._db.createStatement();
        }
        catch (SQLException ex)
        {
          // A failed createStatement is not reported. It only makes theBodyShouldBeEvaluated
          // return false.
          this._st = null;
        }
        if (this._st != null)
        {
          pageContext.setAttribute(this.stmt, this._st);
        }
      }
    }

    // The buffered body is written out by doAfterBody.
    if (theBodyShouldBeEvaluated())
      return (EVAL_BODY_BUFFERED);
    else
      return (SKIP_BODY);
  }

  /** SQLException vypise pomoci exception body, jinou vyjimku preda dal
    * jako JspException.
    */

  public void handleBodyContentException(Exception ex) throws JspException
  {
    // Only an SQLException is rendered through the exception body, with "&nbsp;" in place of the
    // query. Anything else becomes a JspException.
    if (!(ex instanceof SQLException)) {
      throw new JspException("error in ConnectionTag: " + ex);
    }
    else {
      // vypise exception body
      JspWriter out = pageContext.getOut();
      processExceptionBody(out, "&nbsp;", (SQLException) ex);
      return;
    }
  }

  /** Vrati false, pokud je vysledkova mnozina ukoncena a pocet zaznamu
    * neni kladny.
    */

  public boolean hasData() {
    // hasData is true until the result set is finished. Example: finished with count 0 gives
    // false; not finished gives true whatever the count.
    if (this.finished && this.count <= 0)
      return (false);
    else
      return (true);
  }

  /** Vrati true, pokud je vysledkova mnozina ukoncena a prazdna.
    */

  public boolean hasNoData() {
    // Only a count of exactly 0 counts as no data. A finished set with count -1 makes both hasData
    // and hasNoData false.
    if (this.finished && this.count == 0)
      return (true);
    else
      return (false);
  }

  /** Nastavi vychozi hodnoty.
    */

  public void init()
  {
    this.conn = "db";
    this.stmt = "st";
    this._db = null;
    this._st = null;
    this._rs = null;
    this.pool = null;
    this._exceptionBody = "";
    this.finished = false;
    this.count = 0;
  }

  /** Metoda, ktera vypise upravene exception body.
    */

  public void processExceptionBody(JspWriter out , String query , SQLException ex) throws JspException
  {
    // Only the first occurrence of each marker is replaced.
    int qryIdx = this._exceptionBody.indexOf(ExceptionTag.EXECUTED_QUERY);
    int qryLen = ExceptionTag.EXECUTED_QUERY.length();
    int exIdx = this._exceptionBody.indexOf(ExceptionTag.EXCEPTION_MESSAGE);
    int exLen = ExceptionTag.EXCEPTION_MESSAGE.length();

    StringBuffer buffer = new StringBuffer(this._exceptionBody);

    if (qryIdx != -1) {
      buffer.replace(qryIdx,qryIdx+qryLen,query);
    }
    if ((exIdx = buffer.indexOf(ExceptionTag.EXCEPTION_MESSAGE)) != -1) {
      buffer.replace(exIdx,exIdx+exLen,ex.toString());
    }

    try {
      out.println(buffer.toString());
    } catch (IOException e) {
      throw new JspException("" + e);
    }
  }

  /** Uzavre resultset, statement a connection a vrati stav tagu
    * na vychozi hodnoty.
    */

  public void reinit()
  {
    // Unlike init, the conn and stmt attribute names are kept here.
    closeResultSet();
    closeStatement();
    closeConnection();
    this.pool = null;
    this._exceptionBody = "";
    this.finished = false;
    this.count = 0;
  }

  /** Privatni metoda, ktera vrati connection zpet do poolu
    */

  private void closeConnection()
  {
    // Without a pool the connection cannot be returned. _db is cleared either way.
    if (this.pool != null) {
      if (this._db != null) {
        this.pool.freeConnection(this._db);
      }
    }
    this._db = null;
  }

  /** Privatni metoda, uzavre statement
    */

  private void closeStatement()
  {
    // A close SQLException is ignored and other throwables are only printed. _st is nulled in
    // every case.
    try {
      if (this._st != null) {
        this._st.close();
      }
    }
    catch (SQLException e) {
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    finally {
      this._st = null;
    }
  }

  /** Privatni metoda, uzavre resultset
    */

  private void closeResultSet()
  {
    // Same rules as closeStatement: errors never escape and _rs always ends up null.
    try {
      if (this._rs != null) {
        this._rs.close();
      }
    }
    catch (SQLException e) {
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    finally
    {
      this._rs = null;
    }
  }

  public void release()
  {
    super.release();
    reinit();
  }

  /** Telo se vyhodnoti, jen pokud je k dispozici pool, connection
    * i statement.
    */

  public boolean theBodyShouldBeEvaluated()
  {
    if (this.pool == null) {
      return (false);
    } else if (this._db == null) {
      return (false);
    } else if (this._st == null) {
      return (false);
    } else
      return (true);
  }

  /** Zapise telo do writeru a vymaze ho.
    */

  public void writeTagBodyContent(JspWriter out, BodyContent content)
    throws IOException
  {
    // The body is cleared after writing so the same content is not written twice.
    content.writeOut(out);
    content.clearBody();
  }
}
