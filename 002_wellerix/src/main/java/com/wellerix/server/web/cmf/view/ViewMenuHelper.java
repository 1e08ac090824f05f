/*
 * Builds the dropdown menus shown on the dashboard view page and on the landing, cluster, service,
 * role and host pages. Each page-specific entry point returns null when there is no view.
 * Otherwise it builds an add-chart link for its page, taking a context map from the shared
 * ViewBinder for entity pages, and hands it to one private builder that lays out the
 * default/custom toggle. The layout block from addMenuOptionsForLayout is shared by the view-page
 * Actions menu and the custom-mode chart menu. Items appear in the menu in the order they are
 * added to the list.
 */
package com.wellerix.server.web.cmf.view;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.CompositeMenuItem;
import com.wellerix.server.web.common.menu.DividerMenuItem;
import com.wellerix.server.web.common.menu.LabelMenuItem;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class ViewMenuHelper {

  /**
   * One ViewBinder, shared by every entity method, turns a cluster, service, role or host into the
   * context map passed along with the add-chart link.
   */
  private static final ViewBinder vb = new ViewBinder();

  /**
   * Returns the dashboard "Actions" menu that is used on the status dashboard view page. If there
   * is no view, the current user is not a dashboard user, or the view has no plots, this method
   * returns null.
   */
  public static MenuItem getActionsMenuForViewPage(View view) {
    if (view == null || !ViewUtils.isDashboardUser() || view.getPlots().isEmpty()) {
      return null;
    }

    // Computed once because it gates two separate blocks: Add Chart and Edit above Clone, and the
    // layout options below it.
    boolean isAdminOrOwnedByCurrentUser = ViewUtils.isAdminOrOwnedByCurrentUser(view);

    List<MenuItem> menuItems = Lists.newArrayList();

    // "Edit" link
    Link editLink = new Link(I18n.t("ui.dashboard.edit"), "#");
    // Both Edit and Clone link to "#", so the class added here is what tells the two entries
    // apart.
    editLink.addClazz("edit");

    // "Clone" link
    Link cloneLink = new Link(I18n.t("ui.dashboard.clone"), "#");
    cloneLink.addClazz("clone");

    // A dashboard user who is neither admin nor owner gets only Clone; owners and admins get Add
    // Chart, Edit, Clone, then the layout block.
    if (isAdminOrOwnedByCurrentUser) {
      // Add "Add Chart" link
      menuItems.add(new LinkMenuItem(EntityLinkHelper.getAddFromChartsSearchLink(view)));
      menuItems.add(new LinkMenuItem(editLink));
    }
    menuItems.add(new LinkMenuItem(cloneLink));

    if (isAdminOrOwnedByCurrentUser) {
      addMenuOptionsForLayout(view, menuItems);
    }

    // The top-level Actions item links to "#" and carries the collected items as its children.
    return new CompositeMenuItem(new Link(I18n.t("label.actions"), "#"), menuItems);
  }

  /**
   * Returns the dashboard "Charts Action" menu that is displayed on landing pages.
   */
  public static MenuItem getChartActionsMenuForLandingPage(View view,
      boolean defaultView, Map<String, String> context) {
    if (view == null) {
      return null;
    }

    // Landing pages have no entity, so the add link is built from the view name, the home
    // aggregate-status URL and the caller's context map.
    Link addLink = EntityLinkHelper.getAddFromChartsSearchLink(view.getName(),
        CmfPath.AggregateStatus.buildGetUrl("home"), context);

    return getChartActionsMenuWithAddLink(view, defaultView, addLink);
  }

  /**
   * Returns the dashboard "Charts Action" menu that is used on the cluster page.
   */
  public static MenuItem getChartActionsMenuForCluster(DbCluster cluster, View view,
      boolean defaultView) {

    if (view == null) {
      return null;
    }

    // The cluster supplies both the binder context and the add link, so the link is tied to this
    // cluster.
    Map<String, String> context = vb.getContext(cluster);
    Link addLink = EntityLinkHelper.getAddFromChartsSearchLink(cluster, view.getName(), context);

    return getChartActionsMenuWithAddLink(view, defaultView, addLink);
  }

  /**
   * Returns the dashboard "Charts Action" menu that is used on the service page.
   */
  public static MenuItem getChartActionsMenuForService(DbService service, String key,
    View view, boolean defaultView) {

    if (view == null) {
      return null;
    }

    // The key goes into both the context map and the add link, alongside the service.
    Map<String, String> context = vb.getContext(service, key);
    Link addLink = EntityLinkHelper.getAddFromChartsSearchLink(service, key,
        view.getName(), context);

    return getChartActionsMenuWithAddLink(view, defaultView, addLink);
  }

  /**
   * Returns the dashboard "Charts Action" menu that is used on the role page.
   */
  public static MenuItem getChartActionsMenuForRole(DbRole role, View view, boolean defaultView) {
    if (view == null) {
      return null;
    }

    Map<String, String> context = vb.getContext(role);
    Link addLink = EntityLinkHelper.getAddFromChartsSearchLink(role, view.getName(), context);

    return getChartActionsMenuWithAddLink(view, defaultView, addLink);
  }

  /**
   * Returns the dashboard "Charts Action" menu that is used on the host page.
   */
  public static MenuItem getChartActionsMenuForHost(DbHost host, View view, boolean defaultView) {
    if (view == null)  {
      return null;
    }

    Map<String, String> context = vb.getContext(host);
    Link addLink = EntityLinkHelper.getAddFromChartsSearchLink(host, view.getName(), context);

    return getChartActionsMenuWithAddLink(view, defaultView, addLink);
  }

  /**
   * Builds the pencil dropdown shared by landing and entity pages. The active mode shows as a
   * checked label and the other mode as a link that reloads with a defaultView query parameter.
   * For example, defaultView=true yields only [checked Default, link Custom]. Reset Content, the
   * layout block, and the divider plus add link are appended only in custom mode and only for
   * dashboard admins.
   */
  private static MenuItem getChartActionsMenuWithAddLink(View view,
      boolean defaultView, Link addLink) {
    // Repeats the callers' null check, so a direct call with no view also yields null.
    if (view == null) {
      return null;
    }

    List<MenuItem> menuItems = Lists.newArrayList();

    if (defaultView) {
      LabelMenuItem defaultLabel = new LabelMenuItem(I18n.t("label.default"));
      defaultLabel.setIconClass("fa fa-check");
      menuItems.add(defaultLabel);

      LinkMenuItem switchToCustomMenuItem = new LinkMenuItem(I18n.t("label.custom"),
          "?defaultView=false");
      menuItems.add(switchToCustomMenuItem);
    } else {
      LinkMenuItem switchToDefaultMenuItem = new LinkMenuItem(I18n.t("label.default"),
          "?defaultView=true");
      menuItems.add(switchToDefaultMenuItem);

      LabelMenuItem customLabel = new LabelMenuItem(I18n.t("label.custom"));
      customLabel.setIconClass("fa fa-check");
      menuItems.add(customLabel);

      if (ViewUtils.isDashboardAdmin()) {
        Link resetLink = new Link(I18n.t("label.resetContent"), "#");
        resetLink.setClazz("reset-status-view");
        menuItems.add(new LinkMenuItem(resetLink));

        addMenuOptionsForLayout(view, menuItems);

        // A null add link drops both the divider and the entry, so the menu never ends with a lone
        // divider.
        if (addLink != null) {
          // Add separator
          menuItems.add(new DividerMenuItem());
          menuItems.add(new LinkMenuItem(addLink));
        }
      }
    }

    Link dropdown = new Link(I18n.t(""), "#");
    // The trigger is marked by a pencil icon and links to "#".
    dropdown.setIconClass("fa fa-pencil");
    return new CompositeMenuItem(dropdown, menuItems);
  }

  /**
   * Appends a divider and then a layout section. The flexible and static variants of both the
   * checked label and the toggle link are always emitted. The "hidden" class is put on whichever
   * pair does not match the current layout. A reset-layout link closes the section. Nothing is
   * added for a null view.
   */
  private static void addMenuOptionsForLayout(View view, List<MenuItem> menuItems) {
    if (view == null) {
      return;
    }
    // Add separator
    menuItems.add(new DividerMenuItem());

    boolean isFlexibleLayout = view.isFlexibleLayout();
    String layoutMenuOptionClass = "layout-menu-options";
    // With isFlexibleLayout true, flexibleClazz is "layout-menu-options" and staticClazz is
    // "layout-menu-options hidden". With false the two values swap.
    String flexibleClazz =
        (isFlexibleLayout) ? layoutMenuOptionClass : (layoutMenuOptionClass + " hidden");
    String staticClazz =
        (isFlexibleLayout) ? (layoutMenuOptionClass + " hidden") : layoutMenuOptionClass;

    LabelMenuItem flexibleLayoutLabel = new LabelMenuItem(I18n.t(
        "label.dashboard.useFlexibleLayout"));
    flexibleLayoutLabel.setIconClass("fa fa-check");
    flexibleLayoutLabel.setClazz("dropdown-header nav-header " + flexibleClazz);
    menuItems.add(flexibleLayoutLabel);

    // Both toggle links get a null URL and the same toggle-flexible-layout clickable class. Only
    // the visibility class, set on the menu item rather than the link, differs between them.
    Link switchToStaticLayoutLink = new Link(I18n.t("label.dashboard.useStaticLayout"), null);
    switchToStaticLayoutLink.setClazz("toggle-flexible-layout clickable");
    LinkMenuItem switchToStaticLayout = new LinkMenuItem(switchToStaticLayoutLink);
    switchToStaticLayout.setClazz(flexibleClazz);
    menuItems.add(switchToStaticLayout);

    Link switchToFlexibleLayoutLink = new Link(I18n.t("label.dashboard.useFlexibleLayout"), null);
    switchToFlexibleLayoutLink.setClazz("toggle-flexible-layout clickable");
    LinkMenuItem switchToFlexibleLayout = new LinkMenuItem(switchToFlexibleLayoutLink);
    switchToFlexibleLayout.setClazz(staticClazz);
    menuItems.add(switchToFlexibleLayout);

    LabelMenuItem staticLayoutLabel = new LabelMenuItem(I18n.t("label.dashboard.useStaticLayout"));
    staticLayoutLabel.setIconClass("fa fa-check");
    staticLayoutLabel.setClazz("dropdown-header nav-header " + staticClazz);
    menuItems.add(staticLayoutLabel);

    Link resetLayoutLink = new Link(I18n.t("label.resetLayout"), "#");
    resetLayoutLink.setClazz("reset-status-view-layout");
    menuItems.add(new LinkMenuItem(resetLayoutLink));
  }

}
