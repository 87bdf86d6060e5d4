/*
 * Integration test that builds an in-memory H2 database, registers data source services and
 * configurations through the Osgi helper, and checks the data definitions, counts, caches and
 * reports built from them. start creates and fills the tables over a direct connection, registers
 * the "main" data source and two cache configurations, then one data definition per case. Each
 * test fetches generator services by id through dd and compares rows rendered by rows. The tests
 * share the database, the invalidation counter and the last connection handed out, so any test
 * that changes data restores it before it returns.
 */
package com.norbero.server.data.database;

import static com.norbero.server.data.IDataContext.SortDirection.ASC;
import static com.norbero.server.data.IDataContext.SortDirection.DESC;
import static com.norbero.server.data.database.Osgi.ctx;
import static com.norbero.server.data.database.Osgi.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbero.server.acl.IAcl;
import com.norbero.server.data.DataGenerationException;
import com.norbero.server.data.IDataGenerator;
import com.norbero.server.data.IDataProvider;
import com.norbero.server.data.IDataResult;
import com.norbero.server.data.IMetaData;
import com.norbero.server.datasource.IDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class DatabaseTest
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * every connection the data source opens sees the same tables.
	 */
	static final String URL = "jdbc:h2:mem:roads;DB_CLOSE_DELAY=-1";
	static Osgi osgi;
	/**
	 * db serves setup and direct SQL for the whole class; last is the connection most recently
	 * handed out by a registered data source, which generate closes under an open result.
	 */
	static Connection db, last;
	/**
	 * Counts invalidateConnection calls across every registered data source; count compares it
	 * before and after failing queries.
	 */
	static int invalidated;
	/**
	 * Kept so caches can update the named cache configuration and watch the dependent cache
	 * change.
	 */
	static Configuration small;

	@BeforeClass
	public static void start() throws Exception
	{
		db = DriverManager.getConnection(URL);
		// Row 4 has a NULL name, and rows 2 and 4 have NULL URLs. NUMS holds IDs 1 to 600 with N =
		// 2 × ID. PADS keys are padded to four characters, one on the left and one on the right.
		// KEYS starts empty and serves as the key table of "keyed".
		sql("CREATE TABLE ROADS(ID INT PRIMARY KEY, NAME VARCHAR(10), LEN DOUBLE, KIND INT, URL VARCHAR(20));"
			+ "INSERT INTO ROADS VALUES(1,'A1',5,1,'http://a'),(2,'A2',7.5,1,NULL),(3,'B1',12,2,'http://b'),(4,NULL,20,2,NULL);"
			+ "CREATE TABLE KINDS(ID INT, LABEL VARCHAR(10)); INSERT INTO KINDS VALUES(1,'main'),(2,'side');"
			+ "CREATE TABLE KEYS(USERID VARCHAR(20), ID INT); CREATE TABLE NUMS AS SELECT X ID, X*2 N FROM SYSTEM_RANGE(1,600);"
			+ "CREATE TABLE PADS(K VARCHAR(4) PRIMARY KEY, V VARCHAR(10)); INSERT INTO PADS VALUES('  42','left'),('7   ','right')");
		osgi = new Osgi();
		dataSource("main");
		// Default cache configuration; caches expects the cache of "dflt", which names no cache,
		// to hold at most 5 entries on the heap.
		osgi.config("cache", "{'maxElementsInMemory':5}");
		small = osgi.config("cache", "{'id':'small','maxElementsInMemory':3,'timeToLiveSeconds':60}");
		// Appended to a definition so its cache is disabled; caches relies on this when "roads"
		// returns the updated name Z.
		String off = ",'options':{'cache':{'disable':true}}";
		// Each fragment closes the datasourcedataconnection object that define opens, then may add
		// siblings such as acl; define closes the outer object.
		define("roads", "'table':'ROADS','key':'ID','parameter':[{'column':'NAME'},{'column':'LEN'},{'column':'KIND'},{'column':'URL'}]" + off + "},'acl':{'grant':['admin']}");
		define("kinds", "'table':'ROADS','prefix':'DISTINCT','from':{'table':'KINDS'},'where':{'clause':'KINDS.ID=ROADS.KIND'},'parameter':{'column':'KINDS.LABEL','name':'label'}}");
		// maxrows 3 cuts the four ROADS rows to three. The url type pairs URL with the text column
		// NAME.
		define("urls", "'table':'ROADS','key':'ID','parameter':{'column':'URL','type':'url','textcolumn':'NAME'},'options':{'maxrows':3,'cache':{'disable':true}}}");
		define("nums", "'table':'NUMS','key':'ID','parameter':{'column':'N'}" + off + "}");
		define("keyed", "'table':'ROADS','key':'ID','keytable':'KEYS','usercolumn':'USERID','parameter':{'column':'NAME'}" + off + "}");
		define("cached", "'table':'ROADS','key':'ID','parameter':{'column':'NAME'},'options':{'cache':{'id':'small','maxElementsInMemory':7}}}");
		define("dflt", "'table':'ROADS','key':'ID','parameter':{'column':'NAME'}}");
		// lpad 4 turns the id "42" into "  42", the stored key. rp trims " 7" to "7" and then pads
		// it to "7   ".
		define("lp", "'table':'PADS','key':'K','parameter':{'column':'V'},'options':{'lpad':4}}");
		define("rp", "'table':'PADS','key':'K','trim':true,'parameter':{'column':'V'},'options':{'trim':true,'rpad':4}}");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		osgi.stop();
		db.close();
	}

	/**
	 * One call may run several statements separated by semicolons, as start does.
	 */
	static void sql(String sql) throws SQLException
	{
		try (Statement s = db.createStatement())
		{
			s.execute(sql);
		}
	}

	/**
	 * Every getConnection opens a fresh connection to the shared database and records it in last.
	 * invalidateConnection only counts. The registration is returned so tests can unregister it.
	 */
	static ServiceRegistration dataSource(String id)
	{
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("id", id);
		return osgi.context.registerService(IDataSource.class.getName(), new IDataSource()
		{
			public Connection getConnection() throws SQLException { return last = DriverManager.getConnection(URL); }
			public void invalidateConnection(Connection c) { invalidated++; }
		}, properties);
	}

	static void define(String id, String connection) throws Exception
	{
		osgi.config("datadefinition", "{'id':'" + id + "','datasourcedataconnection':{'datasource':'main'," + connection + "}");
	}

	static IDataGenerator dd(String id) throws Exception
	{
		return (IDataGenerator)osgi.service(IDataGenerator.class, id);
	}

	/** Job 8: waits for its data source and follows it; parameters from the table; ACL wrapped. */
	@Test
	public void waitsForDataSource() throws Exception
	{
		// No data source "later" exists yet, so after the wait no generator with id "late" may be
		// published.
		osgi.config("datadefinition", "{'id':'late','datasourcedataconnection':{'datasource':'later','table':'KINDS'},'acl':{'grant':['admin']}}");
		Thread.sleep(300);
		assertNull(osgi.context.getServiceReferences(IDataGenerator.class.getName(), "(id=late)"));
		ServiceRegistration later = dataSource("later");
		assertEquals("main;side", rows(dd("late").generate(ctx().sort("label", ASC).attributes("label"))));
		later.unregister();
		// Unregistering the data source withdraws the generator. Registering it again brings the
		// generator back with its ACL, which denies "guest".
		assertTrue(osgi.gone(IDataGenerator.class, "(id=late)"));
		later = dataSource("later");
		assertEquals(IAcl.Vote.DENY, ((IAcl)dd("late")).vote(new String[] {"guest"}));
		later.unregister();
		assertEquals(IAcl.Vote.GRANT, ((IAcl)dd("roads")).vote(new String[] {"admin"}));
	}

	/** Jobs 9 and 11: rows of a database definition. */
	@Test
	public void generate() throws Exception
	{
		IDataGenerator roads = dd("roads");
		// The key comes first by default and a NULL name renders as "null"; key(false) drops it.
		assertEquals("1,A1;2,A2;3,B1;4,null", rows(roads.generate(ctx().attributes("name"))));
		assertEquals("A1", rows(roads.generate(ctx("name", "A1").attributes("name").key(false))));
		assertEquals("1,A1;2,A2", rows(roads.generate(ctx("name", "A%").attributes("name"))));
		assertEquals("A1;B1", rows(roads.generate(ctx("name", "%1").attributes("name").key(false))));
		// "^>5<10" is a strict range: 5.0 fails the lower bound, and 12 and 20 fail the upper one,
		// leaving 7.5 (A2).
		assertEquals("A2", rows(roads.generate(ctx("len", "^>5<10").attributes("name").key(false))));
		assertEquals("B1;null", rows(roads.generate(ctx("len", "^>=12").attributes("name").key(false))));
		// Row 4 has a NULL URL yet still matches, so a lone "%" does not exclude NULLs.
		assertEquals("20.0", rows(roads.generate(ctx("name", "_null_", "url", "%").attributes("len").key(false))));
		assertEquals("B1", rows(roads.generate(ctx("url", "_notnull_", "kind", "2").attributes("name").key(false))));
		// "1.0" still matches the INT column KIND value 1.
		assertEquals("A2", rows(roads.generate(ctx("kind", "1.0", "len", "7.5").attributes("name").key(false))));
		assertEquals("3,B1", rows(roads.generate(ctx().ids(3).attributes("name"))));
		assertEquals("1,A1;3,B1", rows(roads.generate(ctx().ids("1", "3").attributes("name"))));
		// Descending by name places the NULL name last.
		assertEquals("B1;A2;A1;null", rows(roads.generate(ctx().sort("name", DESC).attributes("name").key(false))));
		assertEquals("20.0;12.0;7.5;5.0", rows(roads.generate(ctx().sort("len", DESC).attributes("len").key(false))));
		// rows(1, 2) skips one row and returns two, giving ids 2 and 3.
		assertEquals("2,A2;3,B1", rows(roads.generate(ctx().sort("1", ASC).attributes("name").rows(1, 2))));
		assertEquals("main;side", rows(dd("kinds").generate(ctx().sort("label", ASC))));
		// maxrows limits the result to three rows; the URL follows the name in escaped angle
		// brackets, and empty brackets stand for a NULL URL.
		assertEquals("1,A1&lt;http://a&gt;;2,A2&lt;&gt;;3,B1&lt;http://b&gt;", rows(dd("urls").generate(ctx())));
		List<Object> ids = new ArrayList<Object>();
		// 601 ids for 600 rows; both generate and count yield 600, so the unknown id is ignored.
		for (int i = 1; i <= 601; i++)
			ids.add(Integer.toString(i));
		assertEquals(600, rows(dd("nums").generate(ctx().ids(ids.toArray()).key(false))).split(";").length);
		assertEquals(600, dd("nums").count(ctx().ids(ids.toArray())));
		IDataResult open = roads.generate(ctx());
		// Closing the connection under an open result makes hasNext throw IllegalStateException;
		// close must still succeed afterwards.
		last.close();
		try
		{
			open.hasNext();
			fail();
		}
		catch (IllegalStateException e)
		{
			open.close();
		}
		// An empty id list yields no rows, not every row.
		assertEquals("", rows(roads.generate(ctx().ids())));
		IMetaData metadata = roads.metadata(true);
		// metadata(true) adds the _id key first. INT maps to int, DOUBLE to float and VARCHAR to
		// string.
		assertEquals("_id Id int,name Name string,len Len float,kind Kind int,url Url string", describe(metadata));
		assertEquals("name Name string", describe(roads.metadata(false)).substring(0, 16));
		// NAME appears only as the text of the url attribute, not as an attribute of its own.
		assertEquals("_id Id int,url Url url", describe(dd("urls").metadata(true)));
	}

	/**
	 * Renders each attribute as "id label type", separated by commas, for comparison with expected
	 * strings.
	 */
	static String describe(IMetaData metadata)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < metadata.getAttributeCount(); i++)
			b.append(i > 0 ? "," : "").append(metadata.getAttribute(i).getId()).append(' ').append(metadata.getAttribute(i).getLabel()).append(' ').append(metadata.getAttribute(i).getTypeName());
		return b.toString();
	}

	/** Job 10 and the key table: counts equal the rows generated, and the key table is emptied after use. */
	@Test
	public void count() throws Exception
	{
		assertEquals(4, dd("roads").count(ctx()));
		assertEquals(2, dd("roads").count(ctx("name", "A%")));
		assertEquals(2, dd("roads").count(ctx().ids("1", "3")));
		IDataGenerator keyed = dd("keyed");
		// Ids go through the KEYS table, and the missing id 9 simply yields nothing.
		assertEquals("1,A1;3,B1", rows(keyed.generate(ctx().ids("1", "3", "9").sort("1", ASC))));
		assertEquals("B1;A1", rows(keyed.generate(ctx().ids("1", "3").sort("name", DESC).key(false))));
		assertEquals(2, keyed.count(ctx().ids("1", "3", "9")));
		assertEquals(1, keyed.count(ctx("name", "A%").ids("1", "3", "9")));
		assertEquals(0, keyed.count(ctx().ids()));
		int before = invalidated;
		try
		{
			// "x" cannot match the INT column, so the query fails. Each failure, in count or in
			// generate, raises DataGenerationException and invalidates exactly one connection.
			dd("roads").count(ctx("kind", "x"));
			fail();
		}
		catch (DataGenerationException e)
		{
			assertEquals(before + 1, invalidated);
		}
		try
		{
			dd("roads").generate(ctx("kind", "x"));
			fail();
		}
		catch (DataGenerationException e)
		{
			assertEquals(before + 2, invalidated);
		}
		// KEYS must be empty again after every keyed query, including the failed ones.
		try (Statement s = db.createStatement(); java.sql.ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM KEYS"))
		{
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	/** Job 14: caches default and named with overrides; rows by id come from the cache; ids padded and trimmed. */
	@Test
	public void caches() throws Exception
	{
		// These reads run before the update, so the later reads can show results taken from the
		// cache.
		assertEquals("1,A1", rows(dd("cached").generate(ctx().ids(1))));
		assertEquals("  42,left", rows(dd("lp").generate(ctx().ids("42"))));
		assertEquals("7   ,right", rows(dd("rp").generate(ctx().ids(" 7"))));
		assertEquals("", rows(dd("cached").generate(ctx().ids("99"))));
		sql("UPDATE ROADS SET NAME='Z' WHERE ID=1; UPDATE PADS SET V='changed'; INSERT INTO ROADS VALUES(99,'new',1,1,NULL)");
		try
		{
			assertEquals("1,A1", rows(dd("cached").generate(ctx().ids("1"))));
			assertEquals("", rows(dd("cached").generate(ctx().ids(99))));
			// In the database row 1 is now named Z, which "%1" would reject, so A1 returning
			// proves rows by id come from the cache.
			assertEquals("1,A1;3,B1", rows(dd("cached").generate(ctx("name", "%1").ids("1", "3"))));
			assertEquals("  42,left", rows(dd("lp").generate(ctx().ids("  42"))));
			assertEquals("7   ,right", rows(dd("rp").generate(ctx().ids("7"))));
			// "roads" has its cache disabled, so it sees the update.
			assertEquals("1,Z", rows(dd("roads").generate(ctx().ids(1).attributes("name"))));
		}
		finally
		{
			// Restores the data the other tests expect; CASEWHEN puts back both PADS values.
			sql("UPDATE ROADS SET NAME='A1' WHERE ID=1; UPDATE PADS SET V=CASEWHEN(K='7   ','right','left'); DELETE FROM ROADS WHERE ID=99");
		}
		// The cache is named after the definition id. Its 7 comes from the definition's override
		// and its 60 from the named configuration "small".
		CacheConfiguration named = CacheManager.ALL_CACHE_MANAGERS.get(0).getCache("cached").getCacheConfiguration();
		assertEquals(7, named.getMaxEntriesLocalHeap());
		assertEquals(60, named.getTimeToLiveSeconds());
		assertEquals(5, CacheManager.ALL_CACHE_MANAGERS.get(0).getCache("dflt").getCacheConfiguration().getMaxEntriesLocalHeap());
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("type", "cache");
		properties.put("json", "{'id':'small','maxElementsInMemory':3,'timeToLiveSeconds':30}");
		small.update(properties);
		// The update replaces the cache (remove, then add), so it may be missing for a moment.
		Cache cached = null;
		// Polls up to 100 × 50 ms = 5 s for the cache to reappear with the new 30-second lifetime;
		// the definition's override of 7 must survive the replacement.
		for (int i = 0; i < 100 && (cached == null || cached.getCacheConfiguration().getTimeToLiveSeconds() != 30); i++)
		{
			Thread.sleep(50);
			cached = CacheManager.ALL_CACHE_MANAGERS.get(0).getCache("cached");
		}
		assertEquals(7, cached.getCacheConfiguration().getMaxEntriesLocalHeap());
	}

	/** Job 15: reports naming their definition or holding it inline; votes through their ACL. */
	@Test
	public void reports() throws Exception
	{
		osgi.config("data", "{'id':'report','entity':'Road','datadefinition':'roads','acl':{'grant':['admin']}}");
		// An inline definition is published as its own generator with id "__dd_rep2".
		osgi.config("data", "{'id':'rep2','datadefinition':{'datasourcedataconnection':{'datasource':'main','table':'KINDS','key':'ID','parameter':{'column':'LABEL'}}}}");
		IDataProvider report = (IDataProvider)osgi.service(IDataProvider.class, "report");
		assertEquals(2, report.count(ctx("name", "A%")));
		assertEquals("1,A1", rows(report.generate(ctx().ids(1).attributes("name"))));
		// Five attributes: _id plus the four ROADS parameters.
		assertEquals(5, report.metadata(true).getAttributeCount());
		assertEquals(IAcl.Vote.DENY, ((IAcl)osgi.service(IAcl.class, "report")).vote(new String[] {"guest"}));
		// Without an acl entry, rep2 votes UNDECIDED.
		assertEquals(IAcl.Vote.UNDECIDED, ((IAcl)osgi.service(IAcl.class, "rep2")).vote(new String[] {"admin"}));
		assertNotNull(osgi.service(IDataGenerator.class, "__dd_rep2"));
		assertEquals("2,side", rows(((IDataProvider)osgi.service(IDataProvider.class, "rep2")).generate(ctx().ids("2"))));
		// Either key order of the JSON object is accepted.
		assertTrue(osgi.get("cmd", "metadata").contains("{\"name\":\"report\",\"entity\":\"Road\"}") || osgi.get("cmd", "metadata").contains("{\"entity\":\"Road\",\"name\":\"report\"}"));
		// Between acl(false) and acl(true), no configuration with id __dd_rep2 is listed. After
		// acl(true) the generator is present again.
		osgi.acl(false);
		ConfigurationAdmin ca = (ConfigurationAdmin)osgi.service(ConfigurationAdmin.class, null);
		assertNull(ca.listConfigurations("(id=__dd_rep2)"));
		osgi.acl(true);
		assertNotNull(osgi.service(IDataGenerator.class, "__dd_rep2"));
	}
}
