/*
 * Renders a heatmap as an HTML table, drawing a model's bucket bounds and counts plus
 * caller-supplied row labels, column labels and a maximum from the template's ImplData. Data rows
 * are written from the highest y bucket down. Each cell is shaded by its count divided by the
 * maximum and carries its bucket's x and y ranges as data attributes. A final axis row holds the
 * origin labels and a label under every odd-indexed column.
 */
package com.wellerix.server.web.cmon;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class HeatmapTableImpl
  extends AbstractTemplateImpl
  implements HeatmapTable.Intf
{
  
    private final HeatmapModel heatmapModel;
    private final List<String> rowLabels;
    private final List<String> columnLabels;
    /**
     * Divisor that turns each cell count into the opacity of its colour, so counts up to this
     * value map into the range 0 to 1.
     */
    private final int maximum;
  
  /**
   * This template has no optional arguments, so the data passes through unchanged.
   */
  protected static HeatmapTable.ImplData __jamon_setOptionalArguments(HeatmapTable.ImplData p_implData)
  {
    return p_implData;
  }
  
  public HeatmapTableImpl(TemplateManager p_templateManager, HeatmapTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    heatmapModel = p_implData.getHeatmapModel();
    rowLabels = p_implData.getRowLabels();
    columnLabels = p_implData.getColumnLabels();
    maximum = p_implData.getMaximum();
  }
  
  @Override public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<table class=\"width1of1 task-distribution\">\n    <tbody>\n    ");
    
        List<Double> yBounds = heatmapModel.getYBounds();
        List<Double> xBounds = heatmapModel.getXBounds();
        // Counts are indexed by column first and then by row, as the heatMap.get(j).get(i) lookup
        // below shows.
        List<List<Integer>> heatMap = heatmapModel.getHeatMap();
        // Row and column counts come from the bound lists, so rowLabels, columnLabels and heatMap
        // must each have at least that many entries.
        int rows = yBounds.size();
        int cols = xBounds.size();
    
    
    // Rows are emitted from the highest y bucket down to the lowest
    for (int i = rows - 1; i >= 0; i--) {
      
      jamonWriter.write("\n      <tr>\n        ");
      
        String rowLabel = rowLabels.get(i);
      
      jamonWriter.write("<td><span class=\"row-label\">");
      Escaping.HTML.write(StandardEmitter.valueOf(rowLabel), jamonWriter);
      jamonWriter.write("</span></td>\n        ");
      for (int j = 0; j < cols; j++) {
        
        jamonWriter.write("\n        ");
        
          int value = heatMap.get(j).get(i);
          // A zero count leaves the cell text empty, but the cell is still written with opacity 0.
          String cell = (value == 0) ? "" : "" + value;
        
        jamonWriter.write("<td class=\"value\" style=\"background-color: rgba(0,187,204, ");
        // For example, a count of 5 with a maximum of 20 gives an opacity of 0.25.
        Escaping.HTML.write(StandardEmitter.valueOf((double) value / (double) maximum), jamonWriter);
        jamonWriter.write(");\"\n            data-x-min=\"");
        // A bucket's lower bound is the previous bucket's upper bound, and the first bucket starts
        // at 0; with xBounds [10, 20, 40] and j = 2, the cell spans 20 to 40.
        Escaping.HTML.write(StandardEmitter.valueOf(j == 0 ? 0 : xBounds.get(j - 1)), jamonWriter);
        jamonWriter.write("\"\n            data-y-min=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(i == 0 ? 0 : yBounds.get(i - 1)), jamonWriter);
        jamonWriter.write("\"\n            data-x-max=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(xBounds.get(j)), jamonWriter);
        jamonWriter.write("\"\n            data-y-max=\"");
        Escaping.HTML.write(StandardEmitter.valueOf(yBounds.get(i)), jamonWriter);
        jamonWriter.write("\"><span>");
        Escaping.HTML.write(StandardEmitter.valueOf(cell), jamonWriter);
        jamonWriter.write("</span>\n        </td>\n        ");
  }
      // A trailing empty cell ends each data row.
      jamonWriter.write("\n        <td></td>\n      </tr>\n    ");
  }
    // The axis row opens with two "0" labels, one in the row-label column and one before the first
    // data column.
    jamonWriter.write("\n    <tr>\n        <td><span class=\"row-label\">0</span></td>\n        <td><span class=\"column-label\">0</span></td>\n        ");
    for (int j = 0; j < cols; j++) {
      
      jamonWriter.write("\n        ");
      
        // Only every other column gets a label
        String columnLabel = (j % 2 == 0) ? "" : "" + columnLabels.get(j);
      
      jamonWriter.write("<td><span class=\"column-label\">");
      Escaping.HTML.write(StandardEmitter.valueOf(columnLabel), jamonWriter);
      jamonWriter.write("</span></td>\n        ");
}
    jamonWriter.write("\n    </tr>\n    </tbody>\n</table>\n");
  }
  
}
