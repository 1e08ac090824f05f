/*
 * Tests the construction and availability checks of HbaseIndexerMigrateToSentryCommand against a
 * mock cluster with HDFS, HBase, Solr and the indexer service, optionally plus Sentry. Each test
 * calls setupCluster, then adds any Sentry roles or services, then makeCommand, which swaps the
 * command's raw config lookup for a Mockito mock kept in a field so the test can stub more values
 * afterwards. constructAndVerify either compares the built work with a named fixture or compares
 * the thrown error message ids with the expected keys. verifyAvailability compares the single
 * message id returned by the availability check.
 */
package com.wellerix.cmf.service.keystoreindexer;

import static com.wellerix.cmf.service.TestUtils.keysToMsgIds;
import static com.wellerix.cmf.service.TestUtils.msgsToMsgIds;
import static com.wellerix.cmf.service.keystoreindexer.HbaseIndexerMigrateToSentryCommand.I18nKeys.MSG_NO_CANDIDATES;
import static com.wellerix.cmf.service.keystoreindexer.HbaseIndexerMigrateToSentryCommand.I18nKeys.MSG_TOO_MANY_CANDIDATES;
import static com.wellerix.cmf.service.keystoreindexer.HbaseIndexerMigrateToSentryCommand.I18nKeys.UNAVAILABLE_ALREADY_USING_DEPENDENCY;
import static com.wellerix.cmf.service.keystoreindexer.HbaseIndexerMigrateToSentryCommand.I18nKeys.UNAVAILABLE_POLICY_FILE;
import static com.wellerix.cmf.service.keystoreindexer.HbaseIndexerMigrateToSentryCommand.I18nKeys.UNAVAILABLE_POLICY_NOT_ENABLED;
import static com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerParams.SENTRY_POLICY_FILE_ENABLED;
import static com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerParams.SENTRY_PROVIDER_RESOURCE;
import static com.wellerix.cmf.version.CdhReleases.CDH5_13_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_14_0;
import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.HBINDEXER_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.SENTRYSERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.SOLRSERVER_RT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class HbaseIndexerMigrateToSentryCommandMockTest extends CmdWorkConstructionBaseTest {

  /**
   * cluster and ksindexer are set by setupCluster; rawConfigValueProvider is replaced on every
   * makeCommand call, so stubs added before that call are lost.
   */
  private MockTestCluster cluster;
  private DbService ksindexer;
  private ConfigValueProvider rawConfigValueProvider;

  @BeforeClass
  public static void setup() throws Exception {
    // Runs once before all tests to prepare the shared mock environment without CSD bundles.
    AbstractMockBaseTest.setup(NO_CSD_BUNDLES);
  }

  private void setupCluster(Release release, boolean withSentry) {
    cluster = MockTestCluster.builder(this)
      .cdhVersion(release)
      .services("HDFS", "HBASE", "SOLR", "KS_INDEXER")
      .hostCount(2)
      .roles("hdfs1", "host1", NN_RT)
      .roles("hdfs1", "host2", DN_RT)
      .roles("solr1", "host1", SOLRSERVER_RT)
      .roles("ks_indexer1", "host1", HBINDEXER_RT)
      .build();

    // Only the Sentry service is added here, with no roles; tests that need a server add
    // SENTRYSERVER_RT roles themselves.
    if (withSentry) {
      cluster.addService("SENTRY");
    }

    ksindexer = cluster.getService("ks_indexer1");
  }

  private HbaseIndexerMigrateToSentryCommand makeCommand() {
    // A fresh mock per command; keys that are not stubbed return Mockito's default null, so only
    // the provider resource path has a value by default.
    rawConfigValueProvider = mock(ConfigValueProvider.class);
    when(rawConfigValueProvider.getConfigValue(SENTRY_PROVIDER_RESOURCE.getTemplateName()))
      .thenReturn("/abc/def/foo.ini");
    // The anonymous subclass makes the command read every raw config value from the mock, whatever
    // service and release it is asked about.
    return new HbaseIndexerMigrateToSentryCommand(sdp) {
      @Override
      protected ConfigValueProvider getRawConfigValueProvider(DbService service, Release version) {
        return rawConfigValueProvider;
      }
    };
  }

  @Test
  public void testConstructionOk() throws IOException {
    setupCluster(CDH5_13_0, true);
    cluster.addRole("sentry1", "host1", SENTRYSERVER_RT);
    final HbaseIndexerMigrateToSentryCommand command = makeCommand();
    constructAndVerify("testConstructionOk", command);
  }

  @Test
  public void testConstructionNoSentry() throws IOException {
    setupCluster(CDH5_13_0, false);
    final HbaseIndexerMigrateToSentryCommand command = makeCommand();
    constructAndVerify("testConstructionNoSentry", command, MSG_NO_CANDIDATES);
  }

  @Test
  public void testConstructionSentryAlreadyDependency() throws IOException {
    setupCluster(CDH5_14_0, true);
    cluster.addRole("sentry1", "host1", SENTRYSERVER_RT);
    final HbaseIndexerMigrateToSentryCommand command = makeCommand();
    // On CDH5_14_0 construction must throw IllegalStateException rather than return work or raise
    // CmdWorkCreationException; fail catches the case where nothing is thrown.
    try {
      constructAndVerify("testConstructionSentryAlreadyDependency", command);
      fail("IllegalStateException expected");
    } catch (IllegalStateException e) {
      // Expected.
    }
  }

  @Test
  public void testConstructionMultipleSentryServers() throws IOException {
    setupCluster(CDH5_13_0, true);
    // Two Sentry servers
    cluster.addRole("sentry1", "host1", SENTRYSERVER_RT);
    // Both roles belong to the same service sentry1, so this is one Sentry service with two
    // servers, which still builds work matching the fixture.
    cluster.addRole("sentry1", "host2", SENTRYSERVER_RT);
    final HbaseIndexerMigrateToSentryCommand command = makeCommand();
    constructAndVerify("testConstructionMultipleSentryServers", command);
  }

  @Test
  public void testConstructionMultipleSentryServices() throws IOException {
    setupCluster(CDH5_13_0, true);
    // Two Sentry services.
    cluster.addRole("sentry1", "host1", SENTRYSERVER_RT);
    // A second SENTRY service with its own server role makes two candidates, so construction is
    // expected to fail with MSG_TOO_MANY_CANDIDATES.
    cluster.addService("SENTRY");
    cluster.addRole("sentry2", "host2", SENTRYSERVER_RT);
    final HbaseIndexerMigrateToSentryCommand command = makeCommand();
    constructAndVerify("testConstructionMultipleSentryServices", command, MSG_TOO_MANY_CANDIDATES);
  }

  @Test
  public void testAvailPolicyFileDisabled() {
    setupCluster(CDH5_13_0, true);
    cluster.addRole("sentry1", "host1", SENTRYSERVER_RT);
    HbaseIndexerMigrateToSentryCommand command = makeCommand();
    // Stubbed after makeCommand because makeCommand creates the mock this stub must land on.
    when(rawConfigValueProvider.getConfigValue(SENTRY_POLICY_FILE_ENABLED.getTemplateName())).thenReturn("false");
    verifyAvailability(command, UNAVAILABLE_POLICY_NOT_ENABLED);
  }

  @Test
  public void testAvailPolicyFileInvalid() {
    setupCluster(CDH5_13_0, true);
    cluster.addRole("sentry1", "host1", SENTRYSERVER_RT);
    HbaseIndexerMigrateToSentryCommand command = makeCommand();
    // Overrides the default path with an empty string while the policy file is enabled, which
    // should yield UNAVAILABLE_POLICY_FILE rather than the not-enabled message.
    when(rawConfigValueProvider.getConfigValue(SENTRY_PROVIDER_RESOURCE.getTemplateName())).thenReturn("");
    when(rawConfigValueProvider.getConfigValue(SENTRY_POLICY_FILE_ENABLED.getTemplateName())).thenReturn("true");
    verifyAvailability(command, UNAVAILABLE_POLICY_FILE);
  }

  @Test
  public void testAvailSentryAlreadyDependency() {
    setupCluster(CDH5_14_0, true);
    cluster.addRole("sentry1", "host1", SENTRYSERVER_RT);
    HbaseIndexerMigrateToSentryCommand command = makeCommand();
    // No extra stubs here, so the policy-file-enabled lookup returns null; the CDH5_14_0 release
    // is expected to give the already-using-dependency message.
    verifyAvailability(command, UNAVAILABLE_ALREADY_USING_DEPENDENCY);
  }

  private void constructAndVerify(String fixtureName, HbaseIndexerMigrateToSentryCommand command,
                                  I18nKey... expectedErrors) throws IOException {
    try {
      // Constructs against the indexer service with empty command arguments.
      CmdWork cmdWork = command.constructWork(ksindexer, SvcCmdArgs.of());
      testCmdWorkConstruction(cmdWork, fixtureName);
      // Success when errors were expected fails the test; fail throws AssertionError, which the
      // catch below does not intercept.
      if (expectedErrors.length > 0) {
        fail("Expected some errors");
      }
    } catch (CmdWorkCreationException e) {
      // With no expected errors, the creation failure is rethrown so the test reports the real
      // cause.
      if (expectedErrors.length == 0) {
        throw e;
      }
      // Expected keys go through ImmutableSet, so duplicates among them collapse before their ids
      // are compared with the exception's messages.
      assertEquals(keysToMsgIds(ImmutableSet.<I18nKey>copyOf(expectedErrors)),
              msgsToMsgIds(e.getMsgs()));
    }
  }

  private void verifyAvailability(HbaseIndexerMigrateToSentryCommand command, I18nKey expectedError) {
    // The returned message is read without a null check, so a command that reports availability
    // makes this helper throw NullPointerException.
    MessageWithArgs err = command.checkAvailabilityImpl(ksindexer);
    assertEquals(expectedError.getKey(), err.messageId);
  }

}
