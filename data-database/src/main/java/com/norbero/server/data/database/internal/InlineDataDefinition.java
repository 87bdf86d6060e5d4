/*
 * Serves a fixed table defined in JSON configuration as a data generator. The constructor reads
 * column definitions from "parameter" and rows from "row", converts each cell according to its
 * column's declared type through typeMap, and keeps the header names and metadata. generate can
 * filter, sort and narrow the rows, in that order. Each step builds SQL-like query text that
 * ArraySQL runs over the array, and each step's output feeds the next. The outcome is wrapped in a
 * result that pages through it from the context's start row. count repeats only the filter and
 * sort steps and returns how many rows remain.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.DataGenerationException;
import com.norbero.server.data.IAttribute;
import com.norbero.server.data.IDataContext;
import com.norbero.server.data.IDataGenerator;
import com.norbero.server.data.IDataResult;
import com.norbero.server.data.IDataRow;
import com.norbero.server.data.IMetaData;
import com.fdsapi.arrays.ArraySQL;

import java.io.IOException;
import java.sql.Types;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InlineDataDefinition implements IDataGenerator {

	/**
	 * Column names in configuration order. ArraySQL resolves query column names against these, and
	 * sort maps numeric positions onto them.
	 */
	private final String[] header;
	/**
	 * Rows of converted cell values, one inner array per configured row. They are only read after
	 * construction.
	 */
	private final Object[][] data;
	/**
	 * Metadata for all configured columns. metadata(boolean) returns it, and narrowed metadata is
	 * built from it.
	 */
	private final IMetaData metadata;
	
	/**
	 * Iterates a window of rows: it starts at the given index and yields at most limit rows,
	 * stopping earlier when the data runs out.
	 */
	private static class InlineDataResult implements IDataResult {

		private final Object[][] data;
		private final IMetaData metadata;
		private final InlineDataRow row;
		/**
		 * Position of the next row to hand out; count is how many rows may still be returned.
		 */
		private int index;
		private int count;
		
		InlineDataResult(Object[][] data, IMetaData metadata, int start, int limit) {
			this.data = data;
			this.metadata = metadata;
			index = start;
			count = limit;
			// One row object is reused for every call to next.
			row = new InlineDataRow(data);
		}

		@Override
		public void close() {
			// nothing to do
		}

		@Override
		public IMetaData getMetaData() {
			return metadata;
		}

		@Override
		public boolean hasNext() {
			// Example: with 4 rows, start 2 and limit 3, rows 2 and 3 are returned, and then index
			// reaches 4 and ends the loop. A start past the end, or a limit of zero or less, gives
			// no rows.
			if ((index < data.length) && (count > 0)) {
				return true;
			}
			return false;
		}

		@Override
		public IDataRow next() {
			// next does not check hasNext itself, so callers must. The returned row is
			// repositioned on the following call, so its values must be read before advancing.
			row.setIndex(index);
			index++;
			count--;
			return row;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}		
	}

	/**
	 * View of one row of the table, moved by setIndex rather than copied.
	 */
	private static class InlineDataRow implements IDataRow {

		private final Object[][] data;
		private Object[] current;
		
		InlineDataRow(Object[][] data) {
			this.data = data;
		}
		
		void setIndex(int index) {
			current = data[index];
		}
		
		@Override
		public Object getContent(int index) {
			// An index outside the current row yields null instead of an exception.
			if((index >= 0) && (index < current.length)) {
				return current[index];
			}
			return null;
		}
	}
	
	/**
	 * Constructor.
	 * @param id the id of the definition.
	 * @param config the configuration holding the parameters and rows.
	 * @throws JSONException 
	 */
	public InlineDataDefinition(String id, JSONObject config) throws JSONException {

		// "parameter", "row" and each row's "cell" accept either a single value or an array. A
		// single value is wrapped into a one-element array so the loops below handle both alike.
		Object param = config.get("parameter");
		JSONArray parameters;
		if (param instanceof JSONArray) {
			parameters = (JSONArray) param;
		} else {
			parameters = new JSONArray();
			parameters.put(param);
		}
		
		String[] header = new String[parameters.length()];
		IAttribute[] attributes = new IAttribute[parameters.length()];
		// types holds, per column, the JSON reading type from typeMap, which selects the getter
		// used for each cell below.
		int[] types = new int[parameters.length()];
		for (int i = 0; i < parameters.length(); i++) {
			header[i] = parameters.getJSONObject(i).getString("name");
			attributes[i] = createAttribute(parameters.getJSONObject(i));
			types[i] = getJsonType(attributes[i].getTypeName());
		}
				
		this.header = header;
		metadata = new InlineMetaData(attributes);
		
		Object r = config.get("row");
		JSONArray rows;
		if (r instanceof JSONArray) {
			rows = (JSONArray) r;
		} else {
			rows = new JSONArray();
			rows.put(r);
		}
		
		Object[][] data = new Object[rows.length()][];
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			Object c = row.get("cell");
			JSONArray cells;
			if (c instanceof JSONArray) {
				cells = (JSONArray) c;
			} else {
				cells = new JSONArray();
				cells.put(c);
			}
			
			Object[] v = new Object[cells.length()];
			for (int j = 0; j < cells.length(); j++) {
				
				// A cell holding the text "null" becomes a Java null regardless of the column
				// type.
				if("null".equals(cells.getString(j))) {
					v[j] = null;
				} else {					
					try {
						// Cells are matched to columns by position. Example: a "smallint" column
						// maps to INTEGER and is read with getInt, while a "date" column has no
						// reading type, maps to OTHER and keeps the raw JSON value.
						switch(types[j]) {
						case Types.BIGINT:
							v[j] = cells.getLong(j);
							break;
						case Types.BOOLEAN:
							v[j] = cells.getBoolean(j);
							break;
						case Types.INTEGER:
							v[j] = cells.getInt(j);
							break;
						case Types.VARCHAR:
							v[j] = cells.getString(j);
							break;
						case Types.DOUBLE:
							v[j] = cells.getDouble(j);
							break;
						default:
							v[j] = cells.get(j);						
							break;
						}
					} catch(JSONException e) {
						// If the typed getter cannot convert the cell, the raw JSON value is kept
						// instead of failing the whole definition.
						v[j] = cells.get(j);
					}
				}
			}
			data[i] = v;
		}
		
		this.data = data;				
	}
	
	/**
	 * Returns the number of rows matching the context.
	 * @param context the data context.
	 * @throws DataGenerationException
	 * @throws IOException
	 */
	@Override
	public int count(IDataContext context) throws DataGenerationException, IOException {
		Object[][] data = this.data;
		
		// Each step runs only when the context asks for it and there are rows. A null from
		// ArraySQL is replaced by an empty table so later steps and the length read still work.
		if((context.getFilterAttribute() != null) && (context.getFilterAttribute().length > 0) && (data.length > 0)) {
			data = filter(context, data);
			if(data == null) {
				data = new Object[0][metadata.getAttributeCount()];
			}
		}

		if((context.getSortAttribute() != null) && (context.getSortAttribute().length > 0) && (data.length > 0)) {
			data = sort(context, data);
			if(data == null) {
				data = new Object[0][metadata.getAttributeCount()];
			}
		}
		
		// Narrowing and the start/limit window are not applied here, so the value is the number of
		// rows left after filtering.
		return data.length;

	}

	/**
	 * Generates the filtered, sorted and narrowed rows for the context.
	 * @return the result.
	 * @throws DataGenerationException 
	 */
	@Override
	public IDataResult generate(IDataContext context) throws DataGenerationException, IOException {
		
		Object[][] data = this.data;
		IMetaData metadata = this.metadata;
		
		if((context.getFilterAttribute() != null) && (context.getFilterAttribute().length > 0) && (data.length > 0)) {
			data = filter(context, data);
			if(data == null) {
				data = new Object[0][metadata.getAttributeCount()];
			}
		}

		if((context.getSortAttribute() != null) && (context.getSortAttribute().length > 0) && (data.length > 0)) {
			data = sort(context, data);
			if(data == null) {
				data = new Object[0][metadata.getAttributeCount()];
			}
		}

		// Narrowing must come last: every ArraySQL here is built with the full header, which only
		// matches rows that still have all columns. When it returns rows, the metadata is rebuilt
		// to describe only the requested attributes.
		if((context.getAttributes() != null) && (context.getAttributes().length > 0) && (data.length > 0)) {
			data = narrow(context, data);
			if(data == null) {
				data = new Object[0][context.getAttributes().length];
			} else {
				metadata = metadata(context.getAttributes());
			}
		}

		// Paging is applied lazily by the result, using the context's start row and row count.
		return new InlineDataResult(data, metadata, context.getStartRow(), context.getRowCount());	
	}
   
    private Object[][] narrow(IDataContext context, Object[][] data) {
    	// Builds, for example, "select a, b from array" for requested attributes a and b.
    	StringBuilder sql = new StringBuilder("select ");
		String[] atts = context.getAttributes();
		boolean first = true;
		for (int i = 0; i < atts.length; i++) {
			if(first) {
				first = false;
			} else {
				sql.append(", ");
			}
			sql.append(atts[i]);
		}
		sql.append(" from array");

		ArraySQL asql = new ArraySQL(this.header, sql.toString());
		return asql.execute(data);
    }
    
    private Object[][] filter(IDataContext context, Object[][] data) {
    	
    	// Each filter pair becomes a like condition, joined with and. Single quotes in values are
    	// doubled so they stay inside the literal. Example: attribute name with value O'B% gives
    	// "name like 'O''B%'".
    	StringBuilder sql = new StringBuilder("select * from array where ");
		String[] atts = context.getFilterAttribute();
		String[] vals = context.getFilterValue();
		boolean first = true;
		for (int i = 0; i < atts.length; i++) {
			if(first) {
				first = false;
			} else {
				sql.append(" and ");
			}
			String val = vals[i].toString();
			sql.append(atts[i]).append(" like '").append(val.replace("'", "''")).append("'");
		}
		ArraySQL asql = new ArraySQL(this.header, sql.toString());
		return asql.execute(data);

    }
	
    private Object[][] sort(IDataContext context, Object[][] data) {
    	
    	StringBuilder sql = new StringBuilder("select * from array order by ");
		String[] sorts = context.getSortAttribute();
		IDataContext.SortDirection[] dirs = context.getSortDirection();
		boolean first = true;
		for (int i = 0; i < sorts.length; i++) {
			String sort = sorts[i];
			IDataContext.SortDirection dir = dirs[i];
			
			if(first) {
				first = false;
			} else {
				sql.append(",");
			}
			try {
				// A sort key that parses as a number is a one-based column position; for example,
				// "2" sorts by header[1]. Any other key is used as a column name. Only DESC adds a
				// direction, so anything else sorts ascending.
				int col = Integer.parseInt(sort);
				sql.append(header[col - 1]);
			} catch(NumberFormatException e) {
				// treat as a column name
				sql.append(sort);
			}
			if(dir == IDataContext.SortDirection.DESC) {
				sql.append(" desc");
			}
		}
		ArraySQL asql = new ArraySQL(this.header, sql.toString());
		return asql.execute(data);

    }
    
	/**
	 * Returns the metadata of the table.
	 * @param includeKey A flag to indicate whether the id attribute should be included in the returned metadata.
	 * @return the metadata.
	 * @throws DataGenerationException 
	 */
	@Override
	public IMetaData metadata(boolean includeKey) throws DataGenerationException, IOException {
		// The includeKey flag is not consulted; the same full metadata is returned either way.
		return metadata;
	}
	
    /**
     * Builds metadata for a narrowed result by looking up each requested name among the configured
     * attribute ids, keeping the request order and taking the first match for each.
     */
    private IMetaData metadata(String[] attributes) {
		
    	IAttribute[] attrs = new IAttribute[attributes.length];
    	int idx = 0;
    	for (String attribute : attributes) {
    		for (int j = 0; j < metadata.getAttributeCount(); j++) {
    			IAttribute attr = metadata.getAttribute(j);
    			if(attr.getId().equals(attribute)) {
    				attrs[idx++] = attr;
    				break;
    			}
			}
		}
    	return new InlineMetaData(attrs);
	}
	
	/**
	 * Reads the name, label and type keys; a missing key raises JSONException out of the
	 * constructor.
	 */
	private IAttribute createAttribute(JSONObject parameter) throws JSONException {
		
		String id = parameter.getString("name");
		String label = parameter.getString("label");
		String typeName = parameter.getString("type");
		int type = getJdbcType(typeName);
		
		return new InlineAttribute(id, label, type, typeName);
	}
	
	/**
	 * Type name, jdbc type and the type used to read the json cell (null when read as is).
	 */
	private static final Object[][] typeMap = {
		{"array", Types.ARRAY, null},
		{"bigint", Types.BIGINT, Types.BIGINT},
		{"binary", Types.BINARY, null},
		{"bit", Types.BIT, Types.INTEGER},
		{"blob", Types.BLOB, null},
		{"boolean", Types.BOOLEAN, Types.BOOLEAN},
		{"char", Types.CHAR, Types.VARCHAR},
		{"clob", Types.CLOB, null},
		{"datalink", Types.DATALINK, null},
		{"date", Types.DATE, null},
		{"decimal", Types.DECIMAL, Types.DOUBLE},
		{"distinct", Types.DISTINCT, null},
		{"double", Types.DOUBLE, Types.DOUBLE},
		{"float", Types.FLOAT, Types.DOUBLE},
		{"integer", Types.INTEGER, Types.INTEGER},
		{"java_object", Types.JAVA_OBJECT, null},
		{"longnvarchar", Types.LONGNVARCHAR, Types.VARCHAR},
		{"longvarbinary", Types.LONGVARBINARY, null},
		{"longvarchar", Types.LONGVARCHAR, Types.VARCHAR},
		{"nchar", Types.NCHAR, Types.VARCHAR},
		{"nclob", Types.NCLOB, null},
		{"null", Types.NULL, Types.NULL},
		{"numeric", Types.NUMERIC, Types.DOUBLE},
		{"nvarchar", Types.NVARCHAR, Types.VARCHAR},
		{"other", Types.OTHER, null},
		{"real", Types.REAL, Types.DOUBLE},
		{"ref", Types.REF, null},
		{"rowid", Types.ROWID, null},
		{"smallint", Types.SMALLINT, Types.INTEGER},
		{"sqlxml", Types.SQLXML, null},
		{"struct", Types.STRUCT, null},
		{"time", Types.TIME, null},
		{"timestamp", Types.TIMESTAMP, null},
		{"tinyint", Types.TINYINT, Types.INTEGER},
		{"varbinary", Types.VARBINARY, null},
		{"varchar", Types.VARCHAR, Types.VARCHAR},
		{"int", Types.INTEGER, Types.INTEGER},
		{"string", Types.VARCHAR, Types.VARCHAR},
	};
	
	/**
	 * Looks up the JDBC type by case-insensitive name in typeMap, taking the first matching entry.
	 * Names not in the table, such as "uuid", map to OTHER.
	 */
	private Integer getJdbcType(String type) {
		
		for (int i = 0; i < typeMap.length; i++) {
			if(type.equalsIgnoreCase((String) typeMap[i][0])) {
				return (Integer)typeMap[i][1];
			}
		}
		return Types.OTHER;
	}

	/**
	 * Returns the reading type from the third column of typeMap. Entries without one and unknown
	 * names both give OTHER, which makes the constructor keep the cell's raw JSON value.
	 */
	private Integer getJsonType(String type) {
		
		for (int i = 0; i < typeMap.length; i++) {
			if(type.equalsIgnoreCase((String) typeMap[i][0])) {
				Integer jsonType = (Integer)typeMap[i][2];
				return jsonType != null ? jsonType : Types.OTHER;
			}
		}
		return Types.OTHER;
	}
	
	/**
	 * Fixed list of attributes. Unlike getContent in the row, an out-of-range index here throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static class InlineMetaData implements IMetaData {

		private final IAttribute[] attributes;
		
		public InlineMetaData(IAttribute[] attributes) {
			this.attributes = attributes;
		}

		@Override
		public IAttribute getAttribute(int index) {
			return attributes[index];
		}

		@Override
		public int getAttributeCount() {
			return attributes.length;
		}
	}
	
	/**
	 * Immutable attribute holding the configured name as id, the label, the JDBC type and the type
	 * name as written in the configuration.
	 */
	private static class InlineAttribute implements IAttribute {

		private final String id;
		private final String label;
		private final int type;
		private final String typeName;
		
		public InlineAttribute(String id, String label, int type, String typeName) {
			this.id = id;
			this.label = label;
			this.type = type;
			this.typeName = typeName;
		}
		
		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public int getType() {
			return type;
		}

		@Override
		public String getTypeName() {
			return typeName;
		}
	}
}
