/*
 * Holds an ORDER BY column position with an optional direction, so (2, "desc") renders as "2 desc"
 * and (2) renders as "2".
 */
package com.norbero.server.data.database.internal;

class SqlOrderBy
{
	Integer column;
	String dir;
	
	SqlOrderBy(Integer column, String dir) {
		this.column = column;
		this.dir = dir;
	}

	SqlOrderBy(Integer column) {
		this.column = column;
		this.dir = null;
	}

	@Override
	public String toString() {
		if (dir == null) {
			return column.toString();
		}
		return column + " " + dir;
	}

}
