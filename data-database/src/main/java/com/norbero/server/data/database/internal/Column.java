/*
 * Holds one column's name, label, column expression, format and a Source value of ID, CONFIG or
 * URL; only type can change after construction, and makeFormula returns the column expression
 * unchanged.
 */
package com.norbero.server.data.database.internal;

class Column
{
   final String name;
   final String label;
   final String column;
   final String format;
   final Source source;
   int type;
   
   enum Source
   {
      ID,
      CONFIG,
      URL
   }
   
   Column(String name, String label, String column, String format, Source source)
   {
      this.name = name;
      this.label = label;
      this.column = column;
      this.source = source;
      this.format = format;
   }

   public String makeFormula()
   {
      return column;
   }
}
