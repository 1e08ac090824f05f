/*
 * Renders the Hive summary card. It writes a localized heading and an empty container div, then
 * loads the TimeControlledContent script module. An inline script hands that module the service's
 * serviceSummary URL, optional key parameter and container selector, and the module fills the div.
 * The constructor applies this template's default before the parent constructor reads the
 * arguments.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.ProdScript;

public class HiveServiceStatusImpl
  extends ServiceStatusImpl
  implements HiveServiceStatus.Intf
{

  /**
   * Applies this template's default only when the caller left the flag unset, then runs the
   * ServiceStatus defaults. Example: no caller value gives true, while an explicit false is kept.
   */
  protected static HiveServiceStatus.ImplData __jamon_setOptionalArguments(HiveServiceStatus.ImplData p_implData)
  {
    if (! p_implData.getIsServiceMonitoringSupported__IsNotDefault())
      p_implData.setIsServiceMonitoringSupported(true);
    ServiceStatusImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  private final DbService service;
  private final ServiceHandler serviceHandler;
  private final String key;
  private final boolean isServiceMonitoringSupported;
  public HiveServiceStatusImpl(org.jamon.TemplateManager p_templateManager, HiveServiceStatus.ImplData p_implData)
  {
    // The defaults are applied inside the super call so they are in place before any superclass
    // constructor reads ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    serviceHandler = p_implData.getServiceHandler();
    key = p_implData.getKey();
    isServiceMonitoringSupported = p_implData.getIsServiceMonitoringSupported();
  }

  @Override
  protected void child_render_5(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The CmfPath prefix for this service with "serviceSummary" appended is the URL the script
    // module loads the summary content from.
    String SERVICE_STATUS_CONTENT_URL = CmfPath.to(CmfPath.Type.PREFIX, service) + "serviceSummary";

    // The same id is written as the div id and, prefixed with "#", as containerSelector; both uses
    // must match or the module finds no container.
    String CONTAINER_ID = "serviceSummaryContainer";

    jamonWriter.write("<div class=\"cui-paper\">\n<h2>");
    org.jamon.escaping.Escaping.HTML.write((org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hiveSummary"))), jamonWriter);
    jamonWriter.write("</h2>\n<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write((org.jamon.emit.StandardEmitter.valueOf( CONTAINER_ID)), jamonWriter);
    jamonWriter.write("\"></div>\n\n");
    ProdScript prodScript = new ProdScript(getTemplateManager());
    prodScript.renderNoFlush(jamonWriter, "cloudera/chart/TimeControlledContent");
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([ \"cloudera/chart/TimeControlledContent\" ], function(TimeControlledContent) {\n    jQuery(function($){\n        var urlParams = {\n            ");
    // A null key leaves the key property out of urlParams entirely. Otherwise the key passes
    // through Util.escapeForJS and then Jamon's JavaScript escaping before landing inside the
    // quoted string.
    if (key != null) {
      jamonWriter.write("key: \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write((org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS( key))), jamonWriter);
      jamonWriter.write("\",");
    }
    // timestamp starts as undefined in the object handed to TimeControlledContent.
    jamonWriter.write("\n            timestamp: undefined\n        };\n\n        var options = {\n            url: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write((org.jamon.emit.StandardEmitter.valueOf( SERVICE_STATUS_CONTENT_URL)), jamonWriter);
    jamonWriter.write("\",\n            urlParams: urlParams,\n            containerSelector: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write((org.jamon.emit.StandardEmitter.valueOf( "#" + CONTAINER_ID)), jamonWriter);
    jamonWriter.write("\"\n        };\n        var module = new TimeControlledContent(options);\n    });\n});\n</script>\n</div><!-- .cui-paper -->\n");
  }

}
