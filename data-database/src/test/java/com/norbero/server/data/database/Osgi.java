/*
 * Builds a complete server inside one JVM for the tests. The constructor starts Felix, installs
 * ConfigAdmin, and registers an HttpService whose servlets are served by a JDK HttpServer. Only
 * then does it start the Activator, and it registers the ACL factory last. Tests publish
 * definitions with config(), wait on service() or gone() until the matching services come or go,
 * and reach the servlet with get(). rows() and Ctx let tests call an IDataGenerator directly: Ctx
 * carries filters, attributes, sort, paging and ids, and rows() flattens a result into a compact
 * string for comparison.
 */
package com.norbero.server.data.database;

import com.norbero.server.acl.IAcl;
import com.norbero.server.acl.IAclFactory;
import com.norbero.server.data.IDataContext;
import com.norbero.server.data.IDataResult;
import com.norbero.server.data.IDataRow;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.cm.impl.ConfigurationManager;
import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.http.HttpService;

/**
 * The server as the tests run it: a Felix framework with the Felix ConfigAdmin bundle, the real
 * Activator started with the system bundle's context, an HttpService serving registered servlets on
 * a free port and an ACL factory voting GRANT for the roles listed under "grant", else DENY.
 */
public class Osgi
{
	final Felix felix;
	final BundleContext context;
	final Activator activator = new Activator();
	final HttpServer http;
	/**
	 * The registration is kept so that acl(false) can withdraw the factory again.
	 */
	ServiceRegistration aclFactory;

	Osgi() throws Exception
	{
		// Keeps Ehcache from checking for updates over the network while the tests run.
		System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
		final Map<String, String> config = new HashMap<String, String>();
		// Each server gets fresh storage, cleaned on first init, so no bundle state is carried
		// over from earlier runs.
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		// The system bundle exports the class path's copy of the ConfigAdmin API, so bundles can
		// wire to the same classes that the test code uses.
		config.put("org.osgi.framework.system.packages.extra", "org.osgi.service.cm;version=1.6.0");
		felix = new Felix(config);
		felix.start();
		context = felix.getBundleContext();
		// Finds the jar that holds ConfigurationManager and installs and starts it as a bundle.
		context.installBundle(new File(ConfigurationManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toURI().toString()).start();
		// Port 0 lets the system pick a free port, and get() reads that port back from the
		// address.
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.start();
		// The proxy handles only registerServlet and unregister, and every call returns null. An
		// unregistered alias loses its context, so requests to it then get a 404 from the
		// HttpServer.
		context.registerService(HttpService.class.getName(), Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpService.class}, (p, m, a) -> {
			if ("registerServlet".equals(m.getName()))
				serve((String)a[0], (Servlet)a[1]);
			else if ("unregister".equals(m.getName()))
				http.removeContext((String)a[0]);
			return null;
		}), null);
		activator.start(context);
		acl(true);
	}

	void stop() throws Exception
	{
		activator.stop(context);
		felix.stop();
		felix.waitForStop(10000);
		http.stop(0);
	}

	void acl(boolean present)
	{
		// acl(false) needs a registration that is still live, because unregistering one twice
		// throws IllegalStateException.
		if (!present)
			aclFactory.unregister();
		else
			aclFactory = context.registerService(IAclFactory.class.getName(), (IAclFactory)json -> roles ->
				json.getJSONArray("grant").toList().contains(roles[0]) ? IAcl.Vote.GRANT : IAcl.Vote.DENY, null);
	}

	private void serve(String alias, Servlet servlet)
	{
		http.createContext(alias, exchange -> {
			final Map<String, String> parameters = new HashMap<String, String>();
			final String query = exchange.getRequestURI().getRawQuery();
			// Each pair must contain '=', otherwise substring(0, -1) throws. A repeated name keeps
			// its last value.
			for (String pair : query == null ? new String[0] : query.split("&"))
				parameters.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
			final StringWriter body = new StringWriter();
			final int[] status = {200};
			final String[] type = {"text/plain"};
			HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletRequest.class},
				(p, m, a) -> "getMethod".equals(m.getName()) ? "GET" : "getParameter".equals(m.getName()) ? parameters.get(a[0]) : null);
			HttpServletResponse response = (HttpServletResponse)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletResponse.class}, (p, m, a) -> {
				if ("getWriter".equals(m.getName()))
					return new PrintWriter(body);
				if ("setContentType".equals(m.getName()))
					type[0] = (String)a[0];
				if ("sendError".equals(m.getName()))
				{
					// sendError sets the status and writes the message as the body, which gives
					// answers such as "400 Command not included in request".
					status[0] = (Integer)a[0];
					body.write((String)a[1]);
				}
				return null;
			});
			try
			{
				servlet.service(request, response);
			}
			catch (Exception e)
			{
				// Any exception from the servlet becomes a 500 answer whose body is the
				// exception's toString.
				status[0] = 500;
				body.write(e.toString());
			}
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", type[0]);
			// The exact length is known, so the response is sent with a fixed length.
			exchange.sendResponseHeaders(status[0], bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	/** GETs /report/remote with the given name=value pairs; returns "STATUS BODY". */
	String get(String... pairs) throws Exception
	{
		StringBuilder query = new StringBuilder();
		// The arguments alternate name and value, so an odd count throws. Names are not encoded.
		// For example, get("cmd", "metadata") requests ?cmd=metadata, and get() with no arguments
		// sends no query at all.
		for (int i = 0; i < pairs.length; i += 2)
			query.append(i == 0 ? "?" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		HttpURLConnection c = (HttpURLConnection)new URL("http://localhost:" + http.getAddress().getPort() + "/report/remote" + query).openConnection();
		// Statuses of 400 and above are read from the error stream. The \A delimiter reads the
		// whole body as one token, and an empty body gives "" (e.g. "404 ").
		try (Scanner s = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8"))
		{
			return c.getResponseCode() + " " + (s.hasNext() ? s.useDelimiter("\\A").next() : "");
		}
	}

	/** Publishes a factory configuration of the data PID. */
	Configuration config(String type, String json) throws Exception
	{
		// Every call creates a new factory configuration, so repeated calls publish separate
		// definitions. The data is carried in the "type" and "json" properties.
		Configuration c = ((ConfigurationAdmin)service(ConfigurationAdmin.class, null)).createFactoryConfiguration(Activator.SERVICE_PID, null);
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("type", type);
		properties.put("json", json);
		c.update(properties);
		return c;
	}

	/** The service of that class with that id (any when id is null), waiting up to 5 s; null when none. */
	Object service(Class<?> clazz, String id) throws Exception
	{
		// 100 tries of 50 ms make about 5 s. When several services match, the first reference
		// returned is used. The id is put into the filter as it is.
		for (int i = 0; i < 100; i++)
		{
			ServiceReference[] r = context.getServiceReferences(clazz.getName(), id == null ? null : "(id=" + id + ")");
			if (r != null)
				return context.getService(r[0]);
			Thread.sleep(50);
		}
		return null;
	}

	/** Waits up to 5 s until no service of that class has that filter. */
	boolean gone(Class<?> clazz, String filter) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			if (context.getServiceReferences(clazz.getName(), filter) == null)
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** The rows as "a,b;c,d", closing the result. */
	static String rows(IDataResult result)
	{
		StringBuilder b = new StringBuilder();
		while (result.hasNext())
		{
			IDataRow row = result.next();
			// The column count comes from the result's metadata, so a narrowed result prints only
			// its own columns. A null cell prints as "null".
			for (int i = 0; i < result.getMetaData().getAttributeCount(); i++)
				b.append(i > 0 ? "," : b.length() > 0 ? ";" : "").append(row.getContent(i));
		}
		result.close();
		return b.toString();
	}

	/** A context: filters as name, value pairs. */
	public static Ctx ctx(String... filters)
	{
		return new Ctx(filters);
	}

	public static class Ctx implements IDataContext
	{
		String[] attributes, filterAttribute, filterValue, sortAttribute;
		SortDirection[] sortDirection;
		Collection<Object> ids;
		/**
		 * The defaults are no row limit, a start at row 0 and the key included.
		 */
		int rowCount = Integer.MAX_VALUE, startRow;
		boolean includeKey = true;

		Ctx(String... filters)
		{
			// filters must have an even length. With an odd length the loop reads past the end and
			// throws.
			filterAttribute = new String[filters.length / 2];
			filterValue = new String[filters.length / 2];
			for (int i = 0; i < filters.length; i += 2)
			{
				filterAttribute[i / 2] = filters[i];
				filterValue[i / 2] = filters[i + 1];
			}
		}

		/**
		 * ids() with no arguments gives an empty list, which differs from the unset null. The SQL
		 * tests rely on it to get the 1=0 condition.
		 */
		public Ctx ids(Object... ids) { this.ids = Arrays.asList(ids); return this; }
		public Ctx attributes(String... a) { attributes = a; return this; }
		/**
		 * Each call replaces the sort with a single attribute.
		 */
		public Ctx sort(String a, SortDirection d) { sortAttribute = new String[] {a}; sortDirection = new SortDirection[] {d}; return this; }
		public Ctx rows(int start, int count) { startRow = start; rowCount = count; return this; }
		public Ctx key(boolean k) { includeKey = k; return this; }

		@Override public String[] getAttributes() { return attributes; }
		@Override public String[] getFilterAttribute() { return filterAttribute; }
		@Override public String[] getFilterValue() { return filterValue; }
		@SuppressWarnings("rawtypes") @Override public Collection getIds() { return ids; }
		@Override public int getRowCount() { return rowCount; }
		@Override public String[] getSortAttribute() { return sortAttribute; }
		@Override public SortDirection[] getSortDirection() { return sortDirection; }
		@Override public int getStartRow() { return startRow; }
		@Override public boolean includeKey() { return includeKey; }
	}
}
