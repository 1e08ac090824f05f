/*
 * Tests TelemetryPublisherConfigValidator on a mocked cluster holding a management service with a
 * telemetry publisher role and an HDFS service. setUp builds a baseline in which log query
 * redaction is on for the publisher, the HDFS redaction policy is on, master telemetry is on, and
 * an access-key external account exists with no keys yet. Each test changes one or more settings
 * from that baseline and then calls validateState, which runs the validator with a mocked
 * ValidationContext. The test expects either no validation or exactly one with the given state and
 * localized message. tearDown stubs the three telemetry SCM parameters back to null on the tracker
 * store.
 */
package com.wellerix.cmf.service.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TelemetryPublisherConfigValidatorTest extends MockBaseTest {
  private ValidationContext vc;
  private MockTestCluster cluster;
  private DbRole tpRole;
  private DbService serviceHdfs;
  private DbExternalAccount acct;

  @Before
  public void setUp() {
    // Only getLevel and getRole are stubbed, so the context reports ROLE scope for the telemetry
    // publisher role; other calls return Mockito defaults.
    vc = mock(ValidationContext.class);
    when(vc.getLevel()).thenReturn(Enums.ConfigScope.ROLE);
    cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_14_0)
        .services("MGMT", "HDFS")
        .roles("mgmt1", "host1", MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name())
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .build();
    tpRole = cluster.getRole("mgmt1", "host1", MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name());
    when(vc.getRole()).thenReturn(tpRole);
    serviceHdfs = cluster.getService("hdfs1");

    // Both redaction flags start enabled, so the redaction tests can each turn one off and expect
    // that single error.
    createConfig(tpRole, MgmtParams.TELEMETRYPUBLISHER_LOG_QUERY_REDACTION, true);
    createConfig(serviceHdfs, SecurityParams.REDACTION_POLICY_ENABLED, true);
    createScmConfig(ScmParams.ENABLE_MASTER_TELEMETRY, true);
    // The account starts without an access key id or private key; the key tests add these one at a
    // time.
    acct = createExternalAccount(1L, "cme", DbExternalAccountType.ALTUS_ACCESS_KEY_AUTH);
  }

  @After
  public void tearDown() {
    // Calling when on the store requires it to be a mock, so MockBaseTest must supply it as one.
    ScmParamTrackerStore spts = sdp.getScmParamTrackerStore();
    when(spts.get(ScmParams.ENABLE_MASTER_TELEMETRY)).thenReturn(null);
    when(spts.get(ScmParams.ENABLE_SIGMA_TELEMETRY)).thenReturn(null);
    when(spts.get(ScmParams.TELEMETRY_ALTUS_ACCOUNT)).thenReturn(null);
  }

  @Test
  public void testTelemetryMasterDisabled() {
    // With master telemetry off, the error is the master-disabled message.
    createScmConfig(ScmParams.ENABLE_MASTER_TELEMETRY, false);
    validateState(Validation.ValidationState.ERROR,
        I18n.t("message.masterTelemetryDisabled.error"));
  }

  @Test
  public void testDisabledSigma() {
    // Sigma explicitly off, with master telemetry and both redaction flags on, is expected to
    // yield no validation.
    createScmConfig(ScmParams.ENABLE_SIGMA_TELEMETRY, false);
    validateSuccess();
  }

  @Test
  public void testExternalAccountNotPresent() {
    // Sigma on with no account name set yields the data collection error.
    createScmConfig(ScmParams.ENABLE_SIGMA_TELEMETRY, true);
    validateState(Validation.ValidationState.ERROR,
        I18n.t("message.altusDataCollectionValidator.error"));
  }

  @Test
  public void testExternalAccountExists() {
    // The named account exists but has no private key, so the expected error is the private key
    // message carrying the account name.
    createScmConfig(ScmParams.ENABLE_SIGMA_TELEMETRY, true);
    createScmConfig(ScmParams.TELEMETRY_ALTUS_ACCOUNT, acct.getName());
    validateState(Validation.ValidationState.ERROR,
        I18n.t("message.altusPrivateKeyValidator.error", acct.getName()));
  }

  @Test
  public void testInvalidExternalAccount() {
    createScmConfig(ScmParams.ENABLE_SIGMA_TELEMETRY, true);
    // Both an empty name and a name with no matching account give the external account error,
    // echoing the name as configured; the second setting replaces the first.
    createScmConfig(ScmParams.TELEMETRY_ALTUS_ACCOUNT, "");
    validateState(Validation.ValidationState.ERROR,
        I18n.t("message.altusExternalAccountValidator.error", ""));
    createScmConfig(ScmParams.TELEMETRY_ALTUS_ACCOUNT, "bad_name");
    validateState(Validation.ValidationState.ERROR,
        I18n.t("message.altusExternalAccountValidator.error", "bad_name"));
  }

  @Test
  public void testValidAccessKey() {
    createScmConfig(ScmParams.ENABLE_SIGMA_TELEMETRY, true);
    createScmConfig(ScmParams.TELEMETRY_ALTUS_ACCOUNT, acct.getName());
    // An access key id alone does not satisfy the check while the private key is still missing.
    createExternalAccountConfig(acct, ExternalAccountParams.ALTUS_ACCESS_KEY_ID, "key_id");
    validateState(Validation.ValidationState.ERROR,
        I18n.t("message.altusPrivateKeyValidator.error", acct.getName()));
  }

  @Test
  public void testInvalidPrivateKey() throws IOException {
    createScmConfig(ScmParams.ENABLE_SIGMA_TELEMETRY, true);
    createScmConfig(ScmParams.TELEMETRY_ALTUS_ACCOUNT, acct.getName());
    createExternalAccountConfig(acct, ExternalAccountParams.ALTUS_ACCESS_KEY_ID, "key_id");
    // An empty private key and the contents of invalid.key are both rejected with the same
    // message.
    createExternalAccountConfig(acct, ExternalAccountParams.ALTUS_PRIVATE_KEY, "");
    validateState(Validation.ValidationState.ERROR,
        I18n.t("message.altusPrivateKeyValidator.error", acct.getName()));
    createExternalAccountConfig(acct, ExternalAccountParams.ALTUS_PRIVATE_KEY, getFileAsString("invalid.key"));
    validateState(Validation.ValidationState.ERROR,
        I18n.t("message.altusPrivateKeyValidator.error", acct.getName()));
  }

  @Test
  public void testValidPrivateKey() throws IOException {
    createScmConfig(ScmParams.ENABLE_SIGMA_TELEMETRY, true);
    createScmConfig(ScmParams.TELEMETRY_ALTUS_ACCOUNT, acct.getName());
    createExternalAccountConfig(acct, ExternalAccountParams.ALTUS_ACCESS_KEY_ID, "key_id");
    createExternalAccountConfig(acct, ExternalAccountParams.ALTUS_PRIVATE_KEY, getFileAsString("valid.key"));
    validateSuccess();
  }

  @Test
  public void testValidPrivateKeyWithNewLines() throws IOException {
    createScmConfig(ScmParams.ENABLE_SIGMA_TELEMETRY, true);
    createScmConfig(ScmParams.TELEMETRY_ALTUS_ACCOUNT, acct.getName());
    createExternalAccountConfig(acct, ExternalAccountParams.ALTUS_ACCESS_KEY_ID, "key_id");
    // The validator must also accept a key whose text contains line breaks.
    createExternalAccountConfig(acct, ExternalAccountParams.ALTUS_PRIVATE_KEY,
        getFileAsString("validwithnewlines.key"));
    validateSuccess();
  }

  @Test
  public void testHdfsRedactionDisabled() {
    // The expected message includes the cluster's display name.
    createConfig(serviceHdfs, SecurityParams.REDACTION_POLICY_ENABLED, false);
    validateState(Validation.ValidationState.ERROR,
        I18n.t("message.hdfsRedactionDisabled.error", cluster.getCluster().getDisplayName()));
  }

  @Test
  public void testTelemetryRedactionDisabled() {
    // Turning off the publisher's own redaction flag gives its own message, again with the cluster
    // display name.
    createConfig(tpRole, MgmtParams.TELEMETRYPUBLISHER_LOG_QUERY_REDACTION, false);
    validateState(Validation.ValidationState.ERROR,
        I18n.t("message.telemetryRedactionDisabled.error", cluster.getCluster().getDisplayName()));
  }

  private String getFileAsString(String filename) throws IOException {
    // The relative filename is resolved against this class's package on the classpath, and IOUtils
    // decodes the bytes with the platform default charset.
    return IOUtils.toString(TelemetryPublisherConfigValidatorTest.class.getResourceAsStream(filename));
  }

  private void validateSuccess() {
    // Passing two nulls selects the branch that asserts there is no validation at all.
    validateState(null, null);
  }

  private void validateState(Validation.ValidationState state, String message) {
    Validator val = new TelemetryPublisherConfigValidator(sdp);
    Collection<Validation> validations = val.validate(shr, vc);
    // The null default turns an empty result into null, while more than one result makes
    // getOnlyElement throw, so every case allows at most one validation.
    Validation validation = Iterables.getOnlyElement(validations, null);
    if (state == null && message == null) {
      assertNull(validation);
    } else {
      assertNotNull(validation);
      assertEquals(state, validation.getState());
      assertEquals(message, validation.getMessage());
    }
  }
}
