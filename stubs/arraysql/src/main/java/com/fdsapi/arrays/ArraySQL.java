/*
 * Stand-in for the ArraySQL library (com.fdsapi.arrays), which no registry serves: runs the SQL
 * that data-database writes over an Object[][] whose columns are named by a header. Forms:
 * "select * | col, ... from array", "where col OP value [and ...]" with OP one of like (% matches
 * any text), <, >, <=, >=, <>, = and a value quoted ('a b') or bare (R%, >5), and
 * "order by col [desc], ...". Null cells match no condition and sort first.
 */
package com.fdsapi.arrays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArraySQL
{
	private static final Pattern TOKEN = Pattern.compile("'((?:[^']|'')*)'|<=|>=|<>|[<>=,]|[^\\s,<>=']+");

	private final String[] header;
	private final List<String> tokens = new ArrayList<String>();
	private final List<Boolean> quoted = new ArrayList<Boolean>();
	private int pos;

	public ArraySQL(String[] header, String sql)
	{
		this.header = header;
		Matcher m = TOKEN.matcher(sql);
		while (m.find())
		{
			quoted.add(m.group(1) != null);
			tokens.add(m.group(1) != null ? m.group(1).replace("''", "'") : m.group());
		}
	}

	/**
	 * @param data the rows, one array of cells per row in header order
	 * @return the selected rows, never null
	 */
	public Object[][] execute(Object[][] data)
	{
		pos = 0;
		expect("select");
		List<Integer> select = new ArrayList<Integer>();
		if ("*".equals(peek()))
			pos++;
		else
			do
				select.add(column(next()));
			while (accept(","));
		expect("from");
		next();
		List<Object[]> rows = new ArrayList<Object[]>(Arrays.asList(data));
		if (accept("where"))
			do
			{
				final int col = column(next());
				final String op = next().toLowerCase();
				final boolean q = quoted.get(pos);
				final String value = next();
				for (Iterator<Object[]> i = rows.iterator(); i.hasNext();)
					if (!matches(i.next()[col], op, value, q))
						i.remove();
			}
			while (accept("and"));
		if (accept("order"))
		{
			expect("by");
			final List<Integer> columns = new ArrayList<Integer>();
			final List<Boolean> descending = new ArrayList<Boolean>();
			do
			{
				columns.add(column(next()));
				boolean desc = accept("desc");
				if (!desc)
					accept("asc");
				descending.add(desc);
			}
			while (accept(","));
			Collections.sort(rows, new Comparator<Object[]>()
			{
				public int compare(Object[] a, Object[] b)
				{
					for (int i = 0; i < columns.size(); i++)
					{
						int c = ArraySQL.compare(a[columns.get(i)], b[columns.get(i)]);
						if (c != 0)
							return descending.get(i) ? -c : c;
					}
					return 0;
				}
			});
		}
		if (pos < tokens.size())
			throw new IllegalArgumentException("Unexpected " + tokens.get(pos));
		Object[][] result = new Object[rows.size()][];
		for (int i = 0; i < result.length; i++)
		{
			Object[] row = rows.get(i);
			if (select.isEmpty())
				result[i] = row;
			else
			{
				result[i] = new Object[select.size()];
				for (int j = 0; j < select.size(); j++)
					result[i][j] = row[select.get(j)];
			}
		}
		return result;
	}

	private static boolean matches(Object cell, String op, String value, boolean quoted)
	{
		if (cell == null)
			return false;
		if ("like".equals(op))
		{
			StringBuilder regex = new StringBuilder();
			String[] parts = value.split("%", -1);
			for (int i = 0; i < parts.length; i++)
				regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
			return cell.toString().matches(regex.toString());
		}
		int c = compare(cell, cell instanceof Number && !quoted ? number(value) : value);
		switch (op)
		{
			case "=": return c == 0;
			case "<>": return c != 0;
			case "<": return c < 0;
			case ">": return c > 0;
			case "<=": return c <= 0;
			case ">=": return c >= 0;
			default: throw new IllegalArgumentException("Unknown operator " + op);
		}
	}

	private static Object number(String value)
	{
		try
		{
			return Double.valueOf(value);
		}
		catch (NumberFormatException e)
		{
			return value;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b)
	{
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number)a).doubleValue(), ((Number)b).doubleValue());
		if (a instanceof Comparable && a.getClass() == b.getClass())
			return ((Comparable)a).compareTo(b);
		return a.toString().compareTo(b.toString());
	}

	private int column(String name)
	{
		for (int i = 0; i < header.length; i++)
			if (header[i].equalsIgnoreCase(name))
				return i;
		throw new IllegalArgumentException("Unknown column " + name);
	}

	private String peek()
	{
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private String next()
	{
		if (pos >= tokens.size())
			throw new IllegalArgumentException("Unexpected end of sql");
		return tokens.get(pos++);
	}

	private boolean accept(String keyword)
	{
		if (keyword.equalsIgnoreCase(peek()) && !quoted.get(pos))
		{
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String keyword)
	{
		if (!accept(keyword))
			throw new IllegalArgumentException("Expected " + keyword + " at " + peek());
	}
}
