/*
 * Builds the data-generation SELECT for single-table queries, inheriting id and attribute
 * filtering from IdSqlBuilder. The constructor fixes the leading "SELECT " text plus an optional
 * prefix. getColumns picks key columns (when requested) followed by all non-key columns or only
 * the requested attributes. getOutputColumns repeats that choice with Column objects so results
 * can be matched to columns by position. getOrderBys converts sort requests into positional ORDER
 * BY entries.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.IDataContext;

import java.sql.DatabaseMetaData;
import java.util.Collection;
import java.util.LinkedHashSet;

class GenerateSqlBuilder
extends IdSqlBuilder
{
   public GenerateSqlBuilder(IDataContext context,   
                             String prefix,
                             Column columns[],  
                             String table, 
                             String key,
                             Collection<String> froms, 
                             Collection<String> wheres)
   {
      // A null prefix yields "SELECT "; a prefix such as "DISTINCT" yields "SELECT DISTINCT ".
      super(context,
            new StringBuilder().append("SELECT ")
                               .append((prefix != null) ? new StringBuilder(prefix).append(" ").toString() : "").toString(), 
            columns, 
            table, 
            key, 
            froms, 
            wheres);
   }


   @Override
   protected Collection<SqlColumn> getColumns(DatabaseMetaData databaseMetaData, ParameterCollector parameterCollector)
   {
      // Insertion order is kept so that selected column positions are predictable; entries equal
      // to earlier ones are dropped.
      final Collection<SqlColumn> _columns = new LinkedHashSet<SqlColumn>();

      // When the key is requested, ID-sourced columns come first, by plain column name with no
      // alias.
      if (context.includeKey())
      {
         for (Column column : columns)
         {
            if (column.source == Column.Source.ID)
            {
               _columns.add(new SqlColumn(column.column));
            }
         }
      }

      // A null attribute list selects every non-key column, each written as its formula and
      // aliased to its name.
      if (context.getAttributes() == null)
      {
         for (Column column : columns)
         {
            if (column.source != Column.Source.ID)
            {
               _columns.add(new SqlColumn(column.makeFormula(), column.name));
            }
         }
      }
      else
      {
         // Requested attributes are selected in request order; unknown names add nothing.
         for (String attribute : context.getAttributes())
         {
            final Column column = getColumn(attribute);
            if (column != null)
            {
               _columns.add(new SqlColumn(column.makeFormula(), column.name));
            }
         }
      }
      
      return _columns;
   }

   
   /**
    * Must follow the same rules and order as getColumns so that each Column lines up with the
    * selected SQL column.
    */
   @Override
   public Collection<Column> getOutputColumns()
   {
      final Collection<Column> _columns = new LinkedHashSet<Column>();

      if (context.includeKey())
      {
         for (Column column : columns)
         {
            if (column.source == Column.Source.ID)
            {
               _columns.add(column);
            }
         }
      }

      if (context.getAttributes() == null)
      {
         for (Column column : columns)
         {
            if (column.source != Column.Source.ID)
            {
               _columns.add(column);
            }
         }
      }
      else
      {
         for (String attribute : context.getAttributes())
         {
            final Column column = getColumn(attribute);
            if (column != null)
            {
               _columns.add(column);
            }
         }
      }
      
      return _columns;
   }

   
   /**
    * Returns the first column whose name equals the argument, or null.
    */
   private Column getColumn(String name)
   {
      for (Column column : columns)
      {
         if (name.equals(column.name))
         {
            return column;
         }
      }
      return null;
   }
   
   
   /**
    * Produces positional ORDER BY entries. Nothing is sorted when either sort array is null or
    * their lengths differ, and pairs with a null or empty attribute or a null direction are
    * skipped.
    */
   @Override
   protected Collection<SqlOrderBy> getOrderBys(DatabaseMetaData databaseMetaData, ParameterCollector parameterCollector)
   {
      final Collection<SqlOrderBy> orderBys = new LinkedHashSet<SqlOrderBy>();
      if ((context.getSortAttribute() != null) &&
          (context.getSortDirection() != null) &&  
          (context.getSortAttribute().length == context.getSortDirection().length))
      {
         String[] sortAttributes = context.getSortAttribute();
         IDataContext.SortDirection[] orders = context.getSortDirection();
         for (int i = 0; i < sortAttributes.length; i++)
         {
            String attr = sortAttributes[i];
            IDataContext.SortDirection dir = orders[i];
            
            if (attr != null && 
                dir  != null)
            {
               if (attr.length() > 0)
               {
                  // Digits are used as the 1-based position itself; any other text throws and
                  // falls through to the name lookup.
                  try
                  {  // direct order reference
                     if (dir == IDataContext.SortDirection.DESC)
                     {
                        orderBys.add(new SqlOrderBy(Integer.valueOf(attr), "DESC"));
                     }
                     else
                     {
                        orderBys.add(new SqlOrderBy(Integer.valueOf(attr)));
                     }
                  }
                  catch (NumberFormatException e)
                  { // try column name lookup
                     // A name maps to its position among the selected columns; for example, the
                     // first selected column gives position 1. Unmatched names are dropped. Only
                     // DESC is written explicitly.
                     final Column[] selected = getOutputColumns().toArray(new Column[0]);
                     for (int j = 0; j < selected.length; j++)
                     {
                        if (attr.equals(selected[j].name))
                        {
                           if (dir == IDataContext.SortDirection.DESC)
                           {
                              orderBys.add(new SqlOrderBy(Integer.valueOf(j+1), "DESC"));
                           }
                           else
                           {
                              orderBys.add(new SqlOrderBy(Integer.valueOf((j+1))));
                           }
                           break;
                        }
                     }
                  }
               }
            }
         }
      }
      return orderBys;
   }

}
