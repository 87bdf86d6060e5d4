/*
 * Stand-in for the rest of the server around the project's bundles: starts the map engine
 * stand-ins and the script start-up console command (map), and the ACL factory, the data
 * sources and the data console commands (data-database), and the acetate console commands
 * (acetate-core).
 */
package stubs;

import stubs.acetate.AcetateCommands;
import stubs.data.DataStubs;
import stubs.map.MapEngine;
import stubs.script.ScriptCommands;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private final DataStubs data = new DataStubs();

	public void start(BundleContext context) throws Exception {
		MapEngine.registerAll(context);
		ScriptCommands.register(context);
		data.start(context);
		AcetateCommands.register(context);
	}

	public void stop(BundleContext context) throws Exception {
		data.stop(context);
	}

}
