/*
 * Stand-in for the server's map engines (a renderer is not rebuilt): one IMapEngine service per id
 * named in the framework property "mapengines" (comma separated). An id ending in "!" stands for an
 * engine whose description fails.
 */
package stubs.map;

import com.norbero.server.map.IMapEngine;
import com.norbero.server.map.IMapEngineDescription;
import com.norbero.server.map.MapGenerationException;

import org.osgi.framework.BundleContext;

public class MapEngine implements IMapEngine, IMapEngineDescription {

	private final String id;
	private final boolean broken;

	public MapEngine(String id) {
		this.broken = id.endsWith("!");
		this.id = broken ? id.substring(0, id.length() - 1) : id;
	}

	public static void registerAll(BundleContext context) {
		String ids = context.getProperty("mapengines");
		if (ids == null) {
			return;
		}
		for (String id : ids.split(",")) {
			if (id.trim().length() > 0) {
				context.registerService(IMapEngine.class.getName(), new MapEngine(id.trim()), null);
			}
		}
	}

	public String getId() {
		return id;
	}

	public IMapEngineDescription getMapEngineDescription() throws MapGenerationException {
		if (broken) {
			throw new MapGenerationException("No description for map engine " + id);
		}
		return this;
	}

	@Override
	public String toString() {
		return "Map engine " + id;
	}

}
