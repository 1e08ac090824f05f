/*
 * Runs the parent's shared rolling-restart tests against a ZooKeeper service handler built on a
 * mocked sdp at the lowest supported release, with SERVER as the role to restart.
 */
package com.wellerix.cmf.service.zookeeper;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.service.AbstractSimpleNonSlaveRollingRestartCommandTest;
import com.wellerix.cmf.version.CdhReleases;

/**
 * Test for rolling restart command.
 */
public class ZookeeperRollingRestartCommandTest extends
    AbstractSimpleNonSlaveRollingRestartCommandTest {

  public ZookeeperRollingRestartCommandTest() {
    super(new ZooKeeperServiceHandler(MockUtil.mockSdp(), CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE),
        ZooKeeperServiceHandler.RoleNames.SERVER);
  }
}
