/*
 * Stand-in for the rest of the server around data-database: registers the ACL factory, the
 * factory of data sources configured through ConfigAdmin and the data console commands; started
 * by the stubs bundle's Activator.
 */
package stubs.data;

import com.norbero.server.acl.IAclFactory;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedServiceFactory;

public class DataStubs {

	private DataSources dataSources;

	public void start(BundleContext context) throws Exception {
		context.registerService(IAclFactory.class.getName(), new AclFactory(), null);

		dataSources = new DataSources(context);
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(Constants.SERVICE_PID, DataSources.PID);
		context.registerService(ManagedServiceFactory.class.getName(), dataSources, properties);

		properties = new Hashtable<String, Object>();
		properties.put("osgi.command.scope", "data");
		properties.put("osgi.command.function", new String[] {"count", "vote"});
		context.registerService(DataCommands.class.getName(), new DataCommands(context), properties);
	}

	public void stop(BundleContext context) throws Exception {
		dataSources.close();
	}
}
