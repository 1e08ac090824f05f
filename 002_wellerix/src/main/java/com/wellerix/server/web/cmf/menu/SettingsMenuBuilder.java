/*
 * Builds the administration links for the top navigation. Each link is added only when the current
 * user holds the required global authorities, and the security link also needs a licensed feature.
 * getMenuItems fetches the service data provider on every call, so the list matches the user and
 * features at that moment. Every item goes through getMenuItem, so each one carries the event
 * category given to the constructor.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbExternalAccountCategory;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

public class SettingsMenuBuilder {

  /**
   * Event category set on every link this builder creates.
   */
  private final String dataEventCategory;

  public SettingsMenuBuilder(String dataEventCategory) {
    this.dataEventCategory = dataEventCategory;
  }

  public List<MenuItem> getMenuItems() {
    ServiceDataProvider sdp = AppContext.getBeanByClass(ServiceDataProvider.class);
    FeatureManager fm = sdp.getFeatureManager();
    CurrentUserManager um = sdp.getCurrentUserManager();
    List<MenuItem> menuItems = Lists.newLinkedList();

    // Settings appears when the user holds any one of the authorities listed by the SCM handler's
    // config spec, so the required set comes from that spec rather than from a fixed list.
    if (um.hasAnyAuthority(AuthScope.global(),
        sdp.getServiceHandlerRegistry().getScmHandler().getConfigSpec().getAuthorities())) {
      menuItems.add(getMenuItem(I18n.t("label.settings"), CmfPath.getSettingsLink()));
    }
    // Alerts needs both authorities; a user holding only one of them does not get the item.
    if (um.hasAllAuthorities(AuthScope.global(), ImmutableSet.of("AUTH_MGMT_SERVICE_CONFIG", "AUTH_SERVICE_CONFIG"))) {
      menuItems.add(getMenuItem(I18n.t("label.alerts"), CmfPath.getAllAlertsLink()));
    }
    if (um.hasAuthority(AuthScope.global(), "AUTH_USERS_CONFIG")) {
      menuItems.add(getMenuItem(I18n.t("label.usersAndRoles"), "/cmf/users1"));
    }
    // Security needs one of the two authorities and also one of the two features; if either check
    // fails the item is left out.
    if (um.hasAnyAuthority(AuthScope.global(), ImmutableSet.of("AUTH_KEY_ADMIN", "ROLE_ADMIN"))) {
      if (fm.hasFeature(ProductState.Feature.KERBEROS) || fm.hasFeature(ProductState.Feature.KEYTRUSTEE)) {
        menuItems.add(getMenuItem(I18n.t("label.security"), CmfPath.getKerberosLink()));
      }
    }
    if (um.hasAuthority(AuthScope.global(), "ROLE_ADMIN")) {
      menuItems.add(getMenuItem(I18n.t("label.license"),
          CmfPath.to(CmfPath.Type.LICENSE, CmfPath.Resource.MASTER)));
      menuItems.add(getMenuItem(I18n.t("label.language"), CmfPath.getLanguageLink()));
    }
    if (um.hasAnyAuthority(AuthScope.global(), ImmutableSet.of(
        "ROLE_ADMIN", "AUTH_EXTERNAL_ACCOUNT_CONFIG", "AUTH_NAVIGATOR"))) {
      // External accounts opens on the AWS category, using the URL taken from the Link that
      // CmfPath returns.
      Link link = CmfPath.getExternalAccountsLink(DbExternalAccountCategory.AWS);
      menuItems.add(getMenuItem(I18n.t("label.externalAccounts"), link.getUrl()));
    }

    return menuItems;
  }

  private MenuItem getMenuItem(String text, String url) {
    Link link = new Link(text, url);
    link.setDataEventCategory(dataEventCategory);
    return new LinkMenuItem(link);
  }
}
