/*
 * Oozie upgrade handler registered at 7.1.4 that passes AbstractOozieUpgradeHandler the service
 * data provider and a single release range, SERVICE_VERSIONS_FROM_CDH7_1_4_TO_CDH7_2_0.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

@RegisteredVersion("7.1.4")
public class Oozie714 extends AbstractOozieUpgradeHandler {

  public Oozie714(ServiceDataProvider sdp) {
    super(sdp, ImmutableSet.<Range<Release>>builder().add(Constants.SERVICE_VERSIONS_FROM_CDH7_1_4_TO_CDH7_2_0).build());
  }
}
