/*
 * Passes to the superclass what the YARN secret key upgrade uses: the zk_authorization_secret_key
 * parameter, CDH releases 5.0.0 and later, and a message about ResourceManager HA.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Range;

@RegisteredVersion("5.0")
public class YarnSecretKeyCm5AutoUpgradeHandler extends
    SecretKeyAutoUpgradeHandler {

  public YarnSecretKeyCm5AutoUpgradeHandler() {
    super("YARN", "zk_authorization_secret_key", Range
        .atLeast(CdhReleases.CDH5_0_0), "Set secret key for YARN to use with RM-HA");
  }

}
