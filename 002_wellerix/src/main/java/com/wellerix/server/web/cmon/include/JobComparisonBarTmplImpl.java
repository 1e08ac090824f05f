/*
 * Writes one HTML table cell holding a vertical bar for the distance the comparison model stores
 * under a column's name. The bar gets a positive or negative style, is capped at a magnitude of
 * 2.0 and is flagged with a warning class when capped. A column with no distance gets an empty
 * cell.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmon.display.Column;
import com.wellerix.server.web.cmon.JobComparisonTableModel;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class JobComparisonBarTmplImpl
  extends AbstractTemplateImpl
  implements JobComparisonBarTmpl.Intf
{
  protected static JobComparisonBarTmpl.ImplData __jamon_setOptionalArguments(JobComparisonBarTmpl.ImplData p_implData) {
    return p_implData;
  }
  
  /**
   * The constructor copies the arguments out of ImplData, so later setter calls on that data do
   * not affect this instance.
   */
  public JobComparisonBarTmplImpl(TemplateManager p_templateManager, JobComparisonBarTmpl.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    tableModel = p_implData.getTableModel();
    column = p_implData.getColumn();
  }
  

  private final JobComparisonTableModel tableModel;
  

  private final Column column;
  

  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // The distance map is keyed by column name, and its value is cast to Double, so a value of any
    // other type fails here with ClassCastException.
    Double distance = (Double)tableModel.getDistanceMap().get(column.getColumnName());
    if (distance == null) {
      jamonWriter.write("\n    <td></td>\n");
    } else {
      jamonWriter.write("\n    ");
      
      String extra = "";
      // Zero counts as negative, because only values strictly above 0.0 are positive.
      String polarity = distance.doubleValue() > 0.0D ? "positive" : "negative";
      

      // From here on the sign lives only in polarity, and the bar is sized from the magnitude.
      distance = Double.valueOf(Math.abs(distance.doubleValue()));
      

      // Distances beyond two standard deviations are capped and flagged
      if (distance.doubleValue() > 2.0D) {
        extra = "warning";
        distance = Double.valueOf(2.0D);
      }
      
      // The height is a percentage from 0 to 50, so the capped maximum of 2.0 fills half the
      // graph. For -3.1 the magnitude caps at 2.0 with extra set to warning, giving a height of
      // 50. For 0.87 the result is 21.75, truncated by the cast to 21.
      int height = (int)(distance.doubleValue() * 50.0D / 2.0D);
      
      // The class attribute joins polarity and extra with a space, giving for example "negative
      // warning", or "positive " with a trailing space when no warning applies.
      jamonWriter.write("<td>\n        <span class=\"StdDevGraph\">\n            <span class=\"");
      Escaping.HTML.write(StandardEmitter.valueOf(polarity), jamonWriter);
      jamonWriter.write(" ");
      Escaping.HTML.write(StandardEmitter.valueOf(extra), jamonWriter);
      jamonWriter.write("\" style=\"height: ");
      Escaping.HTML.write(StandardEmitter.valueOf(height), jamonWriter);
      jamonWriter.write("%\"></span>\n            <hr/>\n        </span>\n    </td>\n");
    }
    
    jamonWriter.write("\n");
  }
}
