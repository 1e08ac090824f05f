/*
 * Writes a charts region. It includes the charting script and a chart tip, lays out the region's
 * title bar and an empty container named by the given id, and ends with a script that builds a
 * page module from a parameter object. The Java side decides what goes into that object: the
 * descriptors as JSON, the time range bounds, the size, the selected chart ids, an optional key,
 * and the update, health-check and data URLs chosen from whichever of role, service or host was
 * supplied. All inputs are copied from the proxy's shared data in the constructor and stay fixed
 * for the render.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmon.TimeSeriesChartDescriptor;
import com.wellerix.server.web.cmon.TimeSeriesChartDescriptorJSONGenerator;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeRange;
import com.wellerix.server.web.common.charts.AnyChartStockJS;
import com.wellerix.server.web.common.include.ChartTip;
import com.google.common.base.Joiner;

import java.util.List;

public class ServiceChartsImpl
  extends org.jamon.AbstractTemplateImpl
  implements ServiceCharts.Intf
{
  /**
   * Any optional argument the caller never set becomes null, and renderNoFlush relies on that null
   * to decide which URLs to write.
   */
  protected static ServiceCharts.ImplData __jamon_setOptionalArguments(ServiceCharts.ImplData p_implData)
  {
    if(!p_implData.getService__IsNotDefault())
    {
      p_implData.setService(null);
    }
    if(!p_implData.getRole__IsNotDefault())
    {
      p_implData.setRole(null);
    }
    if(!p_implData.getHost__IsNotDefault())
    {
      p_implData.setHost(null);
    }
    return p_implData;
  }
  
  public ServiceChartsImpl(org.jamon.TemplateManager p_manager, ServiceCharts.ImplData p_implData)
  {
    // Defaults are applied before the fields are read, so service, role and host below already
    // hold null when they were not set.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    width = p_implData.getWidth();
    height = p_implData.getHeight();
    id = p_implData.getId();
    timeSeriesChartDescriptors = p_implData.getTimeSeriesChartDescriptors();
    selectedChartIds = p_implData.getSelectedChartIds();
    timeRange = p_implData.getTimeRange();
    key = p_implData.getKey();
    service = p_implData.getService();
    role = p_implData.getRole();
    host = p_implData.getHost();
  }
  
  private final String width;
  private final int height;
  private final String id;
  private final List<TimeSeriesChartDescriptor> timeSeriesChartDescriptors;
  private final List<String> selectedChartIds;
  private final TimeRange timeRange;
  private final String key;
  private final DbService service;
  private final DbRole role;
  private final DbHost host;
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      // The charting script include is written first, ahead of the region that uses it.
      final AnyChartStockJS _jamon_meth_ = new AnyChartStockJS(getTemplateManager());
      _jamon_meth_.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n\n");
    
    TimeSeriesChartDescriptorJSONGenerator jsonGenerator = new TimeSeriesChartDescriptorJSONGenerator();
    // The descriptors are turned into one JSON string up front and later written into the
    // parameter object as its timeSeriesDescriptors value.
    final String timeSeriesChartDescriptorsJSON = jsonGenerator.generateJSON(timeSeriesChartDescriptors);
    
    // The add link's id is the region id plus "_add", the same value passed as addButtonId in the
    // script below.
    jamonWriter.write("<div class=\"Region\" id=\"serviceChartsRegion\">\n    <div class=\"RegionTitle\">\n        <div class=\"toolbar nowrap\">\n            <a id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id), jamonWriter);
    jamonWriter.write("_add\" href=\"#\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.addRemoveCharts")), jamonWriter);
    jamonWriter.write("\"><span class=\"icon-plus\"></span></a>\n        </div>\n        <h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.charts")), jamonWriter);
    jamonWriter.write("</h2>\n    </div>\n    <div class=\"RegionContent\">\n        <div id=\"");
    // This empty div carries the same id that the script receives as 'id'.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( id), jamonWriter);
    jamonWriter.write("\"></div>\n        ");
    {
      final ChartTip _jamon_meth_ = new ChartTip(getTemplateManager());
      _jamon_meth_.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n    </div><!-- .RegionContent -->\n</div><!-- .Region -->\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/ServiceCharts\"\n], function(ServiceCharts) {\n    jQuery(function($){\n        var params = {\n            'id': \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id), jamonWriter);
    jamonWriter.write("\",\n            'startDate': new Date(");
    // The start and end times are written unquoted, as arguments to new Date.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( timeRange.getStartTime()), jamonWriter);
    jamonWriter.write("),\n            'endDate': new Date(");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( timeRange.getEndTime()), jamonWriter);
    jamonWriter.write("),\n            'width': \"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( width), jamonWriter);
    jamonWriter.write("\",\n            'height': ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( height), jamonWriter);
    jamonWriter.write(",\n            'timeSeriesDescriptors': ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( timeSeriesChartDescriptorsJSON), jamonWriter);
    jamonWriter.write(",\n            'selectedChartIds': \"");
    // Ids are joined with commas into one quoted string that the browser splits back into an
    // array. For example, ["cpu", "mem"] becomes "cpu,mem" and then ["cpu", "mem"] again. Ids must
    // not contain commas, since each comma starts a new element.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Joiner.on(",").join(selectedChartIds)), jamonWriter);
    jamonWriter.write("\".split(\",\"),\n            'toggleButtonId': \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id), jamonWriter);
    jamonWriter.write("_toggleMax\",\n            'addButtonId': \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id), jamonWriter);
    jamonWriter.write("_add\",\n            'dialogTitle': \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.addRemoveCharts")), jamonWriter);
    jamonWriter.write("\",\n            'dialogWidth': 600,\n            'dialogHeight': 400,\n            'descriptionTitle': \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.name")), jamonWriter);
    jamonWriter.write("\",\n            'urlParams': {\n        ");
    // The key is the only entry of urlParams and is added only when non-null; with no key, the
    // object is written empty.
    if (key != null)
    {
    
      jamonWriter.write("\n                'key': \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( key), jamonWriter);
      jamonWriter.write("\"\n        ");
    }
    
    jamonWriter.write("\n            },\n        ");
    // Role is checked before service, and service before host, so the first of these that is set
    // wins. With both a role and a service given, both URLs point at the role. When none of the
    // three is set, neither updateUrl nor healthCheckTSAjaxURL is written.
    if (role != null)
    {
      jamonWriter.write("\n            'updateUrl': \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.UPDATE_CHART_SELECTIONS, role)), jamonWriter);
      jamonWriter.write("\",\n            'healthCheckTSAjaxURL': \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.HEALTH_CHECK_TS_DESCRIPTORS, role)), jamonWriter);
      jamonWriter.write("\",\n        ");
    }
    else if (service != null)
    {
      jamonWriter.write("\n            'updateUrl': \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.UPDATE_CHART_SELECTIONS, service)), jamonWriter);
      jamonWriter.write("\",\n            'healthCheckTSAjaxURL': \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.HEALTH_CHECK_TS_DESCRIPTORS, service)), jamonWriter);
      jamonWriter.write("\",\n        ");
    }
    else if (host != null)
    {
      jamonWriter.write("\n            'updateUrl': \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.UPDATE_CHART_SELECTIONS, host)), jamonWriter);
      jamonWriter.write("\",\n            'healthCheckTSAjaxURL': \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.HEALTH_CHECK_TS_DESCRIPTORS, host)), jamonWriter);
      jamonWriter.write("\",\n        ");
    }
    
    jamonWriter.write("\n        ");
    // The data URL depends on host alone, not on the chain above. With a role and a host both set,
    // updateUrl comes from the role while jsonURL is the host one.
    if (host == null)
    {
    
      jamonWriter.write("\n            'jsonURL': \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( "/cmf/monitor/service_chart_json"), jamonWriter);
      jamonWriter.write("\"\n        ");
    }
    else
    {
      jamonWriter.write("\n            'jsonURL': \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( "/cmf/monitor/host_chart_json"), jamonWriter);
      jamonWriter.write("\"\n        ");
    }
    // Closes the parameter object and creates the module from it once the module has loaded and
    // the page is ready.
    jamonWriter.write("\n        };\n        var module = new ServiceCharts(params);\n    });\n});\n</script>\n\n");
  }
}
