/*
 * Runs the shared non-slave rolling-restart tests for Sentry server roles, using a Sentry service
 * handler built with a mocked sdp at release 5.5.0.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.service.AbstractSimpleNonSlaveRollingRestartCommandTest;
import com.wellerix.cmf.version.CdhReleases;

public class SentryRollingRestartCommandTest extends AbstractSimpleNonSlaveRollingRestartCommandTest {

  public SentryRollingRestartCommandTest() {
    super(new SentryServiceHandler(MockUtil.mockSdp(), CdhReleases.CDH5_5_0),
        SentryServiceHandler.RoleNames.SENTRY_SERVER);
  }

}
