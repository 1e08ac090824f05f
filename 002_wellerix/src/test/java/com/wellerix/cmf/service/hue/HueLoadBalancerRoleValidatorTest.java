/*
 * Tests the load balancer's SSL certificate and private key validators through one shared
 * scenario, and checks that every I18nKeys entry resolves. The scenario enables SSL on the Hue
 * servers and first validates the server config group, which must give no result. It then adds a
 * load balancer role, which must give exactly one error with the expected key. Turning server SSL
 * off, or turning it back on and setting the balancer's own SSL file path, must each clear the
 * error.
 */
package com.wellerix.cmf.service.hue;

import static com.wellerix.enterprise.I18nKeyTestHelper.t;
import static com.wellerix.server.cmf.MockTestCluster.HUELB_RT;
import static com.wellerix.server.cmf.MockTestCluster.HUESERVER_RT;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.HttpdParams;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.hue.HueLoadBalancerRoleHandler.I18nKeys;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.Iterables;

import org.junit.Assert;
import org.junit.Test;

public class HueLoadBalancerRoleValidatorTest extends MockBaseTest {
  @Test
  public void testSslCertValidator() {
    testSslConfigValidator(HueLoadBalancerRoleHandler.makeSslCertValidator(sdp),
        HttpdParams.SSL_CERT,
        I18nKeys.SSL_CERT_FILE_REQUIRED);
  }

  @Test
  public void testSslKeyValidator() {
    testSslConfigValidator(HueLoadBalancerRoleHandler.makeSslKeyValidator(sdp),
        HttpdParams.SSL_PRIVATE_KEY,
        I18nKeys.SSL_PRIVATE_KEY_FILE_REQUIRED);
  }

  /**
   * Shared by both SSL tests: ps is the balancer parameter that clears the error once set, and
   * errorKey is the message id expected while it is unset.
   */
  private void testSslConfigValidator(Validator v, PathParamSpec ps, I18nKeys errorKey) {
    // Three hosts are built but only two get servers, leaving host3 free for the load balancer
    // added later.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(3)
        .services("HUE")
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("hue1", "host2", HUESERVER_RT)
        .build();

    DbService hue1 = cluster.getService("hue1");
    DbRoleConfigGroup hueServerRcg = hue1.getBaseRoleConfigGroup(HUESERVER_RT);
    createConfig(hueServerRcg, HueParams.HUE_SSL_ENABLE, Boolean.TRUE);

    ValidationContext rcgVc = ValidationContext.of(hue1, hueServerRcg);
    // Even with SSL on, validating the server config group must yield nothing; the error only
    // appears once a balancer role is validated.
    Assert.assertTrue(v.validate(shr, rcgVc).isEmpty());

    DbRole lb = cluster.addRole("hue1", "host3", HUELB_RT);
    ValidationContext roleVc = ValidationContext.of(lb);
    // getOnlyElement throws when there are zero or several validations, so this also asserts that
    // exactly one is reported.
    Validation error = Iterables.getOnlyElement(v.validate(shr, roleVc));
    Assert.assertEquals(Validation.ValidationState.ERROR, error.getState());
    Assert.assertEquals(errorKey.getKey(), error.getMessageWithArgs().messageId);

    // Hue server SSL disabled: no error
    createConfig(hueServerRcg, HueParams.HUE_SSL_ENABLE, Boolean.FALSE);
    Assert.assertTrue(v.validate(shr, roleVc).isEmpty());

    // Hue server SSL enabled, load balancer SSL file configured, no error
    createConfig(hueServerRcg, HueParams.HUE_SSL_ENABLE, Boolean.TRUE);
    // The path is set on the balancer role itself, not on the server group, and the server's SSL
    // flag is set back to TRUE first so only this path can clear the error.
    createConfig(lb, ps, "/path/to/lb/ssl/object");
    Assert.assertTrue(v.validate(shr, roleVc).isEmpty());
  }

  @Test
  public void testI18nKeys() {
    // The test has no assertion of its own; it passes as long as t accepts every key.
    for (I18nKeys k : I18nKeys.values()) {
      t(k);
    }
  }
}
