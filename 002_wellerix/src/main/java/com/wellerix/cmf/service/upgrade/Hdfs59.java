/*
 * Keeps the NameNode safemode minimum-datanodes setting at its earlier default during a 5.9.0 HDFS
 * upgrade. All of the work is handed to a single UpgradeUtils call from convertConfigs.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;

/**
 * Handler for the 5.9 upgrade.
 * Keeps the NameNode groups' safemode minimum datanodes setting at its
 * pre-upgrade default value.
 */
@RegisteredVersion("5.9.0")
public class Hdfs59 extends AbstractUpgradeHandler {
  /**
   * This field is kept so that convertConfigs can reach the OperationsManager when the conversion
   * runs.
   */
  private final ServiceDataProvider sdp;

  public Hdfs59(ServiceDataProvider sdp) {
    super("HDFS");
    this.sdp = sdp;
  }

  @Override
  public void convertConfigs(CmfEntityManager em, DbService hdfs) {
    // The service's current version selects which default counts as old, and only NameNode role
    // config groups are passed to the helper.
    UpgradeUtils.setGroupConfigsToOldValueIfDefault(
        sdp.getOperationsManager(), em, hdfs,
        HdfsParams.DFS_SAFEMODE_MIN_DATANODES,
        HdfsServiceHandler.RoleNames.NAMENODE.name(),
        hdfs.getServiceVersion());
  }
}
