package cz.drabevex.tags.util;

import cz.drabevex.sql.DbConnectionManager;
import cz.drabevex.sql.QueryExecutor;
import cz.drabevex.sql.Wrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Process-wide singleton holding the "properties" table in memory. Each public call loads it
 * lazily. Changes are written through to the database with a "config" executor, borrowed per
 * statement.
 */
public class PropertiesUtil {
	private final static Logger log = Logger.getLogger(PropertiesUtil.class.getName());

	private final static PropertiesUtil INSTANCE = new PropertiesUtil();

	/** Keys of one group in the order of their index suffix: shorter keys first, then by text. */
	static final Comparator<String> INDEX_ORDER = Comparator.comparingInt(String::length)
			.thenComparing(Comparator.naturalOrder());

	/** Whether the key belongs to the group of the prefix: the prefix followed by an index. */
	static boolean inGroup(String key, String prefix) {
		return key.startsWith(prefix) && key.substring(prefix.length()).matches("[0-9]+");
	}

	/** The rlike pattern of the group's keys, with the prefix's characters escaped. */
	static String groupPattern(String prefix) {
		return "^" + prefix.replaceAll("\\W", "\\\\$0") + "[0-9]+$";
	}

	/**
	 * Set only by a load that returns true. Until then every call tries the load again.
	 */
	private boolean loaded = false;

	private Properties config = new Properties();
	/**
	 * Guards config and loaded. Callers wait at most one second. On timeout the operation is
	 * skipped, and nothing is reported.
	 */
	private final Lock lock = new ReentrantLock();

	/**
	 * Inicializuje objekt a načítá konfigurace ze zdroje.
	 */
	public static void init() {
		try {
			// If the lock is not obtained within a second, nothing is loaded and no error is
			// logged.
			if (INSTANCE.lock.tryLock(1, TimeUnit.SECONDS)) {
				try {
					INSTANCE.load();
				} finally {
					INSTANCE.lock.unlock();
				}
			}
		} catch (InterruptedException e) {
			log.warning("interrupted: " + e.getMessage());
		}
	}

	/**
	 * Pokud předepsaný parametr nemá hodnotu, načte jej z poslední uložené
	 * konfigurace, pokud má hodnotu, pouze uloží do konfigurace
	 * 
	 * @param root
	 *            kořen konfigurace
	 * @param id
	 *            identifikátor jednotlivé konfigurace
	 * @param value
	 *            požadovaná hodnota
	 * @return skutečnou platnou hodnotu parametru
	 */
	public static String getAndSaveProperty(String root, String user, String id,
			String value) {
		String newValue = value;
		// A null value falls back to the stored one. The result is then written back, or the key
		// is removed when neither exists.
		if (newValue == null) {
			String propsValue = get(root, user, id);
			if (propsValue != null)
				newValue = propsValue;
		}

		// The row is deleted and reinserted even when the value came from storage unchanged.
		if (newValue != null)
			set(root, user, id, newValue);
		else
			invalidate(root, user, id);
		return newValue;

	}

	/**
	 * Pokud předepsaný parametr nemá hodnotu, načte jej z poslední uložené
	 * konfigurace, pokud má hodnotu, pouze uloží do konfigurace
	 * 
	 * @param root
	 *            kořen konfigurace
	 * @param id
	 *            identifikátor jednotlivé konfigurace
	 * @param value
	 *            požadovaná hodnota
	 * @return skutečnou platnou hodnotu parametru
	 */
	public static Collection<String> getAndSavePropertyArray(String root, String user,
			String id, String value[]) {
		Collection<String> newValue = Collections.emptyList();
		// A null array reuses the stored group, and an empty array clears it. Arrays.asList keeps
		// element order, so stored indices follow the array.
		if (value != null)
			newValue = Arrays.asList(value);
		else {
			Collection<String> propsValue = getGroup(root, user, id);
			if (propsValue != null)
				newValue = propsValue;
		}

		// The whole group is rewritten on every call, even when unchanged.
		setGroup(root, user, id, newValue);
		return newValue;

	}

	/**
	 * Invalidates a single property.
	 * 
	 * @param app
	 *            Name of the application root
	 * @param user
	 *            User may be null to specify default properties for current
	 *            application
	 * @param name
	 *            Name of the param
	 * 
	 */
	public static void invalidate(String app, String user, String name) {
		try {
			if (INSTANCE.lock.tryLock(1, TimeUnit.SECONDS)) {
				try {
					INSTANCE.load();
					INSTANCE.remove(generateKey(app, user, name));
				} finally {
					INSTANCE.lock.unlock();
				}
			}
		} catch (InterruptedException e) {
			log.warning("interrupted: " + e.getMessage());
		}
	}

	/**
	 * Invalidates a group of properties with specified prefix.
	 * 
	 * @param app
	 *            Name of the application root
	 * @param user
	 *            User may be null to specify default properties for current
	 *            application
	 * @param name
	 *            Prefix of the name
	 * 
	 */
	public static void invalidateGroup(String app, String user, String name) {
		try {
			if (INSTANCE.lock.tryLock(1, TimeUnit.SECONDS)) {
				try {
					INSTANCE.load();
					INSTANCE.removePrefix(generateKey(app, user, name));
				} finally {
					INSTANCE.lock.unlock();
				}
			}
		} catch (InterruptedException e) {
			log.warning("interrupted: " + e.getMessage());
		}
	}

	/**
	 * Sets a value of given property. App, user and name can not contain dot due
	 * to technical constraints.
	 * 
	 * @param app
	 *            Name of the application root
	 * @param user
	 *            User may be null to specify default properties for current
	 *            application
	 * @param name
	 *            may not be null;
	 */
	public static void set(String app, String user, String name, String value) {
		// The key is built before locking, so a null name throws IllegalArgumentException without
		// touching the lock.
		String key = generateKey(app, user, name);
		try {
			if (INSTANCE.lock.tryLock(1, TimeUnit.SECONDS)) {
				try {
					// Loads first so the map holds the table before it is modified.
					INSTANCE.load();
					INSTANCE.remove(key);
					INSTANCE.set(key, value);
				} finally {
					INSTANCE.lock.unlock();
				}
			}
		} catch (InterruptedException e) {
			log.warning("interrupted: " + e.getMessage());
		}
	}

	/**
	 * Sets array properties values
	 * 
	 * @param app
	 *            may not contain dot due to technical constraints.
	 * @param user
	 *            may be null. May not contain dot due to technical constraints.
	 * @param name
	 *            may not be null. May not contain dot due to technical
	 *            constraints.
	 * @param value
	 *            values of array
	 */
	public static void setArray(String app, String user, String name, String value[]) {
		String prefix = generateKey(app, user, name);

		try {
			if (INSTANCE.lock.tryLock(1, TimeUnit.SECONDS)) {
				try {
					INSTANCE.load();
					INSTANCE.removePrefix(prefix);
					// A null array throws NullPointerException after the group was cleared. The
					// finally block still releases the lock.
					if (value.length > 0) {
						for (int i = 0; i < value.length; i++) {
							// Prefix "a.u.x" gives keys "a.u.x0", "a.u.x1", and so on.
							INSTANCE.set(prefix + Integer.toString(i), value[i]);
						}
					}
				} finally {
					INSTANCE.lock.unlock();
				}
			}
		} catch (InterruptedException e) {
			log.warning("interrupted: " + e.getMessage());
		}
	}

	/**
	 * Sets a group of properties.
	 * 
	 * @param app
	 *            Name of the application root
	 * @param user
	 *            User may be null to specify default properties for current
	 *            application
	 * @param name
	 *            Prefix of the name
	 * @param values
	 *            Values of the group.
	 */
	public static void setGroup(String app, String user, String name,
			Collection<String> values) {
		String prefix = generateKey(app, user, name);
		try {
			if (INSTANCE.lock.tryLock(1, TimeUnit.SECONDS)) {
				try {
					INSTANCE.load();
					INSTANCE.removePrefix(prefix);
					if (values != null && values.size() > 0) {
						int cnt = 0;
						for (Iterator<String> i = values.iterator(); i.hasNext(); cnt++)
							INSTANCE.set(prefix + Integer.toString(cnt), i.next());

					}
				} finally {
					INSTANCE.lock.unlock();
				}
			}
		} catch (InterruptedException e) {
			log.warning("interrupted: " + e.getMessage());
		}
	}

	/**
	 * Return property value or null if the property is not set.
	 * 
	 * @param app
	 *            may not contain dot due to technical constraints.
	 * @param user
	 *            may be null. May not contain dot due to technical constraints.
	 * @param name
	 *            may not be null. May not contain dot due to technical
	 *            constraints.
	 */
	public static String get(String app, String user, String name) {
		try {
			if (INSTANCE.lock.tryLock(1, TimeUnit.SECONDS)) {
				try {
					INSTANCE.load();
					// Null means either a missing key, a lock timeout or an interrupt.
					return INSTANCE.get(generateKey(app, user, name));
				} finally {
					INSTANCE.lock.unlock();
				}
			} else
				return null;
		} catch (InterruptedException e) {
			log.warning("interrupted: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Return array of properties
	 * 
	 * @param app
	 *            may not contain dot due to technical constraints.
	 * @param user
	 *            may be null. May not contain dot due to technical constraints.
	 * @param name
	 *            may not be null. May not contain dot due to technical
	 *            constraints.
	 */
	public static Collection<String> getGroup(String app, String user, String name) {
		String prefix = generateKey(app, user, name);
		// Returned as is on timeout or interrupt, so callers get an empty collection, never null.
		Collection<String> result = new Vector<String>();
		try {
			if (INSTANCE.lock.tryLock(1, TimeUnit.SECONDS)) {
				try {
					INSTANCE.load();
					// Values come in index order (keysWithPrefix sorts the keys).
					for (Iterator<String> i = INSTANCE.keysWithPrefix(prefix).iterator(); i
					.hasNext();)
						result.add(INSTANCE.get(i.next()));
					return result;
				} finally {
					INSTANCE.lock.unlock();
				}
			} else
				return result;
		} catch (InterruptedException e) {
			log.warning("interrupted: " + e.getMessage());
			return result;
		}
	}

	/**
	 * Return array of properties
	 * 
	 * @param app
	 *            may not contain dot due to technical constraints.
	 * @param user
	 *            may be null. May not contain dot due to technical constraints.
	 * @param name
	 *            may not be null. May not contain dot due to technical
	 *            constraints.
	 */
	public static String[] getArray(String app, String user, String name) {
		// getGroup copies the values while holding the lock, so the array is built from a private
		// copy without locking.
		Collection<String> grp = getGroup(app, user, name);
		int i = 0;
		String array[] = new String[grp.size()];
		for (Iterator<String> it = grp.iterator(); it.hasNext();)
			array[i++] = it.next();
		return array;
	}

	/**
	 * The caller must hold the lock. The manager is released in finally even when getting the
	 * executor fails.
	 */
	private void load() {
		if (!loaded) {
			DbConnectionManager manager = DbConnectionManager.getInstance();
			if (manager != null) {
				try {

					QueryExecutor qe = manager.getExecutor("config");
					if (qe != null) {
						loaded = load(qe);
					}
				} finally {
					manager.release();
				}
			}
		}
	}

	private void remove(String key) {
		config.remove(key);
		deleteProperty(key);
	}

	private void removePrefix(String prefix) {
		Enumeration<?> keys = config.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (inGroup(key, prefix))
				config.remove(key);
		}
		deletePropertyPrefix(prefix);
	}

	private void set(String key, String value) {
		config.setProperty(key, value);
		saveProperty(key, value);
	}

	private String get(String key) {
		return config.getProperty(key);
	}

	private Collection<String> keysWithPrefix(String prefix) {
		Collection<String> result = new TreeSet<String>(INDEX_ORDER);
		Enumeration<?> keys = config.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (inGroup(key, prefix))
				result.add(key);
		}

		return result;
	}

	/**
	 * Adds rows without clearing config first. Returns false for a null result set or an SQL
	 * error, so the next call retries.
	 */
	private boolean load(QueryExecutor qe) {
		try {
			ResultSet rs = qe.execute("select \"key\",\"value\" from \"properties\"");
			if (rs != null) {
				while (rs.next()) {
					config.put(rs.getString(1), rs.getString(2));
				}
				return true;
			}
			return false;
		} catch (SQLException e) {
			log.warning("load config failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Each write borrows its own executor and releases the manager in finally. SQL errors are only
	 * logged, so the caller's map change stands.
	 */
	private void deleteProperty(String key) {
		DbConnectionManager manager = DbConnectionManager.getInstance();
		if (manager != null) {
			try {
				QueryExecutor qe = manager.getExecutor("config");
				if (qe != null) {
					qe.executeUpdate("delete from \"properties\" where \"key\"="
							+ Wrapper.put(key));
				}
			} catch (SQLException se) {
				log.warning("delete config property failed: " + se.getMessage());
			} finally {
				manager.release();
			}
		}
	}

	private void deletePropertyPrefix(String key) {
		DbConnectionManager manager = DbConnectionManager.getInstance();
		if (manager != null) {
			try {
				QueryExecutor qe = manager.getExecutor("config");
				if (qe != null) {
					// The group's keys are matched with rlike, alongside the same removal on the map.
					qe.executeUpdate("delete from \"properties\" where \"key\" rlike "
							+ Wrapper.put(groupPattern(key)));
				}
			} catch (SQLException se) {
				log.warning("delete config property prefix failed: " + se.getMessage());
			} finally {
				manager.release();
			}
		}
	}

	private void saveProperty(String key, String value) {
		DbConnectionManager manager = DbConnectionManager.getInstance();
		if (manager != null) {
			try {
				QueryExecutor qe = manager.getExecutor("config");
				if (qe != null) {
					qe.executeUpdate("insert into \"properties\" values ("
							+ Wrapper.put(key)+","
							+ Wrapper.put(value)+")");
				}
			} catch (SQLException se) {
				log.warning("save config property failed: " + se.getMessage());
			} finally {
				manager.release();
			}
		}
	}

	/**
	 * The name is mandatory. A null root becomes "default" and a null user is omitted, e.g. ("a",
	 * null, "n") gives "a.n".
	 */
	private static String generateKey(String root, String user, String name) {
		if (name == null)
			throw new IllegalArgumentException();
		String key = name;
		if (user != null)
			key = user + "." + key;
		if (root != null)
			key = root + "." + key;
		else
			key = "default." + key;
		return key;
	}
};
