/*
 * Renders the body of a role status page as a status pane and, when service monitoring is
 * supported, health tables and a charts pane. The constructor first fills unset optional
 * arguments, then copies each argument out of ImplData into final fields, so this instance keeps
 * those values even if ImplData changes later. child_render_4 writes the markup and embeds three
 * subtemplates into the same writer.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.include.HealthCheckTable;
import com.wellerix.server.web.cmf.include.ServiceChartsV2;
import com.wellerix.server.web.cmf.view.View;
import com.google.common.collect.ImmutableMap;

public class RoleInstanceStatusImpl
  extends RoleInstanceBaseImpl
  implements RoleInstanceStatus.Intf
{


  /**
   * Sets selectedPathType to STATUS and the monitoring flag to false only when the caller left
   * them unset, then lets the base fill its own optional arguments. Because this check runs first,
   * the STATUS default takes precedence over any base default for selectedPathType.
   */
  protected static RoleInstanceStatus.ImplData __jamon_setOptionalArguments(RoleInstanceStatus.ImplData p_implData)
  {
    if (!p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.STATUS);
    }
    if (!p_implData.getIsServiceMonitoringSupported__IsNotDefault())
    {
      p_implData.setIsServiceMonitoringSupported(false);
    }
    RoleInstanceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  private final RoleHandler roleHandler;
  private final DbRole role;
  private final CmfPath.Type selectedPathType;
  private final ServiceHandlerRegistry shr;
  private final HostStatus hostStatus;
  private final String smonLink;
  private final boolean defaultView;
  private final View view;
  private final boolean isServiceMonitoringSupported;

  public RoleInstanceStatusImpl(final org.jamon.TemplateManager p_templateManager, RoleInstanceStatus.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so both the base constructor and the field reads
    // below see completed data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    roleHandler = p_implData.getRoleHandler();
    role = p_implData.getRole();
    selectedPathType = p_implData.getSelectedPathType();
    shr = p_implData.getShr();
    hostStatus = p_implData.getHostStatus();
    smonLink = p_implData.getSmonLink();
    defaultView = p_implData.getDefaultView();
    view = p_implData.getView();
    isServiceMonitoringSupported = p_implData.getIsServiceMonitoringSupported();
  }

  /**
   * With isServiceMonitoringSupported false the output is only the two wrapper divs around an
   * empty status pane, and no charts pane appears. With true, the status pane holds a health check
   * table and a health history component, followed by a charts pane.
   */
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter
      .write("<div class=\"status-and-charts\">\n        <div class=\"status-pane\">\n            ");
      {
        if (isServiceMonitoringSupported) {
        jamonWriter
      .write("\n            <div class=\"cui-paper\">\n            ");
              {
                HealthCheckTable __jamon__var_437 = new HealthCheckTable(getTemplateManager());
                __jamon__var_437.setRole(role);
                __jamon__var_437.setSmonLink(smonLink);
                __jamon__var_437.renderNoFlush(jamonWriter, null);
              }
        jamonWriter
      .write("\n            </div><!-- .cui-paper -->\n\n            <div class=\"cui-paper\">\n            ");
              {
                // The health history table is a client-side component that receives the role name,
                // display name and event query path as a parameter map, plus the script module to
                // load and the element id to render into. ImmutableMap.of throws
                // NullPointerException if either name is null.
                SimpleKOComponent __jamon__var_438 = new SimpleKOComponent(getTemplateManager());
                __jamon__var_438.setParameters(ImmutableMap.<String, Object> of("roleName", role.getName(),
                      "roleDisplayName", role.getDisplayName(),
                      "eventSearchUrl", "/cmf/events/query"));
                __jamon__var_438.setJsPath("cloudera/cmf/health/HealthHistoryPage");
                __jamon__var_438.renderNoFlush(jamonWriter, "health-history-table");
              }
        jamonWriter
      .write("\n            </div><!-- .cui-paper -->\n            ");
      } }
        jamonWriter
      .write("\n        </div>\n\n        ");
      {
        if (isServiceMonitoringSupported) {
        jamonWriter
      .write("\n        <div class=\"charts-pane\">\n            <div class=\"cui-paper\">\n            ");
              {
                // Charts are rendered with the caller's defaultView and view, under the fixed id
                // serviceCharts.
                ServiceChartsV2 __jamon__var_439 = new ServiceChartsV2(getTemplateManager());
                __jamon__var_439.setRole(role);
                __jamon__var_439.renderNoFlush(jamonWriter, "serviceCharts", defaultView, view, null);
              }
        jamonWriter
      .write("\n            </div><!-- .cui-paper -->\n        </div>\n        ");
      } }
        jamonWriter
      .write("\n    </div><!-- row-fluid keep -->\n");
  }

}
