/*
 * Exposes the data services in the OSGi registry over HTTP, with the cmd parameter choosing the
 * work. metadata either lists data providers and generators or describes the attributes of one
 * definition, and execute runs one definition and returns its rows together with attribute
 * descriptions. A definition is found by id, first as an IDataProvider and then as an
 * IDataGenerator, and the service is always released after use. Each handler returns a JSONObject,
 * a JSONArray or a RemoteError, and doGet writes the JSON or the plain-text error message. A null
 * return means an error status was already sent.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.DataGenerationException;
import com.norbero.server.data.IAttribute;
import com.norbero.server.data.IDataContext;
import com.norbero.server.data.IDataGenerator;
import com.norbero.server.data.IDataProvider;
import com.norbero.server.data.IDataResult;
import com.norbero.server.data.IDataRow;
import com.norbero.server.data.IMetaData;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteReportServlet extends HttpServlet {
	
	private static final Logger LOG = LoggerFactory.getLogger(RemoteReportServlet.class);

	private static final long serialVersionUID = -1023761028537469776L;

	/**
	 * Registry used for every lookup; each service taken from it is released in a finally block.
	 */
	private final BundleContext context;

	public RemoteReportServlet(BundleContext context) {
		this.context =context;
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is handled exactly like GET, so parameters may come from the query string or the
		// form body.
		doGet(request, response);	
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String cmd = request.getParameter("cmd");
		if (cmd == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Command not included in request");
			return;
		}
		LOG.debug ("Report Report Servlet: " +cmd);
		Object returnValue = null;
		if ("metadata".equals(cmd)) {
			returnValue = doMetadata (request, response);
		} else if ("execute".equals(cmd)) {
			returnValue = doExecute (request, response);
		} else {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Command not recognised");
			return;
		}
		if (returnValue instanceof JSONArray) {
			JSONArray array = (JSONArray)returnValue;
			response.setContentType("application/json; charset=UTF-8");//$NON-NLS-1$
			PrintWriter pw = response.getWriter();
			try {
				array.write(pw);
				pw.flush();
			} catch (JSONException e) {
				// JSON writing failures leave doGet as IOException.
				throw new IOException ("Unable to write respose");
			}	

		} else if (returnValue instanceof JSONObject) {
			JSONObject object = (JSONObject)returnValue;
			response.setContentType("application/json; charset=UTF-8");//$NON-NLS-1$
			PrintWriter pw = response.getWriter();
			try {
				object.write(pw);
				pw.flush();
			} catch (JSONException e) {
				throw new IOException ("Unable to write respose");
			}	

		} else if (returnValue instanceof RemoteError) {
			RemoteError error = (RemoteError) returnValue;
			response.setContentType("text/plain; charset=UTF-8");//$NON-NLS-1$
			PrintWriter pw = response.getWriter();
			pw.print(error.getMessage());
			pw.flush();
		}
	}
	
	private Object doExecute(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String dataDefinition = request.getParameter("dataDefinition");
		if (dataDefinition == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Data definition not included in execute request");
			return null;
		}
		LOG.debug ("Generating data for "+dataDefinition);
		String includeKeyParam = request.getParameter("includeKey");
		// A missing includeKey means true, and any value other than exactly "true" means false, so
		// "TRUE" gives false.
		boolean includeKey = includeKeyParam == null ? true : "true".equals(includeKeyParam);

		String maxRowsParam = request.getParameter("maxRows");
		// Row limit: missing gives 100, 250 is clamped to 100, 0 becomes 100 and 5 stays 5, while
		// a negative value passes through unchanged; a value that is no number is refused.
		int maxRows;
		try {
			maxRows = maxRowsParam == null ? 100 : Integer.parseInt(maxRowsParam);
		} catch (NumberFormatException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "maxRows is not a number");
			return null;
		}
		if (maxRows > 100) {
			maxRows = 100;
		}			
		if (maxRows == 0) {
			maxRows = 100;
		}
		JSONArray parameters = null;
		try {
			String parametersParam = request.getParameter("parameters");
			if (parametersParam != null) {
				LOG.debug ("parameters: "+parametersParam);
				parameters = new JSONArray(parametersParam);
			}
		} catch (JSONException e) {
			return new RemoteError("Data definition {0} is invalid", dataDefinition);
		}

		try {
			// Escaping makes characters such as * or ( in the name match literally, so a*b is
			// searched as a\*b.
			String filter = "(id=" + escapeFilterValue(dataDefinition)+")";
			ServiceReference[] serviceReferences = context.getServiceReferences(IDataProvider.class.getName(), filter);
			// Providers are tried first, and generators are searched only when no provider
			// matched.
			if (serviceReferences == null) {
				serviceReferences = context.getServiceReferences(IDataGenerator.class.getName(), filter);
				if (serviceReferences == null) {
					return new RemoteError ("Data definition {0} not found", dataDefinition);
				}
			}	
			// Only the first match is used here, whereas the single-definition metadata path
			// rejects more than one match.
			ServiceReference serviceReference = serviceReferences[0];
			// Whichever interface matched, the service is used as an IDataGenerator.
			IDataGenerator dataGenerator = (IDataGenerator)context.getService(serviceReference);
			try {
				IDataContext dataContext = createDataContext(maxRows, includeKey, parameters);
				LOG.debug ("Generating content...");
				IDataResult results = dataGenerator.generate(dataContext);
				LOG.debug ("Content generated");
				try {
					JSONObject result = new JSONObject();
					IMetaData metadata = results.getMetaData();
					int acount = metadata.getAttributeCount();
					// Attribute ids are read once and used as the key of every row object; putOpt
					// skips null values, so null cells are left out of a row.
					String[] ids = new String[acount];
					for (int i = 0 ; i < acount ; i++) {
						ids[i] = metadata.getAttribute(i).getId();
					}
					JSONArray array = new JSONArray();
					while (results.hasNext()) {
						JSONObject rowObject = new JSONObject();
						IDataRow row = results.next();
						for (int i = 0 ; i < acount ; i++) {
							rowObject.putOpt(ids[i], row.getContent(i));						
						}
						array.put(rowObject);
					}
					// Rows go under "data" and the attribute descriptions under "metadata" in the
					// same object.
					result.put("data", array);
					
					array = new JSONArray();
					for (int index = 0 ; index < metadata.getAttributeCount() ; index ++) {
						IAttribute attribute = metadata.getAttribute (index);
						JSONObject attributeObject = new JSONObject();
						attributeObject.putOpt("id", attribute.getId());
						attributeObject.putOpt("label", attribute.getLabel());
						attributeObject.putOpt("type", attribute.getType());
						attributeObject.putOpt("typeName", attribute.getTypeName());
						
						array.put(attributeObject);
					}
					result.put("metadata", array);
					return result;
				} finally {
					// Results are closed before the outer finally releases the service, even when
					// building the JSON fails.
					results.close();
				}				
			} catch (JSONException e) {
				return new RemoteError("Data definition {0} is invalid", dataDefinition);
			} catch (DataGenerationException e) {
				return new RemoteError("Data definition {0} is not currently available", dataDefinition);
			} finally {
				context.ungetService(serviceReference);
			}
		} catch (InvalidSyntaxException e) {
			return new RemoteError("Search for data definition {0} failed", dataDefinition);
		}			
	}
	
	private Object doMetadata(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String dataDefinition = request.getParameter("dataDefinition");
		// With a dataDefinition this describes one definition's attributes; without one it lists
		// everything registered.
		if (dataDefinition != null) {
			LOG.debug ("Loading metadata for "+dataDefinition);
			return doMetadata(request, response, dataDefinition);
		} else {
			LOG.debug ("Loading metadata list");
			try {
				// Only providers that have an entity property match this filter, while generators
				// are listed with no filter; entries without an id property are skipped in both
				// lists.
				String filter = "(entity=*)"; //$NON-NLS-1$
				JSONArray dataSources = new JSONArray();
				ServiceReference[] serviceReferences = context.getServiceReferences(IDataProvider.class.getName(), filter);
				if (serviceReferences != null) {
					// The {} placeholder is filled in by SLF4J with the count.
					LOG.debug ("Found {} data providers", serviceReferences.length);
					for (ServiceReference serviceReference: serviceReferences) {
						Object id = serviceReference.getProperty("id");
						if (id != null) {
							Object entity = serviceReference.getProperty("entity");
							JSONObject dataSource = new JSONObject();
							dataSource.put("name", id);
							dataSource.put("entity", entity);
							dataSources.put(dataSource);
						}
					}
				} else {
					LOG.debug ("Didn't find any data providers");
				}
				
				JSONArray dataDefinitions = new JSONArray();
				serviceReferences = context.getServiceReferences(IDataGenerator.class.getName(), null);
				if (serviceReferences != null) {
					LOG.debug ("Found {} data generators", serviceReferences.length);
					for (ServiceReference serviceReference: serviceReferences) {
						Object id = serviceReference.getProperty("id");
						if (id != null) {
							JSONObject dd = new JSONObject();
							dd.put("name", id);
							dataDefinitions.put(dd);
						}
					}
				} else {
					LOG.debug ("Didn't find any data generators");
				}

				JSONObject result = new JSONObject();
				result.put("dataSources", dataSources);
				result.put("dataDefinitions", dataDefinitions);
				return result;
			} catch (InvalidSyntaxException e) {
				throw new IOException ("Unable to construct respose");
			} catch (JSONException e) {
				throw new IOException ("Unable to construct respose");
			}			
		}

	}

	/**
	 * Looks up one definition the same way as execute and returns its attribute descriptions, but
	 * reports more than one match as an error instead of using the first.
	 */
	private Object doMetadata(HttpServletRequest request, HttpServletResponse response, String name) throws ServletException, IOException {
		String includeKeyParam = request.getParameter("includeKey");
		boolean includeKey = includeKeyParam == null ? true : "true".equals(includeKeyParam);
	
		try {
			String filter = "(id=" + escapeFilterValue(name) + ")";
			ServiceReference[] serviceReferences = context.getServiceReferences(IDataProvider.class.getName(), filter);
			if (serviceReferences == null) {
				serviceReferences = context.getServiceReferences(IDataGenerator.class.getName(), filter);
				if (serviceReferences == null) {
					return new RemoteError("Data definition {0} not found", name);
				}
			}
			if (serviceReferences.length > 1) {
				return new RemoteError ("Too many data definitions matched {0}", name);
			}
			ServiceReference serviceReference = serviceReferences[0];
			IDataGenerator dataGenerator = (IDataGenerator)context.getService(serviceReference);
			try {
				return getMetadata(dataGenerator, includeKey);
			} catch (JSONException e) {
				return new RemoteError("Data definition {0} is invalid", name);
			} catch (DataGenerationException e) {
				return new RemoteError("Data definition {0} is not currently available", name);
			} finally {
				context.ungetService(serviceReference);
			}
		} catch (InvalidSyntaxException e) {
			return new RemoteError("Search for data definition {0} failed", name);
		}			
	}

	/**
	 * Escape the characters that have a special meaning in an OSGi filter value
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '*' || c == '(' || c == ')') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * includeKey is passed to the generator, so the key column may be absent from the result.
	 */
	private JSONArray getMetadata(IDataGenerator dataGenerator, boolean includeKey) throws JSONException, DataGenerationException, IOException {
		IMetaData metadata = dataGenerator.metadata(includeKey);
		JSONArray array = new JSONArray();
		for (int index = 0 ; index < metadata.getAttributeCount() ; index ++) {
			IAttribute attribute = metadata.getAttribute (index);
			JSONObject object = new JSONObject();
			String id = attribute.getId();
			int type = attribute.getType(); 
			String typeName = attribute.getTypeName();
			
			// Report a non-integer numeric key column as an integer
			if ("_id".equals(id)) {
				// Only the _id attribute is changed: a DECIMAL, NUMERIC, REAL, DOUBLE or FLOAT key
				// is reported as Types.INTEGER with typeName INTEGER, and every other attribute
				// keeps its own type.
				if (type==java.sql.Types.DECIMAL || 
						type==java.sql.Types.NUMERIC || 
						type==java.sql.Types.REAL || 
						type==java.sql.Types.DOUBLE ||
						type == java.sql.Types.FLOAT) {
					LOG.debug("Id column is floating point, converting type information to integer");
					type = java.sql.Types.INTEGER;
					typeName = "INTEGER";
				}				
			}
			
			object.putOpt("id", id);
			object.putOpt("label", attribute.getLabel());
			object.putOpt("type", type);
			object.putOpt("typeName", typeName);
			
			array.put(object);
		}
		return array;
	}
	
	/**
	 * Error message that doGet writes as plain text; placeholders are filled by MessageFormat, so
	 * "Data definition {0} not found" with roads reads "Data definition roads not found".
	 */
	public static class RemoteError {
		private final String message;
		
		RemoteError(String message) {
			this.message = message;
		}
		
		RemoteError(String message, Object arg) {
			this.message = MessageFormat.format(message, arg);
		}
		
		RemoteError(String message, Object arg1, Object arg2) {
			this.message = MessageFormat.format(message, arg1, arg2);			
		}

		RemoteError(String message, Object[] args) {
			this.message = MessageFormat.format(message, args);			
		}
		
		String getMessage() {
			return message;
		}		
	}


	private IDataContext createDataContext(int maxRows, boolean includeKey, JSONArray parameters) throws JSONException {
		return new DataContext(maxRows, includeKey, parameters);
	}
	
	/**
	 * Request context for execute that carries the row limit, the key flag, the requested key and
	 * name and value filters from the parameters; start row is always 0 and no attribute selection
	 * or sort is given.
	 */
	private static class DataContext implements IDataContext {
		
		private final int maxRows;
		private final boolean includeKey;
		private final Collection<Object> ids;
		private final String[] filterAttributes;
		private final String[] filterValues;
		
		DataContext(int maxRows, boolean includeKey, JSONArray parameters) throws JSONException {
			this.maxRows = maxRows;
			this.includeKey = includeKey;
			
			
			if (parameters != null && parameters.length() > 0) {
				int idIndex=-1;
				for (int i=0; i < parameters.length() ; i++) {
					// Each parameter entry must be an object with a name, or a JSONException ends
					// the request as an invalid definition.
					if ("_id".equals(parameters.getJSONObject(i).getString("name"))) {
						idIndex=i;
						break;
					}
				}
				if (idIndex >= 0) {
					// The first _id entry is removed from the list so that it becomes the
					// requested key and not also a filter.
					JSONObject parameter = (JSONObject)parameters.remove(idIndex);
					Object id = parameter.getString("value");
					String type = parameter.optString("type", "string");
					// With type int the value is sent as an Integer when it parses, so "42"
					// becomes 42, and otherwise the text is kept.
					if ("int".equals(type)) { //$NON-NLS-1$
						try {
							id = Integer.parseInt(String.valueOf(id));
						} catch (NumberFormatException e) {
							// Send the key as text
						}
					}
					ids = new ArrayList<Object>(1);
					ids.add(id);
				} else {
					ids=null;
				}
				// The arrays are sized after the removal. For example,
				// [{"name":"_id","value":"42","type":"int"},{"name":"zone","value":"R1"}] gives
				// ids [42], filter attributes [zone] and filter values [R1].
				this.filterAttributes = new String [parameters.length()];
				this.filterValues = new String [parameters.length()];
				for (int i=0; i < parameters.length() ; i++) {
					this.filterAttributes[i] = parameters.getJSONObject(i).getString("name");
					this.filterValues[i] = parameters.getJSONObject(i).getString("value");
				}
			} else {
				// With no parameters there is no key and there are no filters, and all three stay
				// null.
				this.filterAttributes = null;
				this.filterValues = null;
				this.ids = null;
			}		
		}

		@Override
		public String[] getAttributes() {
			return null;
		}

		@Override
		public String[] getFilterAttribute() {
			return filterAttributes;
		}

		@Override
		public String[] getFilterValue() {
			return filterValues;
		}

		@Override
		public Collection getIds() {
			return ids;
		}

		/**
		 * Returns the limit after doExecute has clamped it, at most 100 unless a negative value
		 * was sent.
		 */
		@Override
		public int getRowCount() {
			return maxRows;
		}

		@Override
		public String[] getSortAttribute() {
			return null;
		}

		@Override
		public SortDirection[] getSortDirection() {
			return null;
		}

		@Override
		public int getStartRow() {
			return 0;
		}

		@Override
		public boolean includeKey() {
			return includeKey;
		}
		
	}

}
