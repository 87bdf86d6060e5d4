/*
 * Wraps another generator with a per-id row cache: requests that carry ids and ask for the key
 * column are answered from an in-memory array, and all others go straight to the wrapped
 * generator. For keyed requests, count and generate load the column ids once into headers. Then
 * collect gathers each id's rows from the cache, or, for misses, from the wrapped generator in
 * batches, storing those rows back. generate then filters, sorts and narrows the array with
 * ArraySQL queries over headers and returns it through a windowed result whose single row object
 * is repositioned on every call. Requested ids and returned key values pass through the same
 * normalization, so cache keys and row keys have one form.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.DataGenerationException;
import com.norbero.server.data.IDataContext;
import com.norbero.server.data.IDataGenerator;
import com.norbero.server.data.IDataResult;
import com.norbero.server.data.IDataRow;
import com.norbero.server.data.IMetaData;
import com.fdsapi.arrays.ArraySQL;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedDataDefinition implements IDataGenerator, Closeable
{
   private static final Logger LOG = LoggerFactory.getLogger(CachedDataDefinition.class);
   
   /**
    * Serves rows start through start+limit-1 of the array and stops early at its end; for example,
    * start 10 and limit 5 over 12 rows yields rows 10 and 11 only.
    */
   private static class CachedDataResult implements IDataResult
   {
      private final Object[][] data;
      private final IMetaData metadata;
      /**
       * The one row object handed out by every next call; it is repositioned, not copied, so a
       * caller must read its values before calling next again.
       */
      private final CachedDataRow row;
      
      private int index;
      private int count;
      
      CachedDataResult(Object[][] data, IMetaData metadata, int start, int limit)
      {
         this.data = data;
         this.metadata = metadata;
         index = start;
         count = limit;
         
         this.row = new CachedDataRow(data);
      }
      
      @Override
      public void close()
      {
      }

      @Override
      public IMetaData getMetaData()
      {
         return metadata;
      }

      @Override
      public boolean hasNext()
      {
         if (index < data.length && count > 0)
            return true;
         
         return false;
      }

      @Override
      public IDataRow next()
      {
         // next does no bounds check of its own; the caller must have seen hasNext return true.
         row.setIndex(index);
         index++;
         count--;
         return row;
      }

      public void remove()
      {
         throw new UnsupportedOperationException();
      }
   }
   
   /**
    * Source of blanks for lpad and rpad, which each add it once; the constructor caps both pad
    * widths at 32.
    */
   private final String SPACES = "                                ";
   /**
    * The wrapped generator, which answers every request the cache does not handle and supplies the
    * rows for cache misses.
    */
   private final IDataGenerator defer;
   
   /**
    * Loaded lazily on the first keyed request; it is volatile so that the unlocked null check sees
    * it only after headers has been filled.
    */
   private volatile IMetaData metadata;
   /**
    * Attribute ids of the key-including metadata, in column order; ArraySQL uses them as column
    * names, and sort resolves 1-based column numbers against them.
    */
   private String[] headers;
   /**
    * Null when caching is off, in which case collect fetches every id from the wrapped generator.
    */
   private Cache cache;
	private final int lpad;
	private final int rpad;
	private final boolean trim;
	
   /**
    * An explicit cacheConfig builds a new cache from its settings unless its disable flag is true,
    * with defaults such as 200 elements in memory, LRU, and 600-second live and idle times. A null
    * cacheConfig instead reuses or creates the manager's cache named id and empties it, unless the
    * system property weave.cache.default is "false".
    */
   CachedDataDefinition(CacheManager cacheManager, String id, IDataGenerator defer, JSONObject cacheConfig, JSONObject options)
   {
      this.defer = defer;
      
      metadata = null;
      
      if (cacheConfig != null)
      {
         boolean disable = cacheConfig.optBoolean("disable", false);
         if (!disable)
         {
            int maxElementsInMemory = cacheConfig.optInt("maxElementsInMemory", 200);
            String memoryStoreEvictionPolicyName = cacheConfig.optString("memoryStoreEvictionPolicy", "LRU"); 
            // Any name other than LRU, LFU or FIFO, matched case-sensitively, falls back to LRU.
            MemoryStoreEvictionPolicy memoryStoreEvictionPolicy = "LRU".equals(memoryStoreEvictionPolicyName) ? MemoryStoreEvictionPolicy.LRU : "LFU".equals(memoryStoreEvictionPolicyName) ? MemoryStoreEvictionPolicy.LFU : "FIFO".equals(memoryStoreEvictionPolicyName) ? MemoryStoreEvictionPolicy.FIFO : MemoryStoreEvictionPolicy.LRU;
            boolean overflowToDisk = cacheConfig.optBoolean("overflowToDisk", false);
            String diskStorePath = cacheConfig.optString("diskStorePath", null);
            boolean eternal = cacheConfig.optBoolean("eternal", false);
            int timeToLiveSeconds = cacheConfig.optInt("timeToLiveSeconds", 600);
            int timeToIdleSeconds = cacheConfig.optInt("timeToIdleSeconds", 600);
            boolean diskPersistent = cacheConfig.optBoolean("diskPersistent", false);
            int diskExpiryThreadIntervalSeconds = cacheConfig.optInt("diskExpiryThreadIntervalSeconds", 120);
            int maxElementsOnDisk = cacheConfig.optInt("maxElementsOnDisk", 1000);
            
            cache = new Cache(id, maxElementsInMemory, memoryStoreEvictionPolicy, overflowToDisk, diskStorePath, eternal, timeToLiveSeconds, timeToIdleSeconds, diskPersistent, diskExpiryThreadIntervalSeconds, null, null, maxElementsOnDisk);
            // addCache fails when a cache with this name already exists, so the old one is removed
            // first and the new settings take effect.
            cacheManager.removeCache(id);
            cacheManager.addCache(cache);
         }
      }
      else
      {
         String cacheDefault = System.getProperty("weave.cache.default");
         if (!"false".equals(cacheDefault))
         {
            cache = cacheManager.getCache(id);
            if (cache == null)
            {
               cacheManager.addCache(id);
               cache = cacheManager.getCache(id);
            }
            else
            {
               // A cache that already exists under this id may hold rows from an earlier instance,
               // so it is emptied.
               cache.removeAll();
            }
         }
      }

      // With no options, both pad widths stay 0 and trim stays false.
      options = options == null ? new JSONObject() : options;
      
      Object rpadOption = options.opt("rpad");
      // pad is accepted in place of rpad when rpad is absent.
      if (rpadOption == null)
         rpadOption = options.opt("pad");
      if (rpadOption != null)
      {
			// A Number is truncated to int; any other value must parse as an integer, or
			// Integer.parseInt throws NumberFormatException.
			int pad = rpadOption instanceof Number ? ((Number)rpadOption).intValue() : Integer.parseInt(rpadOption.toString());
			// Capped at 32; zero or a negative value turns padding off, because fix pads only when
			// the width is positive.
			rpad = Math.min(pad, 32);
			LOG.debug("Right Pad: {}", rpad);
      }
		else
			rpad = 0;
		
      Object lpadOption = options.opt("lpad");
      if (lpadOption != null)
      {
			int pad = lpadOption instanceof Number ? ((Number)lpadOption).intValue() : Integer.parseInt(lpadOption.toString());
			lpad = Math.min(pad, 32);
			LOG.debug("Left Pad: {}", lpad);
      }
		else
			lpad = 0;
		
      Object trimOption = options.opt("trim");
      if (trimOption != null)
      {
			// A Boolean is used as is; any other value counts as true only when its text is
			// "true", in any case.
			boolean trim = trimOption instanceof Boolean ? ((Boolean)trimOption).booleanValue() :  "true".equalsIgnoreCase(trimOption.toString());
			this.trim = trim;
			LOG.debug("Trim: {}", trim);
      }
		else
			this.trim = false;
   }
   
   @Override
   public IMetaData metadata(boolean includeKey) throws DataGenerationException, IOException
   {
      return defer.metadata(includeKey);
   }
   
   @Override
   public int count(IDataContext context) throws DataGenerationException, IOException
   {
      // The cache holds rows keyed by the id in column 0, so a request without ids or without the
      // key column is passed on unchanged.
      if (context.getIds() == null || !context.includeKey())
         return defer.count(context);

      // Double-checked loading: the outer check skips the lock once metadata is set, and the inner
      // check stops a second thread from loading it again. The lock is the class object, so all
      // instances share it.
      if (metadata == null)
      {
         synchronized (CachedDataDefinition.class)
         {
            if (metadata == null)
            {
               IMetaData loaded = defer.metadata(true);
               headers = new String[loaded.getAttributeCount()];
               for (int i = 0; i < loaded.getAttributeCount(); i++)
               {
                  headers[i] = loaded.getAttribute(i).getId();
               }
               // Assigned last, so a thread that sees a non-null metadata also sees the filled
               // headers.
               metadata = loaded;
            }
         }
      }
      
      Object[][] data = collect(context);
      
      // count applies only the filter step, because sorting and narrowing do not change the number
      // of rows.
      if (context.getFilterAttribute() != null && context.getFilterAttribute().length > 0 && data.length > 0)
      {
         data = filter(context, data);
         
         // A null from ArraySQL is treated as no matching rows.
         if (data == null)
            data = new Object[0][metadata.getAttributeCount()];
      }
      
      return data.length;
   }
   
   @Override
   public IDataResult generate(IDataContext context) throws DataGenerationException, IOException
   {
      if (context.getIds() == null || !context.includeKey())
         return defer.generate(context);

      if (metadata == null)
      {
         synchronized (CachedDataDefinition.class)
         {
            if (metadata == null)
            {
               IMetaData loaded = defer.metadata(true);
               headers = new String[loaded.getAttributeCount()];
               for (int i = 0; i < loaded.getAttributeCount(); i++)
               {
                  headers[i] = loaded.getAttribute(i).getId();
               }
               metadata = loaded;
            }
         }
      }
      
      Object[][] data = collect(context);

      // Filter, sort and narrow run in this order over the full column set, because sort resolves
      // column numbers and names against headers, which no longer match the array once it has been
      // narrowed.
      if (context.getFilterAttribute() != null && context.getFilterAttribute().length > 0 && data.length > 0)
      {
         data = filter(context, data);

         if (data == null)
            data = new Object[0][metadata.getAttributeCount()];
      }
      
      if (context.getSortAttribute() != null && context.getSortAttribute().length > 0 && data.length > 0)
      {
         data = sort(context, data);

         if (data == null)
            data = new Object[0][metadata.getAttributeCount()];
      }
      
      if (context.getAttributes() != null && context.getAttributes().length > 0 && data.length > 0)
      {
         data = narrow(context, data);

         if (data == null)
            data = new Object[0][metadata.getAttributeCount()];
      }
      
      // Paging is applied last, through the result's start row and row count.
      return new CachedDataResult(data, metadata, context.getStartRow(), context.getRowCount());
   }

   /**
    * Builds a query such as select name, price from array from the requested attribute names, and
    * runs it over data with headers as the column names.
    */
   private Object[][] narrow(IDataContext context, Object[][] data)
   {
      StringBuilder sql = new StringBuilder("select ");

      String[] atts = context.getAttributes();

      boolean first = true;
      for (int i = 0; i < atts.length; i++)
      {
         if (first)
            first = false;
         else
            sql.append(", ");
         
         sql.append(atts[i]);
      }

      sql.append(" from array");
      
      ArraySQL asql = new ArraySQL(headers, sql.toString());
      
      return asql.execute(data);
   }

   /**
    * Joins one condition per filter attribute with and, pairing attribute i with value i. A value
    * longer than two characters that starts with ^< or ^> becomes a comparison without the caret.
    * Any other value becomes a like pattern with single quotes doubled, so O'Neil gives name like
    * 'O''Neil'.
    */
   private Object[][] filter(IDataContext context, Object[][] data)
   {
      StringBuilder sql = new StringBuilder("select * from array where ");

      String[] atts = context.getFilterAttribute();
      String[] vals = context.getFilterValue();

      boolean first = true;
      for (int i = 0; i < atts.length; i++)
      {
         if (first)
            first = false;
         else
            sql.append(" and ");

         String val = vals[i].toString();
         if ((val.startsWith("^<") || val.startsWith("^>")) && val.length() > 2)
         {
            val = val.substring(1);
            appendRangeSql(sql, atts[i], val);
         }
         else
         {
            sql.append(atts[i]).append(" like '").append(val.replace("'", "''")).append("'");
         }
      }

      ArraySQL asql = new ArraySQL(headers, sql.toString());

      return asql.execute(data);
   }

   /**
    * Splits a comparison that holds a second operator into two conditions. The search for < or >
    * starts at index 1, and only a hit past index 1 counts, so a leading two-character operator
    * such as <= or <> stays whole. Example: with att price, val >10<20 finds < at index 3 and
    * gives price >10 and price <20, while val >=5 finds no split and gives price >=5.
    */
   private void appendRangeSql(StringBuilder sql, String att, String val)
   {
      int idxlt = val.indexOf('<', 1);
      int idxgt = val.indexOf('>', 1);
      if (idxlt > 1 || idxgt > 1)
      {
         int idx = idxlt > 1 ? idxlt : idxgt;
         String left = val.substring(0, idx);
         String right = val.substring(idx);
         sql.append(att).append(' ').append(left.trim()).append(" and ").append(att).append(' ').append(right.trim());
      }
      else
      {
         sql.append(att).append(' ').append(val);
      }
   }

   /**
    * Builds an order by clause from the sort attributes, pairing each with the direction at the
    * same index, and adds desc only for DESC. An attribute that parses as an integer is a 1-based
    * column number, so 2 becomes headers[1]; anything else is used as a column name.
    */
   private Object[][] sort(IDataContext context, Object[][] data)
   {
      StringBuilder sql = new StringBuilder("select * from array order by ");

      String[] sorts = context.getSortAttribute();
      IDataContext.SortDirection[] dirs = context.getSortDirection();

      boolean first = true;
      for (int i = 0; i < sorts.length; i++)
      {
         String sort = sorts[i];
         IDataContext.SortDirection dir = dirs[i];

         if (first)
            first = false;
         else
            sql.append(",");

         try
         {
            int col = Integer.parseInt(sort);
            sql.append(headers[col - 1]);
         }
         catch (NumberFormatException e)
         {
            sql.append(sort);
         }

         if (dir == IDataContext.SortDirection.DESC)
            sql.append(" desc");
      }

      ArraySQL asql = new ArraySQL(headers, sql.toString());
      
      return asql.execute(data);
   }

   
   /**
    * Returns the rows for every id in the context after normalizing each id: a Number becomes its
    * long value in decimal, so 7.9 gives 7, and any other value goes through fix. Within one call,
    * rows found in the cache come before rows fetched from the wrapped generator.
    */
   private Object[][] collect(IDataContext context) throws DataGenerationException, IOException
   {
      // A LinkedHashSet keeps insertion order; arrays compare by identity, so only the very same
      // row array is dropped as a duplicate.
      Collection<Object[]> content = new LinkedHashSet<Object[]>();
      if (cache == null)
      {
			Collection cids = context.getIds();
			Collection<String> remaining = new ArrayList<String>(cids.size());
			for (Object id : cids)
			{
				if (id instanceof Number)
					id = Long.toString(((Number)id).longValue());
				else
					id = fix(id.toString());

				remaining.add((String)id);
			}			
         collect(remaining, content);
      }
      else
      {
         Collection<String> remaining = new ArrayList<String>();
         for (Object id : context.getIds())
         {
				if (id instanceof Number)
					id = Long.toString(((Number)id).longValue());
				else
					id = fix(id.toString());

            // The element value is the array of rows stored for that id; it is empty for an id
            // already known to have no rows.
            Element element = cache.get(id);
            
            if (element != null)
            {
               Object[][] rows = (Object[][])element.getObjectValue();
               for (Object[] row : rows)
               {
                  content.add(row);
               }
            }
            else
            {
               remaining.add((String)id);
            }
         }
         
         if (remaining.size() > 0)
         {
            LOG.debug("{} records not found in cache", remaining.size());
            
            // The fetch removes from remaining every id it found rows for, so the ids left
            // afterwards are those the wrapped generator has no rows for.
            collect(remaining, content);

            LOG.debug("{} records not found in db", remaining.size());
            
            // remember ids that have no rows so they are not looked up again
            for (Object rid : remaining)
            {
               LOG.debug("Missing id [{}]/[{}]", rid, rid.getClass().getName());
               
               Element element = new Element(rid, new Object[0][]);
               cache.put(element);
            }
         }
      }
      
      return content.toArray(new Object[content.size()][]);
   }

   
   /**
    * Fetches rows for the given ids from the wrapped generator in batches of 250, so 600 ids make
    * three calls of 250, 250 and 100. Rows arrive with the key in column 0 and are grouped by it.
    * Each group is added to content, cached under its id when a cache exists, and its id is
    * removed from remaining. Rows for one id must arrive consecutively, because any change of key
    * closes the group.
    */
   private void collect(Collection<String> remaining, Collection<Object[]> content) throws DataGenerationException, IOException
   {
      final int BATCHSIZE = 250;
      Collection<String> current = new ArrayList<String>(BATCHSIZE);
      // Iterates over a copy, because remaining shrinks as groups are flushed.
      Collection<String> source = new ArrayList<String>(remaining);
      
      // One context serves every batch; it holds a reference to current, which is cleared and
      // refilled between batches.
      DataContext context = new DataContext();
      Iterator<String> siter = source.iterator();

      while (siter.hasNext())
      {
         while (current.size() < BATCHSIZE && siter.hasNext())
         {
            String id = siter.next();
            current.add(id);
         }
         
         context.setIds(current);
         
         // Reset for each batch, so a group never spans two batches.
         String lastId = null;

         IDataResult rs = defer.generate(context);
         Collection<Object[]> rows;
         try
         {
            IMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getAttributeCount();

            rows = new ArrayList<Object[]>();
            while (rs.hasNext())
            {
               IDataRow drow = rs.next();
               // The key is normalized the same way as the requested ids and written back into
               // column 0 below, so cached rows and cache keys share one form.
               Object rowId = drow.getContent(0);
					String id;
					if (rowId instanceof Number)
						id = Long.toString(((Number)rowId).longValue());
					else
						id = fix(rowId.toString());

               // A new key closes the group of the previous key, if there is one.
               if (!id.equals(lastId))
               {
                  if (lastId != null)
                  {
                     for (Object[] row : rows)
                     {
                        content.add(row);
                     }
                     
                     if (cache != null)
                     {
                        Element element = new Element(lastId, rows.toArray(new Object[rows.size()][]));
                        cache.put(element);
                     }
                     
                     // Warns when the wrapped generator returns a key that was not requested, or
                     // returns the same key in two separate runs.
                     if (!remaining.remove(lastId))
                     {
                        LOG.warn("Id [{}]/[{}] was not in the remaining list", lastId, lastId.getClass().getName());
	                     
	                     // The leftover ids are listed only when 1 to 9 of them remain.
	                     if (remaining.size() > 0 && remaining.size() < 10)
	                     {
	                        StringBuilder sb = new StringBuilder("Remaining :");
	                        for (Object rid : remaining)
	                           sb.append("[").append(rid).append("]/[").append(rid.getClass().getName()).append("], ");
	                        
	                        // Drops the trailing comma and space.
	                        sb.setLength(sb.length() - 2);
	                        
	                        LOG.debug(sb.toString());
	                     }
                     }
                     
                     rows = new ArrayList<Object[]>();
                  }
                  
                  lastId = id;
               }
               
               Object[] row = new Object[columnCount];
               row[0] = id;
               for (int i = 1; i < columnCount; i++)
               {
                  row[i] = drow.getContent(i);
               }
               rows.add(row);
            }
         }
         finally
         {
            // Closed in finally, so the wrapped result is released even when reading a row fails.
            rs.close();
         }

         // The last group of a batch has no following key to close it, so it is flushed here.
         if (lastId != null)
         {
            for (Object[] row : rows)
            {
               content.add(row);
            }
            
            if (cache != null)
            {
               Element element = new Element(lastId, rows.toArray(new Object[rows.size()][]));
               cache.put(element);
            }
            
            if (!remaining.remove(lastId))
            {
               LOG.warn("Id {} was not in the remaining list", lastId);
               
	            if (remaining.size() > 0 && remaining.size() < 10)
	            {
	               StringBuilder sb = new StringBuilder("Remaining :");
	               for (Object rid : remaining)
	                  sb.append(rid).append(", ");
	               
	               sb.setLength(sb.length() - 2);
	               
	               LOG.debug(sb.toString());
	            }
            }
         }
         
         current.clear();
      }
      
   }
   
	/**
	 * Applies trim, then left padding, then right padding; with trim on and lpad 5, " 42 " becomes
	 * "42" and then "   42". When both widths are set, rpad has an effect only if it is wider than
	 * lpad.
	 */
	private String fix(String id)
	{
		if (trim)
			id = id.trim();
		
		if (lpad > 0)
			id = lpad(id, lpad);
		
		if (rpad > 0)
			id = rpad(id, rpad);
		
		return id;
	}
	
   /**
    * Context for the batch fetches: ids only, key column included, every row from the first, and
    * no filter, sort or narrowing.
    */
   private static class DataContext implements IDataContext
   {
      private Collection ids;
      
      public void setIds(Collection ids)
      {
         this.ids = ids;
      }

      @Override public String[] getAttributes() { return null; }
      @Override public String[] getFilterAttribute() { return null; }
      @Override public String[] getFilterValue() { return null; }
      @Override public Collection getIds() { return ids; }
      @Override public int getRowCount() { return Integer.MAX_VALUE; }
      @Override public String[] getSortAttribute() { return null; }
      @Override public SortDirection[] getSortDirection() { return null; }
      @Override public int getStartRow() { return 0; }
      @Override public boolean includeKey() { return true; }
   }
   
   /**
    * A movable view over one row of the shared array; getContent returns null for a column index
    * outside the current row.
    */
   private static class CachedDataRow implements IDataRow
   {
      private final Object[][] data;
      
      private Object[] current;
      
      CachedDataRow(Object[][] data)
      {
         this.data = data;
      }
      
      void setIndex(int index)
      {
         current = data[index];
      }
      
      @Override
      public Object getContent(int index)
      {
         if (index >= 0 && index < current.length)
         {
            return current[index];
         }
         
         return null;
      }
   }

   @Override
   public void close() throws IOException
   {
      if (this.defer instanceof Closeable)
      {
         ((Closeable)defer).close();
      }
   }

	/**
	 * Right-aligns text in len characters by prefixing SPACES and keeping the last len characters,
	 * so "42" with len 5 gives "   42". Text of len characters or more is returned unchanged,
	 * never cut.
	 */
	private String lpad(String text, int len)
	{
      if (text.length() < len)
      {
      	text = SPACES + text;
      	return text.substring(text.length() - len);
      }
      
      return text;
	}

	/**
	 * Left-aligns text in len characters by appending SPACES and keeping the first len characters,
	 * so "42" with len 5 gives "42   ". Longer text is returned unchanged.
	 */
	private String rpad(String text, int len)
	{
      if (text.length() < len)
      {
      	text = text + SPACES;
      	return text.substring(0, len);
      }
      
      return text;
	}
}
