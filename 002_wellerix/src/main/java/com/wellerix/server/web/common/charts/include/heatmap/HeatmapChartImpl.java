/*
 * Writes the heatmap HTML fragment. The fragment holds a cell section, a hidden legend list bound
 * to thresholds and a hidden hover popover with localized labels. It ends with a script that
 * creates a client-side Heatmap from the six template arguments. All six arguments are copied from
 * the proxy's ImplData when the object is constructed, and renderNoFlush then emits static markup
 * interleaved with escaped values in a fixed order.
 */
package com.wellerix.server.web.common.charts.include.heatmap;

import com.wellerix.server.web.common.I18n;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;
import org.joda.time.Instant;

public class HeatmapChartImpl
  extends org.jamon.AbstractTemplateImpl
  implements HeatmapChart.Intf
{
  /**
   * Returns the data unchanged because every argument in the template signature is required, so
   * there are no optional defaults to fill in.
   */
  protected final static HeatmapChart.ImplData __jamon_setOptionalArguments(HeatmapChart.ImplData p_implData)
  {
    return p_implData;
  }
  /**
   * Snapshots of the ImplData values taken at construction; later changes to the proxy's data do
   * not affect this render.
   */
  private final String testName;
  private final String chartId;
  private final String dataSource;
  private final String descriptorSource;
  private final Instant instant;
  private final boolean currentMode;
  
  public HeatmapChartImpl(org.jamon.TemplateManager p_templateManager, HeatmapChart.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    testName = p_implData.getTestName();
    chartId = p_implData.getChartId();
    dataSource = p_implData.getDataSource();
    descriptorSource = p_implData.getDescriptorSource();
    instant = p_implData.getInstant();
    currentMode = p_implData.getCurrentMode();
  }
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Static markup: the cell section bound to the heatmap data, the legend whose sample class is
    // built from a threshold's state or value, and the popover that shows the hovered cell.
    jamonWriter.write("<div>\n\n<div id=\"heatmap\" class=\"heatmap row-fluid\">\n    <section class=\"cells span9\" data-bind=\"heatmap: data\">\n    </section>\n    <aside class=\"span3\" style=\"display: none;\">\n        <ul class=\"legend unstyled\" data-bind=\"foreach: thresholds\">\n           <li data-bind=\"event: {mouseover: $root.legendItemMouseOver, mouseout: $root.legendItemMouseOut}\">\n               <span class=\"sample\" data-bind=\"attr: {class: 'sample ' + ($data.state ? 'state-' + state : 'range-' + value)}\"></span>\n               <label data-bind=\"text: displayName\"></label>\n           </li>\n        </ul>\n        <span id=\"heatmapPopover\" style=\"display: none;\" data-bind=\"with: hovered\">\n               <label>");
    // Localized labels go into element text, so they use HTML escaping.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.rack")), jamonWriter);
    jamonWriter.write(":&nbsp;</label><span data-bind=\"text: group\"></span><br/>\n               <label>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.state")), jamonWriter);
    jamonWriter.write(":&nbsp;</label><span data-bind=\"text: $root.formatDisplay($data.data)\"></span>\n               <!-- ko with: $data.role -->\n               <br/></br><label>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.role")), jamonWriter);
    jamonWriter.write(":&nbsp;</label><span data-bind=\"text: roleType\"></span>\n               <!-- /ko -->\n        </span>\n    </aside>\n</div>\n\n<script type=\"text/javascript\">\n// <![CDATA[\nrequire([\n    \"cloudera/chart/Heatmap\"\n], function(Heatmap) {\n\n    jQuery(function($){\n        var options = {\n            dataSource: '");
    // These values sit inside single-quoted JavaScript string literals, so they use JavaScript
    // escaping; a test name containing a quote would otherwise end the literal early.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(dataSource), jamonWriter);
    jamonWriter.write("',\n            descriptorSource: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(descriptorSource), jamonWriter);
    jamonWriter.write("',\n            urlParams: {\n                testName: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(testName), jamonWriter);
    jamonWriter.write("',\n                timestamp: '");
    // Written as epoch milliseconds; for example, an Instant built from 1500 writes 1500.
    Escaping.HTML.write(StandardEmitter.valueOf(instant.getMillis()), jamonWriter);
    jamonWriter.write("',\n                currentMode: '");
    // The boolean is written as the text true or false inside quotes, so the script receives it as
    // a string.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(currentMode), jamonWriter);
    jamonWriter.write("',\n                chartId: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(chartId), jamonWriter);
    // The script creates the Heatmap on document ready. On a "changeHeatmapChart" event it
    // switches to the new test name and chart id, then publishes "heatmapChartChanged" with the
    // same two values.
    jamonWriter.write("'\n            },\n            popoverContent: '#heatmapPopover',\n            container: \"#heatmap\"\n        };\n        var heatmap = new Heatmap(options);\n\n        $.subscribe(\"changeHeatmapChart\", function(testName, chartId) {\n            heatmap.changeChart(testName, chartId);\n            $.publish(\"heatmapChartChanged\", [testName, chartId]);\n        });\n    });\n});\n// ]]>\n</script>\n</div>\n");
    return;
  }
}
