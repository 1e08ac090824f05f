/*
 * Builds the top navigation bar's item list, including its Support and user dropdowns.
 * getTopLevelMenuItems chooses the content from the login state and from whether the license needs
 * updating. Logged-out visitors get only the support and help links, and a logged-in user whose
 * license needs updating gets only the user dropdown, reduced to logout. Otherwise the bar shows
 * parcels (if authorized), running commands, Support and the user dropdown. Most links carry one
 * of the four category constants. The constructor fetches the service data provider from the
 * application context, and its feature manager decides whether the send-diagnostics link appears.
 */
package com.wellerix.server.web.cmf.menu;

import com.beust.jcommander.internal.Lists;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.AjaxLink;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.ExternalLink;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.CompositeMenuItem;
import com.wellerix.server.web.common.menu.DividerMenuItem;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;

import java.util.List;

/**
 * Builds menu items for the top nav menu.
 */
public class GlobalTopNavMenuBuilder {

  /**
   * Event categories attached to the links, grouping them by the menu they belong to.
   */
  private static final String DATA_EVENT_CATEGORY_RECENT_COMMANDS =
      "RecentCommands";

  private static final String DATA_EVENT_CATEGORY_PARCELS = "Parcels";

  private static final String DATA_EVENT_CATEGORY_SUPPORT = "Support";

  private static final String DATA_EVENT_CATEGORY_USER = "User";


  /**
   * Looked up once per builder instance; the next two fields are taken from it in the constructor.
   */
  ServiceDataProvider sdp;
  FeatureManager fm;
  CurrentUserManager um;

  public GlobalTopNavMenuBuilder() {
    sdp = AppContext.getBeanByClass(ServiceDataProvider.class);
    // Read by getSupportLinks to check the enterprise support feature.
    fm = sdp.getFeatureManager();
    um = sdp.getCurrentUserManager();
  }

  public List<MenuItem> getTopLevelMenuItems(boolean loggedIn) {
    List<MenuItem> menuItems = Lists.newLinkedList();
    // Read once and passed to getUserLinks, so the top-level menu and the user dropdown base their
    // decisions on the same value.
    boolean needToUpdateLicense = LicenseData.needToUpdateLicense();

    if (loggedIn) {
      // Only add menus if license is fine
      if (!needToUpdateLicense) {
        // Parcels
        if (CurrentUser.hasGlobalAuthority("AUTH_PARCEL_OPERATOR")) {
          // Shown only to users with the global parcel operator authority.
          menuItems.add(new LinkMenuItem(getParcelLink()));
        }

        // Running Commands
        menuItems.add(new LinkMenuItem(getRunningCommandsLink()));

        // Support
        Link supportLink = new Link(I18n.t("label.support"), "#");
        // "#" is a placeholder target for the dropdown header; the child links carry the real
        // URLs.
        supportLink.setDataEventCategory(DATA_EVENT_CATEGORY_SUPPORT);
        menuItems.add(new CompositeMenuItem(supportLink, getSupportLinks()));
      }

      // User

      // Username (will be the dropdown link)
      Link usernameLink = new Link(CurrentUser.getUsername(), "#");
      usernameLink.setIconClass("fa fa-user tiny");
      usernameLink.setDataEventCategory(DATA_EVENT_CATEGORY_USER);
      // Passing the license flag lets getUserLinks cut the dropdown down to logout when the
      // license needs updating.
      menuItems.add(new CompositeMenuItem(usernameLink, getUserLinks(needToUpdateLicense)));
    } else {
      // Logged-out branch: no dropdowns, just support and help. The help link here uses the public
      // guide URL.
      menuItems.add(new LinkMenuItem(getSupportAppLink()));
      menuItems.add(new LinkMenuItem(getHelpAppLink(false)));
    }

    return menuItems;
  }

  public Link getRunningCommandsLink() {
    // An AJAX link that loads the running commands popup rather than navigating away.
    AjaxLink link = new AjaxLink(I18n.t("label.runningCommands"),
        CmfPath.Commands.getFullUrl("topLevelRunningCommandsPopup"));
    link.setDataEventCategory(DATA_EVENT_CATEGORY_RECENT_COMMANDS);
    return link;
  }

  public Link getParcelLink() {
    Link parcelLink = new Link(I18n.t("label.parcels"),
        CmfPath.Parcel.buildGetUrl("status"));
    parcelLink.setDataEventCategory(DATA_EVENT_CATEGORY_PARCELS);
    return parcelLink;
  }

  public List<MenuItem> getSupportLinks() {
    List<MenuItem> menuItems = Lists.newLinkedList();
    // Sending diagnostics needs both the enterprise support feature and the authority. The
    // scheduled collections entry below needs only the authority, so a user can see that entry
    // without the send link.
    if (fm.hasFeature(ProductState.Feature.ENTERPRISE_SUPPORT) &&
        CurrentUser.hasGlobalAuthority("AUTH_SEND_DIAG_BUNDLE")) {
      menuItems.add(new LinkMenuItem(getSendDiagLink()));
    }

    menuItems.add(new LinkMenuItem(getSupportAppLink()));

    if (CurrentUser.hasGlobalAuthority("AUTH_SEND_DIAG_BUNDLE")) {
      menuItems.add(new LinkMenuItem(getScheduledClusterCollections()));
    }

    // The divider separates the support actions from the seven documentation and about links,
    // which are always present.
    menuItems.add(new DividerMenuItem());
    menuItems.add(new LinkMenuItem(getHelpAppLink(true)));
    menuItems.add(new LinkMenuItem(getHelpInstallLink()));
    menuItems.add(new LinkMenuItem(getHelpUpgradeLink()));
    menuItems.add(new LinkMenuItem(getHelpApiLink()));
    menuItems.add(new LinkMenuItem(getSwaggerApiLink()));
    menuItems.add(new LinkMenuItem(getReleaseNotesLink()));
    menuItems.add(new LinkMenuItem(getAboutPopupLink()));
    return menuItems;
  }

  public List<MenuItem> getUserLinks(boolean needToUpdateLicense) {
    List<MenuItem> menuItems = Lists.newLinkedList();
    // When the license needs updating, only logout is offered. External users never get the change
    // password link.
    if (!needToUpdateLicense) {
      menuItems.add(new LinkMenuItem(getUserProfilePopupLink()));
      if (!CurrentUser.isExternal()) {
        menuItems.add(new LinkMenuItem(getPasswordLink()));
      }
    }
    menuItems.add(new LinkMenuItem(getLogoutAppLink()));
    return menuItems;
  }

  private Link getHelpAppLink(boolean loggedIn) {
    String url;
    // The logged-in flag selects the URL source: CmfPath.getUserGuide when true,
    // Help.getUserGuideURL(true) otherwise.
    if (loggedIn) {
      url = CmfPath.getUserGuide();
    } else {
      url = CmfPath.Help.getUserGuideURL(true);
    }
    Link link = new ExternalLink(I18n.t("label.help"), url);
    link.setId("helpAppLink");
    link.setDataEventCategory(DATA_EVENT_CATEGORY_SUPPORT);
    return link;
  }

  private Link getHelpInstallLink() {
    Link link = new ExternalLink(
        I18n.t("label.installationGuide"),
        CmfPath.getInstallGuide());
    link.setId("helpInstallLink");
    link.setDataEventCategory(DATA_EVENT_CATEGORY_SUPPORT);
    return link;
  }

  private Link getHelpUpgradeLink() {
    Link link = new ExternalLink(
        I18n.t("label.upgradeGuide"),
        CmfPath.getUpgradeGuide());
    link.setId("helpUpgradeLink");
    link.setDataEventCategory(DATA_EVENT_CATEGORY_SUPPORT);
    return link;
  }

  private Link getHelpApiLink() {
    Link link = new ExternalLink(
        I18n.t("label.apiDocs"),
        CmfPath.getApiDocs());
    link.setId("helpApiLink");
    link.setDataEventCategory(DATA_EVENT_CATEGORY_SUPPORT);
    return link;
  }

  private Link getSwaggerApiLink() {
    Link link = new ExternalLink(
        I18n.t("label.swaggerApi"),
        CmfPath.getSwaggerApi());
    link.setId("swaggerApiLink");
    // Raw attributes are set here instead of setDataEventCategory, so this link reports under
    // "Help" with an explicit event name rather than under Support.
    link.setAttr("data-event-category", "Help");
    link.setAttr("data-event", "API Explorer Clicked");
    return link;
  }

  /**
   * Creates the support app dropdown link.
   *
   * @return A link to the support app.
   */
  Link getSupportAppLink() {
    // Both the text and the URL come from CmfPath rather than from an I18n key.
    Link link = new ExternalLink(CmfPath.getSupportLinkText(),
        CmfPath.getSupportLink());
    link.setDataEventCategory(DATA_EVENT_CATEGORY_SUPPORT);
    return link;
  }

  Link getSendDiagLink() {
    // The link is built by EntityLinkHelper and then tagged with the Support category.
    Link link = EntityLinkHelper.getSendDiagnosticDataLink();
    link.setDataEventCategory(DATA_EVENT_CATEGORY_SUPPORT);
    return link;
  }

  private Link getLogoutAppLink() {
    Link link = new Link(I18n.t("label.logout"), CmfPath.getLogoutLink());
    link.setDataEventCategory(DATA_EVENT_CATEGORY_USER);
    return link;
  }

  private Link getPasswordLink() {
    Link link = new AjaxLink(I18n.t("label.changePassword"),
        CmfPath.getPasswordLink());
    link.setDataEventCategory(DATA_EVENT_CATEGORY_USER);
    return link;
  }

  private Link getScheduledClusterCollections() {
    // The label includes the current schedule, read on each call: the stored
    // CLUSTER_STATS_SCHEDULE value turned into its enum description and appended after ": ". The
    // tooltip shows the label without it.
    String text = I18n.t("label.scheduledClusterstats") + ": " +
        EnumParamSpec.getEnumDescription(AppContext
                .getBeanByClass(ScmParamTrackerStore.class)
                .get(ScmParams.CLUSTER_STATS_SCHEDULE));
    String url = CmfPath.getEnterpriseSupportSettingsLink();
    Link link = new Link(text, url);
    link.setTitle(I18n.t("label.scheduledClusterstats"));
    link.setDataEventCategory(DATA_EVENT_CATEGORY_SUPPORT);
    return link;
  }

  private Link getReleaseNotesLink() {
    Link link = new ExternalLink(
        I18n.t("label.releaseNotes"),
        CmfPath.Help.getReleaseNotesLink());
    link.setDataEventCategory(DATA_EVENT_CATEGORY_SUPPORT);
    return link;
  }

  private Link getAboutPopupLink() {
    // The About page opens as an AJAX popup, as does My Profile below.
    Link link = new AjaxLink(
        I18n.t("label.about"),
        CmfPath.Help.getAboutURL());
    link.setDataEventCategory(DATA_EVENT_CATEGORY_SUPPORT);
    return link;
  }

  private Link getUserProfilePopupLink() {
    Link link = new AjaxLink(
        I18n.t("label.myProfile"),
        CmfPath.Help.getUserProfileURL());
    link.setDataEventCategory(DATA_EVENT_CATEGORY_USER);
    return link;
  }

}
