/*
 * Compares the metadata maps of a client config stored in the DB with a regenerated one to decide
 * whether the stored config is stale, and turns any difference into one labelled diff. diff runs
 * isStale first as a guard, so both methods use the same rule for what counts as a change.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

public class ClientMetadataDiffer implements ClientConfigDiffer {
  @VisibleForTesting
  static final String LABEL_KEY = "label.staleness.metadata";

  private final static DiffHelper DIFF_HELPER = new DiffHelper();

  @Override
  public ConfigStalenessStatus isStale(DbClientConfig currentClientConfig, DbClientConfig regeneratedClientConfig) {
    Map<String, String> currentMetadata = currentClientConfig.getMetadata();
    Map<String, String> regeneratedMetadata = regeneratedClientConfig.getMetadata();
    // Map equality compares key-value pairs regardless of iteration order, so only an added,
    // removed or changed entry makes the config STALE.
    return currentMetadata.equals(regeneratedMetadata) ? ConfigStalenessStatus.FRESH : ConfigStalenessStatus.STALE;
  }

  @Override
  public List<ConfigDiff> diff(
      DbClientConfig currentClientConfig, DbClientConfig regeneratedClientConfig) {

    // A fresh config yields an empty immutable list, not a list holding an empty diff.
    if (isStale(currentClientConfig, regeneratedClientConfig) == ConfigStalenessStatus.FRESH) {
      return ImmutableList.<ConfigDiff> of();
    }

    Map<String, String> currentMetadata = currentClientConfig.getMetadata();
    Map<String, String> regeneratedMetadata = regeneratedClientConfig.getMetadata();
    // The same localized label titles the returned ConfigDiff and is also handed to the helper
    // that builds its body.
    String label = I18n.t(LABEL_KEY);
    ConfigDiff configDiff = ConfigDiff.of(label, DIFF_HELPER.generateDiff(label,
            currentMetadata, regeneratedMetadata));
    return ImmutableList.of(configDiff);
  }

}
