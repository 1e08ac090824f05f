/*
 * Tests SolrInitCommand in three areas: the secure-znode environment variables it puts on its
 * process for each CDH release, its availability messages, and how update turns a process's exit
 * status into the command's active and success flags. setupCluster builds one host with ZooKeeper,
 * HDFS and Solr, plus a Solr server whose process makeProcess creates. setupForTestingUpdate
 * returns an active command with one process and an empty heartbeat status. The update tests set
 * that status and call update again.
 */
package com.wellerix.cmf.service.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import org.junit.Test;

public class SolrInitCommandTest extends MockBaseTest {

  /**
   * The handler lookup for CH and testCheckAvailability both use this release.
   */
  private final Release RELEASE = CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE;

  /**
   * Looked up by command purpose from the SOLR handler for RELEASE. The release tests instead look
   * up the command by name from the handler of their own cluster's service.
   */
  private final SolrInitCommand CH =
      (SolrInitCommand)shr.get("SOLR", RELEASE).getServiceCommand(CommandPurpose.SOLR_INIT);

  private DbRole solrServer;
  private DbService solr;

  /**
   * The principals "zkfoo" and "solrfoo" set here are the values the secure-znode tests expect to
   * find in the environment. SSL is turned off on the server.
   */
  private void setupCluster(Release release) {
    DbCluster cluster = createCluster(1L, "cluster1", release);
    DbHost foo = createHost(1L, "foo", "foo", cluster);
    DbService zk = createService(1L, "zk1", "ZOOKEEPER", cluster);
    createConfig(zk, ZooKeeperParams.ZOOKEEPER_KERBEROS_PRINC, "zkfoo");
    createRole(1L, "SERVER", foo, zk);
    DbService hdfs = createService(2L, "hdfs1", "HDFS", cluster);
    createRole(2L, "NAMENODE", foo, hdfs);
    solr = createService(3L, "solr1", "SOLR", cluster);
    createConfig(solr, SolrParams.ZOOKEEPER, zk);
    createConfig(solr, SolrParams.DFS_CONNECTOR, hdfs);
    createConfig(solr, SolrParams.SOLR_KERBEROS_PRINC, "solrfoo");
    solrServer = createRole(3L, "SOLR_SERVER", foo, solr);
    createConfig(solrServer, SolrParams.SOLR_USE_SSL, false);
  }

  /**
   * Kerberos is on, but on CDH 5.2 neither secure-znode variable is set.
   */
  @Test
  public void testSecureZnodeWithCdhBefore54() {
    // Before CDH 5.4 the secure-znode env vars must not be set.
    setupCluster(CdhReleases.CDH5_2_0);
    createConfig(solr, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");
    SolrInitCommand ch = (SolrInitCommand)shr.get(solr).getServiceCommand("SolrInit");
    DbProcess proc = ch.makeProcess(solrServer);
    assertFalse(proc.getEnvironment().containsKey("SECURE_ZNODE"));
    assertFalse(proc.getEnvironment().containsKey("ZKCLI_JVM_FLAGS"));
  }

  /**
   * On CDH 5.4 without SOLR_SECURE_AUTHENTICATION configured, neither variable appears.
   */
  @Test
  public void testUnsecureZnodeWithCdh54() {
    // Should be no secure-znode flags if auth is not on.
    setupCluster(CdhReleases.CDH5_4_0);
    SolrInitCommand ch = (SolrInitCommand)shr.get(solr).getServiceCommand("SolrInit");
    DbProcess proc = ch.makeProcess(solrServer);
    assertFalse(proc.getEnvironment().containsKey("SECURE_ZNODE"));
    assertFalse(proc.getEnvironment().containsKey("ZKCLI_JVM_FLAGS"));
  }

  @Test
  public void testSecureZnodeWithCdh54() {
    // Since initializing the znode with CDH 5.4, need to pass in additional properties
    // during Solr initialization
    setupCluster(CdhReleases.CDH5_4_0);
    createConfig(solr, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");
    SolrInitCommand ch = (SolrInitCommand)shr.get(solr).getServiceCommand("SolrInit");
    DbProcess proc = ch.makeProcess(solrServer);
    assertTrue(proc.getEnvironment().containsKey("SECURE_ZNODE"));
    // On CDH 5.4 both principals are passed in a single JVM flag string: solrfoo as the
    // authorization superuser and zkfoo as the ZooKeeper SASL client user.
    assertEquals(
        "-Dsolr.authorization.superuser=solrfoo -Dzookeeper.sasl.client.username=zkfoo",
        proc.getEnvironment().get("ZKCLI_JVM_FLAGS"));
    assertEquals("solrfoo", proc.getEnvironment().get("SOLR_AUTHORIZATION_SUPERUSER"));
  }

  @Test
  public void testSecureZnodeWithCdh55() {
    // Since initializing the znode with CDH 5.4, need to pass in additional properties
    // during Solr initialization
    setupCluster(CdhReleases.CDH5_5_0);
    createConfig(solr, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");
    SolrInitCommand ch = (SolrInitCommand)shr.get(solr).getServiceCommand("SolrInit");
    DbProcess proc = ch.makeProcess(solrServer);
    assertTrue(proc.getEnvironment().containsKey("SECURE_ZNODE"));
    // On CDH 5.5 the JVM flags variable is gone. The ZooKeeper user moves into
    // ZK_SASL_CLIENT_USERNAME, and the superuser stays in its own variable.
    assertFalse((proc.getEnvironment().containsKey("ZKCLI_JVM_FLAGS")));
    assertEquals("solrfoo", proc.getEnvironment().get("SOLR_AUTHORIZATION_SUPERUSER"));
    assertEquals("zkfoo", proc.getEnvironment().get("ZK_SASL_CLIENT_USERNAME"));
  }

  @Test
  public void testCheckAvailability() {
    DbCluster cluster = createCluster(1L, "cluster1", RELEASE);
    DbHost foo = createHost(1L, "foo", "foo", cluster);
    DbService zk = createService(1L, "zk1", "ZOOKEEPER", cluster);
    DbService solr = createService(1L, "solr1", "SOLR", cluster);
    DbRole zks1 = createRole(1L, "SERVER", foo, zk);
    // The Solr service points at zk through this config. Emptying the configs map at the end of
    // the test removes that link.
    createConfig(solr, SolrParams.ZOOKEEPER, zk);

    startHost(foo);
    // No Solr servers
    assertEquals(MessageWithArgs.of("message.command.service.solr.solrInit.unavailableIfNoServers"),
        CH.checkAvailabilityImpl(solr));

    // If a solr server exists, then we need to check zookeeper.
    DbRole solrServer = createRole(2L, "SOLR_SERVER", foo, solr);
    // A stopped Solr server now exists, and the ZooKeeper server has not been started, so the next
    // result is the ZooKeeper message.
    when(solrServer.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    assertEquals(MessageWithArgs.of("message.command.service.solr.solrInit.unavailableIfZkNotRunning"),
          CH.checkAvailabilityImpl(solr));

    // Starting ZooKeeper clears that message, but the started Solr server now blocks
    // initialization.
    startRole(zks1);
    startRole(solrServer);

    // In order to initialize, all servers must be stopped.
    assertEquals(MessageWithArgs.of("message.command.service.solr.solrInit.unavailableIfServersRunning"),
        CH.checkAvailabilityImpl(solr));

    // Here, stubbing only the configured status to STOPPED is enough to clear every check.
    when(solrServer.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    assertNull(CH.checkAvailabilityImpl(solr));

    // Pointed to a deleted service
    when(solr.getServiceConfigsMap()).thenReturn(ImmutableMap.of());
    assertEquals(MessageWithArgs.of("message.command.service.solr.solrInit.unavailableIfZkNotRunning"),
        CH.checkAvailabilityImpl(solr));
  }

  /**
   * Builds an active command for a mock service with one process, id 1, whose heartbeat has an
   * empty ProcessStatus. An update with that empty status must leave the command active; the tests
   * rely on this before they set an exit status.
   */
  private DbCommand setupForTestingUpdate() {
    DbCommand cmd = CommandUtils.createCommand(mock(DbService.class), CH.getName());
    cmd.setActive(true);
    DbProcess proc = new DbProcess(CH.getName());
    proc.setId(1L);
    cmd.addProcess(proc);
    DbProcessHeartbeat hb = new DbProcessHeartbeat();
    proc.setProcessHeartbeat(hb);
    ProcessStatus ps = new ProcessStatus();
    hb.setStatus(ps);
    assertTrue(cmd.isActive());

    CH.update(null, cmd);

    assertTrue(cmd.isActive());
    return cmd;
  }

  @Test
  public void testUpdateSuccessExit() {
    DbCommand cmd = setupForTestingUpdate();
    ProcessStatus ps = Iterables.getOnlyElement(cmd.getProcesses()).getProcessHeartbeat().getStatus();

    // EXITED with exit code 0 makes the command inactive and successful.
    ps.setStatus("EXITED");
    ps.setExitCode(0);
    CH.update(null, cmd);
    assertFalse(cmd.isActive());
    assertTrue(cmd.isSuccess());
  }

  @Test
  public void testUpdateFailedExit() {
    DbCommand cmd = setupForTestingUpdate();
    ProcessStatus ps = Iterables.getOnlyElement(cmd.getProcesses()).getProcessHeartbeat().getStatus();

    ps.setStatus("EXITED");
    // EXITED with exit code 1 and an ordinary stdout tail makes the command inactive and failed.
    ps.setStdoutTail("foo");
    ps.setExitCode(1);
    CH.update(null, cmd);
    assertFalse(cmd.isActive());
    assertFalse(cmd.isSuccess());
  }

  @Test
  public void testUpdateFailedExitWithSkip() {
    DbCommand cmd = setupForTestingUpdate();
    ProcessStatus ps = Iterables.getOnlyElement(cmd.getProcesses()).getProcessHeartbeat().getStatus();

    ps.setStatus("EXITED");
    // This stdout tail makes update count exit code 1 as success, so a Solr that is already
    // initialized does not fail the command.
    ps.setStdoutTail("Solr appears to be initialized");
    ps.setExitCode(1);
    CH.update(null, cmd);
    assertFalse(cmd.isActive());
    assertTrue(cmd.isSuccess());
  }

  @Test
  public void testUpdateFatal() {
    DbCommand cmd = setupForTestingUpdate();
    ProcessStatus ps = Iterables.getOnlyElement(cmd.getProcesses()).getProcessHeartbeat().getStatus();

    // FATAL ends the command as failed even though no exit code was set.
    ps.setStatus("FATAL");

    CH.update(null, cmd);
    assertFalse(cmd.isActive());
    assertFalse(cmd.isSuccess());
  }
}
