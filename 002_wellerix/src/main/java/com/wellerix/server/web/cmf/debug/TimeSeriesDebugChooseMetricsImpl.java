/*
 * Renders the second of three time-series debug steps: it loads the stock-chart script, shows the
 * chosen time range and the serialized group key, then lists the returned metrics as radio
 * buttons. The four values are copied from the ImplData into final fields in the constructor and
 * are read only in child_render_3, which the debug base layout calls to fill its body. When the
 * response holds no metric IDs, a message replaces the list, and the toolbar, chart container and
 * page script are left out as well.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.GetAvailableMetricsResponse;
import com.wellerix.enterprise.AvroUtil;
import com.wellerix.reports.TimeRange;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class TimeSeriesDebugChooseMetricsImpl
  extends com.wellerix.server.web.cmf.debug.DebugBaseImpl
  implements com.wellerix.server.web.cmf.debug.TimeSeriesDebugChooseMetrics.Intf
{
  /**
   * Lets the parent debug page apply its optional-argument defaults first; this page adds none of
   * its own.
   */
  protected static com.wellerix.server.web.cmf.debug.TimeSeriesDebugChooseMetrics.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.debug.TimeSeriesDebugChooseMetrics.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.debug.DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public TimeSeriesDebugChooseMetricsImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.debug.TimeSeriesDebugChooseMetrics.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // References are taken once here, so later setter calls on the ImplData do not reach this
    // instance.
    key = p_implData.getKey();
    response = p_implData.getResponse();
    timeRange = p_implData.getTimeRange();
    schema = p_implData.getSchema();
  }
  
  
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    
    {
    com.wellerix.server.web.common.charts.AnyChartStockJS stockChartJs = null;
    stockChartJs = new com.wellerix.server.web.common.charts.AnyChartStockJS(getTemplateManager());
    stockChartJs.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n\n<h1>Step 2 of 3: Choose from Available Metrics</h1>\n\n    <span id=\"startEnd\">\n         ");
    {
    com.wellerix.server.web.common.include.TimeRangeUI timeRangeUi = null;
    timeRangeUi = new com.wellerix.server.web.common.include.TimeRangeUI(getTemplateManager());
    timeRangeUi.renderNoFlush(jamonWriter, timeRange);
    jamonWriter.write("\n");
    }
    jamonWriter.write("    </span>\n\nKey (you're unlikely to want to edit this): <input name=\"key\" value=\"");
    // The key is written as JSON inside a double-quoted attribute, so it is HTML-escaped to keep
    // the JSON's own quotes inside the value.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( AvroUtil.specificToJson(key) ), jamonWriter);
    jamonWriter.write("\">\n<br/>\n\n");
    if (response.metricIds.isEmpty()) 
    {
      jamonWriter.write("\nNo metrics were found.\n");
    } else {
      jamonWriter.write("\n");
      {
      // The double cast lets metricIds be iterated as a List of Integer whatever its declared
      // element type; each element is unboxed to int on the next line.
      for (java.util.Iterator<Integer> iterator = ((List<Integer>) (List) response.metricIds).iterator();
        iterator.hasNext(); )
      {
        int metricId = iterator.next();
        // Each radio button's value is the numeric ID, and its label shows the ID followed by the
        // name the schema gives for it, so ID 7 appears as "7 (name)".
        jamonWriter.write("\n\t<label class=\"radio\"><input type=\"radio\" name=\"metric\" value=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( metricId ), jamonWriter);
        jamonWriter.write("\"/>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( metricId ), jamonWriter);
        jamonWriter.write(" (");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( schema.getMetricInfo(metricId).getName() ), jamonWriter);
        jamonWriter.write(")</label> <br/>\n");
      }
      }
      jamonWriter.write("\n\n");
    }
    jamonWriter.write("\n\n");
    // Repeats the emptiness test so chart controls appear only when there is at least one metric
    // to pick; the page script receives the chart JSON endpoint path as its option.
    if (!response.metricIds.isEmpty()) 
    {
      jamonWriter.write("\n<div class=\"toolbar\">\n    <button id=\"drawTimeSeries\" class=\"btn-primary\">Draw Timeseries</button>\n</div>\n\n<div id=\"cmsChart\" style=\"width: 100%; height: 600px\"></div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/debug/TimeSeriesDebug\"\n], function(TimeSeriesDebug) {\n    jQuery(function($){\n        var options = {\n            jsonURL: \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( "/cmf/monitor/service_chart_json" ), jamonWriter);
      jamonWriter.write("\"\n        };\n        var page = new TimeSeriesDebug(options);\n    });\n});\n</script>\n");
    }
    jamonWriter.write("\n\n");
  }
  private final AvroTimeSeriesGroup key;
  private final GetAvailableMetricsResponse response;
  private final TimeRange timeRange;
  private final MetricSchema schema;
}
