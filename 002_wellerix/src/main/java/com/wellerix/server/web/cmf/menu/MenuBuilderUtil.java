/*
 * Picks localized link texts for configuration menus, using edit and rollback wording only when
 * the current user is an admin, and view-only wording otherwise.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;

public class MenuBuilderUtil {

  public static String getConfigLinkText() {
    if (CurrentUser.isAdmin()) {
      return I18n.t("label.viewAndEdit");
    } else {
      return I18n.t("label.view");
    }
  }

  public static String getGroupLinkText() {
    return I18n.t("label.roleGroups");
  }

  public static String getHistoryLinkText() {
    if (CurrentUser.isAdmin()) {
      return I18n.t("label.historyAndRollback");
    } else {
      return I18n.t("label.history");
    }
  }

}
