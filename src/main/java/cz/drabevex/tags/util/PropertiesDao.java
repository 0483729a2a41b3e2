package cz.drabevex.tags.util;

import cz.drabevex.sql.QueryExecutor;
import cz.drabevex.sql.Wrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * In-memory copy of the "properties" table, with every change written through to the database. All
 * public access to the map is serialized on config.
 */
public class PropertiesDao {

	private final Properties config = new Properties();
	/**
	 * Every database call uses this executor, so setExecutor must run before load or any write.
	 */
	private QueryExecutor qe;

	/** Invalidates a single property */
	public void invalidate(String app, String user, String name) {
		synchronized (config) {
			remove(generateKey(app, user, name));
		}
	}

	/** Invalidates a property with given id prefix */
	public void invalidateGroup(String app, String user, String name) {
		synchronized (config) {
			removePrefix(generateKey(app, user, name));
		}
	}

	/**
	 * Sets a value of given property. App, user and name can not contain dot due to technical
	 * constraints. name can not be null;
	 */
	public void set(String app, String user, String name, String value) {
		// The key is built outside the lock, so a null name throws IllegalArgumentException before
		// anything is changed.
		String key = generateKey(app, user, name);

		synchronized (config) {
			// Clears the key in both the map and the table before the insert.
			remove(key);
			set(key, value);
		}
	}

	/** Sets array properties values */
	public void setArray(String app, String user, String name, String[] value) {
		// Elements are stored under the prefix plus their index, e.g. app "a", user "u", name "x"
		// gives "a.u.x0", "a.u.x1".
		String prefix = generateKey(app, user, name);

		synchronized (config) {
			removePrefix(prefix);
			// The value must not be null. The old group is already removed when the length is
			// read.
			if (value.length > 0) {
				for (int i = 0; i < value.length; i++) {
					set(prefix + Integer.toString(i), value[i]);
				}
			}
		}
	}

	/** Sets a group of properties. */
	public void setGroup(String app, String user, String name, Collection values) {
		String prefix = generateKey(app, user, name);
		synchronized (config) {
			removePrefix(prefix);
			// A null or empty collection only clears the group.
			if (values != null && values.size() > 0) {
				int cnt = 0;
				// Each element is cast to String, so any other element type throws partway
				// through, after earlier entries were written.
				for (Iterator i = values.iterator(); i.hasNext(); cnt++)
					set(prefix + Integer.toString(cnt), (String) i.next());

			}
		}
	}

	/** Return property value or null if the property is not set. */
	public String get(String app, String user, String name) {
		synchronized (config) {
			return get(generateKey(app, user, name));
		}
	}

	/** Return array of properties */
	public Collection<String> getGroup(String app, String user, String name) {
		String prefix = generateKey(app, user, name);
		Collection<String> result = new ArrayList<String>();
		synchronized (config) {
			// Results follow the numeric index suffix (keysWithPrefix sorts the keys).
			for (Iterator<String> i = this.keysWithPrefix(prefix).iterator(); i.hasNext();)
				result.add(this.get(i.next()));
			return result;
		}
	}

	/** Return array of properties */
	public String[] getArray(String app, String user, String name) {
		Collection grp = getGroup(app, user, name);
		int i = 0;
		String array[] = new String[grp.size()];
		for (Iterator it = grp.iterator(); it.hasNext();)
			array[i++] = (String) it.next();
		return array;
	}

	/**
	 * Must be called before any other operation.
	 */
	public void load() {
		// Rows are added to whatever the map already holds. An SQL error is thrown to the caller.
		try {
			ResultSet rs = qe.execute("select \"key\",\"value\" from \"properties\"");
			if (rs != null) {
				while (rs.next()) {
					config.put(rs.getString(1), rs.getString(2));
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException("load config failed: " + e.getMessage(), e);
		}
	}

	private void remove(String key) {
		config.remove(key);
		// Database errors are swallowed, so the map change stands even if the row delete fails.
		deleteProperty(key);
	}

	private void removePrefix(String prefix) {
		Enumeration keys = config.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (PropertiesUtil.inGroup(key, prefix))
				config.remove(key);
		}
		deletePropertyPrefix(prefix);
	}

	private void set(String key, String value) {
		// Saved first, so that a failed insert leaves the map without the value.
		saveProperty(key, value);
		config.setProperty(key, value);
	}

	private String get(String key) {
		return config.getProperty(key);
	}

	private Collection keysWithPrefix(String prefix) {
		Collection result = new TreeSet<String>(PropertiesUtil.INDEX_ORDER);
		Enumeration keys = config.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (PropertiesUtil.inGroup(key, prefix))
				result.add(key);
		}

		return result;
	}

	private void deleteProperty(String key) {
		try {
			qe.executeUpdate("delete from \"properties\" where \"key\"="
					+ Wrapper.put(key));
		} catch (SQLException se) {
			return;
		}
	}

	private void deletePropertyPrefix(String key) {
		try {
			qe.executeUpdate("delete from \"properties\" where \"key\" rlike " + Wrapper.put(PropertiesUtil.groupPattern(key)));
		} catch (SQLException se) {
			return;
		}
	}

	private void saveProperty(String key, String value) {
		try {
			qe.executeUpdate("insert into \"properties\" values ("
					+ Wrapper.put(key)+","
					+ Wrapper.put(value)+")");
		} catch (SQLException se) {
			throw new RuntimeException("save config property failed: " + se.getMessage(), se);
		}
	}

	private String generateKey(String root, String user, String name) {
		// The name is mandatory. A null root becomes "default" and a null user is left out, e.g.
		// (null, "u", "n") gives "default.u.n" and ("a", null, "n") gives "a.n".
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

	public void setExecutor(QueryExecutor qe) {
		this.qe = qe;
	}

};
