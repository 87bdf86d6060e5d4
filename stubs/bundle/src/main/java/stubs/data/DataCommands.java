/*
 * Stand-in for the server's report engine, the in-process caller of count and vote: the console
 * commands data:count ID [attr=value ...] (_id=a,b gives the ids) and data:vote ID ROLE... (the ACL of
 * a report or of a definition holding one)
 */
package stubs.data;

import com.norbero.server.acl.IAcl;
import com.norbero.server.data.IDataContext;
import com.norbero.server.data.IDataGenerator;
import com.norbero.server.data.IDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class DataCommands {

	private final BundleContext context;

	DataCommands(BundleContext context) {
		this.context = context;
	}

	public void count(String id, String... filters) throws Exception {
		final List<String> names = new ArrayList<String>();
		final List<String> values = new ArrayList<String>();
		Collection<String> ids = null;
		for (String filter : filters) {
			int eq = filter.indexOf('=');
			if (eq < 1)
				throw new IllegalArgumentException("Expected attr=value, not " + filter);
			if ("_id".equals(filter.substring(0, eq))) {
				if (ids == null)
					ids = new ArrayList<String>();
				ids.addAll(Arrays.asList(filter.substring(eq + 1).split(",")));
			} else {
				names.add(filter.substring(0, eq));
				values.add(filter.substring(eq + 1));
			}
		}
		final Collection<String> idList = ids;
		IDataContext dataContext = new IDataContext() {
			public String[] getAttributes() { return null; }
			public String[] getFilterAttribute() { return names.toArray(new String[0]); }
			public String[] getFilterValue() { return values.toArray(new String[0]); }
			public Collection getIds() { return idList; }
			public int getRowCount() { return Integer.MAX_VALUE; }
			public String[] getSortAttribute() { return null; }
			public SortDirection[] getSortDirection() { return null; }
			public int getStartRow() { return 0; }
			public boolean includeKey() { return true; }
		};
		ServiceReference reference = find(IDataProvider.class.getName(), id);
		if (reference == null)
			reference = find(IDataGenerator.class.getName(), id);
		if (reference == null) {
			System.out.println("No data definition " + id);
			return;
		}
		try {
			System.out.println(((IDataGenerator)context.getService(reference)).count(dataContext));
		} finally {
			context.ungetService(reference);
		}
	}

	public void vote(String id, String... roles) throws Exception {
		ServiceReference reference = find(IAcl.class.getName(), id);
		if (reference == null)
			reference = find(IDataGenerator.class.getName(), id);
		Object acl = reference == null ? null : context.getService(reference);
		try {
			System.out.println(acl instanceof IAcl ? ((IAcl)acl).vote(roles) : "No ACL " + id);
		} finally {
			if (reference != null)
				context.ungetService(reference);
		}
	}

	private ServiceReference find(String clazz, String id) throws Exception {
		ServiceReference[] references = context.getServiceReferences(clazz, "(id=" + id + ")");
		return references == null ? null : references[0];
	}
}
