/*
 * Rewrites the Oozie load balancer setting of the form host:port into separate host and port
 * settings for every OOZIE service in every cluster. upgrade reads each service's raw config, and
 * updatedLoadBalancerConfigs splits the old value and returns the new entries. The entries are
 * written only when there is at least one. When SSL is on, the same port is also stored as the
 * HTTPS port.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import org.apache.commons.lang.StringUtils;

/**
 * This handler is used to change the value set for oozie_load_balancer.
 * It splits the old value into components, and sets the new values with them.
 */

@RegisteredVersion("5.15.0")
public class OozieLB515AutoUpgrageHandler
    extends AbstractApiAutoUpgradeHandler {

  private static final String REV_MSG = "Update Oozie Load Balancer parameters, populating hostname and ports.";

  private final static String OOZIE_ST = "OOZIE";

  @VisibleForTesting
  static final String OOZIE_LOADBALANCER_TEMPLATE = "oozie_load_balancer";

  @VisibleForTesting
  static final String OOZIE_LOADBALANCER_PORT_TEMPLATE = "oozie_load_balancer_http_port";

  @VisibleForTesting
  static final String OOZIE_LOADBALANCER_SSL_PORT_TEMPLATE = "oozie_load_balancer_https_port";

  @VisibleForTesting
  static final String OOZIE_USE_SSL = "oozie_use_ssl";

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClustersResourceV6Impl clustersResource =
        apiRoot.getClustersResource();
    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      ServicesResourceV6Impl servicesResource =
          clustersResource.getServicesResource(cluster.getName());
      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        if (!OOZIE_ST.equals(service.getType())) {
          continue;
        }
        ApiServiceConfig orig =
            servicesResource.readServiceConfigRaw(service.getName());
        ApiServiceConfig updated = updatedLoadBalancerConfigs(orig);
        // A null result means the setting was empty or absent, and an empty one means it held no
        // port; in either case nothing is written.
        if (updated != null && updated.size() > 0) {
          servicesResource.updateServiceConfigRaw(service.getName(), null, updated);
        }
      }
    }
  }

  private ApiServiceConfig updatedLoadBalancerConfigs(ApiServiceConfig original) {
    String value = findOldConfigValue(OOZIE_LOADBALANCER_TEMPLATE, original);
    if (StringUtils.isEmpty(value)) {
      return null;
    }
    // Example: "lbhost:11000" splits into hostname "lbhost" and port "11000"; omitEmptyStrings
    // drops empty pieces, and any pieces after the second are ignored.
    Iterable<String> parts = Splitter.on(":").omitEmptyStrings().split(value);
    String hostname = Iterables.get(parts, 0);
    // The default of null avoids an exception when the value has no port, such as plain "lbhost".
    String port = Iterables.get(parts, 1, null);

    // Boolean.valueOf yields false for a missing (null) value and for any text other than "true",
    // ignoring case.
    boolean useSsl = Boolean.valueOf(findOldConfigValue(OOZIE_USE_SSL, original));

    ApiServiceConfig updated = new ApiServiceConfig();
    // Without a port, no entries are added and the old value is kept, so a value already reduced
    // to a bare host is not touched again on a rerun.
    if (port != null) {
      updated.add(new ApiConfig(OOZIE_LOADBALANCER_TEMPLATE, hostname));
      updated.add(new ApiConfig(OOZIE_LOADBALANCER_PORT_TEMPLATE, port));
      if (useSsl) {
        updated.add(new ApiConfig(OOZIE_LOADBALANCER_SSL_PORT_TEMPLATE, port));
      }
    }
    return updated;
  }

  /**
   * Returns the first config with the given name, or null when the service does not store it.
   */
  private String findOldConfigValue(String templateName, ApiConfigList configs) {
    for (ApiConfig config : configs) {
      if (config.getName().equals(templateName)) {
        return config.getValue();
      }
    }
    return null;
  }

}
