/*
 * Oozie upgrade handler registered at 7.2.2 that passes AbstractOozieUpgradeHandler the service
 * data provider and two release ranges, SERVICE_VERSIONS_FROM_CDH7_1_4_TO_CDH7_2_0 and
 * SERVICE_VERSIONS_SINCE_CDH7_2_2.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

@RegisteredVersion("7.2.2")
public class Oozie722 extends AbstractOozieUpgradeHandler {

  public Oozie722(ServiceDataProvider sdp) {
    super(sdp, ImmutableSet.<Range<Release>>builder()
        .add(Constants.SERVICE_VERSIONS_FROM_CDH7_1_4_TO_CDH7_2_0)
        .add(Constants.SERVICE_VERSIONS_SINCE_CDH7_2_2)
        .build());
  }
}
