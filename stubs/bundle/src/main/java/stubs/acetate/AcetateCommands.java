/*
 * Stand-in for the server's scripts that call the acetate services: the console commands
 * acetate:parse FILE, acetate:store VISIBILITY NAME FILE, acetate:names VISIBILITY and
 * acetate:remove VISIBILITY NAME. A JSON file is turned into maps and lists and parsed by the
 * registered IAcetateParser; acetates are kept through the registered IAcetateManager. One console
 * user is held in UserHolder around each call, so SESSION and PERMENANT acetates stay from one
 * command to the next.
 */
package stubs.acetate;

import com.norbero.server.acetate.IAcetate;
import com.norbero.server.acetate.IAcetateManager;
import com.norbero.server.acetate.IAcetateParser;
import com.norbero.server.acetate.IAcetateStorage;
import com.norbero.server.user.User;
import com.norbero.server.user.UserHolder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class AcetateCommands {

	private final BundleContext context;
	private final User user = new User();

	AcetateCommands(BundleContext context) {
		this.context = context;
	}

	public static void register(BundleContext context) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("osgi.command.scope", "acetate");
		properties.put("osgi.command.function", new String[] {"parse", "store", "names", "remove"});
		context.registerService(AcetateCommands.class.getName(), new AcetateCommands(context), properties);
	}

	public void parse(String file) {
		try {
			System.out.println(read(file));
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	public void store(String visibility, String name, String file) {
		try {
			IAcetate acetate = read(file);
			UserHolder.setUser(user);
			storage(visibility).addAcetate(name, acetate);
			System.out.println("Stored " + name);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} finally {
			UserHolder.setUser(null);
		}
	}

	public void names(String visibility) {
		try {
			UserHolder.setUser(user);
			IAcetateStorage storage = storage(visibility);
			System.out.println(Arrays.toString(storage.getAcetateNames()) + " " + storage.getAcetateCount());
		} finally {
			UserHolder.setUser(null);
		}
	}

	public void remove(String visibility, String name) {
		try {
			UserHolder.setUser(user);
			IAcetate removed = storage(visibility).removeAcetate(name);
			System.out.println(removed == null ? "No acetate " + name : "Removed " + name);
		} finally {
			UserHolder.setUser(null);
		}
	}

	private IAcetate read(String file) throws Exception {
		String json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		return ((IAcetateParser) service(IAcetateParser.class)).parseAcetate(new JSONObject(json).toMap());
	}

	private IAcetateStorage storage(String visibility) {
		IAcetateManager manager = (IAcetateManager) service(IAcetateManager.class);
		return manager.getAcetateStorage(IAcetateManager.Visibility.valueOf(visibility.toUpperCase()));
	}

	private Object service(Class<?> type) {
		ServiceReference reference = context.getServiceReference(type.getName());
		if (reference == null) {
			throw new IllegalStateException("No " + type.getName() + " service");
		}
		return context.getService(reference);
	}

}
