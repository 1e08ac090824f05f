/*
 * Writes a select element whose first option has an empty value and the translated "all" label,
 * followed by one option per commission state. Each state option uses the state's CSS class name
 * as its value and its translated name as its text, so filter values match the class names that
 * the state icons use.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.server.web.common.EnumToClassHelper;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.I18nHelper;

import java.io.IOException;
import java.io.Writer;
import java.util.EnumSet;

public class CommissionStateFilterImpl
  extends org.jamon.AbstractTemplateImpl
  implements CommissionStateFilter.Intf
{
  
  
  /**
   * Returns the data unchanged; there are no optional arguments to default.
   */
  protected static CommissionStateFilter.ImplData __jamon_setOptionalArguments(CommissionStateFilter.ImplData p_implData)
  {
    return p_implData;
  }
  
  public CommissionStateFilterImpl(org.jamon.TemplateManager p_templateManager, CommissionStateFilter.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
@Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<select class=\"form-control input-medium filter\" id=\"filterCommissionState\">\n    <option value=\"\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.all") ), jamonWriter);
    jamonWriter.write("</option>\n    ");
    // EnumSet.allOf iterates in declaration order, so the options follow the order in which the
    // enum declares its constants.
    for (CommissionState commissionState : EnumSet.allOf(CommissionState.class))
    {
      jamonWriter.write("\n    ");
      String commissionStateName = I18nHelper.t(commissionState);
      String commissionStateClass = EnumToClassHelper.t(commissionState);
      
      jamonWriter.write("<option value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( commissionStateClass ), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( commissionStateName ), jamonWriter);
      jamonWriter.write("</option>\n    ");
    }
    jamonWriter.write("\n</select>\n");
		}
	}
