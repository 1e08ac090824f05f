/*
 * Runs the shared preserve-default-values upgrade test against
 * PreserveDefaultValuesAutoUpgradeHandler510, configured with release CDH5_9_0 and one HDFS
 * NameNode setting, starting from a cluster at CDH5_8_0.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

public class PreserveDefaultValuesAutoUpgradeHandler510Test
    extends BasePreserveDefaultValuesAutoUpgradeHandlerTest {

  public PreserveDefaultValuesAutoUpgradeHandler510Test() {
    // The single expected config: DFS_SAFEMODE_MIN_DATANODES, located on the HDFS NAMENODE role,
    // with value 0L, applying to SERVICE_VERSIONS_SINCE_CDH5_9_0.
    super(new PreserveDefaultValuesAutoUpgradeHandler510(), CdhReleases.CDH5_9_0,
        ImmutableSet.of(
            new UpgradeConfig(HdfsParams.DFS_SAFEMODE_MIN_DATANODES,
                ConfigLocator.getConfigLocator("HDFS", HdfsServiceHandler.RoleNames.NAMENODE.name()),
                0L,
                Constants.SERVICE_VERSIONS_SINCE_CDH5_9_0)
        )
    );
  }

  @Test
  public void testUpgradeFromPre59() {
    setClusterVersion(CdhReleases.CDH5_8_0);
    testUpgrade(false, false, false, CdhReleases.CDH5_8_0);
  }
}
