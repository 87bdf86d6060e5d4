/*
 * Stand-in for the server's data sources: each factory configuration of PID stubs.datasource
 * (id, url, user, password) registers an IDataSource service with the property id, opening H2
 * JDBC connections; invalidateConnection drops a connection.
 */
package stubs.data;

import com.norbero.server.datasource.IDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

class DataSources implements ManagedServiceFactory {

	static final String PID = "stubs.datasource";

	private final BundleContext context;
	private final Map<String, ServiceRegistration> registrations = new HashMap<String, ServiceRegistration>();

	DataSources(BundleContext context) {
		this.context = context;
	}

	public String getName() {
		return "Data sources";
	}

	@SuppressWarnings("rawtypes")
	public synchronized void updated(String pid, Dictionary config) throws ConfigurationException {
		deleted(pid);
		final Object id = config.get("id");
		final Object url = config.get("url");
		if (id == null || url == null)
			throw new ConfigurationException(id == null ? "id" : "url", "missing");
		final Properties login = new Properties();
		login.put("user", String.valueOf(config.get("user") == null ? "" : config.get("user")));
		login.put("password", String.valueOf(config.get("password") == null ? "" : config.get("password")));
		IDataSource dataSource = new IDataSource() {
			public Connection getConnection() throws SQLException {
				return new org.h2.Driver().connect(url.toString(), login);
			}

			public void invalidateConnection(Connection connection) {
				try {
					connection.close();
				} catch (SQLException e) {
					// dropped anyway
				}
			}
		};
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("id", id.toString());
		registrations.put(pid, context.registerService(IDataSource.class.getName(), dataSource, properties));
	}

	public synchronized void deleted(String pid) {
		ServiceRegistration registration = registrations.remove(pid);
		if (registration != null)
			registration.unregister();
	}

	synchronized void close() {
		for (String pid : registrations.keySet().toArray(new String[0]))
			deleted(pid);
	}
}
