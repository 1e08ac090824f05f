/*
 * Writes the group-selection step as the DebugBase child content. An empty result gives a short
 * message; otherwise it writes a form holding a time range control and one submit button per
 * group.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.FindTimeSeriesGroupsResponse;
import com.wellerix.enterprise.AvroUtil;
import com.wellerix.reports.TimeRange;
import com.wellerix.server.web.common.include.TimeRangeUI;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class TimeSeriesDebugChooseGroupImpl extends DebugBaseImpl
  implements TimeSeriesDebugChooseGroup.Intf
{
  protected static TimeSeriesDebugChooseGroup.ImplData __jamon_setOptionalArguments(TimeSeriesDebugChooseGroup.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public TimeSeriesDebugChooseGroupImpl(TemplateManager p_templateManager, TimeSeriesDebugChooseGroup.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read once here into final fields, so later setter calls on the ImplData do not reach this
    // instance.
    timeSeriesGroups = p_implData.getTimeSeriesGroups();
    timeRange = p_implData.getTimeRange();
  }
  
  private final FindTimeSeriesGroupsResponse timeSeriesGroups;
  private final TimeRange timeRange;
  
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h1>Step 2 of 3: Choose an Available Time Series Group</h1>\n\n\t<h1>Results</h1>\n\t");
     // timeSeriesGroups and its groups list must not be null, since isEmpty is called on them with
     // no check.
     if (timeSeriesGroups.groups.isEmpty()) { 
    jamonWriter.write("\n\t\tNo time series were found.\n\t");
     } else { 
    jamonWriter.write("\n\t\t<form action=\"timeseriesFindMetrics\">\n\t\t\n\t\t\n    \t<span id=\"startEnd\">\n            ");
    TimeRangeUI timeRangeUI = new TimeRangeUI((getTemplateManager()));
    timeRangeUI.renderNoFlush(jamonWriter, this.timeRange);
    jamonWriter.write("\n    \t</span>\n\t\t<ul>\n\t\t");
     // Each button submits the form with key set to the group's JSON from AvroUtil.specificToJson.
     // In HTML only the clicked submit button's name and value are sent, so each submit chooses
     // one group. The attribute copy uses STRICT_HTML escaping and the visible label uses HTML
     // escaping.
     for (AvroTimeSeriesGroup key : timeSeriesGroups.groups) { 
    jamonWriter.write("\n\t\t\t<li><button type=\"submit\" name=\"key\" value=\"");
     Escaping.STRICT_HTML.write(StandardEmitter.valueOf( AvroUtil.specificToJson(key) ), jamonWriter); 
    jamonWriter.write("\">");
     Escaping.HTML.write(StandardEmitter.valueOf( AvroUtil.specificToJson(key) ), jamonWriter); 
    jamonWriter.write("</button>\n\t\t");
     } 
    jamonWriter.write("\n\t\t</ul>\n\t\t</form>\n\t");
     } 
    jamonWriter.write("\n");
    
  }
  
  
}
