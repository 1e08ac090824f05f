/*
 * Tests SolrMigrateSentryPrivilegesCommand against a mock cluster. It covers three things: the
 * work the command builds, checked against the "constructionOk" fixture; the order in which its
 * availability checks report problems; and its I18n keys. The construction and availability tests
 * must call setupCluster before creating the command, because the cluster, solr and sentry fields
 * are filled there. Sentry is only present from the start when setupCluster is asked for it.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Collection;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class SolrMigrateSentryPrivilegesCommandMockTest
    extends CmdWorkConstructionBaseTest {

  private MockTestCluster cluster;
  private SolrMigrateSentryPrivilegesCommand command;
  private DbService solr;
  private DbService sentry;

  @BeforeClass
  public static void setup() throws Exception {
    // Runs once per class and loads the CSD bundles from target/classes/csd, so those classes must
    // be built before the tests run.
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * Builds a two-host cluster with one Solr server on host1. When addSentry is true, it also adds
   * a Sentry service with its server on host2 and enables Kerberos first.
   */
  private void setupCluster(Release release, boolean addSentry) {
    cluster = MockTestCluster
        .builder(this)
        .services("SOLR")
        .hostCount(2)
        .cdhVersion(release)
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .build();
    solr = cluster.getService("solr1");
    if (addSentry) {
      sentry = cluster.addService("SENTRY");
      cluster.enableKerberos();
      cluster.addRole("sentry1", "host2", MockTestCluster.SENTRYSERVER_RT);
    }
  }

  @Test
  public void testConstructionOk() throws IOException  {
    setupCluster(CdhReleases.CDH6_0_0, true);
    command = new SolrMigrateSentryPrivilegesCommand(sdp);
    checkConstructedWork(SvcCmdArgs.of(), ImmutableSet.of(), "constructionOk");
  }

  @Test
  public void testCheckAvailability() {
    setupCluster(CdhReleases.CDH6_0_0, false);
    command = new SolrMigrateSentryPrivilegesCommand(sdp);
    MessageWithArgs msg;

    // Solr's roles have not been stopped yet, so the Solr-not-stopped check fires before any
    // Sentry check.
    msg  = command.checkAvailabilityImpl(solr);
    Assert.assertEquals(MessageWithArgs.of(
        SolrMigrateSentryPrivilegesCommand.I18nKeys.UNAVAILABLE_IF_SOLR_NOT_STOPPED),
        msg);

    for (DbRole role : solr.getRoles()) {
      stopRole(role);
    }
    // With Solr stopped and no Sentry service in the cluster, the Sentry check reports not
    // running.
    msg  = command.checkAvailabilityImpl(solr);
    Assert.assertEquals(MessageWithArgs.of(
        SolrMigrateSentryPrivilegesCommand.I18nKeys.UNAVAILABLE_IF_SENTRY_NOT_RUNNING),
        msg);

    sentry = cluster.addService("SENTRY");
    cluster.addRole("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT);
    // SENTRY_SERVICE links Solr to the new Sentry service, so later availability checks look at
    // this Sentry's roles.
    createConfig(solr, SolrParams.SENTRY_SERVICE, sentry);

    for (DbRole role :sentry.getRoles()) {
      stopRole(role);
    }
    msg  = command.checkAvailabilityImpl(solr);
    Assert.assertEquals(MessageWithArgs.of(
        SolrMigrateSentryPrivilegesCommand.I18nKeys.UNAVAILABLE_IF_SENTRY_NOT_RUNNING),
        msg);

    for (DbRole role :sentry.getRoles()) {
      // startRole needs the role's handler, so the handler from shr is cast to DaemonRoleHandler.
      DaemonRoleHandler handler = (DaemonRoleHandler) shr.getRoleHandler(role);
      startRole(handler, role);
    }
    msg  = command.checkAvailabilityImpl(solr);
    // Null means no reason was found to block the command, so it is available.
    Assert.assertNull(msg);
  }

  /**
   * If construction fails and no errors are expected, the exception is rethrown. Otherwise the
   * message ids it carries must equal the ids of expectedErrors.
   */
  private void checkConstructedWork(SvcCmdArgs args,
      Collection<I18nKey> expectedErrors, String fixtureName)
      throws IOException {
    try {
      CmdWork cmdWork = command.constructWork(solr, args);
      testCmdWorkConstruction(cmdWork, fixtureName);
    } catch (CmdWorkCreationException e) {
      if (expectedErrors.isEmpty()) {
        throw e;
      }
      Assert.assertEquals(TestUtils.keysToMsgIds(expectedErrors),
          TestUtils.msgsToMsgIds(e.getMsgs()));
    }
  }

  @Test
  public void testI18nKeys() {
    for (SolrMigrateSentryPrivilegesCommand.I18nKeys key : SolrMigrateSentryPrivilegesCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }
}
