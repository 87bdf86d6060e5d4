/*
 * Adds attribute-value filter conditions to the WHERE clauses built by BaseSqlBuilder. The filter
 * attributes and values are read once from the IDataContext at construction, as two parallel
 * arrays. getWheres takes the base clauses and appends one clause per usable pair. Each value is
 * bound through the ParameterCollector rather than written into the SQL. Each attribute is matched
 * by name against the column definitions: string columns get equality or LIKE, numeric columns get
 * equality or a range built by appendRangeSql and appendComparison, and marker values produce IS
 * NULL or IS NOT NULL.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.IDataContext;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class FilteredSqlBuilder
extends BaseSqlBuilder
{
   /**
    * Messages from this class are logged under BaseSqlBuilder's logger category.
    */
   private static final Logger LOG = LoggerFactory.getLogger(BaseSqlBuilder.class);
   //
   protected final IDataContext context;
   protected final Column columns[];
   protected final String table;
   protected final String key;
   //
   private final String filterAttributes[];
   private final String filterValues[];

   
   FilteredSqlBuilder(IDataContext context,
                      String select,
                      Column columns[],
                      String table,
                      String key,
                      Collection<String> froms,
                      Collection<String> wheres)
   {
      super(select, froms, wheres);
      this.context = context;
      this.columns = columns;
      this.table = table;
      this.key = key;
      //
      filterAttributes = context.getFilterAttribute();
      filterValues     = context.getFilterValue();
   }

   
   @Override
   public Collection<String> getWheres(DatabaseMetaData databaseMetaData,
                                       ParameterCollector parameterCollector,
                                       Collection<String> ids)
   {
      // Filter clauses are appended after the base clauses, and their parameters are added after
      // any the base call added. This relies on the returned collection being modifiable.
      final Collection<String> wheres = super.getWheres(databaseMetaData, parameterCollector, ids); 
      wheres.addAll(buildAttributeFilters(parameterCollector));
      //
      return wheres;
   }

   
   /**
    * Builds one clause per attribute/value pair that names a known column, registering each bound
    * value with the collector in clause order. Returns an empty list when there is nothing to
    * filter.
    */
   protected Collection<String> buildAttributeFilters(ParameterCollector parameterCollector)
   {
      final Collection<String> wheres = new ArrayList<String>();
      //
      if ((filterAttributes != null) && 
          (filterValues     != null) &&
          (filterAttributes.length == filterValues.length))
      {
         for (int i = 0; i < filterAttributes.length; i++)
         {
            final String attr = filterAttributes[i];
            final String val  = filterValues[i];
            //
            if ((attr != null) &&
                (val  != null) &&
                (attr.length() > 0) &&
                (val.length() > 0))
            {
               // A lone "%" value matches everything, so no clause is emitted for it.
               if (!"%".equals(val))
               {
                  // An attribute that names no column is silently ignored; only the first column
                  // with a matching name is used.
                  for (int j = 0; j < columns.length; j++)
                  {
                     if (attr.equals(columns[j].name))
                     {
                        final Column column = columns[j];
                        // Columns with the "url" format only log a warning; the break leaves the
                        // column loop before a clause is built.
                        if ("url".equals(column.format))
                        {
                           LOG.warn(new StringBuilder().append("Filter not supported on ").append(column.name).toString());
                           break; //TODO, skip for now.
                        }
                        //
                        StringBuilder clause = new StringBuilder();
                        // These marker values produce a parameterless null test for any column
                        // type.
                        if ("_null_".equals(val))
                        {
                           clause.append(column.column).append(" IS NULL");
                        }
                        else if ("_notnull_".equals(val))
                        {
                           clause.append(column.column).append(" IS NOT NULL");
                        }
                        else
                        {
                           switch (column.type)
                           {
                              case java.sql.Types.VARCHAR: 
                              case java.sql.Types.LONGNVARCHAR: 
                              case java.sql.Types.NCHAR: 
                              case java.sql.Types.LONGVARCHAR: 
                              case java.sql.Types.NVARCHAR:
                              case java.sql.Types.CHAR: 
                              { // String types
                                 // LIKE is used whenever the value holds a '%': "ab%" and "%ab"
                                 // give "col LIKE ?", "ab" gives "col=?".
                                 if (val.indexOf('%') >= 0)
                                 {
                                    clause.append(column.column).append(" LIKE ?");
                                 }
                                 else 
                                 {
                                    clause.append(column.column).append("=?");
                                 }
                                 //
                                 parameterCollector.addParameter(val, column.type);
                                 break;
                              }
                              case java.sql.Types.BIT:    
                              case java.sql.Types.TINYINT:    
                              case java.sql.Types.INTEGER:    
                              case java.sql.Types.BIGINT:    
                              case java.sql.Types.DECIMAL:  
                              case java.sql.Types.NUMERIC:  
                              case java.sql.Types.FLOAT:  
                              case java.sql.Types.REAL:  
                              case java.sql.Types.BOOLEAN:  
                              case java.sql.Types.DOUBLE:   
                              case java.sql.Types.SMALLINT:   
                              {
                                 // A "^<" or "^>" prefix marks a range; the caret is stripped
                                 // before parsing. For example, "^>5<10" becomes ">5<10", which
                                 // yields "col > ? AND col < ?" with parameters "5" and "10". The
                                 // length check requires at least one character after the
                                 // operator.
                                 if ((val.startsWith("^<") || val.startsWith("^>")) && // escape < and > for ranges
                                     (val.length() > 2))  
                                 {
                                    appendRangeSql(column.column, column.type, val.substring(1), clause, parameterCollector);
                                 }
                                 else
                                 {
                                    // Any other numeric value is compared for equality and bound
                                    // as the raw string with the column's SQL type.
                                    clause.append(column.column).append("=?");
                                    parameterCollector.addParameter(val, column.type);
                                 }
                                 break;
                              }
                              default:
                              {
                                 // Other types, such as dates, get no filter; the null clause
                                 // stops anything being added below.
                                 clause = null;
                                 LOG.warn(new StringBuilder().append("Filter not supported on ").append(column.name).toString());
                              }
                           }
                        }
                        if (clause != null)
                        {
                           wheres.add(clause.toString());
                        }
                        // Stops after the first column whose name matched, whether or not a clause
                        // was produced.
                        break;  
                     }
                  }
               }
            }
         }
      }
      //
      return wheres;
   }

   
   /**
    * Splits a range string at a second '<' or '>' found after position 1, so the leading operator
    * is never taken as the split point. Requiring an index above 1 also keeps "<>5" whole: the '>'
    * at index 1 is part of the operator. For example, ">=5<10" splits at index 3 into ">=5" and
    * "<10".
    */
   private void appendRangeSql(final String column,
                               final int type,
                               final String val,
                               final StringBuilder clause,
                               final ParameterCollector parameterCollector)
   {
      final int idxlt = val.indexOf('<', 1);
      final int idxgt = val.indexOf('>', 1);
      //
      if ((idxlt > 1) ||
          (idxgt > 1))
      { // looks like we have at least one range value
         // When both characters appear after position 1, the '<' position is used.
         final int idx = (idxlt > 1) ? idxlt : idxgt;
         final String left  = val.substring(0, idx);
         final String right = val.substring(idx);

         appendComparison(column, type, left.trim(), clause, parameterCollector);
         clause.append(" AND ");
         appendComparison(column, type, right.trim(), clause, parameterCollector);
      }
      else
      { // simple query
         appendComparison(column, type, val, clause, parameterCollector);
      }
   }

   
   private void appendComparison(final String column,
                                 final int type,
                                 final String comparison,
                                 final StringBuilder clause,
                                 final ParameterCollector parameterCollector)
   {
      // leading comparison operator characters stay in the sql, the value is bound as a parameter
      int end = 0;
      // Callers always pass text that starts with '<' or '>'. For example, ">= 5" copies ">=" into
      // the SQL as "col >= ?" and binds "5".
      while ((end < comparison.length()) && ("<>=".indexOf(comparison.charAt(end)) >= 0))
      {
         end++;
      }
      clause.append(column).append(' ').append(comparison.substring(0, end)).append(" ?");
      parameterCollector.addParameter(comparison.substring(end).trim(), type);
   }
}
