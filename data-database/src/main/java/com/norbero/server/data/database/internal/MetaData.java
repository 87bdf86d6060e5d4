/*
 * Describes the attributes of a database-backed result as attribute objects built from its
 * columns. The constructor sizes the attribute array from the non-key columns plus an optional key
 * slot. It then fills the array in column order. The key column is named "_id", URL columns get
 * the type name "url", and other JDBC types are mapped to output type names through getType. The
 * array is not replaced after construction and is read through a bounds-checked accessor.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.IAttribute;
import com.norbero.server.data.IMetaData;

import java.io.Serializable;
import java.sql.Types;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metadata for this dataset.
 */
class MetaData implements IMetaData, Serializable {

	/**
	 * Internal logger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(MetaData.class);
	
	/**
	 * Generated serial version id.
	 */
	private static final long serialVersionUID = -961829319661587679L;
	
	/**
	 * An array of attributes making up this metadata.
	 */
	final IAttribute[] attributes;
	
	/**
	 * Constructor.
	 * @param columns the columns in the table.
	 */
	MetaData(Collection<Column> columns, boolean includeKey) {
		// Converts the collection to an array and delegates, so both constructors share one path.
		this(columns.toArray(new Column[columns.size()]), includeKey);
	}

	/**
	 * Constructor.
	 * @param columns the columns in the table.
	 */
	MetaData(Column[] columns, boolean includeKey) {

		// Example: columns ID, A and B give count 1 + 2 = 3 with includeKey, or 2 without it.
		int count = includeKey ? 1 : 0;
		boolean haveKey = false;
		for (Column column : columns) {
			if(column.source == Column.Source.ID) {
				haveKey = true;
			} else {
				count++;
			}			
		}
		
		// Asking for the key when no column has source ID would leave an unfilled slot. So the key
		// slot is dropped, and the request is logged as an error.
		if(includeKey && !haveKey) {
			LOG.error("Key was asked to be included by no key was returned from the data definition");
			includeKey = false;
			count--;
		}

		this.attributes = new IAttribute[count];
		
		int a = 0;
		for (int i = 0; i < columns.length; i++) {
			Column column = columns[i];
			if(column.source == Column.Source.ID) {
				if(includeKey) {
					// Within this branch the key attribute is exposed under the fixed id "_id",
					// whatever the column's own name.
					attributes[a++] = new Attribute("_id", column.label, column.type, this.getType(column.type, column.format));
				}
			} else if(column.source == Column.Source.URL) {
				attributes[a++] = new Attribute(column.name, column.label, column.type, "url");
			} else {
				attributes[a++] = new Attribute(column.name, column.label, column.type, this.getType(column.type, column.format));
			}
		}	
	}
	
	/**
	 * Maps the column type to the output type.
	 * @param type the column type.
	 * @param format the date format.
	 */
	private String getType(int type, String format) {

		// Groups JDBC types into string, int, float and boolean names. Date and time types return
		// the column's format instead, so their type name is whatever format the column carries.
		switch (type) {
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
				return "string";
			case Types.BIT:
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.BINARY:
			case Types.INTEGER:
			case Types.SMALLINT:
				return "int";
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				return "float";
			case Types.BOOLEAN:
				return "boolean";
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				return format;
			case Types.NULL:
				return "null";
		}
		// Any other type, such as BLOB, is logged and reported as "unknown".
		LOG.warn("Unsupported db type column {}", type);
		return "unknown" ;

	}

    @Override
	public IAttribute getAttribute(int index) {
		// Out-of-range indexes return null rather than throwing.
		if((index >= 0) && (index < attributes.length)) {
			return attributes[index];
		}
		return null;
    }

	@Override
	public int getAttributeCount() {
		return attributes.length;
	}

}
