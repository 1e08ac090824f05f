/*
 * Checks how URIListParamSpec validates lists of URI strings, through the assertValid and
 * assertInvalid helpers in ParamSpecTestUtils. Each test builds a spec with the builder, then
 * asserts whole lists as valid or invalid. The tests cover scheme filtering, opaque URIs, the
 * minimum and maximum list length, IPv6 host literals and a substitution variable. Every assertion
 * goes through the one shared ServiceHandlerRegistry.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertInvalid;
import static com.wellerix.cmf.service.config.ParamSpecTestUtils.assertValid;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

public class URIListParamSpecTest {
  /**
   * One registry is built once and passed to every assertion in every test.
   */
  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  @Test
  public void testNoOpaque() {
    // The spec is not opaque and limits schemes to three; minLen 1 means a list needs at least one
    // element.
    URIListParamSpec spec = URIListParamSpec.builder()
        .templateName("uri_param_test")
        .displayNameKey("foo")
        .descriptionKey("bar")
        .allowedSchemes(ImmutableSet.of("http", "ftp", "mailto"))
        .minLen(1)
        .maxLen(Integer.MAX_VALUE)
        .build();
    assertValid(SHR, spec, ImmutableList.of("http://www.vendor.example",
        "ftp://ftp.vendor.example"));
    // The ftp scheme passes even though the host starts with www, so only the scheme is checked
    // against the allowed set, not the host.
    assertValid(SHR, spec, ImmutableList.of("ftp://www.vendor.example"));

    // sftp is rejected because it is not in the allowed scheme set.
    assertInvalid(SHR, spec, ImmutableList.of("sftp://localhost"));
    // A bare host with no scheme is rejected.
    assertInvalid(SHR, spec, ImmutableList.of("localhost"));
    // mailto is in the allowed set but is still rejected: without opaque(true) a URI with no "//"
    // authority part is expected to fail.
    assertInvalid(SHR, spec, ImmutableList.of("mailto:yourMum"));
    // The empty list falls below minLen 1.
    assertInvalid(SHR, spec, ImmutableList.of());
    // One rejected element makes the whole list invalid, even though the first element passes.
    assertInvalid(SHR, spec, ImmutableList.of("http://www.vendor.example",
        "mailto:yourMum"));
  }

  @Test
  public void testOpaque() {
    // This spec has no scheme restriction and allows opaque URIs; the list may hold 0 to 2
    // elements.
    URIListParamSpec spec = URIListParamSpec.builder()
        .templateName("uri_param_test")
        .displayNameKey("foo")
        .descriptionKey("bar")
        .minLen(0)
        .maxLen(2)
        .opaque(true)
        .build();
    assertValid(SHR, spec, ImmutableList.of("http://www.vendor.example",
        "ftp://ftp.vendor.example"));
    assertValid(SHR, spec, ImmutableList.of("ftp://www.vendor.example"));
    assertValid(SHR, spec, ImmutableList.of("sftp://localhost"));
    assertValid(SHR, spec, ImmutableList.of("localhost"));
    assertValid(SHR, spec, ImmutableList.of("mailto:yourMum"));
    // minLen 0 lets the empty list pass here, unlike in testNoOpaque.
    assertValid(SHR, spec, ImmutableList.of());
    assertValid(SHR, spec, ImmutableList.of("http://www.vendor.example",
        "mailto:yourMum"));
    // The same URIs that pass in pairs fail as a list of three, since 3 exceeds maxLen 2.
    assertInvalid(SHR, spec, ImmutableList.of("http://www.vendor.example",
        "ftp://ftp.vendor.example", "mailto:yourMum"));
  }

  @Test
  public void testIPv6() {
    // Check that if a path contains a block of the form "(:)+" the parser can still recognize it
    URIListParamSpec spec = URIListParamSpec.builder()
        .templateName("uri_param_test")
        .displayNameKey("foo")
        .descriptionKey("bar")
        .opaque(true)
        .minLen(0)
        .maxLen(Integer.MAX_VALUE)
        .build();
    // Bracketed IPv6 hosts must parse even though they contain runs of colons.
    assertValid(SHR, spec, ImmutableList.of(
        "ldap://[1234:5678:9ABC:DEF0:0000:0000:0000:0000]/"));
    assertValid(SHR, spec, ImmutableList.of("ftp://[::192.9.5.5]/ipng"));
    // A malformed bracket literal is rejected even with opaque(true), so opaque mode still needs a
    // parsable URI.
    assertInvalid(SHR, spec, ImmutableList.of("http://[1234:]/"));
    assertValid(SHR, spec, ImmutableList.of(
        "ldap://[1234:5678:9ABC:DEF0:0000:0000:0000:0000]/", "ftp://[::192.9.5.5]/ipng"));
    // Adding the malformed third URI turns the list that passes above into a failing one.
    assertInvalid(SHR, spec, ImmutableList.of(
        "ldap://[1234:5678:9ABC:DEF0:0000:0000:0000:0000]/", "ftp://[::192.9.5.5]/ipng", "http://[1234:]/"));
  }

  @Test
  public void testSubstitution() {
    // The spec accepts only http plus the literal token "{deadbeef}" as a substitution variable.
    URIListParamSpec spec = URIListParamSpec.builder()
        .templateName("uri_param_test")
        .displayNameKey("foo")
        .descriptionKey("bar")
        .substitutionVariable("{deadbeef}")
        .allowedSchemes(ImmutableSet.of("http"))
        .minLen(0)
        .maxLen(Integer.MAX_VALUE)
        .build();
    assertValid(SHR, spec, ImmutableList.of("http://www.zombo.com/", "http://www.pets.com"));
    // The exact token inside a path is accepted.
    assertValid(SHR, spec, ImmutableList.of("http://www.zombo.com/{deadbeef}", "http://www.pets.com"));
    // Doubled braces around the token are not treated as the variable, so the value is rejected.
    assertInvalid(SHR, spec, ImmutableList.of("http://www.zombo.com/{{deadbeef}}", "http://www.pets.com"));
    // A different brace token is rejected, which shows that only the configured variable is
    // allowed.
    assertInvalid(SHR, spec, ImmutableList.of("http://www.zombo.com/{beefdead}", "http://www.pets.com"));
    // The correct token in the second element does not rescue the first element's unknown token.
    assertInvalid(SHR, spec, ImmutableList.of("http://www.zombo.com/{beefdead}", "http://www.pets.com/{deadbeef}"));
  }
}
