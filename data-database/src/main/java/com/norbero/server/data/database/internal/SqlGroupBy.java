/*
 * Holds a GROUP BY term, either a column position or an expression, rendered unchanged.
 */
package com.norbero.server.data.database.internal;

class SqlGroupBy
{
	Object column;
	
	SqlGroupBy(Integer column) {
		this.column = column;
	}

	SqlGroupBy(String column) {
		this.column = column;
	}

	@Override
	public String toString() {
		return column.toString();
	}

}
