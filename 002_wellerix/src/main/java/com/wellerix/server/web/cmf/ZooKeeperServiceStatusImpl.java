/*
 * Renders the body of a ZooKeeper service's status page as a titled panel holding an empty
 * container div, followed by a script that loads a time-controlled content module to fill that div
 * from the service's "serviceSummary" URL. The constructor applies this template's
 * optional-argument default, then the parent's, and then copies the template arguments into
 * fields. child_render_5 overrides the parent's hook to write this markup.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.ProdScript;

public class ZooKeeperServiceStatusImpl
  extends ServiceStatusImpl
  implements ZooKeeperServiceStatus.Intf
{
  protected static ZooKeeperServiceStatus.ImplData __jamon_setOptionalArguments(ZooKeeperServiceStatus.ImplData p_implData)
  {
    // Only an argument the caller left at its default is set to true, so an explicit false passes
    // through unchanged.
    if (!p_implData.getIsServiceMonitoringSupported__IsNotDefault())
    {
      p_implData.setIsServiceMonitoringSupported(true);
    }
    ServiceStatusImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ZooKeeperServiceStatusImpl(org.jamon.TemplateManager p_templateManager, ZooKeeperServiceStatus.ImplData p_implData)
  {
    // The defaults are applied inside the super call, so they are already in place when
    // ServiceStatusImpl's constructor receives the data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    serviceHandler = p_implData.getServiceHandler();
    key = p_implData.getKey();
    isServiceMonitoringSupported = p_implData.getIsServiceMonitoringSupported();
  }

  private final DbService service;
  private final ServiceHandler serviceHandler;
  private final String key;
  private final boolean isServiceMonitoringSupported;

  @Override
  protected void child_render_5(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // For example, a service prefix path of P yields the URL P + "serviceSummary", which the
    // script below passes to the module as its url option.
    String contentUrl = CmfPath.to(CmfPath.Type.PREFIX, service) + "serviceSummary";
    // The same id is written as the div's id and, prefixed with "#", as the script's
    // containerSelector, so the module fills exactly this div.
    String containerId = "serviceSummaryContainer";
    jamonWriter.write("<div class=\"cui-paper\">\n<h2>");
    final Object summaryTitle = I18n.t("label.zooKeeperSummary");
    {
      String emitter = org.jamon.emit.StandardEmitter.valueOf(summaryTitle);
      org.jamon.escaping.Escaping.HTML.write(emitter, jamonWriter);
    }
    jamonWriter.write("</h2>\n<div id=\"");
    {
      String emitter = org.jamon.emit.StandardEmitter.valueOf(containerId);
      org.jamon.escaping.Escaping.STRICT_HTML.write(emitter, jamonWriter);
    }
    jamonWriter.write("\"></div>\n\n");
    {
      final ProdScript prodScript = new ProdScript(getTemplateManager());
      // Writes the include for the module before the inline require call below names it.
      prodScript.renderNoFlush(jamonWriter, "wellerix/chart/TimeControlledContent");
    }
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([ \"wellerix/chart/TimeControlledContent\" ], function(TimeControlledContent) {\n    jQuery(function($){\n        var urlParams = {\n            ");
// With a null key, urlParams holds only timestamp; otherwise the key entry comes first, and its
// trailing comma keeps the object literal valid.
if (key != null) { jamonWriter.write("key: \"");
    final Object escapedKey = Util.escapeForJS(key);
    {
      String emitter = org.jamon.emit.StandardEmitter.valueOf(escapedKey);
      org.jamon.escaping.Escaping.JAVASCRIPT.write(emitter, jamonWriter);
    }
    jamonWriter.write("\","); }
jamonWriter.write("\n            timestamp: undefined\n        };\n\n        var options = {\n            url: \"");
    {
      String emitter = org.jamon.emit.StandardEmitter.valueOf(contentUrl);
      org.jamon.escaping.Escaping.JAVASCRIPT.write(emitter, jamonWriter);
    }
    jamonWriter.write("\",\n            urlParams: urlParams,\n            containerSelector: \"");
    final Object containerSelector = "#" + containerId;
    {
      String emitter = org.jamon.emit.StandardEmitter.valueOf(containerSelector);
      org.jamon.escaping.Escaping.JAVASCRIPT.write(emitter, jamonWriter);
    }
    jamonWriter.write("\"\n        };\n        var module = new TimeControlledContent(options);\n    });\n});\n</script>\n</div><!-- .cui-paper -->\n");
  }
}
