/*
 * Tests two Impala LDAP validators that run against the same service. The domain validator must
 * report a bind domain set together with a base DN, and a bind domain set together with a pattern.
 * The base-DN validator must report a base DN set together with a pattern. Before each test a new
 * cluster and Impala service are created. tryLdapSettings then writes the settings and checks both
 * validators against the errors each one should produce.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Unit test for ImpalaLdapDomainValidator
 */
public class ImpalaLdapDomainValidatorTest extends MockBaseTest {

  /**
   * Shared "expect nothing" value, used both for the unused expectation slots and for validators
   * that should stay silent.
   */
  private static final Set<MessageWithArgs> EMPTY_SET =
    Collections.emptySet();

  private static final String IMPALA_SVC_NAME = "impala1";
  private ImpalaLdapDomainValidator domainValidator;
  private ImpalaLdapBaseDNValidator baseDNValidator;
  private DbService impala;

  @Before
  public void setupCluster() {
    DbCluster cluster = createCluster(1L, "cluster", 5L);
    impala = createService(8L, IMPALA_SVC_NAME, "IMPALA", cluster);
    domainValidator = new ImpalaLdapDomainValidator();
    baseDNValidator = new ImpalaLdapBaseDNValidator();
  }

  /**
   * A null argument leaves that setting unwritten, while "" writes an empty value. Nothing clears
   * settings from an earlier call in the same test, so later calls run against the settings
   * already written.
   */
  private void tryLdapSettings(String domain,
                               String baseDN,
                               String pattern,
                               Set<MessageWithArgs> domainErrMsgs,
                               Set<MessageWithArgs> baseDNErrMsgs) {
    if (domain != null) {
      createConfig(impala, ImpalaParams.IMPALA_LDAP_BIND_DOMAIN, domain);
    }

    if (baseDN != null) {
      createConfig(impala, ImpalaParams.IMPALA_LDAP_BIND_BASEDN, baseDN);
    }

    if (pattern != null) {
      createConfig(impala, ImpalaParams.IMPALA_LDAP_BIND_PATTERN, pattern);
    }

    ValidationContext vc = ValidationContext.of(impala);
    // Each validator gets its own expected error set. The other two expected sets are always empty
    // in these tests.
    TestUtils.verifyValidations(vc, domainValidator, shr, EMPTY_SET, EMPTY_SET, domainErrMsgs);
    TestUtils.verifyValidations(vc, baseDNValidator, shr, EMPTY_SET, EMPTY_SET, baseDNErrMsgs);
  }

  @Test
  public void testNothing() {
    tryLdapSettings(null, null, null, EMPTY_SET, EMPTY_SET);
  }

  @Test
  public void testDomainOK() {
    tryLdapSettings("foo.com", null, null, EMPTY_SET, EMPTY_SET);
    // An empty base DN next to a domain must count as unset and raise no conflict. The next two
    // calls test the same rule for an empty pattern.
    tryLdapSettings("foo.com", "", null, EMPTY_SET, EMPTY_SET);
    tryLdapSettings("foo.com", null, "", EMPTY_SET, EMPTY_SET);
    tryLdapSettings("foo.com", "", "", EMPTY_SET, EMPTY_SET);
  }

  @Test
  public void testDomainBaseDN() {
    Set<MessageWithArgs> expectedError =
      ImmutableSet.of(ImpalaLdapDomainValidator.MESSAGE_DOMAIN_BASEDN);
    // A domain with a non-empty base DN produces only the domain error; the base-DN validator has
    // no pattern to object to.
    tryLdapSettings("foo.com", "ou=bad", null, expectedError, EMPTY_SET);
  }

  @Test
  public void testDomainPattern() {
    Set<MessageWithArgs> expectedError =
      ImmutableSet.of(ImpalaLdapDomainValidator.MESSAGE_DOMAIN_PATTERN);
    tryLdapSettings("foo.com", null, "mypattern", expectedError, EMPTY_SET);
  }

  @Test
  public void testDomainBaseDNPattern() {
    Set<MessageWithArgs> expectedDomainError =
      ImmutableSet.of(ImpalaLdapDomainValidator.MESSAGE_DOMAIN_BASEDN,
          ImpalaLdapDomainValidator.MESSAGE_DOMAIN_PATTERN);
    Set<MessageWithArgs> expectedBaseDnError =
      ImmutableSet.of(ImpalaLdapBaseDNValidator.MESSAGE_BASEDN_PATTERN);
    // With all three set, the domain validator reports both of its conflicts. The base-DN
    // validator independently reports its pattern conflict, so one configuration yields three
    // messages.
    tryLdapSettings("foo.com", "ou=bad", "mypattern",
        expectedDomainError, expectedBaseDnError);
  }

  @Test
  public void testBaseDNOK() {
    tryLdapSettings(null, "ou=ok", null, EMPTY_SET, EMPTY_SET);
    // An empty domain next to a base DN must not trigger the domain validator.
    tryLdapSettings("", "ou=ok", null, EMPTY_SET, EMPTY_SET);
    tryLdapSettings("", "ou=ok", "", EMPTY_SET, EMPTY_SET);
  }

  @Test
  public void testBaseDNPattern() {
    Set<MessageWithArgs> expectedError =
      ImmutableSet.of(ImpalaLdapBaseDNValidator.MESSAGE_BASEDN_PATTERN);
    // With no domain, only the base-DN validator reacts to the pattern.
    tryLdapSettings(null, "ou=ok", "mypattern", EMPTY_SET, expectedError);
  }

  @Test
  public void testPatternOK() {
    // A pattern alone conflicts with nothing.
    tryLdapSettings(null, null, "patternok", EMPTY_SET, EMPTY_SET);
  }
}
