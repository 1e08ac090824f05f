package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;

/**
 * Sets the secret key that HDFS uses with its secure web UIs.
 */
@RegisteredVersion("5.2")
public class HdfsWebUISecretKeyCm52AutoUpgradeHandler
    extends SecretKeyAutoUpgradeHandler {

  public HdfsWebUISecretKeyCm52AutoUpgradeHandler() {
    // The value applies to every service version.
    super("HDFS", "http_auth_signature_secret",
        Constants.SERVICE_ALL_VERSIONS_RANGE, "Set secret key for HDFS to use with " +
            "secure web UIs.");
  }
}
