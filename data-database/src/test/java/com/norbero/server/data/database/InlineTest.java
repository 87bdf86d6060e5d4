/*
 * Exercises the inline data definition both directly and over HTTP. A single Osgi server is
 * started for the whole class, a "zones" definition with four rows is published as configuration,
 * and the IDataGenerator registered for it is kept in a static field. The tests then call that
 * generator with Osgi.ctx contexts, or call the servlet through osgi.get, whose answers read
 * "STATUS BODY". The later tests add configurations with other ids to the same shared framework,
 * and deleted removes its own again.
 */
package com.norbero.server.data.database;

import static com.norbero.server.data.IDataContext.SortDirection.ASC;
import static com.norbero.server.data.IDataContext.SortDirection.DESC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norbero.server.data.DataGenerationException;
import com.norbero.server.data.IDataDefinitionFactory;
import com.norbero.server.data.IDataGenerator;
import com.norbero.server.data.IDataResult;
import com.norbero.server.data.IMetaData;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.cm.Configuration;

public class InlineTest
{
	static Osgi osgi;
	static IDataGenerator zones;

	@BeforeClass
	public static void start() throws Exception
	{
		osgi = new Osgi();
		// The cells are all strings, and 'null' stands in R2's name and in R10's area. The tests
		// expect those cells to come back as null values ("R10,Red ten,null") and to be left out
		// of the JSON rows (R2 has no name).
		osgi.config("datadefinition", "{'id':'zones','inlinedataconnection':{'parameter':[{'name':'code','label':'Code','type':'string'},"
			+ "{'name':'name','label':'Name','type':'string'},{'name':'area','label':'Area','type':'int'}],'row':["
			+ "{'cell':['R1','Red one','10']},{'cell':['R2','null','20']},{'cell':['B1','Blue one','5']},{'cell':['R10','Red ten','null']}]}}");
		// service polls for up to 5 s, because the generator only appears once ConfigAdmin has
		// delivered the configuration.
		zones = (IDataGenerator)osgi.service(IDataGenerator.class, "zones");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		osgi.stop();
	}

	/** Jobs 12 and 16: the inline definition over HTTP. */
	@Test
	public void http() throws Exception
	{
		// The answer itself is the assertion message, so a failure shows what the servlet actually
		// sent.
		assertTrue(osgi.get("cmd", "metadata"), osgi.get("cmd", "metadata").matches("200 .*\"dataDefinitions\":\\[.*\\{\"name\":\"zones\"}.*"));
		// 12 and 4 are the java.sql.Types codes for VARCHAR and INTEGER, one code for each
		// declared parameter type.
		assertTrue(json("[{'typeName':'string','label':'Code','id':'code','type':12},{'typeName':'string','label':'Name','id':'name','type':12},"
			+ "{'typeName':'int','label':'Area','id':'area','type':4}]", osgi.get("cmd", "metadata", "dataDefinition", "zones")));
		// substring(4) drops the "200 " prefix. The filter R% keeps R1, R2 and R10, in definition
		// order.
		JSONObject execute = new JSONObject(osgi.get("cmd", "execute", "dataDefinition", "zones", "parameters", "[{'name':'code','value':'R%'}]").substring(4));
		// "200 " is put back because json() only accepts answers with that prefix. Null cells are
		// missing from their objects rather than given as null.
		assertTrue(json("[{'area':10,'code':'R1','name':'Red one'},{'area':20,'code':'R2'},{'code':'R10','name':'Red ten'}]", "200 " + execute.get("data")));
		assertEquals(3, execute.getJSONArray("metadata").length());
	}

	static boolean json(String expected, String answer)
	{
		// JSONArray.similar compares the elements in order, but it ignores key order inside each
		// object.
		return answer.startsWith("200 ") && new JSONArray(expected).similar(new JSONArray(answer.substring(4)));
	}

	/** The servlet's rules: row limit, _id taken out of the filters, error answers. */
	@Test
	public void servletRules() throws Exception
	{
		// Rows are counted by occurrences of "code": in the body. The split yields one more piece
		// than there are occurrences, because the key is never the last text of the body.
		assertEquals(2, osgi.get("cmd", "execute", "dataDefinition", "zones", "maxRows", "2").split("\"code\":").length - 1);
		// maxRows 0 returns all four rows, so zero means no limit.
		assertEquals(4, osgi.get("cmd", "execute", "dataDefinition", "zones", "maxRows", "0").split("\"code\":").length - 1);
		// The _id pair is dropped and only the code filter remains, so B1 appears exactly once.
		assertEquals(1, osgi.get("cmd", "execute", "dataDefinition", "zones", "parameters", "[{'name':'_id','value':'9'},{'name':'code','value':'B1'}]").split("\"code\":\"B1\"").length - 1);
		assertEquals("400 Command not included in request", osgi.get("dataDefinition", "zones"));
		assertEquals("400 Data definition not included in execute request", osgi.get("cmd", "execute"));
		// An unknown definition is reported with status 200 and a text message, not with an HTTP
		// error.
		assertEquals("200 Data definition nowhere not found", osgi.get("cmd", "execute", "dataDefinition", "nowhere"));
		assertEquals("200 Data definition nowhere not found", osgi.get("cmd", "metadata", "dataDefinition", "nowhere"));
		// A parameters array whose elements are not objects makes the request invalid.
		assertEquals("200 Data definition zones is invalid", osgi.get("cmd", "execute", "dataDefinition", "zones", "parameters", "[1]"));
	}

	/** Job 12 and 11: filter, sort, narrow, start and limit, null cells, count and metadata. */
	@Test
	public void inlineRules() throws Exception
	{
		// R2 is excluded because its name is null. R1 and R10 both match "Red %".
		assertEquals("R1,Red one,10;R10,Red ten,null", Osgi.rows(zones.generate(Osgi.ctx("name", "Red %"))));
		assertEquals("B1,Blue one,5", Osgi.rows(zones.generate(Osgi.ctx("code", "B%", "area", "5"))));
		// "%" matches any text but not a null cell, so the count is 3 of 4.
		assertEquals(3, zones.count(Osgi.ctx("name", "%")));
		assertEquals(0, zones.count(Osgi.ctx("code", "X%")));
		// The leading space prevents the match, so values are not trimmed.
		assertEquals(0, zones.count(Osgi.ctx("name", " Red one")));
		// This is a descending string sort: "R2" > "R10" because '2' > '1', and "R10" > "R1"
		// because it is longer with the same prefix.
		assertEquals("R2;R10;R1;B1", Osgi.rows(zones.generate(Osgi.ctx().sort("code", DESC).attributes("code"))));
		// Sorting by "3" orders the rows by area: 5, 10, 20. R10 has a null area and is removed
		// wherever it lands, so the test does not fix where a null sorts.
		assertEquals("B1;R1;R2", Osgi.rows(zones.generate(Osgi.ctx().sort("3", ASC).attributes("code"))).replaceAll("R10;|;R10", ""));
		// rows(1, 2) skips the first row (R1) and takes two. The columns come back in the
		// requested order, area first.
		IDataResult narrowed = zones.generate(Osgi.ctx().attributes("area", "code").rows(1, 2));
		assertEquals("area", narrowed.getMetaData().getAttribute(0).getId());
		assertEquals("20,R2;5,B1", Osgi.rows(narrowed));
		IMetaData metadata = zones.metadata(false);
		assertEquals(3, metadata.getAttributeCount());
	}

	/** Job 13: a definition of another format is made by the factory registered for it. */
	@Test
	public void otherFormat() throws Exception
	{
		IDataGenerator made = new IDataGenerator()
		{
			public int count(com.norbero.server.data.IDataContext c) { return 7; }
			public IDataResult generate(com.norbero.server.data.IDataContext c) throws DataGenerationException { throw new DataGenerationException("down"); }
			public IMetaData metadata(boolean k) { return null; }
		};
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("format", "csv");
		// The factory returns the prepared generator only when its JSON has n == 1. The
		// configuration puts {'n':1} under the 'csv' key, so the test expects the factory
		// registered for format csv to receive that object.
		osgi.context.registerService(IDataDefinitionFactory.class.getName(), (IDataDefinitionFactory)(id, json) -> json.getInt("n") == 1 ? made : null, properties);
		osgi.config("datadefinition", "{'id':'other','csv':{'n':1}}");
		assertSame(made, osgi.service(IDataGenerator.class, "other"));
		// The generator's generate throws DataGenerationException, and the servlet turns that into
		// this 200 answer.
		assertEquals("200 Data definition other is not currently available", osgi.get("cmd", "execute", "dataDefinition", "other"));
	}

	/** Job 17: deleting a configuration removes its definition. */
	@Test
	public void deleted() throws Exception
	{
		Configuration config = osgi.config("datadefinition", "{'id':'gone','inlinedataconnection':{'parameter':{'name':'a','label':'A','type':'int'},'row':{'cell':'1'}}}");
		// Here parameter and row are single objects rather than arrays, and the cell is a bare
		// string.
		assertNotNull(osgi.service(IDataGenerator.class, "gone"));
		config.delete();
		// gone polls because removal also arrives through ConfigAdmin.
		assertTrue(osgi.gone(IDataGenerator.class, "(id=gone)"));
		assertEquals("200 Data definition gone not found", osgi.get("cmd", "metadata", "dataDefinition", "gone"));
	}
}
