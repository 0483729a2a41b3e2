package cz.drabevex.sql;

import com.javaexchange.dbConnectionBroker.DbConnectionBroker;

import java.sql.Connection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lends query executors on connections of the application's named pools. Each instance keeps what
 * it borrowed until release gives it back.
 */
public class DbConnectionManager {
  private static final Map<String, DbConnectionBroker> pools = new ConcurrentHashMap<String, DbConnectionBroker>();
  private final Map<Connection, DbConnectionBroker> borrowed = new IdentityHashMap<Connection, DbConnectionBroker>();

  /** Sets up (or, with null, removes) the pool of the given name; the application does this at
    * start.
    */
  public static void setPool(String name, DbConnectionBroker pool) {
    if (pool == null)
      pools.remove(name);
    else
      pools.put(name, pool);
  }

  /** A new manager, or null while no pool is set up. */
  public static DbConnectionManager getInstance() {
    return pools.isEmpty() ? null : new DbConnectionManager();
  }

  /** An executor on a connection of the named pool, or null without such a pool or connection. */
  public QueryExecutor getExecutor(String name) {
    DbConnectionBroker pool = pools.get(name);
    Connection db = (pool != null) ? pool.getConnection() : null;
    if (db == null)
      return null;
    borrowed.put(db, pool);
    return new QueryExecutor(db);
  }

  /** Gives back every connection that this manager borrowed. */
  public void release() {
    for (Map.Entry<Connection, DbConnectionBroker> e : borrowed.entrySet())
      e.getValue().freeConnection(e.getKey());
    borrowed.clear();
  }
}
