/*
 * Holds one select-list expression with an optional alias.
 */
package com.norbero.server.data.database.internal;

class SqlColumn
{
	String formula;
	String alias;
	
	SqlColumn(String formula, String alias) {
		this.formula = formula;
		this.alias = alias;
	}

	SqlColumn(String formula) {
		this.formula = formula;
		this.alias = null;
	}

	@Override
	public String toString() {
		// An alias equal to the formula, ignoring case, is dropped: ("name", "NAME") gives name,
		// while ("count(*)", "total") gives count(*) as total.
		if (alias == null || alias.equalsIgnoreCase(formula)) {
			return formula;
		}
		return formula + " as " + alias;
	}

}
