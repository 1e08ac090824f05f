package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Auto-upgrade handler that keeps Solr's Hue proxy user settings, where they
 * differ from HDFS, in the Solr environment safety valve.
 */
@RegisteredVersion("5.2")
public class SolrHueProxyUserAutoUpgradeHandler extends AbstractApiAutoUpgradeHandler {

  @VisibleForTesting
  static final String REV_MSG = "Centralized Solr's Hue proxy user in HDFS.";

  @VisibleForTesting
  static final String HUE_GROUPS = "hue_proxy_user_groups_list";

  @VisibleForTesting
  static final String HUE_HOSTS = "hue_proxy_user_hosts_list";

  @VisibleForTesting
  static final String SOLR_SAFETY_VALVE = "solr_env_safety_valve";

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();

    for (ApiCluster cluster: clustersResource.readClusters(DataView.SUMMARY)) {
      ServicesResourceV6Impl servicesResource =
          clustersResource.getServicesResource(cluster.getName());
      // This stays null when the cluster has no HDFS service. getProxyCfg then returns null for
      // the HDFS side, so any Solr value, including the "*" default, counts as a difference.
      ApiServiceConfig hdfsConfigs = null;

      for (ApiService service: servicesResource.readServices(DataView.SUMMARY)) {
        // Only the first HDFS service found in a cluster is used for the comparison.
        if (service.getType().equals("HDFS")) {
          hdfsConfigs = servicesResource.readServiceConfigRaw(service.getName());
          break;
        }
      }

      for (ApiService service: servicesResource.readServices(DataView.SUMMARY)) {
        if (! "SOLR".equals(service.getType())) {
          continue;
        }
        String hdfsHueGroups = getProxyCfg(HUE_GROUPS, hdfsConfigs);
        String hdfsHueHosts = getProxyCfg(HUE_HOSTS, hdfsConfigs);

        ApiServiceConfig solrConfigs =
            servicesResource.readServiceConfigRaw(service.getName());
        String solrHueGroups = getProxyCfg(HUE_GROUPS, solrConfigs);
        String solrHueHosts = getProxyCfg(HUE_HOSTS, solrConfigs);

        // The existing hue properties in solr is different from hdfs. Need to copy it over
        List<String> updateValues = Lists.newArrayList();
        // Each setting is copied only when the Solr and HDFS values differ. Values that match HDFS
        // are left out of the safety valve.
        if (!Objects.equal(hdfsHueGroups, solrHueGroups)) {
          updateValues.add(getSafetyValve("GROUPS", solrHueGroups));
        }
        if (!Objects.equal(hdfsHueHosts, solrHueHosts)) {
          updateValues.add(getSafetyValve("HOSTS", solrHueHosts));
        }
        // Nothing is written when both values already match, so the service gets no new config
        // revision.
        if (updateValues.isEmpty()) {
          continue;
        }

        // Safety valve config value to supply hue proxyuser
        String safetyValveAppend = Joiner.on('\n').join(updateValues);

        // Check if config exists, if so, append.
        String existingSafetyValve = null;
        // Just need to check solrConfig configs.
        for (ApiConfig cfg : solrConfigs.getConfigs()) {
          if (SOLR_SAFETY_VALVE.equals(cfg.getName())) {
            existingSafetyValve = cfg.getValue();
            break;
          }
        }
        // Existing safety valve content is kept, and the new lines are appended after a newline.
        String newValue = existingSafetyValve == null ? safetyValveAppend :
            existingSafetyValve + '\n' + safetyValveAppend;

        // Write it back.
        ApiServiceConfig updateCfg = new ApiServiceConfig();
        updateCfg.add(new ApiConfig(SOLR_SAFETY_VALVE, newValue));
        servicesResource.updateServiceConfigRaw(
            service.getName(), REV_MSG, updateCfg);
      }
    }
  }

  @VisibleForTesting
  String getSafetyValve(String pType, String value) {
    // For example, ("GROUPS", "*") yields "SOLR_SECURITY_PROXYUSER_hue_GROUPS=*".
    return String.format("SOLR_SECURITY_PROXYUSER_hue_%s=%s", pType, value);
  }

  /**
   * This returns null only when the config object is null. A name that is missing from the configs
   * yields "*" instead.
   */
  private String getProxyCfg(String templateName, ApiServiceConfig svcCfgs) {
    if (svcCfgs == null) {
      return null;
    }

    for (ApiConfig cfg : svcCfgs.getConfigs()) {
      if (templateName.equals(cfg.getName())) {
        return cfg.getValue();
      }
    }

    // If we get here, it means that the config was not explicitly set, so
    // the default value should be "*". Return that so that the cluster looks
    // the same after the update as it did before.
    return "*";
  }
}
