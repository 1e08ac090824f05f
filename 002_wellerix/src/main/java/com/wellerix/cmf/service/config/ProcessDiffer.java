package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.DaemonRoleHandler;

import java.util.List;

/**
 * Compares {@code DbProcess} instances to determine staleness and differences.
 */
public interface ProcessDiffer {

  /**
   * Return the staleness status of the given process that is running on the
   * host compared to the given config.
   */
  ConfigStalenessStatus isStale(DaemonRoleHandler handler, DbRole role, DbProcess defaultConfig, DbProcess process);

  /**
   * Diff the configs and return a human-readable list of changes.
   */
  List<ConfigDiff> diff(DaemonRoleHandler rh, DbRole role, DbProcess orig, DbProcess other);
}
