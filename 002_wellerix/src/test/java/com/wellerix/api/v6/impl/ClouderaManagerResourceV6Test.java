/*
 * Tests the V6 manager resource. Two tests call the static verifyHostInstallArgs directly with
 * almost the same arguments: one set is accepted, the other is rejected with
 * IllegalArgumentException. testTrial drives beginTrial and endTrial through the REST proxy and
 * reads the resulting state from the TrialManager bean in the application context.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.model.ApiHostInstallArguments;
import com.wellerix.api.v6.ClouderaManagerResourceV6;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ClouderaManagerResourceV6Test extends ApiBaseTest {

  private ClouderaManagerResourceV6 getProxy() {
    return getRootProxy().getRootV6().getClouderaManagerResource();
  }

  @Test
  public void testGoodGlobalHostInstallArgs() {
    List<String> hosts = ImmutableList.of("host");

    ApiHostInstallArguments args = new ApiHostInstallArguments();
    args.setUserName("userName");
    args.setHostNames(hosts);
    args.setPrivateKey("privateKey");
    args.setJavaInstallStrategy("NONE");

    ClouderaManagerResourceV6Impl.verifyHostInstallArgs(args);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testBadGlobalHostInstallArgs() {
    List<String> hosts = ImmutableList.of("host");

    ApiHostInstallArguments args = new ApiHostInstallArguments();
    args.setUserName("userName");
    args.setHostNames(hosts);
    args.setPrivateKey("privateKey");
    // This case differs from the good one by also setting a password and using the AUTO Java
    // install strategy.
    args.setPassword("password");
    args.setJavaInstallStrategy("AUTO");

    ClouderaManagerResourceV6Impl.verifyHostInstallArgs(args);
  }

  @Test
  public void testTrial() {
    ClouderaManagerResourceV6 cmResourceV6 = getProxy();
    TrialManager trialManager = (TrialManager) AppContext.getBeanByClass(TrialManager.class);

    // The test starts from trial off, so it relies on no earlier test having left a trial running.
    // Each proxy call is then checked against the bean's isOn state.
    Assert.assertEquals(false, trialManager.isOn());

    cmResourceV6.beginTrial();
    Assert.assertEquals(true, trialManager.isOn());

    cmResourceV6.endTrial();
    Assert.assertEquals(false, trialManager.isOn());
  }
}
