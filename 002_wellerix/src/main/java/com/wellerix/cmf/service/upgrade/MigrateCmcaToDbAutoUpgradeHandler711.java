package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launches the MigrateCmcaToDb command when the host certificates of auto-TLS are still made by a
 * CMCA directory on disk, so that the CMCA moves into the database.
 */
@RegisteredVersion("7.1.1")
public class MigrateCmcaToDbAutoUpgradeHandler711 extends AbstractApiAutoUpgradeHandler {
  private static final Logger LOG =
      LoggerFactory.getLogger(MigrateCmcaToDbAutoUpgradeHandler711.class);

  @VisibleForTesting
  static final String REV_MSG = "Migrate CMCA to database.";

  /** The generator script inside the CMCA directory; see MigrateCmcaToDbCmdWork. */
  private static final String GENERATOR_SCRIPT = "/generate_host_cert";
  /** The generator value once the CMCA lives in the database. */
  private static final String DB_CMCA_GENERATOR = "{{TEMP_DIR}}";

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  /**
   * Required only when the host cert generator names a script of a CMCA directory.
   */
  @Override
  protected boolean isUpgradeRequired(UpgradeCmfEntityManager em) {
    String generator = ScmHandler.getScmConfigValue(ScmParams.HOST_CERT_GENERATOR,
        em.getScmConfigProvider());
    return !StringUtils.isBlank(generator)
        && !DB_CMCA_GENERATOR.equals(generator)
        && generator.endsWith(GENERATOR_SCRIPT);
  }

  @Override
  protected void upgrade(ApiRootResourceImpl api) {
    try {
      ApiCommand cmd = api.getLatestRoot().getClouderaManagerResource().migrateCmcaToDb();
      LOG.info("MigrateCmcaToDb command Id " + cmd.getId());
    } catch (RuntimeException e) {
      // The server must come up even if the migration can't be launched; it can be run later.
      LOG.error("Error launching MigrateCmcaToDb " + e, e);
    }
  }
}
