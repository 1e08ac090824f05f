/*
 * Registers a 5.2 upgrade for IMPALA services that hands SecretKeyAutoUpgradeHandler the config
 * key llama_am_ha_zk_auth_secret_key, a release range of CDH5_0_0 and later, and the revision
 * message; the parent class does all the work.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Range;

@RegisteredVersion("5.2")
public class ImpalaSecretKeyCm52AutoUpgradeHandler extends SecretKeyAutoUpgradeHandler {

  public ImpalaSecretKeyCm52AutoUpgradeHandler() {
    super("IMPALA",
          "llama_am_ha_zk_auth_secret_key",
          Range.atLeast(CdhReleases.CDH5_0_0),
          "Set secret key for Impala to use with Llama HA");
  }
}
