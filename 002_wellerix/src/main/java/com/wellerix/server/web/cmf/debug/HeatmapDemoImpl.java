/*
 * Writes the heatmap demo content: a "label.charts" heading and an empty container. Its script
 * fills the container once the page is ready.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class HeatmapDemoImpl
  extends DebugBaseImpl
  implements HeatmapDemo.Intf
{
  protected static HeatmapDemo.ImplData __jamon_setOptionalArguments(HeatmapDemo.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    
    return p_implData;
  }
  
  public HeatmapDemoImpl(TemplateManager p_manager, HeatmapDemo.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
  }
  
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.charts")), jamonWriter);
    // On DOM ready, the script loads "/cmf/debug/heatmapDemo" into the container. It then
    // publishes "markerDateChanged" with the current date and false.
    jamonWriter.write("</h2>\n<div id=\"heatmapContainer\"></div>\n\n<script type=\"text/javascript\">\njQuery(function() {\n\tjQuery('#heatmapContainer').load('/cmf/debug/heatmapDemo');\n\tjQuery.publish(\"markerDateChanged\", new Date(), false);\n});\n</script>\n");
  }
}
