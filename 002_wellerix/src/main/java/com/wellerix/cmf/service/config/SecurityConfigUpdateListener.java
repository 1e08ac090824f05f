package com.wellerix.cmf.service.config;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listener for security-related config updates.  Fires the generate credentials command if
 * a config change (configChanges below) of targetPS for a service of targetServiceType sets
 * targetValue.
 */
public class SecurityConfigUpdateListener implements ConfigUpdateListener {
  private static Logger LOG =
      LoggerFactory.getLogger(SecurityConfigUpdateListener.class);

  // The target service type, we consider only if the specified service type is found in config changes.
  private String targetServiceType;

  // The param spec whose changes are checked.
  private ParamSpec<?> targetPS;

  // The target value, we consider only if the specified value is found in config changes.
  private String targetValue;

  private ServiceDataProvider sdp;

  public SecurityConfigUpdateListener(ServiceDataProvider sdp,
                                      String targetServiceType,
                                      ParamSpec<?> targetPS,
                                      String targetValue) {

    this.sdp = sdp;
    this.targetServiceType = targetServiceType;
    this.targetPS = targetPS;
    this.targetValue = targetValue;
  }

  /**
   * Check config changes to see if we need to generate credentials.
   */
  private boolean needToTriggerGenerateCredentials(Multimap<ParamSpec<?>, ConfigChange> changedConfigs) {
    // Only changes to targetPS are examined; changes of other params are ignored.
    for (ConfigChange configChange :changedConfigs.get(targetPS)) {
      // Service-less changes, such as role-group or global ones, never trigger; targetValue is
      // compared against the new value only, so it must not be null.
      if (configChange.getService() != null &&
          configChange.getService().getServiceType().equals(targetServiceType) &&
          targetValue.equals(configChange.getNewValue())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM,
                             Multimap<ParamSpec<?>, ConfigChange> configChanges) {

    // Credential generation is started at most once per update batch, however many changes match.
    if (needToTriggerGenerateCredentials(configChanges)) {
      DbCommand cmd =
          CommandHelpers.executeGlobalCommandIfAvailable(
              "GenerateCredentials", Lists.newArrayList(),
              cmfEM, sdp.getServiceHandlerRegistry());
      // A null command means the global command was not available, and nothing is logged.
      if (cmd != null) {
        LOG.info(
            String.format("Generating credentials (command %d) due to config update: %s",
                cmd.getId(),
                targetPS.getTemplateName()));
      }
    }
  }
}
