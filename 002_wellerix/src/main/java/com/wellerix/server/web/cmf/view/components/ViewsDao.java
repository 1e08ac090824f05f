/*
 * Runs the operations that create, copy, edit, remove and read dashboard views, each inside its
 * own user-setting transaction obtained from txnManager, and hands the actual reads, writes and
 * permission checks to ViewUtils. Views are stored as JSON under keys built from VIEW_PREFIX plus
 * the view name. Writes go through runInTransaction, while getView, getUserDefinedViewNames and
 * getUserCustomizedViews go through runInRollbackTransaction. createViews is the one method that
 * handles several views, and it creates all of them inside a single transaction.
 */
package com.wellerix.server.web.cmf.view.components;

import com.wellerix.api.model.ApiDashboard;
import com.wellerix.api.model.ApiDashboardList;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.UserSettingTransactionManager;
import com.wellerix.server.web.cmf.UserSettingsEnum;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewPlot;
import com.wellerix.server.web.cmf.view.ViewUtils;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * View related management and transaction handling
 */
@Component
public class ViewsDao {

  /**
   * Keys in the user-setting table are this prefix followed by the view name, so a key made of
   * VIEW_PREFIX plus "MyView" lists as the name "MyView" in getUserDefinedViewNames.
   */
  public static final String VIEW_PREFIX = UserSettingsEnum.VIEW_PREFIX.toString();
  private final UserSettingTransactionManager txnManager;
  private final CurrentUserManager currentUserMgr;

  /**
   * @param currentUserManager
   * @param txnManager
   */
  @Autowired
  public ViewsDao(CurrentUserManager currentUserManager, UserSettingTransactionManager txnManager) {
    Preconditions.checkNotNull(currentUserManager);
    Preconditions.checkNotNull(txnManager);
    this.txnManager = txnManager;
    currentUserMgr = currentUserManager;
  }

  /**
   * Creating a view. Fails if a view with the same name already exists.
   */
  public String createView(final String viewName, final String viewJson,
      final MutableBoolean showImportedNewerVersionWarning,
      final MutableBoolean showImportedUnknownVersionWarning) {
    Preconditions.checkNotNull(viewName);
    Preconditions.checkNotNull(viewJson);
    Preconditions.checkNotNull(showImportedNewerVersionWarning);
    Preconditions.checkNotNull(showImportedUnknownVersionWarning);

    // The two flags are out-parameters. They are set inside the transaction and read by the caller
    // after this returns. They are only ever set to true, so the caller must pass them in as
    // false.
    return txnManager
        .runInTransaction(false, new UserSettingTransactionManager.CallableWithDao<String>() {
          @Override
          public String call(DbUserSettingDao dao) {
            return ViewsDao.this.createViewInTransaction(viewName, viewJson, dao,
                showImportedNewerVersionWarning, showImportedUnknownVersionWarning);
          }
        });
  }

  private String createViewInTransaction(String viewName, String viewJson, DbUserSettingDao dao,
      MutableBoolean showImportedNewerVersionWarning,
      MutableBoolean showImportedUnknownVersionWarning) {

    // Guards against calling this outside the transaction that a caller such as createView or
    // createViews opened.
    Preconditions.checkState(CmfEntityManager.currentCmfEntityManager().isOpen());
    // Creation never overwrites. An existing stored view with this name makes the call fail before
    // anything is parsed.
    View view = ViewUtils.getView(dao, viewName);
    if (view != null) {
      throw new RuntimeException(I18n.t("message.viewAlreadyExists", viewName));
    }

    View newView = JsonUtil.valueFromString(View.class, viewJson);
    // Whatever owner the imported JSON named is replaced by the importing user, so the ownership
    // check in ViewUtils.saveView is made against the current user.
    newView.setOwner(currentUserMgr.getUsername());

    Integer version = newView.getVersion();
    // The null check must come first, because the else-if compares an Integer with ">" and
    // unboxing a null version would throw.
    if (version == null) {
      showImportedUnknownVersionWarning.setValue(true);
    } else if (version > View.PLOT_AND_VIEW_VERSION_CURRENT) {
      showImportedNewerVersionWarning.setValue(true);
    }

    // equals is false for a null version as well as for a newer or older one, so both unknown and
    // newer imports are rewritten to the current format and flagged, and only a view already at
    // the current version is saved as given.
    if (!View.PLOT_AND_VIEW_VERSION_CURRENT.equals(version)) {
      newView.updateToCurrentVersion();
    }
    return ViewUtils.saveView(dao, viewName, newView);
  }

  /**
   * Shared by editView, which moves a view with removeOnCopy true, and cloneView, which duplicates
   * it with removeOnCopy false. Both checks and writes happen in one transaction.
   */
  private void copyView(final String oldName, final String newName, final Long durationOverrideMs,
      final boolean removeOnCopy) {
    Preconditions.checkArgument(StringUtils.isNotEmpty(oldName));
    Preconditions.checkArgument(StringUtils.isNotEmpty(newName));

    txnManager.runInTransaction(false, new UserSettingTransactionManager.CallableWithDao<Void>() {
      @Override
      public Void call(DbUserSettingDao dao) {
        View view = ViewUtils.getView(dao, oldName);
        View newView = ViewUtils.getView(dao, newName);
        // A view with newName may only already exist when it is the view being copied,
        // in which case it is overwritten.
        if (newView != null && !oldName.equals(newName)) {
          throw new RuntimeException(I18n.t("message.viewAlreadyExists", newName));
        }
        // The passed override replaces whatever value the source view carried, in both edit and
        // clone.
        view.setDurationOverrideMs(durationOverrideMs);
        if (removeOnCopy) {
          // For an edit, the old entry is removed first, with ViewUtils.removeView checking that
          // the caller may remove it, and the original owner is kept. For a clone, the copy is
          // reassigned to the current user.
          ViewUtils.removeView(dao, oldName);
        } else {
          view.setOwner(currentUserMgr.getUsername());
        }
        // When the names are equal, the remove above has already deleted the stored entry, so
        // saveView finds nothing stored and writes the edited view fresh.
        ViewUtils.saveView(dao, newName, view);
        return null;
      }
    });
  }

  public void createViews(final ApiDashboardList list) {
    Preconditions.checkNotNull(list);

    // Bulk import has no caller to report version warnings to, so both flags are local and their
    // values are dropped.
    final MutableBoolean warningFlagToIgnore = new MutableBoolean();
    final MutableBoolean secondWarningFlagToIgnore = new MutableBoolean();

    txnManager.runInTransaction(false, new UserSettingTransactionManager.CallableWithDao<Void>() {
      @Override
      public Void call(DbUserSettingDao dao) {
        // The loop stops at the first dashboard that throws, for example one whose name already
        // exists.
        for (ApiDashboard dashboard : list.getDashboards()) {
          createViewInTransaction(dashboard.getName(), dashboard.getJson(), dao,
              warningFlagToIgnore, secondWarningFlagToIgnore);
        }
        return null;
      }
    });
  }

  public String removeView(final String viewName) {
    Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));
    Preconditions.checkNotNull(viewName);

    return txnManager.runInTransaction(false,
        new UserSettingTransactionManager.CallableWithDao<String>() {
      @Override
      public String call(DbUserSettingDao dao) {
        return ViewUtils.removeView(dao, viewName);
      }
    });
  }

  /**
   * The name to save under is taken from the JSON itself rather than passed separately.
   */
  public String saveView(final String viewJson) {
    Preconditions.checkArgument(StringUtils.isNotEmpty(viewJson));

    return txnManager.runInTransaction(false,
        new UserSettingTransactionManager.CallableWithDao<String>() {
      @Override
      public String call(DbUserSettingDao dao) {
        View newView = View.fromJson(viewJson);
        return ViewUtils.saveView(dao, newView.getName(), newView);
      }
    });
  }

  /**
   * Adds a plot to the View with viewName specified
   */
  public View addPlot(final String viewName, final String plotJson, final ViewFactory viewFactory) {
    Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));
    Preconditions.checkArgument(StringUtils.isNotEmpty(plotJson));
    Preconditions.checkNotNull(viewFactory);

    return txnManager.runInTransaction(false,
        new UserSettingTransactionManager.CallableWithDao<View>() {
      @Override
      public View call(DbUserSettingDao dao) {
        // If nothing is stored under viewName, this returns a copy of the factory's view with that
        // name or a new empty view, so adding a plot stores a user-setting entry under that name.
        View view = ViewUtils.getOrCreateNamedView(dao, viewFactory, viewName);
        Plot plot = JsonUtil.valueFromString(Plot.class, plotJson);
        view.getViewPlots().add(ViewPlot.create(plot));
        // The returned view is the same object that was just saved, with the new plot appended at
        // the end.
        ViewUtils.saveView(dao, view.getName(), view);
        return view;
      }
    });
  }

  /**
   * Edits a view and overwrites the old view corresponding to oldName if it exists
   */
  public void editView(String oldName, String newName, Long durationOverrideMs) {
    this.copyView(oldName, newName, durationOverrideMs, true /* removeOnCopy */);
  }

  /**
   * Clones a view by copy the content of an existing view to a new/existing view
   */
  public void cloneView(String clonedViewName, String newName, Long durationOverrideMs) {
    this.copyView(clonedViewName, newName, durationOverrideMs, false /* removeOnCopy */);
  }

  /**
   * Replaces a plot with a new plot, adding the new plot if the old one is not found
   */
  public void replacePlot(final String viewName, final String oldPlotJson,
      final String newPlotJson, final ViewFactory viewFactory) {
    Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));
    Preconditions.checkArgument(StringUtils.isNotEmpty(oldPlotJson));
    Preconditions.checkArgument(StringUtils.isNotEmpty(newPlotJson));
    Preconditions.checkNotNull(viewFactory);

    txnManager.runInTransaction(false, new UserSettingTransactionManager.CallableWithDao<Void>() {
      @Override
      public Void call(DbUserSettingDao dao) {
        View view = ViewUtils.getOrCreateNamedView(dao, viewFactory, viewName);
        Plot oldPlot = JsonUtil.valueFromString(Plot.class, oldPlotJson);
        Plot newPlot = JsonUtil.valueFromString(Plot.class, newPlotJson);
        // The search runs over getPlots but the update goes through getViewPlots, so this relies
        // on the two lists sharing positions and on Plot equality, which decides what counts as
        // "the old plot".
        int index = view.getPlots().indexOf(oldPlot);
        if (index != -1) {
          view.getViewPlots().get(index).setPlot(newPlot);
        } else {
          // With no match, the new plot is appended and the view is saved as usual.
          view.getViewPlots().add(ViewPlot.create(newPlot));
        }
        ViewUtils.saveView(dao, view.getName(), view);
        return null;
      }
    });
  }

  public void removePlot(final String viewName, final String plotJson,
      final ViewFactory viewFactory) {

    Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));
    Preconditions.checkArgument(StringUtils.isNotEmpty(plotJson));
    Preconditions.checkNotNull(viewFactory);

    txnManager.runInTransaction(false, new UserSettingTransactionManager.CallableWithDao<Void>() {
      @Override
      public Void call(DbUserSettingDao dao) {
        View view = ViewUtils.getOrCreateNamedView(dao, viewFactory, viewName);
        Plot plot = JsonUtil.valueFromString(Plot.class, plotJson);
        // Matching works as in replacePlot. On a miss nothing is saved, and the view created by
        // getOrCreateNamedView is discarded.
        int index = view.getPlots().indexOf(plot);
        if (index != -1) {
          view.getViewPlots().remove(index);
          ViewUtils.saveView(dao, view.getName(), view);
        } else {
          throw new RuntimeException(I18n.t("message.plotNotFound"));
        }
        return null;
      }
    });
  }

  /**
   * Returns the view given by viewName if it exists
   */
  public View getView(final String viewName) {
    Preconditions.checkArgument(StringUtils.isNotEmpty(viewName));

    // Uses a rollback transaction so that nothing is committed. Returns null when no view is
    // stored under this name.
    return txnManager.runInRollbackTransaction(false,
        new UserSettingTransactionManager.CallableWithDao<View>() {
      @Override
      public View call(DbUserSettingDao dao) {
        return ViewUtils.getView(dao, viewName);
      }
    });
  }

  /**
   * Returns a sorted list of user defined view names.
   *
   * @return - The list of user defined view names
   */
  public List<String> getUserDefinedViewNames() {
    return txnManager.runInRollbackTransaction(false,
        new UserSettingTransactionManager.CallableWithDao<List<String>>() {
      @Override
      public List<String> call(DbUserSettingDao dao) {
        Map<String, String> settings = dao.getAllWithPrefix(VIEW_PREFIX);
        List<String> viewNames = Lists.newArrayList();
        for (String key : settings.keySet()) {
          // Strips the shared prefix, leaving only the view name.
          viewNames.add(key.substring(VIEW_PREFIX.length()));
        }
        // Natural String order, which is case-sensitive: "Zeta" sorts before "alpha".
        Collections.sort(viewNames);
        return viewNames;
      }
    });
  }

  /**
   * Used to get all the views that a user created or modified
   *
   * @return - a list of all the user created or modified views
   */
  public Collection<View> getUserCustomizedViews() {
    return txnManager.runInRollbackTransaction(false,
        new UserSettingTransactionManager.CallableWithDao<List<View>>() {
      @Override
      public List<View> call(DbUserSettingDao dao) {
        final List<View> views = Lists.newArrayList();
        // Every stored view is parsed from its JSON. Unlike getUserDefinedViewNames, the result is
        // left in the map's iteration order and is not sorted.
        for (Map.Entry<String, String> entry : dao.getAllWithPrefix(VIEW_PREFIX).entrySet()) {
          views.add(View.fromJson(entry.getValue()));
        }
        return views;
      }
    });
  }
}
