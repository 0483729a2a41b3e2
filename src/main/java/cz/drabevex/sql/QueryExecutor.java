package cz.drabevex.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs SQL text on one connection.
 */
public class QueryExecutor {
  private final Connection connection;

  public QueryExecutor(Connection connection) {
    this.connection = connection;
  }

  /** Runs a select; its statement closes together with the returned result set. */
  public ResultSet execute(String sql) throws SQLException {
    Statement st = connection.createStatement();
    st.closeOnCompletion();
    return st.executeQuery(sql);
  }

  public int executeUpdate(String sql) throws SQLException {
    try (Statement st = connection.createStatement()) {
      return st.executeUpdate(sql);
    }
  }
}
