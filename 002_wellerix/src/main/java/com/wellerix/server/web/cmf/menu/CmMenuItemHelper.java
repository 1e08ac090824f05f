/*
 * Wraps a MenuItemBuilder so that subclasses can assemble a dropdown action menu in which every
 * link passing through addLink is tagged with one data event category, fixed at construction.
 * Subclasses call the protected add methods for the items they want, then getMenuItem builds the
 * result. The entity command methods take four steps: check the current user's authority for the
 * cluster, service, role or host; build the command URL; ask the handler whether the command is
 * available for that entity; then add either an active AJAX link or a disabled link whose tooltip
 * gives the reason. The host action links choose between combined maintenance-mode entries and
 * plain decommission and recommission entries, based on which authorities the user holds.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.command.BasicCommandHandler;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.HostCommandHandler;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.AjaxLink;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.MenuItem;
import com.wellerix.server.web.common.menu.MenuItemBuilder;

import java.util.Map;

/**
 * This is a facade to the dropdown link menu builder that takes care of tagging
 * the Links with the dataEventCategory.
 */
public abstract class CmMenuItemHelper {
  /**
   * Collects the items from every add method; getMenuItem builds the menu from it.
   */
  private final MenuItemBuilder builder;
  /**
   * Set on each non-null link passed to addLink, including command links and form links.
   */
  private final String dataEventCategory;

  public CmMenuItemHelper(String dataEventCategory) {
    // With no label given, the menu header uses the translated "label.actions" text.
    this(I18n.t("label.actions"), dataEventCategory);
  }

  public CmMenuItemHelper(String menuLabel, String dataEventCategory) {
    builder = new MenuItemBuilder();
    builder.setMenuLabel(menuLabel);
    // An empty label swaps the text for a vertical ellipsis icon; a null label does not match,
    // because "".equals(null) is false.
    if("".equals(menuLabel)) {
      builder.setMenuIconClass("fa fa-ellipsis-v fa-lg");
    }
    builder.setMenuUrl(null);
    this.dataEventCategory = dataEventCategory;
  }

  public MenuItem getMenuItem() {
    return builder.build();
  }

  protected final void addLabel(String label) {
    builder.addLabel(label);
  }

  protected final void addDivider() {
    builder.addDivider();
  }

  protected final void addLink(Link link) {
    // A null link is still forwarded to the builder, but without a category.
    if (link != null) {
      link.setDataEventCategory(dataEventCategory);
    }
    builder.addLink(link);
  }

  protected final void addCommand(BasicCommandHandler<?, ?> command, String url,
      MessageWithArgs disabledMsg, Map<String, String> attrs) {
    String text = command.getDisplayName();
    Link link;
    // A null disabledMsg means the command is available. Otherwise the URL is dropped and the link
    // is disabled. For example, help text "Restart the host" with a message that translates to
    // "not running" gives the tooltip "Restart the host (not running)".
    if (disabledMsg == null) {
      link = new AjaxLink(text, url);
      link.setTitle(command.getHelp());
    } else {
      link = new Link(text, null);
      link.setDisabled(true);
      link.setTitle(command.getHelp() + " (" + I18n.t(disabledMsg) + ")");
    }
    // Optional extra HTML attributes, copied onto the link one entry at a time; null means none.
    if (attrs != null) {
      for(Map.Entry<String, String> entry : attrs.entrySet()) {
        link.setAttr(entry.getKey(), entry.getValue());
      }
    }
    // Routed through addLink so that command links get the event category too.
    addLink(link);
  }

  private final <T extends DbBase> void addCommand(
      BasicCommandHandler<T, ?> command, T entity, String url) {
    // A non-null message means the command is unavailable for this entity; it is then shown as
    // disabled rather than left out.
    MessageWithArgs unavailMsg = command.checkAvailability(entity);
    addCommand(command, url, unavailMsg, null);
  }

  protected final void addClusterCommand(DbCluster cluster,
      ClusterCommandHandler<?> command) {
    // Missing authority leaves the command out of the menu entirely. This differs from
    // unavailability, which still shows a disabled entry.
    if (CurrentUser.hasAuthorityForCluster(cluster, command.getAuthority())) {
      // The cluster URL is built from the command name, while the other entity types pass the
      // whole handler.
      String url = CmfPath.Cluster.getCommandUrl(cluster, command.getName());
      addCommand(command, cluster, url);
    }
  }

  protected final void addServiceCommand(DbService service,
      ServiceCommandHandler<?> command) {
    if (CurrentUser.hasAuthorityForService(service, command.getAuthority())) {
      String url = CmfPath.Service.getCommandUrl(service, command);
      addCommand(command, service, url);
    }
  }

  protected final void addRoleCommand(DbRole role,
      RoleCommandHandler<?> command) {
    if (CurrentUser.hasAuthorityForRole(role, command.getAuthority())) {
      String url = CmfPath.Role.getCommandUrl(role, command);
      addCommand(command, role, url);
    }
  }

  protected final void addHostCommand(DbHost host,
      HostCommandHandler<?> command) {
    if (CurrentUser.hasAuthorityForHost(host, command.getAuthority())) {
      String url = CmfPath.Host.getCommandUrl(host, command);
      addCommand(command, host, url);
    }
  }

  protected final void addRollingRestartIfApplicable(DbService service,
      ServiceHandler serviceHandler) {
    // A null handler means the service has no rolling restart command, so nothing is added.
    // Otherwise the usual authority check in addServiceCommand still applies.
    ServiceCommandHandler<?> sch =
        serviceHandler.getServiceCommand(CommandPurpose.ROLLING_RESTART);
    if (sch != null) {
      addServiceCommand(service, sch);
    }
  }

  protected boolean canAddRoles(DbService service,
      ServiceHandler serviceHandler) {
    boolean canAddRoles = false;
    // Stops at the first role handler whose add/remove authority the user holds for this service.
    // An empty handler list yields false.
    for (RoleHandler rh : serviceHandler.getRoleHandlers()) {
      if (CurrentUser.hasAuthorityForService(service,
          rh.getAuthorityForAddRemove())) {
        // User has enough privileges to add some roles
        canAddRoles = true;
        break;
      }
    }
    return canAddRoles;
  }

  /**
   * Ask the serviceHandler for the role handlers associated with the service
   * and check with the auth system if the user has any privileges to add roles
   * to a service.
   */
  protected final void addAddRolesWizard(DbService service,
      ServiceHandler serviceHandler) {
    // Both conditions are required: some role add privilege, and matching service and cluster
    // versions. The divider is added only together with the wizard link.
    boolean canAddRoles = canAddRoles(service, serviceHandler) &&
        CommandUtils.isServiceAndClusterVersionSame(service);
    if (canAddRoles) {
      addDivider();
      addLink(EntityLinkHelper.getAddRolesWizardLink(service));
    }
  }

  protected final void addHostActionLinks(DbCluster cluster,
      String formSelector) {

    // check authorization
    boolean hasMMAuthority;
    boolean hasDecommissionHostAuthority;
    boolean hasRecommissionHostAuthority;
    // With no cluster, global authorities are checked instead of cluster-scoped ones.
    if (cluster != null) {
      hasMMAuthority = CurrentUser.hasAuthorityForCluster(cluster,
          "AUTH_MAINTENANCE_MODE");
      hasDecommissionHostAuthority = CurrentUser.hasAuthorityForCluster(
          cluster, "AUTH_DECOMMISSION_HOST");
      hasRecommissionHostAuthority = CurrentUser.hasAuthorityForCluster(
          cluster, "AUTH_DECOMMISSION_OTHER");
    } else {
      hasMMAuthority =
          CurrentUser.hasGlobalAuthority("AUTH_MAINTENANCE_MODE");
      hasDecommissionHostAuthority =
          CurrentUser.hasGlobalAuthority("AUTH_DECOMMISSION_HOST");
      hasRecommissionHostAuthority =
          CurrentUser.hasGlobalAuthority("AUTH_DECOMMISSION_OTHER");
    }

    // The divider appears whenever any of the three authorities is held, even if no link follows
    // it.
    if (hasDecommissionHostAuthority || hasRecommissionHostAuthority ||
        hasMMAuthority) {
      addDivider();
      // Decommission plus maintenance authority gives the combined "maintenanceModeEnter" entry,
      // and decommission alone gives "HostsDecommission". Maintenance authority alone adds neither
      // entry, leaving only the divider.
      if (hasDecommissionHostAuthority && hasMMAuthority) {
        addAjaxFormLink("maintenanceModeEnter",
            I18n.t("ui.hosts.begin.maintenance.decommission"), null,
            formSelector);
      } else if (hasDecommissionHostAuthority) {
        addAjaxFormLink("HostsDecommission", I18n.t("ui.hosts.decommission"),
            null, formSelector);
      }

      // Recommission rights come from AUTH_DECOMMISSION_OTHER and pair with maintenance authority
      // in the same way as the decommission branch above.
      if (hasRecommissionHostAuthority && hasMMAuthority) {
        addAjaxFormLink("maintenanceModeExit",
            I18n.t("ui.hosts.end.maintenance.recommission"), null, formSelector);
      } else if (hasRecommissionHostAuthority) {
        addAjaxFormLink("HostsRecommission", I18n.t("ui.hosts.recommission"),
            null, formSelector);
      }
    }
  }

  protected void addAjaxFormLink(String value, String label, String help,
      String formSelector) {
    // The link has no URL; the chosen action travels as the name="action" / value attributes,
    // alongside the selector of the form it belongs to, for example value "HostsDecommission" with
    // "#hostForm".
    Link link = new AjaxLink(label, null);
    link.setAttr("data-form-selector", formSelector);
    link.setAttr("name", "action");
    link.setAttr("value", value);
    // Every caller in this class passes a null help text.
    link.setTitle(help);
    addLink(link);
  }
}
