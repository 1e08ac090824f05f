/*
 * Checks the telemetry publisher proxy validator against a mock cluster holding one telemetry
 * publisher role. A mocked validation context reports role scope and returns that role. The test
 * then rewrites the role's proxy settings one at a time and checks the validator's output after
 * each change. Every step keeps the settings left by earlier steps, so the order of the
 * createConfig calls is part of what is tested. validateState builds a new validator for each
 * check and expects either no validations or exactly one with a given state and message.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class TelemetryPublisherProxyConfigValidatorTest extends MockBaseTest {

  @Test
  public void testTelemetryPublisherProxyConfigValidator() {
    ValidationContext vc = Mockito.mock(ValidationContext.class);
    // Role scope plus the getRole stub below point the context at the publisher role whose
    // settings this test rewrites.
    Mockito.when(vc.getLevel()).thenReturn(Enums.ConfigScope.ROLE);
    MockTestCluster cluster = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH5_14_0)
        .services("MGMT")
        .roles("mgmt1", "host1", MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name())
        .build();
    DbRole tpRole = cluster.getRole("mgmt1", "host1",
        MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name());
    Mockito.when(vc.getRole()).thenReturn(tpRole);
    // proxy enabled
    createConfig(tpRole, MgmtParams.TELEMETRYPUBLISHER_PROXY_ENABLED, true);
    createConfig(tpRole, MgmtParams.TELEMETRYPUBLISHER_PROXY_SERVER, "");
    // The zero port and the blank user and password set here stay in place until later steps
    // overwrite them.
    createConfig(tpRole, MgmtParams.TELEMETRYPUBLISHER_PROXY_PORT, 0L);
    createConfig(tpRole, MgmtParams.TELEMETRYPUBLISHER_PROXY_USER, "");
    createConfig(tpRole, MgmtParams.TELEMETRYPUBLISHER_PROXY_PASSWORD, "");

    // error, proxy server is empty
    validateState(Validation.ValidationState.ERROR, "Telemetry Publisher Proxy setting is " +
        "enabled, Proxy Server is required.", vc);

    createConfig(tpRole, MgmtParams.TELEMETRYPUBLISHER_PROXY_SERVER, "fake-server");
    // Once a server is set, the zero port and the still-blank user and password produce no
    // validation.
    validateState(null, "", vc);

    // misconfig proxy user but leave password as empty
    createConfig(tpRole, MgmtParams.TELEMETRYPUBLISHER_PROXY_USER, "xyz");
    // The password is still the blank value from the initial setup, so only the user is set.
    validateState(Validation.ValidationState.ERROR, "Telemetry Publisher Proxy setting is " +
        "enabled, Proxy Password is required when Proxy User is specified.", vc);

    // Set password
    createConfig(tpRole, MgmtParams.TELEMETRYPUBLISHER_PROXY_PASSWORD, "xyz");

    // The password now holds "xyz" from the step above, so clearing the user shows the reverse
    // error.
    createConfig(tpRole, MgmtParams.TELEMETRYPUBLISHER_PROXY_USER, "");
    validateState(Validation.ValidationState.ERROR, "Telemetry Publisher Proxy setting is " +
        "enabled, Proxy User is required when Proxy Password is specified.", vc);

    // Resolve misconfiguration
    createConfig(tpRole, MgmtParams.TELEMETRYPUBLISHER_PROXY_USER, "xyz");
    // Server, user and password are all set, so no validation is expected.
    validateState(null, "", vc);
  }

  /**
   * A null state means no validations are expected. sdp and shr are fields inherited from
   * MockBaseTest.
   */
  private void validateState(Validation.ValidationState state, String message, ValidationContext context) {
    Validator val = new TelemetryPublisherProxyConfigValidator(sdp);
    Collection<Validation> validations = val.validate(shr, context);
    if (state == null) {
      Assert.assertTrue(validations.isEmpty());
    } else {
      // getOnlyElement throws when the collection is empty or holds more than one element, so any
      // extra validation also fails the test.
      Assert.assertEquals(state, Iterables.getOnlyElement(validations).getState());
      Assert.assertEquals(message, Iterables.getOnlyElement(validations).getMessage());
    }
  }


}
