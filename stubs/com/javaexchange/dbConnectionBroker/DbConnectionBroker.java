/*
 * Stand-in for the DbConnectionBroker connection pool library, which no package registry serves:
 * a small working pool over java.sql.DriverManager with the two members that the tags call and a
 * constructor for the application's start-up.
 */
package com.javaexchange.dbConnectionBroker;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

public class DbConnectionBroker {
  private static final long WAIT_MILLIS = 10000;
  private final String url;
  private final String user;
  private final String password;
  private final int maxConnections;
  private final Deque<Connection> idle = new ArrayDeque<Connection>();
  private int open = 0;

  public DbConnectionBroker(String url, String user, String password, int maxConnections) {
    this.url = url;
    this.user = user;
    this.password = password;
    this.maxConnections = maxConnections;
  }

  /** An idle connection, a new one while fewer than the maximum are open, or null when none comes
    * free in time or the database refuses.
    */
  public synchronized Connection getConnection() {
    long deadline = System.currentTimeMillis() + WAIT_MILLIS;
    try {
      while (true) {
        Connection db = idle.poll();
        if (db != null) {
          if (!db.isClosed())
            return db;
          open--;
        } else if (open < maxConnections) {
          db = DriverManager.getConnection(url, user, password);
          open++;
          return db;
        } else {
          long left = deadline - System.currentTimeMillis();
          if (left <= 0)
            return null;
          wait(left);
        }
      }
    } catch (SQLException ex) {
      ex.printStackTrace();
      return null;
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      return null;
    }
  }

  /** Gives a connection back to the pool. */
  public synchronized void freeConnection(Connection db) {
    idle.push(db);
    notifyAll();
  }
}
