/*
 * Writes the hidden anchor whose data attributes describe the popup to open, followed by a script
 * that attaches the HeatmapPopupLauncher jQuery plugin to every element with that class.
 */
package com.wellerix.server.web.common.charts.include.heatmap;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;
import org.joda.time.Instant;

public class HeatmapPopupLauncherImpl extends AbstractTemplateImpl implements com.wellerix.server.web.common.charts.include.heatmap.HeatmapPopupLauncher.Intf
{

  /**
   * This template has no optional arguments, so there are no defaults to apply.
   */
  protected static HeatmapPopupLauncher.ImplData __jamon_setOptionalArguments(HeatmapPopupLauncher.ImplData p_implData)
  {
    return p_implData;
  }

  public HeatmapPopupLauncherImpl(TemplateManager p_templateManager, HeatmapPopupLauncher.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    entity = p_implData.getEntity();
    instant = p_implData.getInstant();
    currentMode = p_implData.getCurrentMode();
    key = p_implData.getKey();
  }

  @Override
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<a href=\"#\" class=\"HeatmapPopupLauncher hidden\"\n    data-ajax-url=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(entity.buildGetUrl("popup", null)), jamonWriter);
    jamonWriter.write("\"\n    data-timestamp=\"");
    // The instant is written as epoch milliseconds, e.g. 1000 for one second after the epoch, the
    // same unit the popup controller's timestamp parameter turns back into an Instant.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(instant.getMillis()), jamonWriter);
    jamonWriter.write("\"\n    data-current-mode=\"");
    // A boolean is emitted as true or false.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(currentMode), jamonWriter);
    jamonWriter.write("\"\n    ");
    // A null key leaves out data-key entirely rather than writing an empty value.
    if(key != null) {
      jamonWriter.write("\n    data-key=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(key), jamonWriter);
      jamonWriter.write("\"\n    ");
    }
    // The plugin is applied by class, so each launcher on the page is picked up, including ones
    // written by other renders.
    jamonWriter.write("\n    ></a>\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/common/charts/include/heatmap/HeatmapPopupLauncher\"\n], function(HeatmapPopupLauncher) {\n    jQuery(function($) {\n        $(\".HeatmapPopupLauncher\").HeatmapPopupLauncher();\n    });\n});\n</script>\n");
  }

  private final HeatmapEntity entity;
  private final Instant instant;
  private final boolean currentMode;
  private final String key;

}
