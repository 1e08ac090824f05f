/*
 * Upgrade handler for KS_INDEXER services at 7.0.0 that schedules no post-upgrade commands. After
 * the version change it runs the base conversion and then removes five Sentry-related params for
 * every role type the service handler defines.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerParams;
import com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;

import java.util.List;

@RegisteredVersion("7.0.0")
public class KeystoreIndexer70 extends AbstractUpgradeHandler {

  private final ServiceDataProvider sdp;

  public KeystoreIndexer70(ServiceDataProvider sdp) {
    super("KS_INDEXER");
    this.sdp = sdp;
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em, DbService service,
      boolean isServiceUpgradeRolling) {
    // An empty list means no command is scheduled after this upgrade, whether or not it is
    // rolling.
    return ImmutableList.of();
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {
    // Runs the base conversion before deleting the Sentry params.
    super.convertPostVersionChange(em, service);

    OperationsManager om = sdp.getOperationsManager();
    // The five Sentry params are cleared for each role type in RoleNames, so no role type keeps a
    // leftover Sentry setting.
    for (KeystoreIndexerServiceHandler.RoleNames role : KeystoreIndexerServiceHandler.RoleNames.values()) {
      om.deleteConfigIfFound(em, service, KeystoreIndexerParams.SENTRY_POLICY_FILE_ENABLED, role);
      om.deleteConfigIfFound(em, service, KeystoreIndexerParams.SENTRY_PROVIDER, role);
      om.deleteConfigIfFound(em, service, KeystoreIndexerParams.SENTRY_PROVIDER_RESOURCE, role);
      om.deleteConfigIfFound(em, service, KeystoreIndexerParams.SENTRY_SERVICE, role);
      om.deleteConfigIfFound(em, service, KeystoreIndexerParams.SENTRY_SAFETY_VALVE, role);
    }
  }
}
