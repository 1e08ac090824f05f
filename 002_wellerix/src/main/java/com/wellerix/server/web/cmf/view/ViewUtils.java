package com.wellerix.server.web.cmf.view;

import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.UserSettingsEnum;
import com.wellerix.server.web.common.CurrentUser;
import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;

public class ViewUtils {

  public static final String VIEW_PREFIX = UserSettingsEnum.VIEW_PREFIX.toString();

  /**
   * Gets the view with viewName
   * @param dao Needs to be in transaction
   * @param viewName
   * @return The view from the user setting, or null if view does not exist.
   */
  public static View getView(DbUserSettingDao dao, String viewName) {
    Preconditions.checkNotNull(dao);
    Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));
    // Settings are stored under VIEW_PREFIX plus the view name, so every read, write and remove
    // here must build the key the same way.
    String viewJson = dao.get(VIEW_PREFIX + viewName);
    return View.fromJson(viewJson);
  }

  /**
   * Creates a new view with a given name if one doesn't exists yet,
   * otherwise returns a copy of the existing view.
   *
   * The reason for copying is because the caller may need to modify
   * the view and call save, in which case saving the existing
   * object will overwrite the old view. For example, if the user
   * creates a modifies the view MyView to only show one plot instead
   * of two, we want to overwrite the old view instead of creating
   * an additional view with the same name.
   *
   * @param viewFactory
   * @param viewName
   * @return the view trying to be created/copied, copying existing
   * view if it exists.
   */
  public static View createNamedView(ViewFactory viewFactory, String viewName) {
    Preconditions.checkNotNull(viewFactory);
    Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));
    View view = viewFactory.getStatusPageViewByName(viewName);
    if (view != null) {
      // The copy lets the caller modify and save without altering the view held by the factory.
      return view.copy();
    }
    view = View.create();
    view.setName(viewName);
    return view;
  }

  /**
   * Gets a view from user setting table if one exists,
   * otherwise returns a new view with the specified name.
   *
   * @param dao Needs to be in transaction
   * @param viewFactory
   * @param viewName
   * @return a view corresponding to the viewName specified, copying existing
   * view if it exists.
   */
  public static View getOrCreateNamedView(DbUserSettingDao dao, ViewFactory viewFactory, String viewName) {
    Preconditions.checkNotNull(dao);
    Preconditions.checkNotNull(viewFactory);
    Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));

    // A stored user setting takes precedence over a status page view of the same name.
    View view = getView(dao, viewName);
    if (view != null) {
      return view;
    }

    return createNamedView(viewFactory, viewName);
  }

  /**
   * Determines whether the current user edit/modify the view.
   *
   * @param view
   * @return true if the current user can edit/modify the view. False otherwise.
   */
  public static boolean isAdminOrOwnedByCurrentUser(View view) {
    Preconditions.checkNotNull(view);
    // A null username never matches an owner, so only an admin can edit when no user is known.
    String currentUsername = CurrentUser.getUsername();
    return isAdmin() ||
      (currentUsername != null && currentUsername.equals(view.getOwner()));
  }

  /**
   * Determines whether the current user is an admin
   * @return true if the user is an admin false otherwise
   */
  public static boolean isAdmin() {
    return CurrentUser.hasGlobalAuthority("ROLE_ADMIN");
  }

  /**
   * Determines whether the current user belong to the dashboard group
   * @return true if the user belong to the dashboard group false otherwise
   */
  public static boolean isDashboardUser() {
    return CurrentUser.hasGlobalAuthority("AUTH_DASHBOARDS");
  }

  /**
   * Determins whether the current user is both part of the dashboard group and
   * an admin.
   * @return true if the current user is both part of the dashboard group and an
   * admin, false otherwise.
   */
  public static boolean isDashboardAdmin() {
    return isDashboardUser() && isAdmin();
  }

  /**
   * Views created by users may be changed by their owner or by an admin; any other view may be
   * changed only by an admin. Throws rather than returning false so the enclosing transaction is
   * abandoned.
   */
  private static void ensureIsAdminOrUserCreatedViewIsOwnedByCurrentUser(View view) {
    if (view.isUserCreated()) {
      if (isAdminOrOwnedByCurrentUser(view)) {
        return;
      }
      throw new RuntimeException("Dashboards cannot be modified/removed " +
        "by another user.");
    } else {
      if (!isAdmin()) {
        throw new RuntimeException("System charts cannot be modified/removed " +
          "by a regular dashboard user.");
      } else {
        return;
      }
    }
  }

  /**
   * Save a view by name
   *
   * @param dao Needs to be in transaction
   * @param viewName
   * @param view
   */
  public static String saveView(DbUserSettingDao dao, String viewName, View view) {
    Preconditions.checkNotNull(dao);
    Preconditions.checkNotNull(view);
    Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));

    // The stored name always follows the key, even if the view's JSON carries a different name.
    view.setName(viewName);

    // A view that is already stored may only be overwritten by its owner or an admin.
    View storedView = getView(dao, viewName);
    if (storedView != null) {
      ensureIsAdminOrUserCreatedViewIsOwnedByCurrentUser(storedView);
    }

    // Set owner to the current user if it is a new view.
    String currentOwner = view.getOwner();
    // A view with no owner is treated as new and claimed by the current user; a view with an owner
    // must pass the same permission check as the stored one.
    if (currentOwner == null) {
      view.setOwner(CurrentUser.getUsername());
    } else {
      ensureIsAdminOrUserCreatedViewIsOwnedByCurrentUser(view);
    }

    String viewJson = JsonUtil.valueAsString(view);
    return dao.set(VIEW_PREFIX + viewName, viewJson);
  }

  /**
   * Removes a view by key
   * @param dao Needs to be in transaction
   * @param viewName
   */
  public static String removeView(DbUserSettingDao dao, String viewName) {
    Preconditions.checkNotNull(dao);
    Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));

    // Removing a name with no stored view skips the permission check and still calls remove on the
    // key.
    View view = getView(dao, viewName);
    if (view != null) {
      ensureIsAdminOrUserCreatedViewIsOwnedByCurrentUser(view);
    }

    return dao.remove(VIEW_PREFIX + viewName);
  }
}
