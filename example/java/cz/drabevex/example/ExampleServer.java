/*
 * Fills the example table on a first run, then serves the example web application from embedded
 * Tomcat on the loopback address. main blocks in await until the server stops. start builds and
 * starts the server for any docBase and port, and returns the running Tomcat so the caller can
 * await or stop it.
 */
package cz.drabevex.example;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Runs the example web application in embedded Tomcat on http://127.0.0.1:8080/ .
 */
public class ExampleServer {

  public static void main(String[] args) throws Exception {
    // The table is filled before the server starts, so the first page already finds rows; it
    // connects through DriverManager because the listener's pool only exists once the context
    // starts.
    fillExampleTable();
    start("example/webapp", 8080).getServer().await();
  }

  /** Starts a web application from docBase, with the tags' TLDs and scripts from the build. */
  public static Tomcat start(String docBase, int port) throws Exception {
    Tomcat tomcat = new Tomcat();
    // Each docBase gets its own work directory, with slashes turned into underscores; for example,
    // "example/webapp" gives target/tomcat/example_webapp.
    tomcat.setBaseDir(new File("target/tomcat/" + docBase.replace('/', '_')).getAbsolutePath());
    tomcat.setHostname("127.0.0.1");
    tomcat.setPort(port);
    tomcat.getConnector().setProperty("address", "127.0.0.1");
    Context context = tomcat.addWebapp("", new File(docBase).getAbsolutePath());
    // The web application's parent loader is this class's loader, so pages find the tag classes
    // and libraries of the build classpath.
    context.setParentClassLoader(ExampleServer.class.getClassLoader());
    ((StandardJarScanner) context.getJarScanner()).setScanAllDirectories(true);
    WebResourceRoot resources = new StandardRoot(context);
    // Pre-resources are searched before the docBase, so the built TLDs and scripts appear at the
    // application root; they must be in place before tomcat.start.
    resources.addPreResources(new DirResourceSet(resources, "/",
        new File("target/classes/META-INF/resources").getAbsolutePath(), "/"));
    context.setResources(resources);
    tomcat.start();
    return tomcat;
  }

  private static void fillExampleTable() throws Exception {
    try (Connection db = DriverManager.getConnection(ExampleListener.URL, ExampleListener.USER,
        ExampleListener.PASSWORD); Statement st = db.createStatement()) {
      st.executeUpdate("create table if not exists example_item (id int primary key,"
          + " name varchar(40), created date, amount decimal(12,2), active boolean)");
      ResultSet rs = st.executeQuery("select count(*) from example_item");
      rs.next();
      // Rows are inserted only into an empty table, so later runs keep whatever rows the table
      // already holds.
      if (rs.getInt(1) > 0)
        return;
      Object[][] rows = {{1, "Apples", "2026-01-15", "1234.50", true},
          {2, "Pears", "2026-02-01", "99.90", false}, {3, "Plums", "2026-03-20", "1500000.00", true}};
      try (PreparedStatement insert = db.prepareStatement(
          "insert into example_item values (?, ?, ?, ?, ?)")) {
        for (Object[] row : rows) {
          for (int i = 0; i < row.length; i++)
            insert.setObject(i + 1, row[i]);
          insert.executeUpdate();
        }
      }
    }
  }
}
