/*
 * Writes an inline script that loads the client-side heatmap updater module and, once the page is
 * ready, creates it with an options object. The options hold the instant as epoch milliseconds,
 * the mode flag, an optional key, a URL from the entity and the .heatmapContainer selector.
 */
package com.wellerix.server.web.common.charts.include.heatmap;

import org.joda.time.Instant;

public class HeatmapChartUpdaterImpl
  extends org.jamon.AbstractTemplateImpl
implements HeatmapChartUpdater.Intf
{
  
  protected static HeatmapChartUpdater.ImplData __jamon_setOptionalArguments(HeatmapChartUpdater.ImplData p_implData)
  {
    return p_implData;
  }
  
  public HeatmapChartUpdaterImpl(org.jamon.TemplateManager p_templateManager, HeatmapChartUpdater.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    entity = p_implData.getEntity();
    instant = p_implData.getInstant();
    currentMode = p_implData.getCurrentMode();
    key = p_implData.getKey();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\nrequire([\n    \"cloudera/common/charts/include/heatmap/HeatmapChartUpdater\"\n], function(HeatmapChartUpdater) {\n    jQuery(function($) {\n        var options = {\n            timestamp: ");
    // instant must be non-null here. For example, an instant one second after the epoch is written
    // as 1000.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(instant.getMillis()), jamonWriter);
    jamonWriter.write(",\n            currentMode: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(currentMode), jamonWriter);
    jamonWriter.write(",\n            ");
    // A null key leaves out the key property entirely rather than writing an empty string.
    if ( key != null )
    {
      jamonWriter.write("key: \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(key), jamonWriter);
      jamonWriter.write("\",");
    }
    jamonWriter.write("\n            ajaxUrl: \"");
    // entity must be non-null. Its URL is built from the literal "chart" and a null second
    // argument, then escaped for a JavaScript string literal.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(entity.buildGetUrl("chart", null)), jamonWriter);
    jamonWriter.write("\",\n            containerSelector: \".heatmapContainer\"\n        };\n        var updater = new HeatmapChartUpdater(options);\n    });\n});\n</script>\n");
  }
  
  private final HeatmapEntity entity;
  private final Instant instant;
  private final boolean currentMode;
  private final String key;
}
