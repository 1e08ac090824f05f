/*
 * Tests ImpalaLdapValidator by setting LDAP configs on a one-Impala cluster at various CDH
 * releases. Each case sets either raw CLI configs or the four boolean flags of
 * ImpalaServiceTest.setLdapConfigs. It then asks the shared base test to compare the overall state
 * and messages against an array of expected keys. The three overrides at the bottom turn that
 * array into the success, error and warning messages the base class compares against. Each message
 * is built from a key alone, with no arguments.
 */
package com.wellerix.cmf.service.impala;

import static com.wellerix.cmf.service.Validation.ValidationState.CHECK;
import static com.wellerix.cmf.service.Validation.ValidationState.ERROR;
import static com.wellerix.cmf.service.Validation.ValidationState.WARNING;
import static com.wellerix.cmf.service.impala.ImpalaServiceTest.createClusterWithImpala;

import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.AbstractParamSpecValidatorTest;
import com.wellerix.cmf.service.impala.ImpalaLdapValidator.I18nKeys;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * The type argument fixes what each test passes as its expectation, an I18nKeys array, and the
 * overrides below take that same array type.
 */
public class ImpalaLdapValidatorTest
  extends AbstractParamSpecValidatorTest<ImpalaLdapValidator.I18nKeys[]> {
  private static final String SERVICE_NAME = "impala1";
  private ImpalaLdapValidator validator;

  @Before
  public void setupValidator() {
    // A new validator is built for each test from the base class's sdp.
    validator = new ImpalaLdapValidator(sdp);
  }

  @Override
  protected AbstractParamSpecValidator<?> getValidator() {
    return validator;
  }

  @Test
  public void testI18nKeys() {
    // Every key the validator can emit is passed through I18nKeyTestHelper.t, so new keys are
    // covered automatically.
    for (I18nKey k: ImpalaLdapValidator.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testNotApplicableCdh50() {
    createClusterWithImpala(false, CdhReleases.CDH5_0_0);
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig enable_ldap_auth true impala1",
        "createconfig impala_ldap_uri ldaps://host.com impala1"
    ));
    // On CDH 5.0.0, LDAP auth and an ldaps URI are set, yet the expected state and keys are both
    // null.
    runServiceTest(null, SERVICE_NAME, null);
  }

  @Test
  public void testGoodLdaps() {
    createClusterWithImpala(false, CdhReleases.CDH5_1_0);
    // Flags (true, false, true, true) are one of the two combinations expected to pass. The other
    // is (false, true, true, true) below.
    ImpalaServiceTest.setLdapConfigs(true, false, true, true);
    runServiceTest(CHECK, SERVICE_NAME, null);
  }

  @Test
  public void testGoodTls() {
    createClusterWithImpala(false, CdhReleases.CDH5_1_0);
    ImpalaServiceTest.setLdapConfigs(false, true, true, true);
    runServiceTest(CHECK, SERVICE_NAME, null);
  }

  @Test
  public void testBadEmptyURI() {
    // Only enable_ldap_auth is set and impala_ldap_uri is left unset, which must be a hard ERROR
    // with the single key LDAP_URI_EMPTY.
    createClusterWithImpala(false, CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    TestUtils.interpretCli(sdp, Lists.newArrayList("createconfig enable_ldap_auth true impala1"));
    runServiceTest(ERROR, SERVICE_NAME, new I18nKeys[] {
        I18nKeys.LDAP_URI_EMPTY
    });
  }

  @Test
  public void testBadTLSLdapsExclusive() {
    createClusterWithImpala(false, CdhReleases.CDH5_1_0);
    // Turning on the first two flags together is the one combination here that is expected to
    // produce an ERROR instead of a warning.
    ImpalaServiceTest.setLdapConfigs(true, true, true, true);
    runServiceTest(ERROR, SERVICE_NAME, new I18nKeys[] {
        I18nKeys.TLS_AND_LDAPS
    });
  }

  @Test
  public void testBadLdapsNeedClientSSL() {
    createClusterWithImpala(false, CdhReleases.CDH5_1_0);
    // Same as testGoodLdaps except the third flag is off, which changes the result to a single
    // client cleartext-password warning.
    ImpalaServiceTest.setLdapConfigs(true, false, false, true);
    runServiceTest(WARNING, SERVICE_NAME, new I18nKeys[] {
        I18nKeys.CLIENT_CLEARTEXT_PASSWORDS
    });
  }

  @Test
  public void testBadLdapNeedClientSSL() {
    createClusterWithImpala(false, CdhReleases.CDH5_1_0);
    ImpalaServiceTest.setLdapConfigs(false, true, false, true);
    runServiceTest(WARNING, SERVICE_NAME, new I18nKeys[] {
        I18nKeys.CLIENT_CLEARTEXT_PASSWORDS
    });
  }

  @Test
  public void testBadLdapNeedTLS() {
    createClusterWithImpala(false, CdhReleases.CDH5_1_0);
    // Both of the first two flags are off while the other two are on, giving the LDAP
    // cleartext-password warning instead.
    ImpalaServiceTest.setLdapConfigs(false, false, true, true);
    runServiceTest(WARNING, SERVICE_NAME, new I18nKeys[] {
        I18nKeys.LDAP_CLEARTEXT_PASSWORDS
    });
  }

  @Test
  public void testBadNeedLdapAndClientTLS() {
    createClusterWithImpala(false, CdhReleases.CDH5_1_0);
    // With all flags off, both cleartext warnings are expected and nothing else. No TLS_NO_CA key
    // appears even though the fourth flag is off.
    ImpalaServiceTest.setLdapConfigs(false, false, false, false);
    runServiceTest(WARNING, SERVICE_NAME, new I18nKeys[] {
        I18nKeys.CLIENT_CLEARTEXT_PASSWORDS,
        I18nKeys.LDAP_CLEARTEXT_PASSWORDS
    });
  }

  @Test
  public void testBadLdapNoCACert() {
    // From CDH 5.2.0 on, turning off the fourth flag in an otherwise good setup gives TLS_NO_CA.
    // The next test shows the same result for the other passing combination.
    createClusterWithImpala(false, CdhReleases.CDH5_2_0);
    ImpalaServiceTest.setLdapConfigs(false, true, true, false);
    runServiceTest(WARNING, SERVICE_NAME, new I18nKeys[] {
        I18nKeys.TLS_NO_CA
    });
  }

  @Test
  public void testBadLdapsNoCACert() {
    createClusterWithImpala(false, CdhReleases.CDH5_2_0);
    ImpalaServiceTest.setLdapConfigs(true, false, true, false);
    runServiceTest(WARNING, SERVICE_NAME, new I18nKeys[] {
        I18nKeys.TLS_NO_CA
    });
  }

  @Override
  protected MessageWithArgs expectedSuccessMessage(ImpalaLdapValidator.I18nKeys[] unused) {
    return MessageWithArgs.of(I18nKeys.CHECK);
  }

  @Override
  protected Set<MessageWithArgs> expectedErrorMessages(
      I18nKeys[] expectedKeys) {
    // Builds one message per key with no arguments. A key listed twice collapses into one entry in
    // the set. The warning override below works the same way.
    Set<MessageWithArgs> ret = Sets.newHashSet();
    for (I18nKey k : expectedKeys) {
      ret.add(MessageWithArgs.of(k));
    }
    return ret;
  }

  @Override
  protected Set<MessageWithArgs> expectedWarnMessages(
      I18nKeys[] expectedKeys) {
    Set<MessageWithArgs> ret = Sets.newHashSet();
    for (I18nKey k : expectedKeys) {
      ret.add(MessageWithArgs.of(k));
    }
    return ret;
  }
}
