/*
 * Each builder's statements are rendered with processSql against the metadata of an in-memory H2
 * connection. Every callback is one batch, printed as "SQL [parameters][types]", and the batches
 * are joined by newlines. factory() uses a fixed table with key ID and the columns NAME, LEN and
 * URL, and the tests add extra JSON in front.
 */
package com.norbero.server.data.database.internal;

import static com.norbero.server.data.IDataContext.SortDirection.DESC;
import static com.norbero.server.data.database.Osgi.ctx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbero.server.data.IDataContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The SQL builders' rules: statement text, parameters and their types, batches and the 1=0 cases. */
public class SqlRulesTest
{
	static String text(ISqlBuilder builder) throws Exception
	{
		StringBuilder b = new StringBuilder();
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:rules"))
		{
			builder.processSql(c.getMetaData(), r -> b.append(b.length() > 0 ? "\n" : "").append(r.getSql()).append(' ').append(r.getParameters()).append(r.getTypes()));
		}
		return b.toString();
	}

	static ISqlBuilderFactory factory(String extra) throws Exception
	{
		ISqlBuilderFactory f = new SqlBuilderFactory(new JSONObject("{'table':'ROADS R','key':'ID','prefix':'DISTINCT'," + extra
			+ "'parameter':[{'column':'NAME'},{'column':'LEN'},{'column':'URL','type':'url','text':'go'}]}"));
		// The types follow the key and then the parameters: ID INTEGER(4), NAME VARCHAR(12), LEN
		// DOUBLE(8), URL VARCHAR.
		f.setColumnTypes(new int[] {Types.INTEGER, Types.VARCHAR, Types.DOUBLE, Types.VARCHAR});
		return f;
	}

	@Test
	public void statements() throws Exception
	{
		ISqlBuilderFactory f = factory("'where':{'clause':'R.LEN>0'},");
		// "^>5<10" becomes a range with two parameters. The url and "nothing" filters add no
		// condition. Sorting by name gives ORDER BY 2, because R.ID is column 1.
		IDataContext c = ctx("name", "A%", "len", "^>5<10", "url", "x", "nothing", "1").ids("1", "2").sort("name", DESC);
		assertEquals("SELECT DISTINCT R.ID,NAME,LEN,{fn concat({fn concat('go&lt;', URL)}, '&gt;')} as url FROM ROADS R WHERE (R.LEN>0) AND (NAME LIKE ?) "
			+ "AND (LEN > ? AND LEN < ?) AND (R.ID IN (?,?)) ORDER BY 2 DESC [A%, 5, 10, 1, 2][12, 8, 8, 4, 4]", text(f.createGenerate(c)));
		// "_null_" becomes IS NULL, a single id uses = instead of IN, and key(false) drops R.ID
		// from the inner select.
		assertEquals("SELECT COUNT(1) FROM (SELECT DISTINCT NAME,LEN FROM ROADS R WHERE (R.LEN>0) AND (NAME LIKE ?) AND (LEN IS NULL) AND (R.ID=?)) [%b, 3][12, 4]",
			text(f.createCount(ctx("name", "%b", "len", "_null_", "url", "%").ids("3").attributes("name", "len").key(false))));
		// An empty id list gives 1=0, and "^<>3" becomes <> with one parameter.
		assertEquals("SELECT DISTINCT R.ID,LEN FROM ROADS R WHERE (R.LEN>0) AND (LEN <> ?) AND (1=0) [3][8]", text(f.createGenerate(ctx("len", "^<>3").ids().attributes("len"))));
		// The metadata statement has no parameters, so both lists print as null.
		assertEquals("SELECT R.ID,NAME,LEN,{fn concat({fn concat('go&lt;', URL)}, '&gt;')} FROM ROADS R WHERE (1=0) nullnull", text(factory("").createMetadata()));
	}

	@Test
	public void batchesAndKeyTables() throws Exception
	{
		List<Object> ids = new ArrayList<Object>();
		for (int i = 0; i < 600; i++)
			ids.add(Integer.toString(i));
		// 600 ids are sent in two batches, 500 and 100. Inside a batch the ids are spread over
		// several IN lists joined by OR.
		String[] batches = text(factory("").createGenerate(ctx().ids(ids.toArray()))).split("\n");
		assertEquals(2, batches.length);
		assertEquals(500, batches[0].split("\\?").length - 1);
		assertTrue(batches[0].contains("?) OR R.ID IN (?"));
		assertEquals(100, batches[1].split("\\?").length - 1);
		ISqlBuilderFactory keyed = factory("'keytable':'KEYS','usercolumn':'USERID',");
		// With a key table, the rows are joined to KEYS on ID and limited by a single VARCHAR user
		// parameter, with no IN list of ids.
		assertTrue(text(keyed.createGenerate(ctx().ids("1"))).matches("SELECT DISTINCT R\\.ID,.* FROM ROADS R,KEYS WHERE \\(R\\.ID=KEYS\\.ID\\) AND \\(KEYS\\.USERID=\\?\\) \\[\\w+\\]\\[12\\]"));
		assertTrue(text(keyed.createCount(ctx().ids())).endsWith("FROM ROADS R WHERE (1=0)) nullnull"));
	}
}
