/*
 * Reacts to changes of one service-connector param. For each changed service whose new value names
 * another service, it reads that service's config named dependentPsName, and if that config names
 * the changed service back, it resets the changed service's connector to "none" through the
 * operations manager. Empty or "none" values are skipped, and unknown service names are logged and
 * skipped.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.Multimap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removed cyclic dependency services from the config by unsetting the config.
 *
 */
public class CyclicDependencyConfigUpdateListener implements ConfigUpdateListener
{
  private static Logger LOG = LoggerFactory.getLogger(CyclicDependencyConfigUpdateListener.class);

  ServiceDataProvider sdp;
  private ServiceConnectorParamSpec dependencyPs;
  private String dependentPsName;

  public CyclicDependencyConfigUpdateListener(ServiceDataProvider sdp, ServiceConnectorParamSpec dependencyPs, String dependentPsName)
  {
    this.sdp = sdp;
    this.dependencyPs = dependencyPs;
    this.dependentPsName = dependentPsName;
  }

  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM, Multimap<ParamSpec<?>, ConfigChange> changedConfigs) {
    // Changes to other params are ignored.
    if (!changedConfigs.containsKey(dependencyPs)) {
      return;
    }
    for (ConfigChange configChange : changedConfigs.get(dependencyPs)) {
      DbService dependencyService = configChange.getService();
      // The new value is a service name. For example, if service A sets the param to "B" and B's
      // dependentPsName config holds "A", then A's param is reset to "none" and B is left
      // unchanged.
      String dependentServiceName = configChange.getNewValue();
      if (StringUtils.isEmpty(dependentServiceName) ||
          dependentServiceName.equals("none")) {
        continue;
      }
      DbService dependentService = cmfEM.findServiceByName(dependentServiceName);

      if (dependentService == null) {
        LOG.warn(String.format("Service %s has a non existent dependent service %s",
            dependencyService.getName(), dependentServiceName));
        continue;
      }

      String candidateDependencyServiceName =
          dependentService.getServiceConfig(dependentPsName).getValue();
      if (dependencyService.getName().equals(candidateDependencyServiceName)) {
        LOG.warn(
            String.format("Unsetting dependency from service %s to service %s to prevent cyclic dependency",
                dependencyService.getName(), dependentServiceName));
        DbConfig config = new DbConfig(dependencyService,
            this.dependencyPs.getTemplateName(), "none");
        // The write uses the same entity manager as the update being handled; the value "none" it
        // stores is one this listener skips.
        sdp.getOperationsManager().setConfig(cmfEM, this.dependencyPs, config);
      }
    }
  }
}
