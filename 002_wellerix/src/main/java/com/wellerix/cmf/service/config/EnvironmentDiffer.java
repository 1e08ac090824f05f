/*
 * Decides whether a process's environment is stale and describes how it changed. It compares the
 * running process's environment with the recalculated one after dropping CM_USER and CM_PASSWORD,
 * so changes only to those never mark a process stale. diff returns an empty list when the
 * environments are fresh. Otherwise it passes both maps through the role handler's redaction and
 * builds one labelled text diff.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A differ that works on the environment field of DbProcess
 *
 */
public class EnvironmentDiffer implements ProcessDiffer {

  @VisibleForTesting
  static final String LABEL_KEY = "label.staleness.environment";

  @VisibleForTesting
  static final String REDACT_ONLY_KEY = "message.staleness.diff.onlyRedacted";

  private static final DiffHelper DIFF_HELPER = new DiffHelper();

  /**
   * List of ignored entries
   */
  private static final Set<String> IGNORE_LIST = ImmutableSet.of("CM_USER", "CM_PASSWORD");

  @Override
  public ConfigStalenessStatus isStale(DaemonRoleHandler rh, DbRole role, DbProcess currentProcess, DbProcess recalculatedProcess) {
    // Map equality ignores entry order, so only differing keys or values make the result STALE.
    Map<String, String> env1 = removeIgnored(currentProcess.getEnvironment());
    Map<String, String> env2 = removeIgnored(recalculatedProcess.getEnvironment());

    return (env1.equals(env2)) ? ConfigStalenessStatus.FRESH : ConfigStalenessStatus.STALE;
  }

  private Map<String, String> removeIgnored(Map<String, String> env) {
    // Collectors.toMap throws NullPointerException on a null value, so an environment entry with a
    // null value fails here.
    return env.entrySet().parallelStream().filter(e -> !IGNORE_LIST.contains(e.getKey()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  @Override
  public List<ConfigDiff> diff(DaemonRoleHandler rh, DbRole role, DbProcess currentProcess, DbProcess recalculatedProcess) {
    // The same filtering runs again below, because isStale does not return its filtered maps.
    if (isStale(rh, role, currentProcess, recalculatedProcess) == ConfigStalenessStatus.FRESH) {
      return ImmutableList.of();
    }

    Map<String, String> curEnv = removeIgnored(currentProcess.getEnvironment());
    Map<String, String> newEnv = removeIgnored(recalculatedProcess.getEnvironment());

    String label = I18n.t(LABEL_KEY);

    String diff = DIFF_HELPER.generateDiff(label, rh.redactEnvironment(curEnv), rh.redactEnvironment(newEnv));
    // Redaction can make differing values render the same, leaving a stale process with an empty
    // diff; the fixed message is shown instead.
    if (diff == null || diff.isEmpty()) {
      diff = I18n.t(REDACT_ONLY_KEY);
    }

    return ImmutableList.of(ConfigDiff.of(label, diff));
  }

}
