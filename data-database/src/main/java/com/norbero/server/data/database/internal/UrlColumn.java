/*
 * A column whose SQL formula builds a display string of link text followed by the URL between
 * HTML-escaped angle brackets, using nested JDBC {fn concat} escapes.
 */
package com.norbero.server.data.database.internal;

public class UrlColumn extends Column
{
	String text;
	String textColumn;
	
	UrlColumn(String name, String label, String column, String format, Column.Source source) {
		super(name, label, column, format, source);
	}
	
	@Override
	public String makeFormula() {
		String formula;
		// The text comes from textColumn first, then from the fixed text, and otherwise from the
		// URL column itself; for example, textColumn title and column link yield the title value,
		// then &lt;, the link value and &gt;.
		if (textColumn != null) {
			formula = concat(textColumn, "'&lt;'");
			formula = concat(formula, column);
			formula = concat(formula, "'&gt;'");
		}
		else if (text != null) {
			formula = concat("'" + text + "&lt;'", column);
			formula = concat(formula, "'&gt;'");
		}
		else {
			formula = concat(column, "'&lt;'");
			formula = concat(formula, column);
			formula = concat(formula, "'&gt;'");
		}

		return formula;
	}
	
	private String concat(String s1, String s2) {
		return "{fn concat(" + s1 + ", " + s2 + ")}";
	}

}
