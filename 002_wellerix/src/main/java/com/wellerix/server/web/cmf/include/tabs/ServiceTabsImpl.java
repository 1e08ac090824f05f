/*
 * Writes the HTML for a service's page header and tabs. The constructor copies the three arguments
 * out of `ImplData` into final fields. `renderNoFlush` writes a title holding a `ServiceLink`,
 * then a `MenuItems` tab bar with the current tab highlighted, then a script that starts a
 * `ServiceStatus` widget polling the service's health status bar URL.
 */
package com.wellerix.server.web.cmf.include.tabs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.ServiceLink;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.menu.MenuItems;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ServiceTabsImpl
  extends org.jamon.AbstractTemplateImpl
  implements ServiceTabs.Intf
{
  /**
   * The template declares no optional arguments, so the data is passed through untouched.
   */
  protected static ServiceTabs.ImplData __jamon_setOptionalArguments(ServiceTabs.ImplData p_implData)
  {
    return p_implData;
  }
  
  public ServiceTabsImpl(org.jamon.TemplateManager p_templateManager, ServiceTabs.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    serviceHandler = p_implData.getServiceHandler();
    selectedPathType = p_implData.getSelectedPathType();
  }
  
  final private DbService service;
  final private ServiceHandler serviceHandler;
  final private CmfPath.Type selectedPathType;
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"PageTitle\">\n    <div class=\"nowrap pull-right buttonbar\"></div>\n    <h1>");
    {
      final ServiceLink serviceLinkJamonTmplArg = (new ServiceLink((getTemplateManager())));
      // The nested `ServiceLink` template writes straight into the same writer, between the
      // opening and closing h1 tags.
      serviceLinkJamonTmplArg.renderNoFlush(jamonWriter, service, "Service Tabs");
    }
    jamonWriter.write("</h1>\n</div>\n\n<div class=\"page-tabs\">\n");
    {
      final MenuItems menuItemsJamonTmplArg = (new MenuItems((getTemplateManager())));
      // The highlighted tab label is resolved as an i18n key. It is "label." plus the lowercased
      // string of the tab that `getTabsForService` maps to the selected path type; a tab printing
      // as STATUS would give "label.status".
      menuItemsJamonTmplArg.renderNoFlush(jamonWriter,
      CmfPath.Service.getMenuItems(service, serviceHandler),
      I18n.t("label." + CmfPath.getTabsForService(service).get(selectedPathType).toString().toLowerCase()));
    }
    jamonWriter.write("\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/ServiceStatus\"\n], function(ServiceStatus) {\n\n    jQuery(function($) {\n        var options = {\n            ajaxUrl: \"");
    // Only the URL goes through HTML escaping. The surrounding markup and script are written as
    // fixed text.
    Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.HEALTH_STATUS_BAR, service)), jamonWriter);
    jamonWriter.write("\"\n        };\n        var serviceStatus = new ServiceStatus(options);\n    });\n});\n</script>\n");
  }
}
