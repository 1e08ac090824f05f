package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Upgrade code for upgrading Oozie between CDH5 and CDH6.
 */
@RegisteredVersion("6.0.0")
public class Oozie60 extends AbstractUpgradeHandler {

  private final ServiceDataProvider sdp;

  public Oozie60(ServiceDataProvider sdp) {
    super("OOZIE");
    this.sdp = sdp;
  }

  /**
   * The Oozie database is backed up before the upgrade.
   */
  @Override
  protected boolean hasSingleDbToBackup() {
    return true;
  }

  /**
   * The Oozie database is upgraded after the binary versions change.
   */
  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em,
                                                 DbService service, boolean rolling) {
    // The database upgrade is returned even for rolling upgrades, unlike Oozie4_5.
    return ImmutableList.of("UpgradeDatabase");
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {
    // Superclass conversions run before the stale port is removed.
    super.convertPostVersionChange(em, service);
    OperationsManager om = sdp.getOperationsManager();

    // Remove the stale OOZIE_ADMIN_PORT config of older Oozie versions.
    om.deleteConfigIfFound(em, service, OozieParams.OOZIE_ADMIN_PORT,
            OozieServiceHandler.RoleNames.OOZIE_SERVER);

  }
}
