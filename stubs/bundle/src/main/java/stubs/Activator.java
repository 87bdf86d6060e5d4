/*
 * Stand-in for the rest of the server around 003_map: starts the map engine stand-ins and the
 * script start-up console command.
 */
package stubs;

import stubs.map.MapEngine;
import stubs.script.ScriptCommands;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public void start(BundleContext context) throws Exception {
		MapEngine.registerAll(context);
		ScriptCommands.register(context);
	}

	public void stop(BundleContext context) throws Exception {
	}

}
