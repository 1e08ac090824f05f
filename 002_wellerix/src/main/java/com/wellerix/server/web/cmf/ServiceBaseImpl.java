/*
 * Renders the part shared by every page tied to one service: a title bar with breadcrumbs, service
 * icon and time control, a tab menu, and the page body. The constructor first fills defaults for
 * unset optional arguments, passes the data to ClustersBaseImpl, and then copies the values into
 * final fields. child_render_3 writes either a placeholder alert or the subclass body from
 * child_render_4, then always appends the status-bar script.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.include.SimpleScript;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl;
import com.wellerix.server.web.common.menu.MenuItems;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;

/**
 * The header for all pages related to a service instance.
 */
public abstract class ServiceBaseImpl
  extends ClustersBaseImpl
  implements ServiceBase.Intf
{

  private final DbService service;
  private final ServiceHandler serviceHandler;
  private final CmfPath.Type selectedPathType;
  private final int minUpdateIntervalInMS;
  private final TimeControlModel timeControlModel;

  /**
   * Defaults apply only where the flag shows no caller value. For example, if only the interval
   * was set to 5000, the path type becomes STATUS, the interval stays 5000 and the time control
   * model becomes null; the parent's defaults are then applied too.
   */
  protected static ServiceBase.ImplData __jamon_setOptionalArguments(
    final ServiceBase.ImplData p_implData)
  {
    if (!p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.STATUS);
    }
    if (!p_implData.getMinUpdateIntervalInMS__IsNotDefault())
    {
      p_implData.setMinUpdateIntervalInMS(0);
    }
    if (!p_implData.getTimeControlModel__IsNotDefault())
    {
      p_implData.setTimeControlModel(null);
    }

    ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public ServiceBaseImpl(org.jamon.TemplateManager p_templateManager,
                         ServiceBase.ImplData p_implData)
  {
    // Defaults are applied inside the super call because Java requires super to come first, so the
    // ImplData already holds them when the fields below read it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));

    service = p_implData.getService();
    serviceHandler = p_implData.getServiceHandler();
    selectedPathType = p_implData.getSelectedPathType();
    minUpdateIntervalInMS = p_implData.getMinUpdateIntervalInMS();
    timeControlModel = p_implData.getTimeControlModel();
  }

  @Override
  protected void child_render_3(final Writer jamonWriter)
    throws IOException
  {
    // For a placeholder handler, the subclass body is skipped and replaced by a status heading and
    // a danger alert that names the service type.
    if (serviceHandler.isPlaceholder())
    {
      jamonWriter.write("\n  <h2>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.status")), jamonWriter);
      jamonWriter.write("</h2>\n  <div class=\"alert-block alert alert-danger\"><i class=\"error fa fa-exclamation-circle\"></i> ");
      // The translated message is written with no escaping, so markup in the message text is
      // emitted as HTML, unlike the HTML-escaped heading above.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.service.placeholderText", service.getServiceType())), jamonWriter);
      jamonWriter.write("</div>\n");
    }
    else
    {
      jamonWriter.write("\n  ");
      child_render_4(jamonWriter);
      jamonWriter.write("\n");
    }
    // Runs in both branches, so the status-bar script is always present.
    jamonWriter.write("\n\n");
    SimpleScript simpleScript = new SimpleScript(getTemplateManager());
    simpleScript.setJsPath("cloudera/cmf/common/legacy/EntityStatusBar");
    // A service with no cluster sends an empty clusterId; this keeps a null out of the map, which
    // ImmutableMap.of rejects.
    simpleScript.setParameters(ImmutableMap.<String, Object>of("clusterId",
          service.getCluster() != null ? service.getCluster().getId() : "",
      "ajaxUrl", CmfPath.to(CmfPath.Type.HEALTH_STATUS_BAR, service),
      "topLevelSummaryUrl", "/cmf/services/" + service.getId() + "/topLevelSummary"));
    simpleScript.renderNoFlush(jamonWriter, "dontcare");
    jamonWriter.write("\n");
  }
  protected abstract void child_render_4(final Writer jamonWriter)
    throws IOException;
  @Override
  protected void __jamon_innerUnit__renderTitleBar(final Writer jamonWriter)
    throws IOException
  {
    TitleBreadcrumbsAndTimeControl titleBreadcrumbsAndTimeControl = new TitleBreadcrumbsAndTimeControl(getTemplateManager());
    titleBreadcrumbsAndTimeControl.setTitleAttrs(ImmutableMap.of("data-service-name-for", "" + service.getName()));
    titleBreadcrumbsAndTimeControl.setHideHealthIcon(false);
    titleBreadcrumbsAndTimeControl.setTimeControlModel(timeControlModel);
    // With a cluster, the breadcrumbs are that cluster's trail; without one, only the home link is
    // shown.
    titleBreadcrumbsAndTimeControl
    .setBreadcrumbs(service.getCluster() != null
        ? EntityLinkHelper.getBreadcrumbsForCluster(service.getCluster())
        : ImmutableList.of(EntityLinkHelper.getHomeLink()));
    // The icon class is built from the service type; for example, type HDFS gives "showTooltip
    // serviceIcon HDFSServiceIcon".
    titleBreadcrumbsAndTimeControl.setTitleIconAttrs(ImmutableMap.of("class",
      "showTooltip serviceIcon " + service.getServiceType() + "ServiceIcon",
      "title", I18n.t(serviceHandler.getServiceDescriptionResourceId())));
    titleBreadcrumbsAndTimeControl.renderNoFlush(jamonWriter, service.getDisplayName());
    jamonWriter.write("\n\n<div class=\"page-header cmf-page-nav\">\n  ");
    MenuItems menuItems = new MenuItems(getTemplateManager());
    menuItems.setClazz("inlineBlock nav nav-tabs");
    // selectedPathType picks the highlighted tab, which is STATUS unless the caller set another
    // type.
    menuItems.renderNoFlush(jamonWriter, CmfPath.Service.getTopLevelMenuItems(service, serviceHandler),
                            CmfPath.Service.getTopLevelSelectedTabText(service, selectedPathType, serviceHandler));
    jamonWriter.write("\n</div>\n");
  }
}
