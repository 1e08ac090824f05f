/*
 * Upgrades Kafka to 7.0.0 in two phases that share state through the upgrade session.
 * convertConfigs records under KAFKA_SENTRY_DEPENDENCY_PRESENT whether the cluster has a SENTRY
 * service. It deletes the Sentry caching params when that flag or the session's SENTRY_PRESENT
 * value is true. convertPostVersionChange reads the stored flag back and, if the cluster also has
 * a RANGER service, points the ranger_service dependency at it, so it relies on convertConfigs
 * having run first. After start-up, the Ranger audit directory command is requested only when a
 * Ranger dependency is set.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes Sentry params from Kafka and sets the Ranger dependency when available.
 */
@RegisteredVersion("7.0.0")
public class Kafka70 extends AbstractUpgradeHandler {

  protected static final Logger LOG = LoggerFactory.getLogger(Kafka70.class);
  /**
   * Session key under which convertConfigs stores "true" or "false" for convertPostVersionChange
   * to read.
   */
  static final String KAFKA_SENTRY_DEPENDENCY_PRESENT = "kafka70.sentry_present";

  private final ServiceDataProvider sdp;
  private final OperationsManager om;

  protected Kafka70(ServiceDataProvider sdp) {
    super("KAFKA");
    this.sdp = sdp;
    this.om = sdp.getOperationsManager();
  }

  @Override
  public void convertConfigs(CmfEntityManager em, DbService service) {
    UpgradeStateManager usm = sdp.getUpgradeHandlerRegistry().getUpgradeStateManager();
    DbService sentryService = getServiceOfCluster(em, service, "SENTRY");
    boolean isSentryEnabled = sentryService != null;
    usm.getSession().putValue(KAFKA_SENTRY_DEPENDENCY_PRESENT, Boolean.toString(isSentryEnabled));
    // SENTRY_PRESENT is read but never written by this class; Boolean.valueOf gives false when the
    // key is missing.
    boolean isUsmSentryPresent = Boolean.valueOf(usm.getSession().getValue("SENTRY_PRESENT"));

    LOG.info("Sentry present in cluster: {}, saving to session ({})", isSentryEnabled, usm.getSession());

    // Remove Sentry configs if Sentry is or was present in the cluster.
    if (isSentryEnabled || isUsmSentryPresent) {
      removeSentryParams(em, service);
    }
    // Sentry params are removed before the base conversion runs.
    super.convertConfigs(em, service);
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {
    UpgradeStateManager usm = sdp.getUpgradeHandlerRegistry().getUpgradeStateManager();
    DbService rangerService = getServiceOfCluster(em, service, "RANGER");
    // This is the flag stored by convertConfigs, not a fresh lookup of the SENTRY service.
    boolean isSentryEnabled = usm.getSession().getBoolean(KAFKA_SENTRY_DEPENDENCY_PRESENT);
    boolean isUsmSentryPresent = Boolean.valueOf(usm.getSession().getValue("SENTRY_PRESENT"));

    LOG.info("Sentry was present in cluster: {}, found info in session ({})", isSentryEnabled, usm.getSession());

    // Ranger is wired in only when a Ranger service exists and Sentry was present by either
    // signal; a cluster without either signal keeps its settings.
    boolean enableRangerPlugin =
      (rangerService != null) && (isSentryEnabled || isUsmSentryPresent);
    if (enableRangerPlugin) {
      LOG.info("Ranger: {} also found, enabling it", rangerService);
      setRangerService(em, service, rangerService);
    }
  }

  @Override
  public List<String> getPostUpgradePostStartCommandNames(CmfEntityManager em, DbService service) {
    ParamsHelper helper = new ParamsHelper(sdp, service);
    ServiceConnectorParamSpec RANGER = helper.getServiceConnectorParamSpecFor("ranger_service");

    // The dependency is read from the service's ranger_service config, so the command is returned
    // whenever that is set, not only when this handler set it.
    DbService ranger = DependencyUtils.getDependencyService(
        service, sdp.getServiceHandlerRegistry().get(service), sdp.getServiceHandlerRegistry(), RANGER, em);

    if (ranger != null) {
      return ImmutableList.of("CreateRangerKafkaPluginAuditDirCommand");
    } else {
      return ImmutableList.of();
    }
  }

  /**
   * Each name is resolved against the service's current config spec. Null results are skipped, and
   * the rest are deleted at service scope only where a value exists.
   */
  private void removeSentryParams(CmfEntityManager em, DbService service) {
    ParamsHelper helper = new ParamsHelper(sdp, service);

    // Sentry caching params, deleted only where set
    List<String> sentryParams = Stream.of(
        "sentry.kafka.caching.enable",
        "sentry.kafka.caching.ttl.ms",
        "sentry.kafka.caching.update.failures.count"
    ).collect(Collectors.toList());
    for (ParamSpec<?> paramSpec : helper.getStringParamSpecsFor(sentryParams)) {
      if (paramSpec != null) {
        LOG.info("Deleting SENTRY config (if found): {}", paramSpec);
        om.deleteConfigIfFound(em, paramSpec, service,
          null, null, null, null);
      }
    }
  }

  private void setRangerService(CmfEntityManager em, DbService service, DbService rangerService) {
    ParamsHelper helper = new ParamsHelper(sdp, service);
    ServiceConnectorParamSpec RANGER = helper.getServiceConnectorParamSpecFor("ranger_service");

    // If the spec has no ranger_service param, nothing is written.
    if (RANGER != null) {
      LOG.info("Setting ranger serive: {}, {}", RANGER, rangerService);
      om.setConfig(em, RANGER, rangerService, service, null, null, null, null);
    }
  }

  // Get the only service of the given type in the service's cluster, or null if there is none
  private DbService getServiceOfCluster(CmfEntityManager em, DbService service, String serviceType) {
    List<DbService> services = em.findServicesInClusterByType(service.getCluster(), serviceType);
    if (CollectionUtils.isNotEmpty(services)) {
      // Iterators.getOnlyElement throws IllegalArgumentException if the cluster has more than one
      // service of this type.
      return Iterators.getOnlyElement(services.iterator());
    } else {
      return null;
    }
  }

  /**
   * Resolves param specs by name against the config spec of the given service's current handler,
   * which is captured once at construction.
   */
  static class ParamsHelper {

    ConfigSpec configSpec;

    ParamsHelper(ServiceDataProvider sdp, DbService serviceOwningTheParams) {
      ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
      ServiceHandler kafkaHandler = shr.get(serviceOwningTheParams);
      this.configSpec = kafkaHandler.getConfigSpec();
    }

    /**
     * Keeps one entry per name in input order, nulls included, so callers must check each entry.
     */
    List<ParamSpec<?>> getStringParamSpecsFor(Collection<String> paramNames) {
      List<ParamSpec<?>> paramSpecs = paramNames.stream().map(
          (paramName) -> { return (getStringParamSpecFor(paramName)); }
      ).collect(Collectors.toList());
      return paramSpecs;
    }

    ParamSpec<String> getStringParamSpecFor(String paramName) {
      ParamSpecId<ParamSpec<String>> paramId = ParamSpecId.of(paramName);
      return configSpec.getParam(paramId);
    }

    ServiceConnectorParamSpec getServiceConnectorParamSpecFor(String paramName) {
      ParamSpecId<ServiceConnectorParamSpec> paramId = ParamSpecId.of(paramName);
      return configSpec.getParam(paramId);
    }

  }
}
