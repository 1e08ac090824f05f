/*
 * Compares the user and group of a role's current process with those of the recalculated process,
 * and reports the process as stale when either differs. diff calls isStale first. Only when the
 * process is stale does it build one ConfigDiff, labelled by a translated key, from two user/group
 * maps passed through a shared DiffHelper.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * Diffs the user and group used by the processes
 */
public class UserGroupDiffer implements ProcessDiffer {
  @VisibleForTesting
  static final String LABEL_KEY = "label.staleness.userGroup";
  private static final DiffHelper DIFF_HELPER = new DiffHelper();

  @Override
  public ConfigStalenessStatus isStale(DaemonRoleHandler rh, DbRole role,
      DbProcess currentProcess, DbProcess recalculatedProcess) {
    // Calls equals on the current process's values, so a null user or group there throws
    // NullPointerException.
    return currentProcess.getUser().equals(recalculatedProcess.getUser()) &&
        currentProcess.getGroup().equals(recalculatedProcess.getGroup()) ?
        ConfigStalenessStatus.FRESH : ConfigStalenessStatus.STALE;
  }

  @Override
  public List<ConfigDiff> diff(DaemonRoleHandler rh, DbRole role,
      DbProcess currentProcess, DbProcess recalculatedProcess) {
    // A fresh process yields an empty list rather than a ConfigDiff with no changes.
    if (isStale(rh, role, currentProcess, recalculatedProcess) == ConfigStalenessStatus.FRESH) {
      return ImmutableList.of();
    }

    String label = I18n.t(LABEL_KEY);
    ConfigDiff configDiff =
        ConfigDiff.of(label, DIFF_HELPER.generateDiff(label, getUserGroupMap(currentProcess),
                                                      getUserGroupMap(recalculatedProcess)));
    return ImmutableList.of(configDiff);
  }

  /**
   * ImmutableMap.of rejects null values, so a process without a user or group throws here.
   */
  private Map<String, String> getUserGroupMap(DbProcess process) {
    return ImmutableMap.of("user", process.getUser(),
        "group", process.getGroup());
  }
}
