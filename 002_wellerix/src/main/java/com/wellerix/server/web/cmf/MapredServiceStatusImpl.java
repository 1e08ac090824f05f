/*
 * Implements the MapReduce service status template. The constructor defaults
 * isServiceMonitoringSupported to true, applies ServiceStatusImpl's defaults, and then keeps the
 * service, key and summary that child_render_5 needs. child_render_5 writes a summary panel
 * holding an empty table and a script block. The script creates a TimeControlledContent module
 * aimed at that container and at the service's serviceSummary URL, so the browser fetches the real
 * content instead of this code rendering it.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.firehose.nozzle.AvroMapredSummary;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.EmptyDataTable;
import com.wellerix.server.web.common.include.ProdScript;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;

import org.jamon.TemplateManager;

/**
 * Body of the MapReduce status page: a MapReduce summary panel (JobTracker states) that is loaded
 * from the service summary URL after page load.
 */
public class MapredServiceStatusImpl
  extends ServiceStatusImpl
  implements MapredServiceStatus.Intf
{
  private final DbService service;
  private final String key;
  private final AvroMapredSummary mapredSummary;

  /**
   * Only this one argument is defaulted here. A caller who set it explicitly, even to false, keeps
   * that value because the IsNotDefault flag is checked first.
   */
  protected static MapredServiceStatus.ImplData __jamon_setOptionalArguments(MapredServiceStatus.ImplData p_implData)
  {
    if (!p_implData.getIsServiceMonitoringSupported__IsNotDefault()) {
      p_implData.setIsServiceMonitoringSupported(true);
    }
    ServiceStatusImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public MapredServiceStatusImpl(TemplateManager p_templateManager, MapredServiceStatus.ImplData p_implData)
  {
    // The holder is defaulted before super, so ServiceStatusImpl's constructor sees the filled-in
    // values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    key = p_implData.getKey();
    mapredSummary = p_implData.getMapredSummary();
  }

  /**
   * Writes nothing when mapredSummary is null; otherwise a one-row placeholder table that the
   * script replaces with the content fetched from the summary URL.
   */
  @Override
  protected void child_render_5(Writer jamonWriter)
    throws IOException
  {
    // The PREFIX path of the service is joined to "serviceSummary" by plain concatenation, with no
    // separator added here.
    String contentUrl = CmfPath.to(CmfPath.Type.PREFIX, service) + "serviceSummary";
    String containerId = "serviceSummaryContainer";
    // mapredSummary itself is never written into the page; it only decides whether the panel
    // appears at all.
    if (mapredSummary != null)
    {
      jamonWriter.write("\n<div class=\"cui-paper\">\n<h2>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.mapreduceSummary")), jamonWriter);
      jamonWriter.write("</h2>\n<div id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(containerId), jamonWriter);
      jamonWriter.write("\">\n    ");
      // No column headers are given; the table exists only to fill the container until the script
      // swaps in the fetched content.
      List<String> columnHeaders = Collections.emptyList();
      new EmptyDataTable(getTemplateManager()).renderNoFlush(jamonWriter, columnHeaders, 1);
      jamonWriter.write("\n</div>\n\n");
      // Loads the TimeControlledContent module, which the inline require block below depends on.
      new ProdScript(getTemplateManager()).renderNoFlush(jamonWriter, "wellerix/chart/TimeControlledContent");
      jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([ \"wellerix/chart/TimeControlledContent\" ], function(TimeControlledContent) {\n    jQuery(function($){\n        var urlParams = {\n            ");
      // When key is null the key entry is left out entirely, and the request parameters hold only
      // timestamp, which starts out undefined.
      if (key != null)
      {
        jamonWriter.write("key: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(key)), jamonWriter);
        jamonWriter.write("\",");
      }
      jamonWriter.write("\n            timestamp: undefined\n        };\n\n        var options = {\n            url: \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(contentUrl), jamonWriter);
      jamonWriter.write("\",\n            urlParams: urlParams,\n            containerSelector: \"");
      // The selector is containerId with "#" in front, so it always matches the div id written
      // above, as long as both come from containerId.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("#" + containerId), jamonWriter);
      jamonWriter.write("\"\n        };\n\n        var module = new TimeControlledContent(options);\n    });\n});\n</script>\n</div><!-- .cui-paper -->\n");
    }
  }
}
