/*
 * Writes a visible start-date text field, two hidden inputs named start and end, and a script
 * block that loads three modules and constructs the client-side TimeRangeUI with the range's start
 * and end as Date objects.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.reports.TimeRange;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class TimeRangeUIImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.common.include.TimeRangeUI.Intf
{
  
  protected static TimeRangeUI.ImplData __jamon_setOptionalArguments(
    TimeRangeUI.ImplData p_implData)
  {
    return p_implData;
    
  }
  
  public TimeRangeUIImpl(
    org.jamon.TemplateManager p_templateManager,
    TimeRangeUI.ImplData p_implData
  )
  {
    super(p_templateManager,
          __jamon_setOptionalArguments(p_implData));
    // Copies the range once, so later changes to the proxy's ImplData do not reach this instance.
    timeRange = p_implData.getTimeRange();
    
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write(
      "<input class=\"form-control input-large\" type=\"text\" id=\"startDate\"/>\n<input type=\"hidden\" name=\"start\" id=\"startDateAlt\"/>\n<input type=\"hidden\" name=\"end\" id=\"endDateAlt\"/>\n\n<script type=\"text/javascript\">\nrequire([\"cloudera/Util\",\"cloudera/common/TimeUtil\",\"cloudera/common/include/TimeRangeUI\"], function(Util, TimeUtil, TimeRangeUI){\n    jQuery(function($) {\n        var options = {\n            startDate: new Date(");
    // getMillis is written as a bare number inside new Date(...), e.g. 1000 becomes new
    // Date(1000); HTML escaping leaves the digits unchanged.
    Escaping.HTML.write(
      StandardEmitter.valueOf(timeRange.getStartDate().getMillis()), jamonWriter);
    jamonWriter.write(
      "),\n            endDate: new Date(");
    Escaping.HTML.write(
      StandardEmitter.valueOf(timeRange.getEndDate().getMillis()), jamonWriter);
    jamonWriter.write(
      ")\n        };\n        var module = new TimeRangeUI(options);\n    });\n});\n</script>\n");
    return;
  }
  
  private final TimeRange timeRange;
}
