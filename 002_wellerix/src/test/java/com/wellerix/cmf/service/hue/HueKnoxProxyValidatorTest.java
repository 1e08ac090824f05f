/*
 * Checks HueKnoxProxyValidator's warning rule for knox_proxyhosts. When the cluster has a KNOX
 * service, an empty list, a list holding "", or no value each give exactly one WARNING with the
 * knox proxy host message, and a host name gives none. When there is no KNOX service, no value
 * produces any validation. Each test builds a mock cluster, then sets the parameter again and
 * again on the same Hue service and reuses one ValidationContext. The validator must therefore
 * read the current value on every call.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class HueKnoxProxyValidatorTest extends MockBaseTest {

  /**
   * Set by the cluster builder helpers, which each test must call before using it.
   */
  private DbService hue;

  @BeforeClass
  public static void setup() throws Exception {
    // Loads the Knox bundle so that a mock cluster can include a KNOX service.
    AbstractMockBaseTest.setup(ImmutableList.of(CsdTestUtils.getKnoxBundle()));
  }

  /**
   * The two builders differ only in whether KNOX is among the services; both place one HUE_SERVER
   * on host1.
   */
  private void createClusterWithKnox() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
        .services("HUE", "KNOX")
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .build();
    hue = cluster.getService("hue1");
  }

  private void createClusterWithoutKnox() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
        .services("HUE")
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .build();
    hue = cluster.getService("hue1");
  }

  @Test
  public void testValidateHueKnoxProxyHost() {
    createClusterWithKnox();
    ValidationContext ctx = ValidationContext.of(hue);
    HueKnoxProxyValidator validator = new HueKnoxProxyValidator();

    // test for warnings
    createConfig(hue, HueParams.HUE_KNOX_PROXYHOSTS, ImmutableList.<String>of());
    validate(ctx, validator, false );

    createConfig(hue, HueParams.HUE_KNOX_PROXYHOSTS, ImmutableList.of(""));
    validate(ctx, validator, false);
    // A null value counts the same as an empty one and still draws the warning.
    createConfig(hue, HueParams.HUE_KNOX_PROXYHOSTS, null);
    validate(ctx, validator, false);

    // test for no validation errors
    createConfig(hue, HueParams.HUE_KNOX_PROXYHOSTS, ImmutableList.of("host1"));
    validate(ctx, validator, true);
  }

  @Test
  public void testValidateHueKnoxProxyHostWithoutKnox() {
    createClusterWithoutKnox();
    ValidationContext ctx = ValidationContext.of(hue);
    HueKnoxProxyValidator validator = new HueKnoxProxyValidator();

    // without Knox no value produces a warning
    createConfig(hue, HueParams.HUE_KNOX_PROXYHOSTS, ImmutableList.<String>of());
    validate(ctx, validator, true);

    createConfig(hue, HueParams.HUE_KNOX_PROXYHOSTS, ImmutableList.of(""));
    validate(ctx, validator, true);
    createConfig(hue, HueParams.HUE_KNOX_PROXYHOSTS, null);
    validate(ctx, validator, true);

    createConfig(hue, HueParams.HUE_KNOX_PROXYHOSTS, ImmutableList.of("host1"));
    validate(ctx, validator, true);
  }

  /**
   * A valid result must yield no validations. An invalid one must yield exactly one, in state
   * WARNING, whose message is the knox proxy host warning key with no arguments.
   */
  private void validate(ValidationContext ctx, HueKnoxProxyValidator validator, boolean isValid) {
    Collection<Validation> validations = validator.validate(sdp.getServiceHandlerRegistry(), ctx);
    if (isValid) {
      Assert.assertEquals(0, validations.size());
    } else {
      Assert.assertEquals(1, validations.size());
      Assert.assertEquals(
          Validation.ValidationState.WARNING,
          Iterables.getOnlyElement(validations).getState());
      Assert.assertEquals(MessageWithArgs.of("message.hue.knox_proxyhost.warning"),
          Iterables.getOnlyElement(validations).getMessageWithArgs());
    }
  }

}
