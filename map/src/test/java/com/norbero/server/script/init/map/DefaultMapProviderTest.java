/*
 * Checks that the map Activator's IInitProvider turns each registered IMapEngine into a bean. Each
 * test starts a bare Felix that exports the map and script.init packages from the class path, so
 * the test's engines and the provider share those interfaces. It then starts a new Activator on
 * the system bundle context, which replaces the static default instance. Engines are registered as
 * services, and populate() collects the beans into a TreeMap, so the names come out sorted. An
 * engine whose description throws must be skipped while the others still become beans.
 */
package com.norbero.server.script.init.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.norbero.server.map.IMapEngine;
import com.norbero.server.map.IMapEngineDescription;
import com.norbero.server.map.MapGenerationException;
import com.norbero.server.script.init.IInitProvider;
import com.norbero.server.script.init.IProviderContext;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * Job 18: the real Activator in a running Felix exposes every registered map engine as a bean.
 */
public class DefaultMapProviderTest {

	private Felix felix;
	private BundleContext context;

	@Before
	public void startFramework() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("org.osgi.framework.system.packages.extra", "com.norbero.server.map,com.norbero.server.script.init");
		felix = new Felix(config);
		felix.start();
		context = felix.getBundleContext();
		new Activator().start(context);
	}

	@After
	public void stopFramework() throws Exception {
		felix.stop();
		felix.waitForStop(10000);
	}

	@Test
	public void everyEngineBecomesABeanAndAFailingOneIsSkipped() throws Exception {
		final IMapEngineDescription description = new IMapEngineDescription() { };
		register("base", description);
		register("aerial", description);
		// This engine has no description, so its getMapEngineDescription throws
		// MapGenerationException.
		register("broken", null);

		Map<String, Object> beans = populate();

		// Bean names are "mapengine." plus the engine id, and the TreeMap sorts them. "broken" is
		// absent.
		assertEquals("[mapengine.aerial, mapengine.base]", beans.keySet().toString());
		DefaultMapProvider.Map base = (DefaultMapProvider.Map)beans.get("mapengine.base");
		assertEquals("base", base.getId());
		assertSame(description, base.getDescription());
	}

	@Test
	public void noEngineAddsNoBean() throws Exception {
		// With no engines, getMapEngines returns null, and populate must then add nothing rather
		// than fail.
		assertEquals(0, populate().size());
	}

	private Map<String, Object> populate() throws Exception {
		final Map<String, Object> beans = new TreeMap<String, Object>();
		// The provider is the IInitProvider that Activator.start registered.
		IInitProvider provider = (IInitProvider)context.getService(context.getServiceReference(IInitProvider.class.getName()));
		provider.populate(new IProviderContext() {
			public void add(String name, Object bean) {
				beans.put(name, bean);
			}
		});
		return beans;
	}

	private void register(final String id, final IMapEngineDescription description) {
		context.registerService(IMapEngine.class.getName(), new IMapEngine() {
			public String getId() {
				return id;
			}

			public IMapEngineDescription getMapEngineDescription() throws MapGenerationException {
				if (description == null) {
					throw new MapGenerationException("no description");
				}
				return description;
			}
		}, null);
	}

}
