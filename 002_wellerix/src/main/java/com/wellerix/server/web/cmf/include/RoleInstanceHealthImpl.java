/*
 * Produces the HTML for one role instance's health panel by filling in the sections HealthBaseImpl
 * lays out. The constructor copies the render arguments out of ImplData into final fields, and
 * each overridden section reads them. Health and state come from roleHealthAndState keyed by role.
 * The actions menu walks the role handler's commands twice, once for commands that change role
 * state and once for those that do not. A script section pushes the role's active state into
 * matching page elements.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameNodeRoleHandler;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.RoleHealthAndState;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.MenuLinkRenderer;

import org.jamon.escaping.Escaping;

public class RoleInstanceHealthImpl
  extends HealthBaseImpl
  implements RoleInstanceHealth.Intf
{


  /**
   * Lets HealthBaseImpl fill in its own optional arguments before the constructor reads the data;
   * this template adds none of its own.
   */
  protected static RoleInstanceHealth.ImplData __jamon_setOptionalArguments(RoleInstanceHealth.ImplData p_implData)
  {
    HealthBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public RoleInstanceHealthImpl(org.jamon.TemplateManager p_manager, RoleInstanceHealth.ImplData p_implData)
  {
    // The data is prepared inside the super call, so the defaults exist before the fields below
    // are copied from it.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    currentMode = p_implData.getCurrentMode();
    role = p_implData.getRole();
    roleHealthAndState = p_implData.getRoleHealthAndState();
    serviceHandler = p_implData.getServiceHandler();
    roleHandler = p_implData.getRoleHandler();
    isServiceMonitoringSupported = p_implData.getIsServiceMonitoringSupported();
  }

  /**
   * Writes the active-state update script followed by a blank line at this template's child render
   * point.
   */
  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__renderUpdateActiveState(jamonWriter);
    jamonWriter.write("\n\n");
  }

  private void __jamon_innerUnit__renderUpdateActiveState(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Without both values there is no state to report, so only the trailing newline is written.
    if (roleHealthAndState != null && role != null) {
    jamonWriter.write("\n");
    java.lang.String activeState = RoleHelper.getActiveState(roleHealthAndState, role);
    jamonWriter.write("<script type=\"text/javascript\">\n    require([], function() {\n        jQuery(function($) {\n            var roleName = \"");
    // JavaScript escaping keeps the role name valid inside the double-quoted string literal; the
    // same applies to activeState below.
    Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( role.getName() ), jamonWriter);
    jamonWriter.write("\";\n            var activeState = \"");
    Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( activeState ), jamonWriter);
    // Sets the text of every .roleActiveState element whose data-active-state-for-role attribute
    // equals this role's name.
    jamonWriter.write("\";\n            $(\".roleActiveState\").each(function(i, elem) {\n                var $elem = $(elem);\n                if ($elem.attr(\"data-active-state-for-role\") === roleName) {\n                    $elem.text(activeState);\n                }\n            });\n    ");
    // The web UI link toggle is emitted only when all four conditions hold: the CMON feature is
    // enabled, monitoring is supported, the service version is 3, and the role type is the HBase
    // MASTER.
    if (ProductState.hasFeature(ProductState.Feature.CMON) && isServiceMonitoringSupported && role.getService().getServiceVersion() == 3 && HbaseServiceHandler.RoleNames.MASTER.name().equals(role.getRoleType())) {
    jamonWriter.write("\n\n            var isActive = ");
    // The boolean prints as a bare true or false, so it becomes a JavaScript boolean literal
    // rather than a string.
    Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( RoleHelper.isActiveState(roleHealthAndState, role) ), jamonWriter);
    // Shows each .webUILink with a matching data-role-name while the role is active and hides it
    // otherwise.
    jamonWriter.write(";\n            $(\".webUILink\").each(function(i, elem) {\n                var $elem = $(elem);\n                if ($elem.attr(\"data-role-name\") === roleName) {\n                    if (isActive) {\n                        $elem.show();\n                    } else {\n                        $elem.hide();\n                    }\n                }\n            });\n    ");
    }
    jamonWriter.write("\n        });\n    });\n</script>\n");
    }
    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__renderContainerClass(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Builds the CSS class list from the health tag and the state. For a tag t and a state
    // printing as RUNNING, the output is "ServiceStatus tHealth runningState".
    HealthTestResult.Summary health = roleHealthAndState.getHealth(role);
    RoleState roleState = roleHealthAndState.getRoleState(role);
    String stateStr = roleState.toString();
    
    jamonWriter.write("ServiceStatus ");
    Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( health.tag() ), jamonWriter);
    jamonWriter.write("Health ");
    Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stateStr.toLowerCase() ), jamonWriter);
    jamonWriter.write("State\n");
  }

  @Override
  protected void __jamon_innerUnit__renderMessageArea(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    HealthTestResult.Summary health = roleHealthAndState.getHealth(role);
    RoleState roleState = roleHealthAndState.getRoleState(role);
    // The key is translated once, below.
    String stateResourceId = roleState.resourceIdLong;
    String messageKey = "";
    // Picks the current or historical message key. When the role runs with stale configuration,
    // ".outdated" is appended, for example "label.healthStatusCurrent.outdated".
    if (currentMode) {
        messageKey = "label.healthStatusCurrent";
    } else {
        messageKey = "label.healthStatusHistorical";
    }
    boolean staleConfig = roleHealthAndState.isConfigStale(role);
    if (roleState.isRunningWithStaleConfig(staleConfig)) {
        messageKey += ".outdated";
    }
    
    // The chosen message is filled with the translated state and health status as its two
    // arguments, and it links to the role's status page.
    __jamon_innerUnit__renderMessageAreaContent(jamonWriter, health, CmfPath.to(CmfPath.Type.STATUS, role), I18n.t(messageKey,
                              I18n.t(stateResourceId), I18n.t(health.getResourceIdForStatus())));
    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__renderMaintenanceMode(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Passes both the effective and the actual maintenance flags, since they can differ, along
    // with the link to the dependency popup.
    __jamon_innerUnit__renderMaintenanceModeContent(jamonWriter,
        roleHealthAndState.inEffectiveMaintenanceMode(role),
        roleHealthAndState.inActualMaintenanceMode(role),
        EntityLinkHelper.getMaintenanceModeDependencyPopupLink(role));
    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__renderCommissionState(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    CommissionStateAndIcon commissionStateAndIcon = new com.wellerix.server.web.cmf.include.CommissionStateAndIcon(getTemplateManager());
    // Only the commission-state icon is shown here, without its text.
    commissionStateAndIcon.setShowText(false);
    commissionStateAndIcon.renderNoFlush(jamonWriter, roleHealthAndState.getCommissionState(role)
        );
    jamonWriter.write("\n");
  }

  @Override
  protected void __jamon_innerUnit__renderActionsMenu(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    boolean stateChangingOnly = true;
    boolean needSeparator = false;
    
    // The role's primary external link always comes first in the menu.
    jamonWriter.write("<li>");
    RolePrimaryExternalLink rolePrimaryExternalLink = new com.wellerix.server.web.cmf.include.RolePrimaryExternalLink(getTemplateManager());
    rolePrimaryExternalLink.renderNoFlush(jamonWriter, role);
    jamonWriter.write("</li>\n");
    
    // State changing commands
    needSeparator = true;
      
    for (RoleCommandHandler command : roleHandler.getRoleCommands()) {
    
    jamonWriter.write("\n    ");
    // Only commands that are not internal and do change role state belong in this group. The
    // divider is written once, before the first such command, so an empty group leaves no divider.
    if (!command.isInternal() && command.changesRoleState()) {
    jamonWriter.write("\n        ");
    if (needSeparator) { jamonWriter.write("<li class=\"divider\"></li>"); needSeparator = false; }
    jamonWriter.write("\n        ");
    // Each command posts to the role's execute-command path; its enabled state comes from
    // isAvailable for this role.
    __jamon_innerUnit__renderCommand(jamonWriter, command, CmfPath.to(CmfPath.Type.EXECUTE_COMMAND, role), command.isAvailable(role));
    jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n");
    }
    jamonWriter.write("\n\n");
    if (ProductState.hasFeature(ProductState.Feature.CMON)) {
    jamonWriter.write("\n");
    // needSeparator is still true only if the first group rendered nothing, so the
    // maintenance-mode link then carries the divider itself.
    if (needSeparator) { jamonWriter.write("<li class=\"divider\"></li>"); needSeparator = false; }
    jamonWriter.write("\n<li>");
    MenuLinkRenderer menuLinkRenderer = new com.wellerix.server.web.common.include.MenuLinkRenderer(getTemplateManager());
    menuLinkRenderer.renderNoFlush(jamonWriter, EntityLinkHelper.getMaintenanceModeLink(role));
    jamonWriter.write("\n</li>\n");
    }
    jamonWriter.write("\n");
    
    // State preserving commands
    needSeparator = true;
      
    // Second pass over the same command list, keeping its order, for commands that are not
    // internal and leave role state unchanged; the separator flag was reset so this group gets its
    // own leading divider.
    for (RoleCommandHandler command : roleHandler.getRoleCommands()) {
    
    jamonWriter.write("\n    ");
    if (!command.isInternal() && !command.changesRoleState()) {
    jamonWriter.write("\n        ");
    if (needSeparator) { jamonWriter.write("<li class=\"divider\"></li>"); needSeparator = false; }
    jamonWriter.write("\n        ");
    __jamon_innerUnit__renderCommand(jamonWriter, command, CmfPath.to(CmfPath.Type.EXECUTE_COMMAND, role), command.isAvailable(role));
    jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n");
    }
    jamonWriter.write("\n\n");
    // The HA wizard entry applies only to the HDFS NameNode role.
    if ("HDFS".equals(role.getService().getServiceType()) &&
        HdfsServiceHandler.RoleNames.NAMENODE.name().equals(role.getRoleType())) {
    jamonWriter.write("\n    ");
    
        // Builds the role's URL prefix followed by "haWizard/check".
        String haWizardUrl = CmfPath.to(CmfPath.Type.PREFIX, role) + "haWizard/" + "check";
        // These casts require that, for an HDFS NameNode role, the caller passed the HDFS service
        // handler and the NameNode role handler; otherwise a ClassCastException is thrown.
        HdfsServiceHandler hdfsServiceHandler = (HdfsServiceHandler) serviceHandler;
        NameNodeRoleHandler nnRoleHandler = (NameNodeRoleHandler) roleHandler;
    
    // The entry appears only when the HDFS service supports nameservices.
    if (hdfsServiceHandler.supportsNameservices()) {
    jamonWriter.write("\n    <li>\n        <a class=\"AjaxLink\" href=\"");
    // Strict HTML escaping keeps the URL safe inside the quoted href attribute.
    Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( haWizardUrl ), jamonWriter);
    jamonWriter.write("\">\n        ");
    // A NameNode that already has an HA partner is offered the disable action; otherwise it is
    // offered the enable action.
    if (nnRoleHandler.getHAPartner(role) != null) {
    jamonWriter.write("\n            ");
    Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hdfs.disableHA") ), jamonWriter);
    jamonWriter.write("...\n        ");
    } else {
    jamonWriter.write("\n            ");
    Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hdfs.enableHA") ), jamonWriter);
    jamonWriter.write("...\n        ");
    }
    jamonWriter.write("\n        </a>\n    </li>\n    ");
    }
    jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }

    private final boolean currentMode;
    private final DbRole role;
    private final RoleHealthAndState roleHealthAndState;
    private final ServiceHandler serviceHandler;
    private final RoleHandler roleHandler;
    private final boolean isServiceMonitoringSupported;
}
