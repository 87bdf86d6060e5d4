/*
 * Bundle activator that wires this bundle's data services into the OSGi registry. On start it
 * builds a disk-backed cache provider, a three-thread metadata preloader pool and a
 * data-definition factory, then opens trackers for ConfigurationAdmin, an ACL factory and the HTTP
 * service. The ManagedServiceFactory is registered only while both ConfigurationAdmin and an ACL
 * factory are present. It turns each configuration record (a "type" plus a "json" string) into a
 * data provider, a data generator or a cache definition, all keyed by configuration pid. A data
 * definition that names a data source waits on a filtered tracker for that IDataSource before its
 * generator is registered; if it gives a table but no parameters, the parameters are read from the
 * table's column metadata.
 */
package com.norbero.server.data.database;

import com.norbero.server.acl.IAcl;
import com.norbero.server.acl.IAclFactory;
import com.norbero.server.data.DataGenerationException;
import com.norbero.server.data.IDataContext;
import com.norbero.server.data.IDataDefinitionFactory;
import com.norbero.server.data.IDataGenerator;
import com.norbero.server.data.IDataProvider;
import com.norbero.server.data.IDataResult;
import com.norbero.server.data.IMetaData;
import com.norbero.server.data.database.internal.AttributeReportFactory;
import com.norbero.server.data.database.internal.CacheProvider;
import com.norbero.server.data.database.internal.DataDefinitionFactoryBuilder;
import com.norbero.server.data.database.internal.RemoteReportServlet;
import com.norbero.server.datasource.IDataSource;
import com.norbero.support.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator 
{
	/**
	 * Package-visible so the static nested classes below log through the same logger.
	 */
	static final Logger LOG = LoggerFactory.getLogger(Activator.class);
	/**
	 * Used as the service.pid of the managed service factory registration, so configurations
	 * created under this factory pid are delivered to its updated and deleted methods.
	 */
	public static String SERVICE_PID = "com.norbero.server.data.database";
	
	private BundleContext context;
	private ServiceTracker httpServiceTracker;
	private ServiceTracker aclTracker;
	private ServiceTracker caTracker;
	
	private IAclFactory aclFactory;
	private ConfigurationAdmin configAdmin;
	private IDataDefinitionFactory ddFactory;
	private HttpServlet remoteServlet;
	private AttributeReportFactory attributeReportFactory;
	private ServiceRegistration managedServiceFactoryRegistration;
	
	/**
	 * Static so the static nested DataManagedServiceFactory can reach it without an outer
	 * instance; it is replaced on each start.
	 */
	private static CacheProvider cacheProvider;
	/**
	 * Set and cleared together with managedServiceFactoryRegistration, so it is non-null exactly
	 * while that registration exists.
	 */
	private DataManagedServiceFactory manager;
	private ExecutorService metadataExecutor;
	
	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(final BundleContext context) throws Exception 
	{
		this.context = context;

		// The cache lives under "cache" in the bundle's private data area.
		cacheProvider = new CacheProvider(context.getDataFile("cache"));
		metadataExecutor = Executors.newFixedThreadPool(3, ThreadFactoryBuilder.createThreadFactory("metadata-preloader"));
		// Built before any tracker opens, because checkFactory hands it to the manager and can run
		// inside those trackers' open calls.
		ddFactory = DataDefinitionFactoryBuilder.create(context, cacheProvider, metadataExecutor);

		// addingService returns the service so the tracker keeps it; removedService clears the
		// field, which lets checkFactory tear the manager down, and then releases the service.
		caTracker = new ServiceTracker(context, ConfigurationAdmin.class.getName(), new ServiceTrackerCustomizer()
		{
			@Override
			public Object addingService(final ServiceReference reference) 
			{
				final ConfigurationAdmin configAdmin = (ConfigurationAdmin)context.getService(reference);
				setConfigurationAdmin(configAdmin);
				return configAdmin;
			}
			
			@Override
			public void modifiedService(final ServiceReference reference, final Object service) 
			{
			}
			
			@Override
			public void removedService(final ServiceReference reference, final Object service) 
			{
				setConfigurationAdmin(null);
				context.ungetService(reference);
			}
		});
		// Opening can call addingService at once for an already-registered ConfigurationAdmin, so
		// checkFactory may already run here.
		caTracker.open();

		aclTracker = new ServiceTracker(context, IAclFactory.class.getName(), new ServiceTrackerCustomizer()
		{
			@Override
			public Object addingService(final ServiceReference reference) 
			{
				final IAclFactory aclFactory = (IAclFactory)context.getService(reference);
				setAclFactory(aclFactory);
				return aclFactory;
			}
			
			@Override
			public void modifiedService(final ServiceReference reference, final Object service) 
			{
			}
			
			@Override
			public void removedService(final ServiceReference reference, final Object service) 
			{
				setAclFactory(null);
				context.ungetService(reference);
			}
		});
		aclTracker.open();
		
		// One servlet instance is reused each time an HTTP service appears.
		remoteServlet = new RemoteReportServlet(context);
		httpServiceTracker = new ServiceTracker(context, HttpService.class.getName(), new ServiceTrackerCustomizer()
		{
			@Override
			public Object addingService(final ServiceReference reference) 
			{
				final HttpService service = (HttpService)context.getService(reference);
				try
				{
					LOG.debug("Registering remote report servlet");
					// Null init parameters and a null HttpContext leave those to the HTTP
					// service's defaults; on failure null is returned, so the tracker does not
					// keep this service and removedService is never called for it.
					service.registerServlet("/report/remote", remoteServlet, null, null);
					return service;
				}
				catch(final ServletException sex)
				{
					LOG.warn("Unable to register remote report provider", sex);
					return null;
				} 
				catch (final NamespaceException nex) 
				{
					LOG.warn("Unable to register remote report provider", nex);
					return null;
				}
			}
			
			@Override
			public void modifiedService(final ServiceReference reference, final Object service) 
			{
			}
			
			@Override
			public void removedService(final ServiceReference reference, final Object service) 
			{
				// Removes the same alias that addingService registered.
				LOG.debug("Un-registering remote report servlet");
				((HttpService)service).unregister("/report/remote");
			}
		});
		httpServiceTracker.open();
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(final BundleContext context) throws Exception 
	{
		// Closing a tracker runs removedService for each tracked service; clearing the ACL factory
		// or ConfigurationAdmin this way makes checkFactory unregister the manager, so the block
		// below normally finds no registration left.
		httpServiceTracker.close();
		aclTracker.close();
		caTracker.close();
		
		if(managedServiceFactoryRegistration != null)
		{
			managedServiceFactoryRegistration.unregister();
			managedServiceFactoryRegistration = null;
			manager.close();
			manager = null;
		}

		ddFactory = null;
		// shutdown accepts no new preload tasks but lets queued ones finish.
		metadataExecutor.shutdown();
		cacheProvider.shutdown();
	}
	
	private void setConfigurationAdmin(final ConfigurationAdmin configAdmin)
	{
		this.configAdmin = configAdmin;
		checkFactory();
	}

	private void setAclFactory(final IAclFactory aclFactory)
	{
		this.aclFactory = aclFactory;
		checkFactory();
	}

	/**
	 * Registers the factory once both services are present and tears it down when either is gone.
	 * Example: the ACL factory arrives first and nothing happens; ConfigurationAdmin arrives and
	 * the factory is registered; ConfigurationAdmin leaves, so the factory is unregistered, the
	 * manager closes its registrations and the attribute report factory is shut down. A later
	 * arrival builds a new AttributeReportFactory and manager.
	 */
	private void checkFactory()
	{
		if(aclFactory != null && configAdmin != null)
		{
			if(managedServiceFactoryRegistration == null)
			{
				final Properties properties = new Properties();
		        properties.put(Constants.SERVICE_PID, SERVICE_PID);

		        attributeReportFactory = new AttributeReportFactory(context, aclFactory, configAdmin);
				manager = new DataManagedServiceFactory(context, attributeReportFactory, ddFactory, aclFactory);
				// Registering under the factory pid makes ConfigurationAdmin call updated for each
				// existing configuration of that pid.
				managedServiceFactoryRegistration = context.registerService(ManagedServiceFactory.class.getName(), manager, properties);
			}
		}
		else
		{
			if(managedServiceFactoryRegistration != null)
			{
				managedServiceFactoryRegistration.unregister();
				managedServiceFactoryRegistration = null;
				manager.close();
				manager = null;
				attributeReportFactory.shutdown();
			}
		}
	}

	/**
	 * Keeps per-pid state for every configuration kind: "data" pids sit in attributeReports and
	 * registrations, "datadefinition" pids in dataDefinitionRegistrations, and "cache" pids in
	 * pidToCacheMapping or defaultCachePid.
	 */
	private static class DataManagedServiceFactory implements ManagedServiceFactory
	{
		private final BundleContext context;
		private final AttributeReportFactory attributeReportFactory;
		private final IDataDefinitionFactory ddFactory;
		private final IAclFactory aclFactory;
		/**
		 * Filled together with registrations by updateAttributeReport and emptied together by
		 * deleted.
		 */
		private Map<String, IDataGenerator> attributeReports = new HashMap<String, IDataGenerator>();		
		private Map<String, ServiceRegistration> registrations = new HashMap<String, ServiceRegistration>();
		private Map<String, DataDefinitionRegistration> dataDefinitionRegistrations = new HashMap<String, DataDefinitionRegistration>();
		private Map<String, String> pidToCacheMapping = new HashMap<String, String>();
		/**
		 * Only one default cache pid is kept; a later configuration without an id replaces it.
		 */
		private String defaultCachePid = null;
		
		DataManagedServiceFactory(final BundleContext context, final AttributeReportFactory attributeReportFactory, final IDataDefinitionFactory ddFactory, final IAclFactory aclFactory)
		{
			this.context = context;
			this.attributeReportFactory = attributeReportFactory;
			this.ddFactory = ddFactory;
			this.aclFactory = aclFactory;
		}
		
		@Override
		public String getName() 
		{
			return "Data provider configuration manager";
		}
		
		/**
		 * Closes data definitions (their generators, trackers and registrations) and unregisters
		 * providers; cache definitions are left in the cache provider.
		 */
		public void close()
		{
			for(final DataDefinitionRegistration registration : dataDefinitionRegistrations.values())
				registration.close();
			
			dataDefinitionRegistrations.clear();

			for(final ServiceRegistration registration : registrations.values())
				registration.unregister();

			registrations.clear();
			attributeReports.clear();
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void updated(final String pid, final Dictionary properties) throws ConfigurationException 
		{
			// A configuration lacking either string property is ignored, as is any type other than
			// the three handled below.
			final Object typeValue = properties.get("type");
			final Object jsonValue = properties.get("json");
			if(jsonValue instanceof String && typeValue instanceof String)
			{
				try
				{
					final String type = (String)typeValue;
					final JSONObject json = new JSONObject((String)jsonValue);
					if("datadefinition".equals(type))
						updateDataDefinition(pid, properties, json);
					else if("data".equals(type))
						updateAttributeReport(pid, properties, json);
					else if("cache".equals(type))
						updateCache(pid, properties, json);
				}
				catch(final JSONException jex)
				{
					// Parse failures, and JSONExceptions from the update methods such as a missing
					// "id", surface to ConfigurationAdmin as a ConfigurationException.
					LOG.debug(jsonValue.toString());
					throw new ConfigurationException(jex.getMessage(), "Unable to parse configuration information", jex);
				}
			}
		}

		@Override
		public void deleted(final String pid) 
		{
			// Clears the pid from every map it may appear in, whatever its type;
			// updateAttributeReport also calls this to drop an older provider before registering a
			// new one.
			final ServiceRegistration serviceRegistration = registrations.get(pid);
			if(serviceRegistration != null)
			{
				registrations.remove(pid);
				serviceRegistration.unregister();
				
				if(attributeReports.containsKey(pid))
				{
					final Object data = attributeReports.remove(pid); 
					LOG.debug("Unregistered data provider {}", data);
				}
			}
			
			DataDefinitionRegistration reg = dataDefinitionRegistrations.remove(pid);
			if(reg != null)
				reg.close();

			final String id = pidToCacheMapping.remove(pid);
			if(id != null && cacheProvider != null)
			{
				LOG.debug("Removing data cache definition {}", id);
				cacheProvider.deleteCache(id);
			}
			
			// Deleting the pid that set the default cache also resets the provider's default.
			if(defaultCachePid != null && defaultCachePid.equals(pid))
			{
				defaultCachePid = null;
				cacheProvider.setDefaultCache(null);
			}
	    }

		@SuppressWarnings("unchecked")
		private void updateCache(final String pid, final Dictionary<?, ?> properties, final JSONObject json) throws JSONException, ConfigurationException 
		{
			// With a null default, a missing "id" selects the default cache. Example:
			// {"id":"x",...} updates cache x and maps the pid to x, while JSON without an id sets
			// the default cache.
			final String id = json.optString("id", null);
			if(id == null)
			{
				this.defaultCachePid = pid;

				if(cacheProvider != null)
				{
					LOG.debug("Setting default data cache definition");
					cacheProvider.setDefaultCache(json);
				}
			}
			else
			{
				// The mapping lets deleted find the cache id from the pid alone.
				this.pidToCacheMapping.put(pid, id); 

				if(cacheProvider != null)
				{
					LOG.debug("Updating data cache definition {}", id);
					cacheProvider.updateCache(id, json);
				}
			}
		}

		/**
		 * Every top-level JSON key becomes a service property, so consumers can filter providers
		 * by them, for example (id=sales); "service.vendor" is then overwritten with a fixed
		 * value.
		 */
		private void updateAttributeReport(final String pid, final Dictionary<?, ?> properties, final JSONObject json) throws JSONException, ConfigurationException 
		{
			final Dictionary<String, Object> registrationProperties = new Hashtable<String, Object>();
			for(final Iterator<?> iter = json.keys(); iter.hasNext();)
			{
				final String key = (String)iter.next();
				final Object value = json.get(key);
				registrationProperties.put(key, value);
			}
			registrationProperties.put("service.vendor", "norbero");
			
			// getString throws if "id" is absent, before anything is registered.
			final String id = json.getString("id");
			// The new provider is created before the old one is removed, so a failing create
			// leaves the previous registration in place.
			final IDataProvider data = this.attributeReportFactory.create(id, json);

			// deleted also clears any data definition or cache entry stored under this pid.
			if(attributeReports.containsKey(pid))
				deleted(pid);
			
			attributeReports.put(pid, data);
			LOG.debug("Registering data provider {}", json);
			// The framework requires the object to implement both named interfaces.
			registrations.put(pid, context.registerService(new String[] {IAcl.class.getName(), IDataProvider.class.getName()}, data, registrationProperties));
		}

		@SuppressWarnings("unchecked")
		private void updateDataDefinition(final String pid, final Dictionary<?, ?> properties, final JSONObject json) throws JSONException, ConfigurationException 
		{
			// Unlike providers, data definitions get no vendor property.
			final Dictionary<String, Object> registrationProperties = new Hashtable<String, Object>();
			for(final Iterator<?> iter = json.keys(); iter.hasNext();)
			{
				final String key = (String)iter.next();
				final Object value = json.get(key);
				registrationProperties.put(key, value);
			}
			
			// The old registration is closed first; if the constructor then throws, for example on
			// a missing "id", the pid is left with no registration.
			DataDefinitionRegistration reg = dataDefinitionRegistrations.remove(pid);
			if(reg != null)
				reg.close();
			
			reg = new DataDefinitionRegistration(this.context, this.ddFactory, this.aclFactory, json, registrationProperties);
			dataDefinitionRegistrations.put(pid, reg);
		}
	}
		
	/**
	 * Owns one data generator's lifecycle. It is registered at once when no data source is named;
	 * otherwise it is registered only while a matching IDataSource service exists.
	 */
	static class DataDefinitionRegistration
	{
		final BundleContext context;
		final Dictionary<String, Object> registrationProperties;
		/**
		 * Stays null while the registration waits for its data source.
		 */
		ServiceRegistration registration;
		private ServiceTracker tracker;
		final String id;
		final IDataDefinitionFactory ddFactory;
		private final IAclFactory aclFactory;
		final JSONObject json;
		IDataGenerator dataGenerator;

		public DataDefinitionRegistration(final BundleContext context, final IDataDefinitionFactory ddFactory, final IAclFactory aclFactory, final JSONObject json, final Dictionary<String, Object> registrationProperties) throws JSONException
		{
			this.context = context;
			this.id = json.getString("id");
			this.ddFactory = ddFactory;
			this.aclFactory = aclFactory;
			this.json = json;
			this.registrationProperties = registrationProperties;
			update();
		}

		public void close()
		{
			// When a data source was tracked, closing the tracker runs removedService, which
			// unregisters and nulls the registration, so the last block then finds nothing to do.
			if(this.dataGenerator instanceof Closeable)
			{
				try
				{
					((Closeable)dataGenerator).close();
				}
				catch(final IOException ioex)
				{
					// No worries.
				}
			}
			
			if(this.tracker != null)
			{
				LOG.debug("Closing data generator datasource tracker for {}", this.id);
				tracker.close();
				tracker = null;
			}
			
			if(this.registration != null)
			{
				LOG.debug("Un-registering data generator {}", this.id);
				registration.unregister();
				registration = null;
			}
		}

		private void update() throws JSONException
		{
			// Starts from a clean state; from the constructor every field is still null, so this
			// closes nothing.
			close();

			// Values were copied from the JSON as-is, so a nested connection object is still a
			// JSONObject here.
			final Object dataConnection = registrationProperties.get("datasourcedataconnection");
			if(!(dataConnection instanceof JSONObject))
			{
				LOG.debug("Registering data generator {}", this.id);
				this.dataGenerator = create(ddFactory, id, json);
				this.registration = context.registerService(IDataGenerator.class.getName(), dataGenerator, registrationProperties);
			}
			else
			{
				// With a null default, a missing "datasource" yields null; a present value is
				// converted to a string.
				final Object datasource = ((JSONObject)dataConnection).optString("datasource", null);
				if(datasource == null)
				{
					LOG.debug("Registering data generator {}", this.id);
					this.dataGenerator = create(ddFactory, id, json);
					this.registration = context.registerService(IDataGenerator.class.getName(), dataGenerator, registrationProperties);
					
				}
				else
				{
					LOG.debug("Waiting for data source {} before registration of data definition {}", datasource, id);
					// Example: datasource "main" gives
					// (&(objectClass=com.norbero.server.datasource.IDataSource)(id=main)); a value
					// that breaks filter syntax ends in the InvalidSyntaxException handler.
					final String f = new StringBuilder("(&(objectClass=").append(IDataSource.class.getName()).append(")(id=").append(datasource.toString()).append("))").toString();
					try
					{
						final Filter filter = context.createFilter(f);
						tracker = new ServiceTracker(context, filter, new ServiceTrackerCustomizer()
						{
							@Override
							public Object addingService(final ServiceReference reference) 
							{
								final IDataSource datasource = (IDataSource)context.getService(reference);
								try
								{
									// Wraps the shared factory so parameters can be derived from
									// this data source's table before delegating.
									final IDataDefinitionFactory ddFactory = new Activator.DataSourceDataDefinitionFactory(datasource, DataDefinitionRegistration.this.ddFactory);
									dataGenerator = create(ddFactory, id, json);
									LOG.debug("Registering data generator {}", id);
									registration = context.registerService(IDataGenerator.class.getName(), dataGenerator, registrationProperties);
									return datasource;
								}
								catch(final JSONException jex)
								{
									// Returning null makes the tracker ignore this service;
									// nothing is registered until another matching source is
									// added.
									LOG.error("Unable to create data definition " + id, jex);
									context.ungetService(reference);
									return null;
								}
							}
							
							@Override
							public void modifiedService(final ServiceReference reference, final Object service) 
							{
							}
							
							@Override
							public void removedService(final ServiceReference reference, final Object service) 
							{
								LOG.debug("Un-registering data generator {}", id);
								
								// When the source goes, the generator is closed and unregistered
								// while the tracker stays open, so a returning source runs
								// addingService again and builds a new generator.
								if(dataGenerator instanceof Closeable)
								{
									try
									{
										((Closeable)dataGenerator).close();
									}
									catch(final IOException ioex)
									{
									}
								}
								
								registration.unregister();
								registration = null;
								context.ungetService(reference);
							}
						});
						LOG.debug("Opening datasource tracker for {}", id);
						// Opening can register the generator at once if the data source is already
						// present.
						tracker.open();
					}
					catch(final InvalidSyntaxException isex)
					{
						// With a bad filter the tracker stays null and no generator is ever
						// registered.
						LOG.error("Unable to track data source " + datasource + " for data definition " + id, isex);
					}
				}
			}
		}

		final IDataGenerator create(final IDataDefinitionFactory ddFactory, final String id, final JSONObject config) throws JSONException 
		{
			final JSONObject acl = config.optJSONObject("acl");
			IDataGenerator data;
			if(acl != null)
			{
				// The definition factory sees a copy of the config without the "acl" key, and the
				// ACL wraps the resulting generator instead; the shared json keeps its acl, so a
				// second create, when a data source returns, finds it again.
				final JSONObject withoutAcl = new JSONObject(config, JSONObject.getNames(config));
				withoutAcl.remove("acl");		
				data = ddFactory.create(id, withoutAcl);
				// The ACL factory turns the "acl" JSON into an IAcl used to vote on roles.
				final IAcl a = this.aclFactory.createAcl(acl);
				// The wrapper makes the registered generator also an IAcl, though it is registered
				// only under the IDataGenerator name.
				data = new AclDataDefinition(data, a);
			}
			else
			{
				data = ddFactory.create(id, json);
			}
			return data;
		}
	}
	
	/**
	 * Decorator used only on the data-source path: it may add column-derived parameters to the
	 * configuration, then delegates to the wrapped factory.
	 */
	static class DataSourceDataDefinitionFactory implements IDataDefinitionFactory
	{
		private final IDataSource dataSource;
		private final IDataDefinitionFactory ddFactory;

		public DataSourceDataDefinitionFactory(final IDataSource dataSource, final IDataDefinitionFactory ddFactory) 
		{
			this.dataSource = dataSource;
			this.ddFactory = ddFactory;
		}
		
		@Override
		public IDataGenerator create(final String id, final JSONObject config) throws JSONException 
		{
			// getJSONObject throws if the key is missing or not an object.
			final JSONObject datasourcedataconnection = config.getJSONObject("datasourcedataconnection");

			// Parameters are derived only when none are configured and both "datasource" and
			// "table" are given. The nested object is the same one held by the registration's JSON
			// and its service properties, since the copy in DataDefinitionRegistration.create
			// keeps the same values, so a later re-creation finds "parameter" set and skips the
			// query.
			if(!datasourcedataconnection.has("parameter") && datasourcedataconnection.has("datasource") && datasourcedataconnection.has("table"))
			{
				final JSONArray parameters = makeParameters(id, config);
				datasourcedataconnection.put("parameter", parameters);
			}
			
			return this.ddFactory.create(id, config);
		}

		/**
		 * Runs a query that matches no rows, only to read the table's column metadata.
		 */
		private JSONArray makeParameters(final String id, final JSONObject config) throws JSONException 
		{
			final JSONArray parameters = new JSONArray();
			try
			{
				final Connection connection = this.dataSource.getConnection();
				try
				{
					// Example: table "orders" gives SELECT * FROM orders WHERE 1=0; the table name
					// is inserted as written.
					final String sql = new StringBuilder("SELECT * FROM ").append(config.getJSONObject("datasourcedataconnection").getString("table")).append(" WHERE 1=0").toString();
					final Statement s = connection.createStatement();
					try
					{
						final ResultSet rs = s.executeQuery(sql);
						try
						{
							final ResultSetMetaData rsmd = rs.getMetaData();
							// JDBC column indexes start at 1.
							for(int i=1;i<=rsmd.getColumnCount();i++)
							{
								final int sqlType = rsmd.getColumnType(i);
								final String type = getType(sqlType);
								
								// Columns whose SQL type has no mapping are skipped; getType has
								// already logged them.
								if(type != null)
								{
									final JSONObject parameter = new JSONObject();
									final String column = rsmd.getColumnName(i);
									// The parameter name is the lower-cased column name; the label
									// comes from the column label, or from the column name when
									// the label is blank.
									final String name = column.toLowerCase();
									String label = rsmd.getColumnLabel(i);
									
									if(label == null || label.trim().length() == 0)
										label = column;
									
									label = makeLabel(label);
									
									parameter.put("name", name);
									parameter.put("label", label);
									parameter.put("column", column);
									parameter.put("type", type);
									
									LOG.debug("Adding parameter to data definition {}", parameter);
									parameters.put(parameter);
								}
							}
						}
						finally
						{
							// The result set, statement and connection are closed in reverse order
							// of opening, even when a step fails.
							rs.close();
						}
					}
					finally
					{
						s.close();
					}
				}
				finally
				{
					connection.close();
				}
			}
			catch(final SQLException sqlex)
			{
				// On SQL failure no parameters are stored and the definition is not created; it is
				// made again when the data source returns.
				throw new JSONException(sqlex);
			}
			return parameters;
		}

		/**
		 * Each underscore becomes a space and upper-cases the next character; all other characters
		 * are lower-cased. Example: "ORDER_DATE" becomes "Order Date" and "customerId" becomes
		 * "Customerid". An empty label yields an empty string.
		 */
		private String makeLabel(final String label)
		{
			final StringBuilder b = new StringBuilder();
			
			boolean makeNextUpper = true;
			for(int i=0;i<label.length();i++)
			{
				if(label.charAt(i) == '_')
				{
					makeNextUpper = true;
					b.append(' ');
				}
				else
				{
					if(makeNextUpper)
					{
						b.append(Character.toUpperCase(label.charAt(i)));
						makeNextUpper = false;
					}
					else
					{
						b.append(Character.toLowerCase(label.charAt(i)));
					}
				}
			}
			
			return b.toString();
		}

		/**
		 * Maps a java.sql.Types code to a parameter type name, with BIT and BINARY counted as
		 * "int"; any other code returns null and the column is left out.
		 */
		private String getType(final int type)
		{
			switch(type)
			{
			case Types.BOOLEAN:
				return "boolean";

			case Types.BIT:
			case Types.BIGINT:
			case Types.BINARY:
			case Types.INTEGER:
			case Types.TINYINT:
			case Types.SMALLINT:
				return "int";

			case Types.DECIMAL:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.NUMERIC:
			case Types.REAL:
				return "float";

			case Types.DATE:
				return "date";

			case Types.TIME:
				return "time";

			case Types.TIMESTAMP:
				return "datetime";
			
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
				return "string";
				
			case Types.NULL:
				return "null";

			default:
				LOG.warn("Unsupported db type column {}", type);
				return null;
			}
		}
	}
	
	/**
	 * Passes generator calls to the wrapped generator and votes through the ACL. Being Closeable
	 * itself lets DataDefinitionRegistration close the inner generator through the wrapper.
	 */
	private static class AclDataDefinition implements IDataGenerator, IAcl, Closeable
	{
		private final IDataGenerator parent;
		private final IAcl acl;
		
		public AclDataDefinition(final IDataGenerator parent, final IAcl acl) 
		{
			this.parent = parent;
			this.acl = acl;
		}

		@Override
		public Vote vote(final String[] roles) 
		{
			return acl.vote(roles);
		}

		@Override
		public int count(final IDataContext context) throws DataGenerationException, IOException 
		{
			return this.parent.count(context);
		}

		@Override
		public IDataResult generate(final IDataContext context) throws DataGenerationException, IOException 
		{
			return this.parent.generate(context);
		}

		@Override
		public IMetaData metadata(final boolean includeKey) throws DataGenerationException, IOException 
		{
			return this.parent.metadata(includeKey);
		}

		@Override
		public void close() throws IOException 
		{
			// Closing does nothing when the wrapped generator is not Closeable.
			if(parent instanceof Closeable)
				((Closeable)parent).close();
		}
	}
}
