/*
 * Upgrade step to 6.2.0 for SPARK_ON_YARN that requests CreateSparkDriverLogDirCommand after every
 * upgrade, rolling or not, whatever entity manager or service is passed.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * {@link UpgradeHandler} for version 6.2 of the Spark On YARN service.
 */
@RegisteredVersion("6.2.0")
class SparkOnYarn62 extends AbstractUpgradeHandler {

  SparkOnYarn62() {
    super("SPARK_ON_YARN");
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em, DbService service, boolean isServiceUpgradeRolling) {
    return ImmutableList.of("CreateSparkDriverLogDirCommand");
  }
}
