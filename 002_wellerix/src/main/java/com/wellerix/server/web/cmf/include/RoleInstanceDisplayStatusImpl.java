/*
 * Renders the role-specific parts of the display status fragment by overriding the hooks of
 * DisplayStatusBaseImpl. The constructor copies the six arguments from the proxy's ImplData, and
 * each hook reads them. The hooks cover the container class, the message area with its
 * outdated-config notice, the maintenance mode, the commission state and the actions dropdown.
 * They feed data from roleStatus and role into the base's content renderers. The child body also
 * emits a script that rewrites active-state labels for this role elsewhere on the page.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.menu.RoleInstanceActionsMenuHelper;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.menu.MenuDropdown;
import com.wellerix.server.web.common.menu.MenuItem;

public class RoleInstanceDisplayStatusImpl extends com.wellerix.server.web.cmf.include.DisplayStatusBaseImpl
  implements com.wellerix.server.web.cmf.include.RoleInstanceDisplayStatus.Intf
{
  /**
   * Copied once in the constructor, so a render sees exactly the values stored before
   * constructImpl was called.
   */
  private final boolean currentMode;
  private final DbRole role;
  private final RoleStatus roleStatus;
  private final ServiceHandler serviceHandler;
  private final RoleHandler roleHandler;
  private final boolean isServiceMonitoringSupported;
  /**
   * Adds no optional arguments of its own. It lets the base fill its defaults and returns the same
   * object so the call can sit inside the super(...) argument.
   */
  protected static RoleInstanceDisplayStatus.ImplData __jamon_setOptionalArguments(RoleInstanceDisplayStatus.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.include.DisplayStatusBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public RoleInstanceDisplayStatusImpl(org.jamon.TemplateManager p_templateManager, RoleInstanceDisplayStatus.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    currentMode = p_implData.getCurrentMode();
    role = p_implData.getRole();
    roleStatus = p_implData.getRoleStatus();
    serviceHandler = p_implData.getServiceHandler();
    roleHandler = p_implData.getRoleHandler();
    isServiceMonitoringSupported = p_implData.getIsServiceMonitoringSupported();
  }
  /**
   * Overrides the base's child body hook; the only content is the active-state script.
   */
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__renderUpdateActiveState(jamonWriter);
    jamonWriter.write("\n\n");
  }
  private void __jamon_innerUnit__renderUpdateActiveState(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The script is written only when both roleStatus and role are present; otherwise only a
    // newline is emitted.
    if(roleStatus != null && role != null) {
      jamonWriter.write("\n");
      String activeState = RoleHelper.getActiveState(roleStatus, role);
      jamonWriter.write("<script type=\"text/javascript\">\n    require([], function() {\n        jQuery(function($) {\n            var roleName = \"");
      // The role name goes through Util.escapeForJS and then Jamon's JavaScript escaping before it
      // is placed in the string literal.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(role.getName())), jamonWriter);
      jamonWriter.write("\";\n            var activeState = \"");
      // The label is the humanized role type, a space and the state from
      // RoleHelper.getActiveState. For example, a humanized type T and a state S give "T S".
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.Humanize.humanizeRoleType(role.getRoleType()) + " " + activeState), jamonWriter);
      // Only elements whose data-active-state-for-role attribute equals this role's name have
      // their text replaced; labels for other roles are left alone.
      jamonWriter.write("\";\n            $(\".roleActiveState\").each(function(i, elem) {\n                var $elem = $(elem);\n                if ($elem.attr(\"data-active-state-for-role\") === roleName) {\n                    $elem.text(activeState);\n                }\n            });\n        });\n    });\n</script>\n");
    }
    jamonWriter.write("\n");
  }
  @Override
  protected void __jamon_innerUnit__renderContainerClass(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The class is the display status value followed by "DisplayStatus". Unlike the script, this
    // dereferences roleStatus unguarded, so it must be non-null here.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(roleStatus.getDisplayStatus()), jamonWriter);
    jamonWriter.write("DisplayStatus\n");
  }
  @Override
  protected void __jamon_innerUnit__renderMessageArea(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The message links to the role's status page and shows the localized text for the status's
    // resourceId.
    DisplayStatus status = roleStatus.getDisplayStatus();
    RoleState roleState = roleStatus.getScmRoleState();
    ConfigStalenessStatus stalenessStatus = roleStatus.getConfigStalenessStatus();
    // Let the role's state adjust the reported staleness.
    stalenessStatus = roleState.getConfigStalenessStatus(stalenessStatus);
    // The role's service is handed to the outdated-config renderer.
    DbService service = role.getService();
    __jamon_innerUnit__renderMessageAreaContent(jamonWriter
      , status
      , CmfPath.to(CmfPath.Type.STATUS, role)
      , I18n.t(status.resourceId)
      , currentMode);
    jamonWriter.write("\n");
    // The client-config staleness is fixed at FRESH, so for a role instance only its own adjusted
    // staleness varies.
    __jamon_innerUnit__renderOutdatedConfig(jamonWriter
      , stalenessStatus
      , ConfigStalenessStatus.FRESH
      , service);
    jamonWriter.write("\n");
  }
  @Override
  protected void __jamon_innerUnit__renderMaintenanceMode(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Passes the effective and actual maintenance flags separately, together with a link to the
    // role's maintenance-mode dependency popup.
    __jamon_innerUnit__renderMaintenanceModeContent(jamonWriter
      , roleStatus.isInEffectiveMaintenanceMode()
      , roleStatus.isInActualMaintenanceMode()
      , EntityLinkHelper.getMaintenanceModeDependencyPopupLink(role));
    jamonWriter.write("\n");
  }
  @Override
  protected void __jamon_innerUnit__renderCommissionState(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__renderCommissionStateContent(jamonWriter
      , roleStatus.getCommissionState());
    jamonWriter.write("\n");
  }
  @Override
  protected void __jamon_innerUnit__renderActionsMenu(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The menu items come from the role and both handlers; the dropdown is rendered only if at
    // least one child item exists, otherwise only a newline is written.
    MenuItem menuItem =
      new RoleInstanceActionsMenuHelper(role, roleHandler, serviceHandler).getMenuItem();
    if(!menuItem.getChildren().isEmpty()) {
      jamonWriter.write("\n  ");
      MenuDropdown
        menuDropdown =
        new com.wellerix.server.web.common.menu.MenuDropdown(getTemplateManager());
      // Sizes the dropdown as a small default-styled button.
      menuDropdown.setClazz("btn btn-default btn-sm");
      menuDropdown.renderNoFlush(jamonWriter, menuItem);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
}
