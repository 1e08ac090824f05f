/*
 * Runs once per cluster and compares each proxy user setting of the MAPREDUCE, YARN, HIVE and
 * HBASE services with the same setting on that cluster's HDFS service. Each user and type pair
 * whose values differ becomes a Hadoop XML property. All such properties for one service are
 * written in a single update to that service's core-site safety valve. The HDFS configs are read
 * first because every comparison needs them, and services with no differences are left untouched.
 */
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;

/**
 * Centralizes all proxy users in the HDFS service: service-level proxy user settings that
 * differ from HDFS are written to the service's core-site safety valve.
 */
@RegisteredVersion(value="5.2")
public class ProxyUserAutoUpgradeHandler extends AbstractApiAutoUpgradeHandler {

  static final String REV_MSG = "Centralized all proxy users in HDFS.";

  static final List<String> PROXY_TYPES = ImmutableList.of("groups", "hosts");

  /**
   * Lists which proxy users are checked for each service type. For example, YARN gives four users
   * × two PROXY_TYPES = eight comparisons, and HIVE gives two.
   */
  static final Multimap<String, String> SERVICE_TO_PROXY =
      new ImmutableListMultimap.Builder<String, String>()
          .putAll("MAPREDUCE", new String[] {"hive", "oozie", "hdfs", "hue"})
          .putAll("YARN", new String[] {"hive", "oozie", "hdfs", "hue"})
          .putAll("HIVE", new String[] {"oozie"})
          .putAll("HBASE", new String[] {"oozie", "hue"})
          .build();

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();

    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      ServicesResourceV6Impl servicesResource =
          clustersResource.getServicesResource(cluster.getName());

      // This stays null when the cluster has no HDFS service, and only the first HDFS service
      // found is used.
      ApiServiceConfig hdfsConfigs = null;
      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        if (service.getType().equals("HDFS")) {
          hdfsConfigs = servicesResource.readServiceConfigRaw(service.getName());
          break;
        }
      }

      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        if (!SERVICE_TO_PROXY.containsKey(service.getType())) {
          continue;
        }

        List<String> updateValues = Lists.newArrayList();
        for (String pUser : SERVICE_TO_PROXY.get(service.getType())) {
          for (String pType : PROXY_TYPES) {
            // For example, pUser "hive" and pType "groups" give "hive_proxy_user_groups_list".
            String templateName = makeProxyTemplateName(pUser, pType);
            String hdfsProperty = getProxyCfg(templateName, "HDFS", hdfsConfigs);
            String svcProperty = getProxyCfg(templateName, service.getType(),
                servicesResource.readServiceConfigRaw(service.getName()));
            // Objects.equal treats two nulls as equal. With no HDFS service the HDFS side is null,
            // so every pair whose service value is non-null gets written.
            if (Objects.equal(hdfsProperty, svcProperty)) {
              continue;
            }

            // The service's own value goes into the safety valve, so the HDFS configs are not
            // changed here.
            updateValues.add(getSafetyValve(pUser, pType, svcProperty));
          }
        }

        if (updateValues.isEmpty()) {
          continue;
        }

        ApiServiceConfig updateCfg = new ApiServiceConfig();
        // The lower-cased service type forms the parameter name, e.g. YARN gives
        // yarn_core_site_safety_valve. The properties are joined with newlines.
        updateCfg.add(new ApiConfig(service.getType().toLowerCase() + "_core_site_safety_valve",
            Joiner.on('\n').join(updateValues)));
        servicesResource.updateServiceConfigRaw(service.getName(), REV_MSG, updateCfg);
      }
    }
  }

  @VisibleForTesting
  String getSafetyValve(String pUser, String pType, String value) {
    // For example, ("hue", "hosts", "*") gives a property named hadoop.proxyuser.hue.hosts with
    // the value *. The value is inserted exactly as given.
    return "<property>\n" +
        "  <name>" + String.format("hadoop.proxyuser.%s.%s", pUser, pType) + "</name>\n" +
        "  <value>" + value + "</value>\n" +
        "</property>";
  }

  // Returns null without configs, the configured value if set, otherwise "*".
  private String getProxyCfg(String templateName, String svcType, ApiServiceConfig svcCfgs) {
    if (svcCfgs == null) {
      return null;
    }

    for (ApiConfig cfg : svcCfgs.getConfigs()) {
      if (templateName.equals(cfg.getName())) {
        return cfg.getValue();
      }
    }

    // A parameter missing from the raw config counts as "*", so a service and HDFS that both leave
    // it unset compare equal and are skipped.
    return "*";
  }

  @VisibleForTesting
  String makeProxyTemplateName(String proxyUser, String proxyType) {
    return String.format("%s_proxy_user_%s_list", proxyUser, proxyType);
  }

}
