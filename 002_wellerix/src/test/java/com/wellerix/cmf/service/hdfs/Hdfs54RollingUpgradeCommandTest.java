/*
 * Reruns the 5.2 rolling upgrade tests with the upgrade range replaced by CDH5_3_0 to CDH5_4_0.
 * The step count and expected step shape are inherited unchanged.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.service.RollingRestartCmdArgs;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.version.CdhReleases;

public class Hdfs54RollingUpgradeCommandTest extends Hdfs52RollingUpgradeCommandTest {
  @Override
  protected RollingRestartCmdArgs makeCommonRRArgs() {
    // The parent sets its 5.0 to 5.2 range first, and this call comes after it, so the range set
    // here is the last one.
    RollingRestartCmdArgs rrArgs = super.makeCommonRRArgs();
    UpgradeRange ur = UpgradeRange.of(CdhReleases.CDH5_3_0, CdhReleases.CDH5_4_0);
    rrArgs.setUpgradeRange(ur);
    return rrArgs;
  }
}
