/*
 * Turns a JSON configuration into the parts of a query (base table, key, extra FROM tables, WHERE
 * clauses and an ordered column list) and hands them to count, generate and metadata SQL builders.
 * All parsing happens once in the constructor, and each create call only picks a builder class and
 * passes it the stored state. The join variants are chosen when a key table is configured and the
 * data context carries ids.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.IDataContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SqlBuilderFactory implements ISqlBuilderFactory
{
	private String table;
	private String key;
	private String prefix;
	private boolean trim;
	private Column[] columns;
	/**
	 * These are sets, so an entry repeated across the top level and the parameters is kept once,
	 * and their iteration order does not follow the configuration.
	 */
	private Collection<String> froms;
	
	private Collection<String> wheres;
	private JoinTable joinTable;
	
	public SqlBuilderFactory(JSONObject config) throws JSONException {
		init(config);
	}

	@Override
	public ISqlBuilder createCount(IDataContext dataContext) {
		// With null ids the plain count builder is used even when a key table is configured.
		if (joinTable != null && dataContext.getIds() != null) {
			return new CountJoinSqlBuilder(dataContext, prefix, columns, table, key, froms, wheres, joinTable);
		}
		
		return new CountSqlBuilder(dataContext, prefix, columns, table, key, froms, wheres);
	}

	@Override
	public ISqlBuilder createGenerate(IDataContext dataContext) {
		if (joinTable != null && dataContext.getIds() != null) {
			return new GenerateJoinSqlBuilder(dataContext, prefix, columns, table, key, froms, wheres, joinTable);
		}
		
		return new GenerateSqlBuilder(dataContext, prefix, columns, table, key, froms, wheres);
	}
	
	@Override
	public ISqlBuilder createMetadata() {
		return new MetadataSqlBuilder(columns, froms, wheres);			
	}

	/**
	 * Types match columns by position, with index 0 being the Id column when a key exists; more
	 * types than columns throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public void setColumnTypes(int[] types) {
		for (int x=0; x<types.length; x++) {
			columns[x].type = types[x];
		}
	}

	private void init(JSONObject config) throws JSONException {
		joinTable = getJoinTable(config);
		table = config.optString("table", null);
		key = config.optString("key", null);
		prefix = config.optString("prefix", null);
		trim = config.optBoolean("trim", false);
		froms = new HashSet<String>();
		wheres = new HashSet<String>();
		
		if (table != null) {
			froms.add(table);
		}

		JSONArray fromArray = getFroms(config);
		
		// Each array entry must have a "table" string, or getString throws JSONException.
		for (int x=0; x<fromArray.length(); x++) {
			JSONObject from = fromArray.getJSONObject(x);
			froms.add(from.getString("table"));
		}
		
		JSONArray whereArray = getWheres(config);
		for (int x=0; x<whereArray.length(); x++) {
			JSONObject where = whereArray.getJSONObject(x);
			wheres.add(where.getString("clause"));
		}

		JSONArray parameters = getParameters(config);
		List<Column> columns = new ArrayList<Column>();		
		// Adding the Id column first keeps it at index 0, ahead of the parameter columns.
		if (key != null) {
			columns.add(new Column(null, "Id", column(table, key, trim), null, Column.Source.ID));
		}
		
		for (int x=0; x<parameters.length(); x++) {
			Column column;
			JSONObject parameter = parameters.getJSONObject(x);
	
			// Parameters can add their own from and where entries, which merge into the same
			// shared sets.
			fromArray = getFroms(parameter);
			
			for (int y=0; y<fromArray.length(); y++) {
				JSONObject from = fromArray.getJSONObject(y);
				froms.add(from.getString("table"));
			}

			whereArray = getWheres(parameter);
			for (int y=0; y<whereArray.length(); y++) {
				JSONObject where = whereArray.getJSONObject(y);
				wheres.add(where.getString("clause"));
			}

			String col = parameter.getString("column");
			// Example: column "USER_NAME" with no name or label gives name "user_name" and label
			// "User Name".
			String name = parameter.optString("name", col.toLowerCase());
			String label = parameter.optString("label", makeLabel(parameter.optString("name", col)));
			String type = parameter.optString("type", "string");
			
			Column.Source source = Column.Source.CONFIG;
			
			// Only type "url" gets a UrlColumn; any other type, unknown ones included, becomes a
			// plain Column.
			if ("url".equals(type)) {
				source = Column.Source.URL;
				// Both spellings are accepted, and the lower-case key wins when both are present.
				String tcolumn = parameter.optString("textcolumn", parameter.optString("textColumn", null));
				String text = parameter.optString("text", null);
				column = new UrlColumn(name, label, col, type, source);
				((UrlColumn)column).text = text;
				((UrlColumn)column).textColumn = tcolumn;
			}
			else {
				column = new Column(name, label, col, type, source);
			}
			
			columns.add(column);
		}
		
		this.columns = columns.toArray(new Column[columns.size()]);
	}

	private JoinTable getJoinTable(JSONObject config) {
		String tablename = config.optString("keytable", null);
		if (tablename == null) {
			return null;
		}
		
		String usercolumn = config.optString("usercolumn", "userid");
		// Falls back to the top-level key, then to the literal "key".
		String keycolumn = config.optString("keycolumn", config.optString("key", "key"));
		
		return new JoinTable(tablename, usercolumn, keycolumn);
	}

	/**
	 * Underscores become spaces and start a new word; each word is capitalised and the rest is
	 * lower-cased, so "ORDER_date" gives "Order Date".
	 */
	private String makeLabel(String label) {
		StringBuilder builder = new StringBuilder();
		boolean makeNextUpper = true;
		
		for (int x=0; x<label.length(); x++) {
			if (label.charAt(x) == '_') {
				makeNextUpper = true;
				builder.append(' ');
			}
			else if (makeNextUpper) {
				builder.append(Character.toUpperCase(label.charAt(x)));
				makeNextUpper = false;
			}
			else {
				builder.append(Character.toLowerCase(label.charAt(x)));
			}
		}
		return builder.toString();
	}

	private String column(String table, String column, boolean trim) {
		StringBuilder builder = new StringBuilder();
		// With trim set, the reference is wrapped as rtrim(...), which removes trailing spaces
		// from the key value.
		if (trim) {
			builder.append("rtrim(");
		}
		
		column(builder, table, column);
		
		if (trim) {
			builder.append(")");
		}
		
		return builder.toString();
	}

	private void column(StringBuilder sql, String table, String column) {
		BaseSqlBuilder.column(sql, table, column);
	}

	private JSONArray getParameters(JSONObject config) throws JSONException {
		return getArray(config, "parameter", false);
	}

	private JSONArray getFroms(JSONObject config) throws JSONException {
		return getArray(config, "from", true);
	}

	private JSONArray getWheres(JSONObject config) throws JSONException {
		return getArray(config, "where", true);
	}

	/**
	 * A single object becomes a one-element array, an array is returned as is, and anything else
	 * yields an empty array; when optional is false, a missing key makes get throw JSONException,
	 * so "parameter" is required.
	 */
	private JSONArray getArray(JSONObject config, String name,
			boolean optional) throws JSONException {
		Object value = optional ? config.opt(name) : config.get(name);
		if (value instanceof JSONObject) {
			JSONArray array = new JSONArray();
			array.put(value);
			return array;
		}
		else if (value instanceof JSONArray) {
			return (JSONArray)value;
		}
		return new JSONArray();
	}
}
