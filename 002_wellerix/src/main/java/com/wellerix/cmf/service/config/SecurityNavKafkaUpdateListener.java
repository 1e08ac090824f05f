package com.wellerix.cmf.service.config;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listener for config updates to the Kafka broker kerberos-enabled parameter.  Fires the
 * generate credentials command if a config change (configChanges below) of that parameter for a
 * service of targetServiceType sets targetValue.
 */
public class SecurityNavKafkaUpdateListener implements ConfigUpdateListener {

  /**
   * Logs under the SecurityConfigUpdateListener category.
   */
  private static Logger LOG = LoggerFactory.getLogger(SecurityConfigUpdateListener.class);

  // The target service type, we consider only if the specified service type is found in config changes.
  private String targetServiceType;

  // The target value, we consider only if the specified value is found in config changes.
  private String targetValue;

  private ServiceDataProvider sdp;

  public SecurityNavKafkaUpdateListener(ServiceDataProvider sdp,
                                        String targetServiceType,
                                        String targetValue) {

    this.sdp = sdp;
    this.targetServiceType = targetServiceType;
    this.targetValue = targetValue;
  }

  /**
   * Check config changes to see if we need to generate credentials.
   */
  private boolean needToTriggerGenerateCredentials(Multimap<ParamSpec<?>, ConfigChange> changedConfigs) {
    // The param spec is looked up anew on every update from each registered KAFKA handler, because
    // each handler may define its own spec instance; handlers without the param are skipped.
    Collection<ParamSpec<Boolean>> paramSpecs = Lists.newArrayList();
    for (ServiceHandler sh : sdp.getServiceHandlerRegistry().getAll()) {
      if (!sh.getServiceType().equals("KAFKA")) {
        continue;
      }
      // Assumes every KAFKA handler has a KAFKA_BROKER role handler; a missing one would throw
      // here.
      RoleHandler rh = sh.getRoleHandler("KAFKA_BROKER");
      ParamSpec<Boolean> ps = rh.getConfigSpec()
          .getParam(FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_KERB_ENABLED);
      if (null != ps) {
        paramSpecs.add(ps);
      }
    }
    for (ParamSpec<Boolean> bps : paramSpecs) {
      for (ConfigChange configChange : changedConfigs.get(bps)) {
        // Same matching rule as SecurityConfigUpdateListener: the change must be service-level,
        // belong to targetServiceType and set exactly targetValue.
        if (configChange.getService() != null &&
            configChange.getService().getServiceType().equals(targetServiceType) &&
            targetValue.equals(configChange.getNewValue())) {
          return true;
        }
      }
    }
    return false;
  }


  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM,
                             Multimap<ParamSpec<?>, ConfigChange> configChanges) {

    if (needToTriggerGenerateCredentials(configChanges)) {
      DbCommand cmd =
          CommandHelpers.executeGlobalCommandIfAvailable(
              "GenerateCredentials", Lists.newArrayList(),
              cmfEM, sdp.getServiceHandlerRegistry());
      if (cmd != null) {
        LOG.info(
            String.format("Generating credentials (command %d) due to config update: %s",
                cmd.getId(),
                "kafka broker kerberos enabled"));
      }
    }
  }
}
