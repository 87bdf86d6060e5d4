/*
 * Builds the data-generation SELECT for joined queries on top of JoinSqlBuilder. The constructor
 * fixes the leading "SELECT " text plus an optional prefix. getColumns and getOutputColumns apply
 * the same selection rules in the same order, so the output columns describe the selected SQL
 * columns position by position. Key columns come first when requested, then either every non-key
 * column or just the requested attributes. getOrderBys turns sort requests into positional ORDER
 * BY entries.
 */
package com.norbero.server.data.database.internal;

import com.norbero.server.data.IDataContext;

import java.sql.DatabaseMetaData;
import java.util.Collection;
import java.util.LinkedHashSet;

class GenerateJoinSqlBuilder
extends JoinSqlBuilder
{
   public GenerateJoinSqlBuilder(IDataContext context,   
                                 String prefix,
                                 Column columns[],  
                                 String table, 
                                 String key,
                                 Collection<String> froms, 
                                 Collection<String> wheres,
                                 JoinTable joinTable)
   {
      // A prefix such as "DISTINCT" gives "SELECT DISTINCT "; a null prefix gives just "SELECT ".
      super(context,
            new StringBuilder().append("SELECT ")
                               .append((prefix != null) ? new StringBuilder(prefix).append(" ").toString() : "").toString(), 
            columns, 
            table, 
            key, 
            froms, 
            wheres,
            joinTable);
   }


   @Override
   protected Collection<SqlColumn> getColumns(DatabaseMetaData databaseMetaData, ParameterCollector parameterCollector)
   {
      // A LinkedHashSet keeps insertion order and drops any entry equal to one already added.
      final Collection<SqlColumn> _columns = new LinkedHashSet<SqlColumn>();

      // Key columns are selected by their raw column name, without a formula or alias, and only
      // when the context asks for the key.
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

      // With no attribute list, every non-key column is selected as its formula, aliased to the
      // column name.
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
         // Otherwise only the requested attributes are selected, in request order; names matching
         // no column are skipped.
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
    * Returns Column objects chosen by exactly the same rules as getColumns, so both must be
    * changed together.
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
    * Linear search returning the first column with the given name, or null if none matches.
    */
   private Column getColumn(String name)
   {
      for (Column column : columns)
      {
         if (column.name.equals(name))
         {
            return column;
         }
      }
      return null;
   }
   
   
   /**
    * Builds ORDER BY entries by 1-based position. If the sort attribute and direction arrays are
    * null or differ in length, the result is empty.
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
                  // A numeric attribute such as "2" is taken directly as a position.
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
                     // A name is converted to its position among the selected columns; for
                     // example, the third selected column becomes position 3. A name matching no
                     // selected column adds nothing. Any direction other than DESC uses
                     // SqlOrderBy's default.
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
