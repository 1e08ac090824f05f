/*
 * Fills the DebugBase layout's child content and title with a chart sandbox. The content is a
 * chart container, a textarea pre-filled with an XML chart definition, and an inline script that
 * reads the textarea and draws the chart. The page adds no arguments of its own, so its ImplData
 * only receives the parent's optional defaults. Editing the XML and pressing the button redraws
 * the chart from the edited text.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.server.web.common.charts.AnyChartJS;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class AnyChartDebugImpl extends DebugBaseImpl
  implements AnyChartDebug.Intf
{
  /**
   * Static so it can run inside the super(...) call, before this object exists. It applies
   * DebugBase's optional-argument defaults and returns the same ImplData, so the call can be
   * nested as the constructor argument.
   */
  protected static AnyChartDebug.ImplData __jamon_setOptionalArguments(AnyChartDebug.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public AnyChartDebugImpl(TemplateManager p_templateManager, AnyChartDebug.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // The AnyChartJS include is written before the markup, so whatever it emits appears ahead of
    // the inline script below, which calls createAnyChart.
    AnyChartJS anyChartJs = new AnyChartJS((getTemplateManager()));
    anyChartJs.renderNoFlush(jamonWriter);
    // The textarea holds the chart XML as literal text. loadChart reads it with jQuery, logs it to
    // the console, passes it to chart.setData and draws into the div with id chart, so the ids
    // chart and chartData must stay in step with the script. loadChart is a global assigned in the
    // script; it runs once when the script loads and again from the button's onClick.
    jamonWriter.write("\n\n<h1>AnyCharts Debug Sandbox</h1>\n\n<div class=\"Region\">\n    <div class=\"RegionContent\">\n<div id=\"chart\" style=\"width:100%; height:400px;\"></div> \n\n<p>\n<button class=\"btn-primary\" onClick=\"loadChart();\">click me to update</button>\n</p>\n<textarea rows=50 cols=100 id=\"chartData\"><chart type=\"CategorizedVertical\">\n  <chart_settings>\n    <title>\n      <text>Historical Disk Usage By User</text>\n      <background enabled=\"false\"/>\n    </title>\n    <axes>\n      <x_axis tickmarks_placement=\"Center\">\n        <scale mode=\"DateTime\" />\n      </x_axis>\n      <y_axis>\n        <scale mode=\"Stacked\" />\n        <title><text>Historical Disk Usage By User</text></title>\n        <labels>\n          <format>\n            <![CDATA[{%Value}{scale:(1024)(1024)(1024)(1024)|(KB)(MB)(GB)(TB)}]]>\n          </format>\n        </labels>\n      </y_axis>\n \n    </axes>\n    <legend enabled=\"true\" position=\"Bottom\" align=\"Spread\" padding=\"5\" ignore_auto_item=\"true\">\n      <format><![CDATA[{%Icon} {%Name}]]></format>\n      <template />\n      <title enabled=\"true\">\n        <text>Historical Disk Usage By User</text>\n      </title>\n      <columns_separator enabled=\"false\" />\n      <background>\n        <inside_margin left=\"10\" right=\"10\" />\n      </background>\n      <items>\n        <item source=\"Series\" />\n      </items>\n    </legend>\n \n  </chart_settings>\n \n  <data_plot_settings default_series_type=\"Area\">\n    <area_series>\n      <area_style>\n        <line enabled=\"true\" color=\"DarkColor(%Color)\"/>\n        <fill type=\"Gradient\" opacity=\"1\">\n          <gradient angle=\"90\">\n            <key position=\"0\" color=\"%Color\" opacity=\"1\"/>\n            <key position=\"1\" color=\"DarkColor(%Color)\" opacity=\"1\"/>\n          </gradient>\n        </fill>\n        <states>\n          <hover color=\"White\"/>\n        </states>\n      </area_style>\n      <marker_settings enabled=\"False\">\n      </marker_settings>\n      <tooltip_settings enabled=\"True\">\n        <format>\n          <![CDATA[{%Value}{scale:(1024)(1024)(1024)(1024)|(KB)(MB)(GB)(TB)}]]>\n        </format>\n      </tooltip_settings>\n \n    </area_series>\n  </data_plot_settings>\n  <data>\n      <series name=\"hdfs\">\n          <point name=\"May 29, 2011 12:59 PM\" x=\"13\" y=\"0\"/>\n          <point name=\"May 29, 2011 1:00 PM\" x=\"13\" y=\"0\"/>\n          <point name=\"May 31, 2011 1:01 PM\" x=\"13\" y=\"0\"/>\n      </series>\n      <series name=\"hbase\">\n          <point name=\"May 29, 2011 12:59 PM\" x=\"13\" y=\"15054\"/>\n          <point name=\"May 29, 2011 1:00 PM\" x=\"13\" y=\"15054\"/>\n          <point name=\"May 31, 2011 1:01 PM\" x=\"13\" y=\"15054\"/>\n      </series>\n  </data>\n</chart>\n</textarea> \n\n<script type=\"text/javascript\" language=\"javascript\"> \nloadChart = function(){\nvar chart = createAnyChart();\n \nvar xmlData = jQuery(\"#chartData\").val();\nconsole.log(xmlData);\nchart.setData(xmlData);\nchart.wMode = \"opaque\";\nchart.width = \"100%\";\nchart.height = \"400px\";\nchart.write(\"chart\");\n};\nloadChart();\n</script> \n</div>\n</div>\n");
    
  }
  
  /**
   * Supplies the parent layout's title method with fixed text, matching the heading written into
   * the page body.
   */
  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("AnyCharts Debug Sandbox");
    
  }
  
}
