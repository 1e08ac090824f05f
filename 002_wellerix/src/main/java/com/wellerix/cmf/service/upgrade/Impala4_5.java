/*
 * Sets the Llama ZooKeeper auth secret on the Impala service after the 5.0.0 version change. The
 * value is a newly generated 30-character random string, written through the operations manager
 * with no role config group.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;

import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;

@RegisteredVersion("5.0.0")
public class Impala4_5 extends AbstractUpgradeHandler {
  private final ServiceDataProvider sdp;

  public Impala4_5(ServiceDataProvider sdp) {
    super("IMPALA");
    this.sdp = sdp;
  }

  /**
   * The config is written without reading it first, so each run replaces any stored secret with a
   * new random one.
   */
  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {
    // Alphanumeric secret drawn from a cryptographically strong source.
    sdp.getOperationsManager().setConfig(em,
      ImpalaParams.LLAMA_AM_HA_ZK_AUTH_SECRET_KEY,
      RandomStringUtils.random(30, 0, 0, true, true, null, new SecureRandom()),
      service, null, null, null, null);
  }
}
