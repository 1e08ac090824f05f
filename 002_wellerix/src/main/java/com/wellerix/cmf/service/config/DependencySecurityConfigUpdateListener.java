/*
 * Watches config changes to the service-typed params that name this service's dependencies and
 * starts the global GenerateCredentials command when one of them points at a dependency requiring
 * credentials. The dependency params are read once, from the handler's config spec for the
 * handler's version at construction time. Each update is scanned in the set's order and stops at
 * the first qualifying change, so at most one command is started per update. The command id is
 * logged when a command comes back.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener which triggers credential generation based on config changes
 */
public class DependencySecurityConfigUpdateListener implements ConfigUpdateListener {
  private static Logger LOG =
      LoggerFactory.getLogger(DependencySecurityConfigUpdateListener.class);

  // ServiceDataProvider required for running credential command
  private ServiceDataProvider sdp;
  // Set of service parameters representing dependencies
  private Set<ServiceParamSpec> dependencies;
  // Service handler of the service being configured
  private AbstractServiceHandler sh;

  public DependencySecurityConfigUpdateListener(ServiceDataProvider sdp,
      AbstractServiceHandler sh) {
    this.sdp = sdp;
    this.sh = sh;
    this.dependencies = sh.getConfigSpec().getServiceParams(sh.getVersion());
  }

  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM,
      Multimap<ParamSpec<?>, ConfigChange> changedConfigs) {
    // Config name to populate in the log message, if applicable
    String triggeringConfig = null;
    // Check for configuration updates on dependencies
    for (ServiceParamSpec sps : dependencies) {
      // Guava multimaps return an empty collection for a key with no entries, so params that did
      // not change are passed over without a null check.
      for (ConfigChange configChange : changedConfigs.get(sps)) {
        // A null new value means the dependency was cleared, so there is nothing to create
        // credentials for.
        if (configChange.getNewValue() == null) {
          continue;
        }
        DbService dependencyService =
            cmfEM.findServiceByName(configChange.getNewValue());
        // A change naming a service that cannot be found is logged and skipped rather than failing
        // the whole update.
        if (dependencyService == null) {
          LOG.error("Error: Dependency service is null for" + configChange.getService().toString());
          continue;
        }
        if (DependencyUtils.dependencyRequiresCredentials(configChange.getService(), sh, sps,
            cmfEM)) {
          triggeringConfig = configChange.getParamSpec().getTemplateName();
          // This break only leaves the inner loop; the check below ends the outer loop as well.
          break;
        }
      }
      if (triggeringConfig != null) {
        break;
      }
    }
    if (triggeringConfig != null) {
      DbCommand cmd =
          CommandHelpers.executeGlobalCommandIfAvailable("GenerateCredentials", Lists.newArrayList(),
              cmfEM, sdp.getServiceHandlerRegistry());
      if (cmd != null) {
        LOG.info(String.format("Generating credentials (command %d) for config upate: %s",
            cmd.getId(), triggeringConfig));
      }
    }
  }
}
