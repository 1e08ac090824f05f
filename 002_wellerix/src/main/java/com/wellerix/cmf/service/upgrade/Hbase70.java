/*
 * Makes HBase service changes when moving to version 7.0.0, after the version change. It first
 * deletes a fixed set of Navigator and audit log parameters at service level. Then, if any ATLAS
 * service depends on this HBase service, it turns on the HBase Atlas hook. Both steps go through
 * the OperationsManager taken from the ServiceDataProvider; the local named em is that manager,
 * not the entity manager.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;

import java.util.List;

@RegisteredVersion("7.0.0")
public class Hbase70 extends AbstractUpgradeHandler {
  private ServiceDataProvider sdp;

  public Hbase70(ServiceDataProvider sdp) {
    super("HBASE");
    this.sdp = sdp;
  }


  @Override
  public void convertPostVersionChange(CmfEntityManager entityManager, DbService service) {
    OperationsManager em = sdp.getOperationsManager();

    removeNavigatorParams(entityManager, service, em);

    // Finds ATLAS services that depend on this HBase service through the service handler registry.
    List<DbService> hbaseDependentAtlas = DependencyUtils
        .getDependentServicesOfType(entityManager, sdp.getServiceHandlerRegistry(), service,
            "ATLAS");
    // With no dependent Atlas service, the hook setting is left as it is, neither set nor cleared.
    if (!hbaseDependentAtlas.isEmpty()) {
      em.setConfig(entityManager, HbaseParams.HBASE_ATLAS_HOOK_ENABLE, true, service, null, null, null, null);
    }
  }

  /**
   * Each delete uses null role, group and remaining scope arguments, so only the service-level
   * entries are removed, and a parameter that is not set is skipped.
   */
  void removeNavigatorParams(CmfEntityManager entityManager, DbService service, OperationsManager em) {
    em.deleteConfigIfFound(entityManager, HbaseParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
        service, null, null, null, null);

    em.deleteConfigIfFound(entityManager, HbaseParams.NAVIGATOR_COLLECTION_ENABLED, service, null, null,
        null, null);

    em.deleteConfigIfFound(entityManager, HbaseParams.NAVIGATOR_EVENT_FILTER, service, null, null, null,
        null);

    em.deleteConfigIfFound(entityManager, HbaseParams.NAVIGATOR_EVENT_TRACKER, service, null, null, null,
        null);

    em.deleteConfigIfFound(entityManager, HbaseParams.NAVIGATOR_QUEUE_POLICY, service, null, null, null,
        null);

    // The last three deletes clear the audit log directory and the audit log rotation settings,
    // alongside the Navigator ones above.
    em.deleteConfigIfFound(entityManager, HbaseParams.HBASE_AUDIT_LOG_DIR, service, null, null, null, null);

    em.deleteConfigIfFound(entityManager, HbaseParams.HBASE_MAX_AUDIT_LOG_FILE_MAX_BACKUP, service, null, null,
        null, null);

    em.deleteConfigIfFound(entityManager, HbaseParams.HBASE_MAX_AUDIT_LOG_FILE_SIZE, service, null, null,
        null, null);
  }
}
