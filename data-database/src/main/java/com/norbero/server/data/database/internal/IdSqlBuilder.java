/*
 * Restricts queries to a set of ids taken from the context at construction, on top of the
 * attribute filters from FilteredSqlBuilder. processSql sends 500 or more ids through
 * processSubSql, which builds one statement per batch of up to 500 and passes each to the
 * callback. Smaller sets use the base single-statement path. getWheres appends the id clause after
 * the attribute clauses, and buildIdFilters writes it as IN lists of at most 250 placeholders
 * joined by OR.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.IDataContext;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

abstract class IdSqlBuilder
extends FilteredSqlBuilder
{
   /**
    * Ids from the context; when null, no id clause is added at all.
    */
   private final Collection<String> ids;
   
   
   public IdSqlBuilder(IDataContext context,
                       String select,
                       Column columns[],
                       String table,
                       String key,
                       Collection<String> froms,
                       Collection<String> wheres)
   {
      super(context, select, columns, table, key, froms, wheres);
      this.ids = context.getIds();
   }


   @Override
   public void processSql(DatabaseMetaData databaseMetaData, ISqlBuilder.ISqlCallback callback)
   throws SQLException
   {
      // For example, 1200 ids produce three statements covering 500, 500 and 200 ids.
      if ((ids != null) && (ids.size() >= 500))
      { // build in subsets
         processSubSql(databaseMetaData, callback);
      }
      else
      { // single run
         super.processSql(databaseMetaData, callback);
      }
   }

   
   private void processSubSql(DatabaseMetaData databaseMetaData, ISqlBuilder.ISqlCallback callback)
   throws SQLException
   {
      final Collection<String> current = new ArrayList<String>(500);
      // Iterates over a copy of the ids held by this builder.
      final Collection<String> source = new ArrayList<String>(ids);
      final Iterator<String> siter = source.iterator();
      //
      while (siter.hasNext())
      {
         while ((current.size() < 500) && siter.hasNext())
         {
            final String id = siter.next();
            current.add(id);
         }
         //
         final StringBuilder buf = new StringBuilder();
         // A fresh collector per batch makes each statement's parameters start from its first
         // placeholder.
         final ParameterCollector parameterCollector = new ParameterCollector();
         //
         buildSubSql(databaseMetaData, buf, parameterCollector, current);
         //
         callback.process(new SqlResult(buf.toString(), parameterCollector));
         //
         current.clear();
      }
   }
   
   
   /**
    * Assembles one statement in SQL text order (columns, froms, wheres, order by), so parameters
    * are collected in placeholder order. The batch ids are passed to the from and where parts.
    */
   public void buildSubSql(DatabaseMetaData databaseMetaData,
                           final StringBuilder     sql,
                           final ParameterCollector parameterCollector,
                           Collection<String> ids)
   {
      sql.append(select);
      addColumns( sql, getColumns( databaseMetaData, parameterCollector));
      addFroms(   sql, getFroms(   databaseMetaData, parameterCollector, ids));
      addWheres(  sql, getWheres(  databaseMetaData, parameterCollector, ids));
      addOrderBys(sql, getOrderBys(databaseMetaData, parameterCollector)); 
   }

   
   @Override
   public Collection<String> getWheres(DatabaseMetaData databaseMetaData,
                                       ParameterCollector parameterCollector,
                                       Collection<String> ids)
   {
      // A null argument falls back to the ids captured at construction.
      final Collection<String> _ids = (ids != null) ? ids : this.ids;

      // Attribute clauses come before the id clause, and their parameters are collected first.
      final Collection<String> wheres = new ArrayList<String>(super.getWheres(databaseMetaData, parameterCollector, _ids)); 
      wheres.addAll(buildIdFilters(parameterCollector, _ids));
      return wheres;
   }

   
   /**
    * Returns the id clause as one entry, using the first column's SQL type for every id. When ids
    * is null or there are no columns, it returns an empty list.
    */
   protected Collection<String> buildIdFilters(ParameterCollector parameterCollector, Collection<String> ids)
   {
      final Collection<String> wheres = new ArrayList<String>();
      //
      if ((ids != null) &&
          (columns != null && columns.length > 0))
      {
         // Id filtering needs at least one id and an ID-sourced first column; otherwise the
         // match-nothing clause below is used.
         if (ids.size() > 0 && (columns[0].source == Column.Source.ID))
         { // add id filtering
            StringBuilder clause = new StringBuilder();
            //
            if (ids.size() > 1)
            {
               // For example, 600 ids give "k IN (250 ?) OR k IN (250 ?) OR k IN (100 ?)" with 600
               // parameters in id order.
               int count = 0;
               boolean firstRun = true;
               boolean firstId  = true;
               //
               for (Object id : ids)
               {
                  // Every 250th id closes the previous IN list (except the first time) and opens a
                  // new one.
                  if (count % 250 == 0)
                  {
                     firstId = true;
                     if (firstRun)
                     {
                        firstRun = false;
                     }
                     else
                     {
                        clause.append(") OR ");
                     }
                     column(clause, table, key);
                     clause.append(" IN (");
                  }
                  //
                  if (firstId)
                  {
                     firstId = false;
                  }
                  else
                  {  // additional ids
                     clause.append(",");
                  }
                  clause.append("?");
                  parameterCollector.addParameter(id, columns[0].type);
                  count++;
               }
               clause.append(")");
            }
            else
            {
               // A single id uses plain equality with one parameter.
               column(clause, table, key);
               clause.append("=?");
               parameterCollector.addParameter(ids.iterator().next(), columns[0].type);
            }
            //
            wheres.add(clause.toString());
         }
         else
         { // no ids or no id column, so nothing will match
            wheres.add("1=0");
         }
      }
      //
      return wheres;
   }
}
