package cz.drabevex.example;

import com.javaexchange.dbConnectionBroker.DbConnectionBroker;

import cz.drabevex.sql.DbConnectionManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Start-up of a web application that uses the tags: the connection pool of the db tags (application
 * attribute "pool") and the "config" pool of DbConnectionManager, used by PropertiesUtil. The
 * settings DB_URL, DB_USER and DB_PASSWORD (environment) default to this machine's database.
 */
public class ExampleListener implements ServletContextListener {
  public static final String URL = setting("DB_URL",
      "jdbc:mariadb://127.0.0.1:3306/drabevex?sessionVariables=sql_mode=ANSI_QUOTES");
  public static final String USER = setting("DB_USER", "drabevex");
  public static final String PASSWORD = setting("DB_PASSWORD", "drabevex");

  public void contextInitialized(ServletContextEvent event) {
    DbConnectionBroker pool = new DbConnectionBroker(URL, USER, PASSWORD, 10);
    event.getServletContext().setAttribute("pool", pool);
    DbConnectionManager.setPool("config", pool);
  }

  public void contextDestroyed(ServletContextEvent event) {
    DbConnectionManager.setPool("config", null);
  }

  private static String setting(String name, String fallback) {
    String value = System.getenv(name);
    return (value != null) ? value : fallback;
  }
}
