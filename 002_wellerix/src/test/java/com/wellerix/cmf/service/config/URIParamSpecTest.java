/*
 * Checks single-string validation by URIParamSpec, through the ParamSpecTestUtils helpers, which
 * sort each value as valid, warning or invalid. Each test builds its own spec and covers one
 * option: scheme filtering with a grey list, opaque URIs, IPv6 hosts, space-separated lists or
 * relative paths. One ServiceHandlerRegistry is shared by all assertions.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertInvalid;
import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertValid;
import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertWarning;

import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

public class URIParamSpecTest {
  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  @Test
  public void testNoOpaque() {
    URIParamSpec spec = URIParamSpec.builder()
        .templateName("uri_param_test")
        .displayNameKey("foo")
        .descriptionKey("bar")
        .allowedSchemes(ImmutableSet.of("http", "ftp", "mailto"))
        .greyList(ImmutableSet.of("http://localhost"))
        .build();
    assertValid(SHR, spec, "http://www.vendor.example");
    assertValid(SHR, spec, "ftp://www.vendor.example");
    // The value is both allowed and grey-listed, so it is expected to give a warning, not an
    // error.
    assertWarning(SHR, spec, "http://localhost");
    assertInvalid(SHR, spec, "sftp://localhost");
    assertInvalid(SHR, spec, "localhost");
    // mailto is an allowed scheme, but without opaque(true) the URI is rejected.
    assertInvalid(SHR, spec, "mailto:yourMum");
    // The empty string is rejected.
    assertInvalid(SHR, spec, "");
  }

  @Test
  public void testOpaque() {
    // With opaque(true) and no scheme set, even a bare host and a mailto URI are accepted.
    URIParamSpec spec = URIParamSpec.builder()
        .templateName("uri_param_test")
        .displayNameKey("foo")
        .descriptionKey("bar")
        .opaque(true)
        .build();
    assertValid(SHR, spec, "http://www.vendor.example");
    assertValid(SHR, spec, "ftp://www.vendor.example");
    assertValid(SHR, spec, "http://localhost");
    assertValid(SHR, spec, "sftp://localhost");
    assertValid(SHR, spec, "localhost");
    assertValid(SHR, spec, "mailto:yourMum");
  }

  @Test
  public void testIPv6() {
    // Check that if a path contains a block of the form "(:)+" the parser can still recognize it
    URIParamSpec spec = URIParamSpec.builder()
        .templateName("uri_param_test")
        .displayNameKey("foo")
        .descriptionKey("bar")
        .opaque(true)
        .build();
    assertValid(SHR, spec, "ldap://[1234:5678:9ABC:DEF0:0000:0000:0000:0000]/");
    assertValid(SHR, spec, "ftp://[::192.9.5.5]/ipng");
    // A malformed IPv6 literal still fails in opaque mode.
    assertInvalid(SHR, spec, "http://[1234:]/");
  }

  @Test
  public void testList() {
    // allowSpaceSeparated lets one string hold several URIs, each checked against the ldap and
    // ldaps schemes.
    URIParamSpec spec = URIParamSpec.builder()
        .templateName("uri_param_test")
        .displayNameKey("foo")
        .descriptionKey("bar")
        .allowedSchemes(ImmutableSet.of("ldap", "ldaps"))
        .allowSpaceSeparated(true)
        .build();
    assertValid(SHR, spec, "ldap://foo.bar.com ldap://glarch.com");
    // The second token's http scheme is not allowed, so the whole string fails.
    assertInvalid(SHR, spec, "ldap://a.b.com http://c.d.com");
    // A bare host token fails even when a valid token follows it.
    assertInvalid(SHR, spec, "localhost ldap://a.b.com");
  }

  @Test
  public void testAllowRelative() {
    // The allowed schemes come from the string forms of the two Enums.Scheme constants;
    // allowRelative also admits values with no scheme.
    URIParamSpec spec = URIParamSpec.builder()
        .templateName("uri_param_test")
        .displayNameKey("foo")
        .descriptionKey("bar")
        .allowedSchemes(ImmutableSet.of(Enums.Scheme.AWS_SCHEME.toString(), Enums.Scheme.HDFS_SCHEME.toString()))
        .allowRelative()
        .build();
    assertValid(SHR, spec, "s3a://bucket/path/to/folder");
    assertValid(SHR, spec, "hdfs://path");
    assertInvalid(SHR, spec, "ldap://example.com");
    // A plain absolute path with no scheme passes because of allowRelative.
    assertValid(SHR, spec, "/simple/path");
    // The mailto scheme is not in the allowed set, so allowRelative does not help here.
    assertInvalid(SHR, spec, "mailto:java-net@java.sun.com");
  }
}
