/*
 * Moves Impala from Sentry and Navigator settings to Ranger and Atlas dependencies across the
 * 7.0.0 upgrade. convertConfigs reads the old Sentry dependency and the Navigator audit and
 * lineage flags into two instance fields. convertPostVersionChange then deletes the old
 * service-level params and uses those fields to link the cluster's Ranger and Atlas services.
 * Because the fields carry state between the two calls, convertConfigs must run first on the same
 * instance. The post-start commands set warehouse ACLs and add the Ranger audit-dir command when
 * Ranger is a dependency.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RegisteredVersion("7.0.0")
public class Impala70 extends AbstractUpgradeHandler {
  private static Logger LOG = LoggerFactory.getLogger(Impala70.class);

  private OperationsManager om;
  private final ServiceDataProvider sdp;
  /**
   * Stays false until convertConfigs succeeds and finds that the SENTRY dependency resolves to a
   * service.
   */
  private boolean isSentryEnabled = false;
  /**
   * True only when some MGMT service has a Navigator role and audit or lineage collection is
   * enabled.
   */
  private boolean isNavigatorEnabled = false;

  public Impala70(ServiceDataProvider sdp) {
    super("IMPALA");
    this.sdp = sdp;
    this.om = sdp.getOperationsManager();
  }

  /**
   * Scans every MGMT service, and one Navigator role instance in any of them is enough.
   */
  boolean isNavigatorPresent(CmfEntityManager em, DbService service) {
    for (DbService mgmt : em.findServicesByType("MGMT")) {
      if (mgmt.getRoleInstanceCountOfRoleType(MgmtServiceHandler.RoleNames.NAVIGATOR.name()) > 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void convertConfigs(CmfEntityManager em, DbService service) {
    try {
      // Values are parsed from the raw stored strings for the current service version, while those
      // params still exist.
      DbService sentryService = ImpalaParams.SENTRY.extract(
          service.getConfigValue(ImpalaParams.SENTRY.getTemplateName()), service.getServiceVersion());
      Boolean auditEnabled = ImpalaParams.NAVIGATOR_AUDIT_COLLECTION_ENABLED.extract(
          service.getConfigValue(ImpalaParams.NAVIGATOR_AUDIT_COLLECTION_ENABLED.getTemplateName()), service.getServiceVersion());
      Boolean lineageEnabled = ImpalaParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED.extract(
          service.getConfigValue(ImpalaParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED.getTemplateName()), service.getServiceVersion());

      // Both flags are assigned only after all three extracts succeed.
      isSentryEnabled = sentryService != null;
      isNavigatorEnabled = isNavigatorPresent(em, service) && (auditEnabled || lineageEnabled);
    } catch (ParamParseException e) {
      // If any extract fails, the exception is only logged and neither flag changes.
      LOG.error("Should never encounter this error for a service level ParamSpec: ", e);
    }
  }

  /**
   * Each param is deleted only if present, so a service missing some of them needs no special
   * case.
   */
  void removeNavigatorParams(CmfEntityManager em, DbService service) {
    om.deleteConfigIfFound(em, ImpalaParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE, service, null, null, null, null);
    om.deleteConfigIfFound(em, ImpalaParams.NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE, service, null, null, null, null);
    om.deleteConfigIfFound(em, ImpalaParams.NAVIGATOR_AUDIT_COLLECTION_ENABLED, service, null, null, null, null);
    om.deleteConfigIfFound(em, ImpalaParams.NAVIGATOR_EVENT_FILTER, service, null, null, null, null);
    om.deleteConfigIfFound(em, ImpalaParams.NAVIGATOR_EVENT_TRACKER, service, null, null, null, null);
    om.deleteConfigIfFound(em, ImpalaParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED, service, null, null, null, null);
    om.deleteConfigIfFound(em, ImpalaParams.NAVIGATOR_QUEUE_POLICY, service, null, null, null, null);
    om.deleteConfigIfFound(em, ImpalaParams.IMPALAD_ENABLE_IMPALA_AUDITING, service, null, null, null, null);
    om.deleteConfigIfFound(em, ImpalaParams.IMPALAD_AUDIT_LOG_DIR, service, null, null, null, null);
    om.deleteConfigIfFound(em, ImpalaParams.IMPALAD_MAX_AUDIT_LOG_SIZE, service, null, null, null, null);
    om.deleteConfigIfFound(em, ImpalaParams.IMPALAD_ENABLE_IMPALA_LINEAGE, service, null, null, null, null);
    om.deleteConfigIfFound(em, ImpalaParams.IMPALAD_LINEAGE_LOG_DIR, service, null, null, null, null);
    om.deleteConfigIfFound(em, ImpalaParams.IMPALAD_MAX_LINEAGE_LOG_SIZE, service, null, null, null, null);
  }

  /**
   * SENTRY itself is deleted here, which is why its value has to be captured in convertConfigs
   * first.
   */
  void removeSentryParams(CmfEntityManager em, DbService service) {
    om.deleteConfigIfFound(em, ImpalaParams.SENTRY_SAFETY_VALVE, service, null, null, null, null);
    om.deleteConfigIfFound(em, ImpalaParams.SENTRY_ENABLED, service, null, null, null, null);
    om.deleteConfigIfFound(em, ImpalaParams.SENTRY, service, null, null, null, null);
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {
    UpgradeStateManager usm = sdp.getUpgradeHandlerRegistry().getUpgradeStateManager();
    // Boolean.valueOf gives true only for a case-insensitive "true"; null or any other text gives
    // false.
    boolean isUsmSentryPresent = Boolean.valueOf(usm.getSession().getValue("SENTRY_PRESENT"));

    removeNavigatorParams(em, service);
    removeSentryParams(em, service);

    // Either this service's Sentry dependency or the session-wide flag is enough to link Ranger.
    if (isSentryEnabled || isUsmSentryPresent) {
      List<DbService> services = em.findServicesInClusterByType(service.getCluster(), "RANGER");
      if (CollectionUtils.isNotEmpty(services)) {
        // With no RANGER service in the cluster nothing is set; with more than one, getOnlyElement
        // throws.
        DbService ranger = Iterators.getOnlyElement(services.iterator());
        om.setConfig(em, ImpalaParams.RANGER, ranger, service, null, null, null, null);
      }
    }
    // Atlas follows the same rule: it is linked only if exactly one ATLAS service exists in the
    // cluster, and more than one makes getOnlyElement throw.
    if (isNavigatorEnabled) {
      List<DbService> services = em.findServicesInClusterByType(service.getCluster(), "ATLAS");
      if (CollectionUtils.isNotEmpty(services)) {
        DbService atlas = Iterators.getOnlyElement(services.iterator());
        om.setConfig(em, ImpalaParams.ATLAS, atlas, service, null, null, null, null);
      }
    }
  }

  @Override
  public List<String> getPostUpgradePostStartCommandNames(CmfEntityManager em, DbService service) {
    // The Ranger dependency is resolved from the service's RANGER config as stored when this is
    // called.
    DbService ranger = DependencyUtils.getDependencyService(service,
        sdp.getServiceHandlerRegistry().get(service), sdp.getServiceHandlerRegistry(), ImpalaParams.RANGER, em);
    List<String> commandNameList = Lists.newArrayList("SetImpalaUserAclsOnWarehouse",
        "SetImpalaUserAclsOnExternalWarehouse");
    // The Ranger audit dir is only created when Ranger is a dependency.
    if (ranger != null) {
      commandNameList.add("RangerPluginCreateAuditDir");
    }
    return ImmutableList.copyOf(commandNameList);
  }
}
