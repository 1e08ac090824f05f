/*
 * Writes a table of blank cells. An optional header row holds the HTML-escaped column names,
 * followed by rowCount body rows, each filled by the inner unit with one non-breaking-space cell
 * per column.
 */
package com.wellerix.server.web.common.include;

import java.util.List;

public class EmptyDataTableImpl
  extends org.jamon.AbstractTemplateImpl
  implements EmptyDataTable.Intf
{

  protected static EmptyDataTable.ImplData __jamon_setOptionalArguments(EmptyDataTable.ImplData p_implData)
  {
    return p_implData;
  }
  
  public EmptyDataTableImpl(org.jamon.TemplateManager p_templateManager, EmptyDataTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    columnHeaders = p_implData.getColumnHeaders();
    rowCount = p_implData.getRowCount();
  }

  private final List<String> columnHeaders;
  private final int rowCount;

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table class=\"table\">\n    ");
    // columnHeaders must be non-null; an empty list leaves out the thead.
    if (!columnHeaders.isEmpty()) {
      jamonWriter.write("\n    <thead>\n        <tr>\n        ");
      for (String column : columnHeaders)
      {
        jamonWriter.write("\n            <th><div>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(column), jamonWriter);
        jamonWriter.write("</div></th>\n        ");
      }
      jamonWriter.write("\n        </tr>\n    </thead>\n    ");
    }
    jamonWriter.write("\n    <tbody>\n        ");
    // For headers ["Name","Date"] and rowCount 3 this writes 3 rows of 2 cells each; a rowCount of
    // 0 or less leaves the tbody empty.
    for (int i = 0; i < rowCount ; i++)
    {
      jamonWriter.write("\n        <tr>\n            ");
      // With no headers each row still gets one cell, so no row is written empty.
      __jamon_innerUnit__renderNColumns(jamonWriter, !columnHeaders.isEmpty() ? columnHeaders.size() : 1);
      jamonWriter.write("\n        </tr>\n        ");
    }
    jamonWriter.write("\n    </tbody>\n</table>\n\n");
  }

  /**
   * Writes n blank cells and then a newline; an n of 0 or less writes only the newline.
   */
  private void __jamon_innerUnit__renderNColumns(final java.io.Writer jamonWriter, int n)
    throws java.io.IOException
  {
    for (int j = 0; j < n; j++)
    {
      jamonWriter.write("\n<td><div>&nbsp;</div></td>\n");
    }
    jamonWriter.write("\n");
  }

}
