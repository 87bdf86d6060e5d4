/*
 * Stand-in for the server's script start-up: the console command script:beans calls populate of
 * every IInitProvider service with a context collecting the beans, then prints each bean.
 */
package stubs.script;

import com.norbero.server.script.init.IInitProvider;
import com.norbero.server.script.init.IProviderContext;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ScriptCommands {

	private final BundleContext context;

	ScriptCommands(BundleContext context) {
		this.context = context;
	}

	public static void register(BundleContext context) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("osgi.command.scope", "script");
		properties.put("osgi.command.function", new String[] {"beans"});
		context.registerService(ScriptCommands.class.getName(), new ScriptCommands(context), properties);
	}

	public void beans() throws Exception {
		final Map<String, Object> beans = new TreeMap<String, Object>();
		IProviderContext providerContext = new IProviderContext() {
			public void add(String name, Object bean) {
				beans.put(name, bean);
			}
		};
		ServiceReference[] references = context.getServiceReferences(IInitProvider.class.getName(), null);
		for (int i = 0; references != null && i < references.length; i++) {
			((IInitProvider)context.getService(references[i])).populate(providerContext);
		}
		for (Map.Entry<String, Object> bean : beans.entrySet()) {
			System.out.println(bean.getKey() + ": " + describe(bean.getValue()));
		}
	}

	/** Prints a bean's id and description through its getters, as a script would read them. */
	private static String describe(Object bean) throws Exception {
		StringBuilder text = new StringBuilder();
		for (String property : new String[] {"Id", "Description"}) {
			Method getter = bean.getClass().getMethod("get" + property);
			text.append(text.length() == 0 ? "" : ", ").append(property.toLowerCase()).append('=').append(getter.invoke(bean));
		}
		return text.toString();
	}

}
