/*
 * Checks host:port validation for two specs that differ only in whether a port is required. A bare
 * host and host:port are accepted. Extra colon-separated parts, a non-numeric port, a port above
 * 65535 and, when required, a missing port are each rejected with their own message.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;

import org.junit.Test;

public class HostPortParamSpecTest {
  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();
  private HostPortParamSpec ps = HostPortParamSpec.builder()
      .displayNameKey("Test Template")
      .descriptionKey("A wonderful test template")
      .templateName("test_template")
      .build();

  /**
   * ps2 sets portRequired, so a bare host name is valid only against ps.
   */
  private HostPortParamSpec ps2 = HostPortParamSpec.builder()
      .displayNameKey("Test Template")
      .descriptionKey("A wonderful test template")
      .templateName("test_template")
      .portRequired(true)
      .build();
  
  @Test
  public void testWithPortRequired() {
    ParamSpecTestUtils.assertInvalid(SHR, ps2,
        "foo.bar.com", MessageWithArgs.of("Both hostname and port must be specified"));
  }

  @Test
  public void testValidWithPortRequired() {
    ParamSpecTestUtils.assertValid(SHR, ps2, "foo.bar.com:1234");
  }
  
  @Test
  public void testTooManyParts() {
    ParamSpecTestUtils.assertInvalid(SHR, ps,
        "localhost:50:somethingelse", MessageWithArgs.of("Hostname/port cannot be parsed"));
  }

  @Test
  public void testTooManyEmptyParts() {
    // Three colons with empty parts fail the same parse check as too many named parts.
    ParamSpecTestUtils.assertInvalid(SHR, ps,
        ":::", MessageWithArgs.of("Hostname/port cannot be parsed"));
  }

  @Test
  public void testTooLargePort() {
    // 100000 exceeds the upper bound 65535, and both numbers are passed as message arguments.
    ParamSpecTestUtils.assertInvalid(SHR, ps,
        "localhost:100000",
        MessageWithArgs.of("message.configBound.greaterThan", "100000", "65535"));
  }

  @Test
  public void testInvalidPort() {
    ParamSpecTestUtils.assertInvalid(SHR, ps,
        "localhost:badport", MessageWithArgs.of("Port cannot be parsed"));
  }

  @Test
  public void testValid() {
    ParamSpecTestUtils.assertValid(SHR, ps, "localhost");
  }

  @Test
  public void testValidWithPort() {
    ParamSpecTestUtils.assertValid(SHR, ps, "localhost:1234");
  }
  
  
}
