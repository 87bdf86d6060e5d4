package com.norbero.server.script.init.map;

import com.norbero.server.map.IMapEngine;
import com.norbero.server.script.init.IInitProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Registers the {@link DefaultMapProvider} and gives it the map engines registered as services.
 */
public class Activator implements BundleActivator {

	private static Activator instance;

	private BundleContext context;

	public static Activator getDefault() {
		return instance;
	}

	public void start(BundleContext context) throws Exception {
		this.context = context;
		instance = this;
		context.registerService(IInitProvider.class.getName(), new DefaultMapProvider(), null);
	}

	public void stop(BundleContext context) throws Exception {
		instance = null;
		this.context = null;
	}

	/**
	 * @param filter an OSGi filter on the engines' service properties, or null for all
	 * @return the registered map engines matching the filter, or null when there are none
	 * @throws InvalidSyntaxException if the filter is invalid
	 */
	public IMapEngine[] getMapEngines(String filter) throws InvalidSyntaxException {
		ServiceReference[] references = context.getServiceReferences(IMapEngine.class.getName(), filter);
		if (references == null) {
			return null;
		}
		IMapEngine[] engines = new IMapEngine[references.length];
		for (int i = 0; i < references.length; i++) {
			engines[i] = (IMapEngine)context.getService(references[i]);
		}
		return engines;
	}

}
