/*
 * Moves a Hue service's configuration to 7.0.0. Before the base conversion it fills in
 * dependencies: the metastore dependency defaults to the Hive one, and an unset HDFS dependency
 * points at the cluster's HDFS service. After the version change it deletes the Navigator, audit
 * and Sentry settings. It then points Hue at the cluster's Atlas service when a management service
 * runs a Navigator metadata server, and re-points a set Hive dependency at the cluster's
 * Hive-on-Tez service. The two flags carry the detection results to those later steps.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.Iterators;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RegisteredVersion("7.0.0")
public class Hue70 extends AbstractUpgradeHandler {
  private static Logger LOG = LoggerFactory.getLogger(Hue70.class);
  private OperationsManager om;
  private final ServiceDataProvider sdp;
  /**
   * Both flags start false, are set inside convertPostVersionChange and stay on the instance
   * between calls.
   */
  private boolean isNavigatorEnabled = false;
  private boolean isHotEnabled = false;

  public Hue70(ServiceDataProvider sdp) {
    super("HUE");
    this.sdp = sdp;
    om = sdp.getOperationsManager();
  }

  /**
   * Returns true as soon as any MGMT service found has at least one NAVIGATORMETASERVER role
   * instance.
   */
  boolean isNavigatorPresent(CmfEntityManager em, DbService service) {
    for (DbService mgmt : em.findServicesByType("MGMT")) {
      if (mgmt.getRoleInstanceCountOfRoleType(MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name()) > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes the service-level Navigator client, lineage, metadata-server credential and audit log
   * settings; the remaining arguments are null in every call.
   */
  void removeNavigatorParams(CmfEntityManager em, DbService service) {
    om.deleteConfigIfFound(em, HueParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE, service, null, null, null, null);
    om.deleteConfigIfFound(em, HueParams.NAVIGATOR_COLLECTION_ENABLED, service, null, null, null, null);
    om.deleteConfigIfFound(em, HueParams.NAVIGATOR_EVENT_TRACKER, service, null, null, null, null);
    om.deleteConfigIfFound(em, HueParams.HUE_NAVIGATOR_LINEAGE_COLLECTION_ENABLED, service, null, null, null, null);
    om.deleteConfigIfFound(em, HueParams.HUE_NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE, service, null, null, null, null);

    om.deleteConfigIfFound(em, HueParams.ENABLE_NAVMETADATASERVER, service, null, null, null, null);
    om.deleteConfigIfFound(em, HueParams.NAVMETADATASERVER_AUTH_TYPE, service, null, null, null, null);
    om.deleteConfigIfFound(em, HueParams.NAVMETADATASERVER_CMDB_PASSWORD, service, null, null, null, null);
    om.deleteConfigIfFound(em, HueParams.NAVMETADATASERVER_LDAP_USER, service, null, null, null, null);
    om.deleteConfigIfFound(em, HueParams.NAVMETADATASERVER_LDAP_PASSWORD, service, null, null, null, null);
    om.deleteConfigIfFound(em, HueParams.NAVMETADATASERVER_SAML_USER, service, null, null, null, null);
    om.deleteConfigIfFound(em, HueParams.NAVMETADATASERVER_SAML_PASSWORD, service, null, null, null, null);
    om.deleteConfigIfFound(em, HueParams.AUDIT_LOG_DIR, service, null, null, null, null);
    om.deleteConfigIfFound(em, HueParams.MAX_AUDIT_LOG_SIZE, service, null, null, null, null);
  }

  void removeSentryParams(CmfEntityManager em, DbService service) {
    om.deleteConfigIfFound(em, HueParams.HUE_SERVICE_SENTRY_SAFETY_VALVE, service, null, null, null, null);
    om.deleteConfigIfFound(em, HueParams.SENTRY, service, null, null, null, null);

  }

  @Override
  public void convertConfigs(CmfEntityManager em, DbService service) {
    // Runs first so the dependency configs are already written when the base conversion starts.
    setDependencySet(em, service);
    super.convertConfigs(em, service);
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {
    // The deletions come before the detection below, so they happen even if reading the Hive
    // dependency fails.
    removeNavigatorParams(em, service);
    removeSentryParams(em, service);

    try {
      // Reads the Hive dependency as stored before this method re-points it; a non-null value is
      // what enables the Hive-on-Tez step.
      DbService hotService = HueParams.HIVE.extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion());
      isNavigatorEnabled = isNavigatorPresent(em, service);
      isHotEnabled = hotService != null;
    } catch (ParamParseException e) {
      // The parse error is only logged here, unlike in setDependencySet; the flags then keep the
      // values they held before this call.
      LOG.error("Should never encounter this error for a service level ParamSpec: " + e);
    }

    // With Navigator present, point Hue at the cluster's Atlas service.
    if (isNavigatorEnabled) {
      List<DbService> services = em.findServicesInClusterByType(service.getCluster(), "ATLAS");
      if (CollectionUtils.isNotEmpty(services)) {
        // Iterators.getOnlyElement throws if the cluster has more than one ATLAS service; with
        // none the step is skipped.
        DbService atlas = Iterators.getOnlyElement(services.iterator());
        om.setConfig(em, HueParams.ATLAS, atlas, service, null, null, null, null);
      }
    }

    if (isHotEnabled) {
      List<DbService> services = em.findServicesInClusterByType(service.getCluster(), "HIVE_ON_TEZ");
      if (CollectionUtils.isNotEmpty(services)) {
        // Same single-service rule for HIVE_ON_TEZ; the service found replaces the Hive dependency
        // value read above.
        DbService hot = Iterators.getOnlyElement(services.iterator());
        om.setConfig(em, HueParams.HIVE, hot, service, null, null, null, null);
      }
    }
  }

  private void setDependencySet(CmfEntityManager em, DbService service) {
    try {
      DbService hiveService = HueParams.HIVE.extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion());
      DbService hmsService = HueParams.HMS.extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion());
      // Default the HMS dependency to the Hive dependency.
      if (hmsService == null && hiveService != null) {
        om.setConfig(em, HueParams.HMS, hiveService, service, null, null, null, null);
      }

      // An HDFS dependency that is already set is kept; the return comes after the metastore
      // default, so that step always runs.
      DbService hdfs = HueParams.DFS_CONNECTOR.extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion());
      if (hdfs != null) {
        return;
      }

      // Otherwise the cluster's only HDFS service is used; with none nothing is set, and more than
      // one makes getOnlyElement throw.
      List<DbService> hdfsServices = em.findServicesInClusterByType(service.getCluster(), "HDFS");
      if (CollectionUtils.isNotEmpty(hdfsServices)) {
        hdfs = Iterators.getOnlyElement(hdfsServices.iterator());
        om.setConfig(em, HueParams.DFS_CONNECTOR, hdfs, service, null, null, null, null);
      }
    } catch (ParamParseException e) {
      LOG.error("Should never encounter this error for a service level ParamSpec: " + e);
      // Unlike convertPostVersionChange, a parse failure here stops the conversion with an
      // unchecked exception.
      throw new RuntimeException(e);
    }
  }
}
