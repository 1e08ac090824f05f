/*
 * Produces AnyChart XML for a dashboard of three side-by-side bar charts: events by type, by
 * severity and by service. The nine arrays from the ImplData form three groups of keys, values and
 * parameter names. Each group's values also set its chart's vertical maximum through safeMax,
 * while the minimum is fixed at 0. The dashboard layout refers to the views chart1, chart2 and
 * chart3, and each Bar include is given the matching name so the layout can place it. Output order
 * is fixed: the dashboard frame first, then the three charts inside a single charts element.
 */
package com.wellerix.server.web.cmf.events;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.reports.common.ValueType;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.io.Writer;

public class EventChartsImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.events.EventCharts.Intf
{
  /**
   * Picks the top of a chart's axis: null or empty data gives 10; otherwise the largest value is
   * raised to at least 10 and rounded up to a multiple of 10. For {3, 27} the max is 27 and the
   * remainder 7, so 30 is returned; {4} gives 10, and {40} stays 40.
   */
  private long safeMax(long[] values) {
    if (values == null || values.length == 0) {
      return 10;
    }
    
    // Clamping to 10 before the modulo keeps max positive, so the remainder is never negative even
    // when every value is below zero.
    long max = Math.max(10, Longs.max(values));
    // Round up to the next multiple of 10, never below 10.
    long remainder = (max % 10);
    
    if (remainder > 0) {
      max += (10 - remainder);
    }
    
    return max;
  }

  protected static com.wellerix.server.web.cmf.events.EventCharts.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.events.EventCharts.ImplData p_implData)
  {
    return p_implData;
  }

  public EventChartsImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.events.EventCharts.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    chartKeys1 = p_implData.getChartKeys1();
    chartValues1 = p_implData.getChartValues1();
    paramNames1 = p_implData.getParamNames1();
    chartKeys2 = p_implData.getChartKeys2();
    chartValues2 = p_implData.getChartValues2();
    paramNames2 = p_implData.getParamNames2();
    chartKeys3 = p_implData.getChartKeys3();
    chartValues3 = p_implData.getChartValues3();
    paramNames3 = p_implData.getParamNames3();
  }
  
  
  
  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    
    // The maxima are computed before any output, so each chart include can be configured before it
    // writes.
    long max1 = safeMax(chartValues1);
    long max2 = safeMax(chartValues2);
    long max3 = safeMax(chartValues3);
    
    
    // The view widths of 33%, 33% and 34% add up to 100%, so the three charts fill the row.
    jamonWriter.write("<anychart>\n    <margin all=\"0\"/>\n    <dashboard>\n        <margin all=\"0\"/>\n        <view type=\"Dashboard\">\n            <title enabled=\"false\" />\n            <margin all=\"0\" />\n            <background>\n                <inside_margin all=\"0\"/>\n                <border enabled=\"false\" />\n                <fill enabled=\"false\" />\n            </background>\n            <vbox width=\"100%\" height=\"100%\">\n                <margin all=\"0\"/>\n                <hbox width=\"100%\" height=\"100%\">\n                    <margin all=\"0\"/>\n                    <view type=\"Chart\" source=\"chart1\" width=\"33%\" height=\"100%\">\n                        <margin all=\"0\"/>\n                    </view>\n                    <view type=\"Chart\" source=\"chart2\" width=\"33%\" height=\"100%\">\n                        <margin all=\"0\"/>\n                    </view>\n                    <view type=\"Chart\" source=\"chart3\" width=\"34%\" height=\"100%\">\n                        <margin right=\"5\" all=\"0\"/>\n                    </view>\n                </hbox>\n            </vbox>\n        </view>\n    </dashboard>\n    \n    <charts>\n        ");
    {
    com.wellerix.server.web.common.charts.include.Bar typeChart = null;
    typeChart = new com.wellerix.server.web.common.charts.include.Bar(getTemplateManager());
    // Each chart gets its own maximum from its own values, so the three axes can differ, for
    // example 30, 10 and 50.
    typeChart.setMax(max1);
    typeChart.setMin(0);
    typeChart.setParamNames(paramNames1);
    // This name must match the source attribute of the first dashboard view, or that view would
    // have no chart to show.
    typeChart.setName("chart1");
    typeChart.renderNoFlush(jamonWriter, I18n.t("label.eventsByType"), "", "", "type", chartKeys1, chartValues1, ValueType.INTEGER);
    jamonWriter.write("\n        ");
    }
    {
    com.wellerix.server.web.common.charts.include.Bar severityChart = null;
    severityChart = new com.wellerix.server.web.common.charts.include.Bar(getTemplateManager());
    severityChart.setMax(max2);
    severityChart.setMin(0);
    severityChart.setParamNames(paramNames2);
    severityChart.setName("chart2");
    severityChart.renderNoFlush(jamonWriter, I18n.t("label.eventsBySeverity"), "", "", "severity", chartKeys2, chartValues2, ValueType.INTEGER);
    jamonWriter.write("\n        ");
    }
    {
    com.wellerix.server.web.common.charts.include.Bar serviceChart = null;
    serviceChart = new com.wellerix.server.web.common.charts.include.Bar(getTemplateManager());
    serviceChart.setMax(max3);
    serviceChart.setMin(0);
    serviceChart.setParamNames(paramNames3);
    serviceChart.setName("chart3");
    serviceChart.renderNoFlush(jamonWriter, I18n.t("label.eventsByService"), "", "", "service", chartKeys3, chartValues3, ValueType.INTEGER);
    // Closes the charts and anychart elements opened in the first write, so the XML is complete
    // only after the third chart.
    jamonWriter.write("\n    </charts>\n</anychart>\n");
    }
  }
  private final String[] chartKeys1;
  private final long[] chartValues1;
  private final String[] paramNames1;
  private final String[] chartKeys2;
  private final long[] chartValues2;
  private final String[] paramNames2;
  private final String[] chartKeys3;
  private final long[] chartValues3;
  private final String[] paramNames3;
}
