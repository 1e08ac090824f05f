package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;

import java.util.List;

/**
 * Interface for generating a config diff between current and regenerated client config.
 */
public interface ClientConfigDiffer {

  /**
   * Provide the staleness status of the provided client config based on the comparison
   * between the current db config and the regenerated client config.
   *
   * @param currentClientConfig   the client config that is currently saved in the db
   * @param regeneratedClientConfig the client config regenerated based on the latest DB snapshot
   * @return staleness status
   */
  ConfigStalenessStatus isStale(
      DbClientConfig currentClientConfig,
      DbClientConfig regeneratedClientConfig);

  /**
   * Provides a {@link ConfigDiff} between the current client config in the DB (likely
   * stale) and the regenerated client config (could be fresh but maybe not).
   *
   * @param currentClientConfig   the client config that is currently saved in the db
   * @param regeneratedClientConfig the client config regenerated based on the current DB snapshot
   * @return a list of diffs
   */
  List<ConfigDiff> diff(
      DbClientConfig currentClientConfig,
      DbClientConfig regeneratedClientConfig);

}
