/*
 * Exercises the DeployClusterClientConfig cluster command against a fixture built once by CLI
 * scripts: cluster1 with HDFS, MAPREDUCE and YARN children, cluster2 with only an HDFS service,
 * and cluster3 on which the command fails validation. Each test runs in a rollback transaction and
 * drives the command forward by calling update on its handler. Hosts reporting a deployment are
 * simulated by writing client config heartbeats with a chosen exit code. One test swaps the
 * provider's heartbeat requester through reflection, and teardown restores the requester captured
 * after setup.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.ComponentInfoSource;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.wellerix.server.cmf.components.ServiceDataProviderImpl;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployClusterClientConfigCommandTest extends BaseTest {

  /**
   * Captured once after the fixture is built, so teardown can put it back after any test that
   * replaced it.
   */
  private static HeartbeatRequester originalHeartbeatRequester;

  /**
   * Heartbeat requester that runs the normal addHost and then passes the host and the preset
   * exit-code map to a listener; testSubcommandFailure uses it to write a client config heartbeat
   * for each host added.
   */
  private class CustomHeartbeatRequester extends HeartbeatRequester {

    private HBRequesterListener listener;

    private Map<DbHost, Integer> exitCodesByHost;

    public CustomHeartbeatRequester(Map<DbHost, Integer> exitCodesByHost, HBRequesterListener listener) {
      super(null);

      this.listener = listener;
      this.exitCodesByHost = exitCodesByHost;
    }

    @Override
    public void addHost(CmfEntityManager em, DbHost host) {
      // The base registration runs before the listener writes the host's fake heartbeat.
      super.addHost(em, host);
      listener.hostAdded(host, exitCodesByHost);
    }
  }

  private interface HBRequesterListener {
    void hostAdded(DbHost host, Map<DbHost, Integer> exitCodes);
  }


  private static final Logger LOG = LoggerFactory.getLogger(DeployClusterClientConfigCommandTest.class.getName());

  /**
   * Component version reported for hadoop-mapreduce in the fake host heartbeat.
   */
  private static final String DEFAULT_VERSION = "3.1.1.7.1.1.0-413";

  private static final String MAPREDUCE_COMPONENT_NAME = "hadoop-mapreduce";

  /**
   * Runs once for the whole class. cluster3 repeats cluster1's HDFS and MAPREDUCE layout on the
   * single host h3, but sets no hdfs_service for mapreduce3.
   */
  @BeforeClass
  public static void createService() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createhost h3  h3  3.3.3.3 /default",

        "createcluster cluster1 5",
        "createcluster cluster2 5",
        "createcluster cluster3 5",

        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createconfig dfs_name_dir_list testdir hdfs1 nn1",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",

        "createservice mapreduce1 MAPREDUCE cluster1",
        "createconfig mapred_submit_replication 1 mapreduce1 GATEWAY",
        "createrole jt1 mapreduce1 foo JOBTRACKER",
        "createrole tt1 mapreduce1 bar TASKTRACKER",
        "createconfig hdfs_service hdfs1 mapreduce1",

        "createservice hdfs2 HDFS cluster2",

        "createservice yarn1 YARN",
        "createrole rm1 yarn1 foo RESOURCEMANAGER",
        "createrole nm1 yarn1 bar NODEMANAGER",
        "createrole nm2 yarn1 baz NODEMANAGER",
        "createrole jh1 yarn1 foo JOBHISTORY",
        "createconfig hdfs_service hdfs1 yarn1",

        "createservice hdfs3 HDFS cluster3",
        "createrole nn3 hdfs3 h3 NAMENODE",
        "createconfig dfs_name_dir_list testdir hdfs3 nn3",
        "createrole snn3 hdfs3 h3 SECONDARYNAMENODE",
        "createrole dn3 hdfs3 h3 DATANODE",

        "createservice mapreduce3 MAPREDUCE cluster3",
        "createconfig mapred_submit_replication 1 mapreduce3 GATEWAY",
        "createrole jt3 mapreduce3 h3 JOBTRACKER",
        "createrole tt3 mapreduce3 h3 TASKTRACKER"));

    // Read after the fixture exists, so it holds the provider's own requester rather than a test
    // replacement.
    originalHeartbeatRequester = sdp.getHeartbeatRequester();
  }

  @After
  public void teardown() {
    // Runs after every test, including tests that never replaced the requester, so a
    // CustomHeartbeatRequester cannot carry over into another test.
    setHeartbeatRequester(originalHeartbeatRequester);
  }

  /**
   * Builds an active, package-sourced CDH7 component descriptor for release 7.1.1 with the given
   * name and version; the component release string is fixed.
   */
  private static ComponentInfo createComponentInfo(String component, String version) {
    ComponentInfo componentInfo = new ComponentInfo();
    componentInfo.setName(component);
    componentInfo.setCdhVersion(CDHVersion.CDH7);
    componentInfo.setCdhRelease(CdhReleases.CDH7_1_1.toString());
    componentInfo.setComponentVersion(version);
    componentInfo.setComponentRelease("somerelease");
    componentInfo.setSource(ComponentInfoSource.PACKAGE);
    componentInfo.setActive(true);

    return componentInfo;
  }

  /**
   * Gives host foo, which runs rm1 and jt1, a heartbeat stamped now that lists the
   * hadoop-mapreduce component. With it, the yarn1 child is expected to finish; without it, that
   * child stays active.
   */
  private void setHeartbeatForRMHostForMRComponent(CmfEntityManager em) {
    DbHost h = em.findHostByHostName("foo");
    List<ComponentInfo> componentInfos = ImmutableList.of(createComponentInfo(MAPREDUCE_COMPONENT_NAME, DEFAULT_VERSION));
    h.setHeartbeat(DbTestUtils.makeHostHeartbeat(new Instant(), componentInfos));
  }

  /**
   * Matches by service type and returns the first hit; it throws rather than returning null, so a
   * missing child fails the test at once.
   */
  private DbCommand getCommandByServiceName(List<DbCommand> commands, String serviceType) {
    for (DbCommand command : commands) {
      if (command.getService().getServiceType().equals(serviceType)) {
        return command;
      }
    }

    throw new RuntimeException("Could not find command for service type: " + serviceType);
  }

  private void assertCommandActive(DbCommand command) {
    Assert.assertTrue(String.format("Command %s should have been active!", command), command.isActive());
  }

  private void assertCommandInactive(DbCommand command) {
    Assert.assertFalse(String.format("Command %s should have been inactive!", command), command.isActive());
  }

  private void assertCommandSuccessful(DbCommand command) {
    Assert.assertTrue(String.format("Command %s should have been successul!", command), command.isSuccess());
  }

  private void assertCommandUnsuccessful(DbCommand command) {
    Assert.assertFalse(String.format("Command %s should have been unsuccessul!", command), command.isSuccess());
  }

  /**
   * Counts direct children only, not grandchildren.
   */
  private void assertCommandHasChildren(DbCommand cmd, int expectedChildren) {
    Assert.assertEquals(expectedChildren, cmd.getChildren().size());
  }

  /**
   * Writes the private heartbeatRequester field by reflection; the cast requires sdp to be a
   * ServiceDataProviderImpl.
   */
  private void setHeartbeatRequester(HeartbeatRequester hbRequester) {
    TestUtils.setPrivateField("heartbeatRequester", hbRequester, (ServiceDataProviderImpl) sdp, ServiceDataProviderImpl.class);
  }

  @Test(expected = NullPointerException.class)
  public void testNullCluster() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        shr.executeClusterCommand("DeployClusterClientConfig", null, BasicCmdArgs.of());
      }
    });
  }

  /**
   * For cluster2 the command must end failed with no children, even after two update passes.
   */
  @Test
  public void testWhileUnavailable() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        // cluster2 has no YARN
        DbCluster cluster = em.findClusterByName("cluster2");
        DbCommand cmd = shr.executeClusterCommand("DeployClusterClientConfig",
            cluster, BasicCmdArgs.of());
        // A second pass shows the command stays childless and failed instead of spawning children
        // later.
        TestUtils.recursiveUpdateCommand(em, cmd, shr);
        TestUtils.recursiveUpdateCommand(em, cmd, shr);

        assertCommandHasChildren(cmd, 0);
        assertCommandInactive(cmd);
        assertCommandUnsuccessful(cmd);
      }
    });
  }

  /**
   * No update is run here, so the command must already be finished and failed when
   * executeClusterCommand returns, with a message naming a missing required value.
   */
  @Test
  public void testInvalidConfig() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cluster3");
        DbCommand cmd = shr.executeClusterCommand("DeployClusterClientConfig",
            cluster, BasicCmdArgs.of());

        assertCommandHasChildren(cmd, 0);
        assertCommandInactive(cmd);
        assertCommandUnsuccessful(cmd);
        Assert.assertTrue("Unexpected message: " + cmd.getResultMessage(),
            cmd.getResultMessage().contains("Missing required value"));
      }
    });
  }

  @Test
  public void testSuccess() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        // Hosts are started with no component heartbeat, so the yarn1 child is expected to stay
        // active.
        TestUtils.startAllHosts(em, Enums.HostCDHVersion.CDH3);
        testSucccessInternal(em, 3, false);
      }
    });
  }

  @Test
  public void testSuccessWithHeartbeat() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        TestUtils.startAllHosts(em, Enums.HostCDHVersion.CDH3);
        setHeartbeatForRMHostForMRComponent(em);
        testSucccessInternal(em, 3, true);
      }
    });
  }

  /**
   * Drives cluster1's command through its stages. Children appear only on the first handler
   * update. They stay active until updateProcesses writes exit-code 0 heartbeats. The next pass
   * then leaves each non-yarn1 child and its grandchildren inactive and successful, while yarn1 is
   * checked by assertYarnCommand.
   */
  private void testSucccessInternal(CmfEntityManager em, int expectedChildren, boolean yarnCommandShouldBeFinished) {
    DbCluster cluster = em.findClusterByName("cluster1");
    DbCommand cmd = shr.executeClusterCommand("DeployClusterClientConfig",
        cluster, BasicCmdArgs.of());
    assertCommandHasChildren(cmd, 0);
    // A single direct update creates the children; before it the count is 0.
    shr.getCommandHandler(cmd).update(em, cmd);
    assertCommandHasChildren(cmd, expectedChildren);
    for (DbCommand command : cmd.getChildren()) {
      assertCommandActive(command);
      assertCommandUnsuccessful(command);
    }

    // Pushes pending entity changes to the database before the next update pass reads them.
    em.flush();

    // Exit code 0 on every host makes every reported deployment succeed.
    updateProcesses(em, cmd, expectedChildren, 0);
    TestUtils.recursiveUpdateCommand(em, cmd, shr);
    assertCommandHasChildren(cmd, expectedChildren);
    for (DbCommand command : cmd.getChildren()) {
      if (command.getService().getName().equals("yarn1")) {
        assertYarnCommand(yarnCommandShouldBeFinished, command);
        continue;
      }
      assertCommandInactive(command);
      assertCommandSuccessful(command);
    }

    em.flush();

    // Check all children; child=parent, grandChild=leaf
    for (DbCommand child : cmd.getChildren()) {
      if (child.getService().getName().equals("yarn1")) {
        assertYarnCommand(yarnCommandShouldBeFinished, child);
        continue;
      }
      for (DbCommand grandChild : child.getChildren()) {
        assertCommandInactive(grandChild);
        assertCommandSuccessful(grandChild);
      }
    }
  }

  /**
   * Finished means inactive and successful; unfinished means still active and not yet successful.
   */
  private void assertYarnCommand(boolean yarnCommandShouldBeFinished, DbCommand command) {
    if (yarnCommandShouldBeFinished) {
      assertCommandInactive(command);
      assertCommandSuccessful(command);
    } else {
      assertCommandActive(command);
      assertCommandUnsuccessful(command);
    }
  }

  /**
   * One host is given exit code -1 and another 0. The first pass ends HDFS and MAPREDUCE as failed
   * while YARN is still running. After a second pass, all three children must be finished and
   * failed, and the parent message must contain "Failed".
   */
  @Test
  public void testSubcommandFailure() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        TestUtils.startAllHosts(em, Enums.HostCDHVersion.CDH3);
        DbCluster cluster = em.findClusterByName("cluster1");
        DbCommand cmd = shr.executeClusterCommand("DeployClusterClientConfig",
            cluster, BasicCmdArgs.of());

        shr.getCommandHandler(cmd).update(em, cmd);
        // The component heartbeat is set only after the children exist, unlike
        // testSuccessWithHeartbeat.
        setHeartbeatForRMHostForMRComponent(em);
        LOG.info("Children commands after shr.executeClusterCommand was called: {}", cmd.getChildren());

        assertCommandHasChildren(cmd, 3);
        for (DbCommand command : cmd.getChildren()) {
          assertCommandActive(command);
          assertCommandUnsuccessful(command);
        }

        em.flush();

        // Force failure in one of the updates
        List<DbHost> hosts = Lists.newArrayList(cmd.getCluster().getHosts());

        // Needs at least two hosts; ImmutableMap.of throws if both entries share one key.
        Map<DbHost, Integer> exitCodesByHost = ImmutableMap.of(
            hosts.get(0), -1, hosts.get(1), 0);

        // Heartbeats are written now, and written again by the listener whenever addHost runs for
        // a host.
        updateHostClientConfig(hosts.get(0), -1);
        updateHostClientConfig(hosts.get(1), 0);

        // The listener ignores a null host and gives any host absent from the map exit code 0.
        setHeartbeatRequester(new CustomHeartbeatRequester(exitCodesByHost, (host, codes) -> {
          if (host == null) {
            return;
          }
          Integer exitCode = codes.get(host);
          if (exitCode == null) {
            exitCode = 0;
          }
          LOG.info("Setting host client config heartbeat. Host: {}, exitcode: {}", host, exitCode);
          updateHostClientConfig(host, exitCode);
        }));

        TestUtils.recursiveUpdateCommand(em, cmd, shr);

        assertCommandHasChildren(cmd, 3);
        List<DbCommand> commands = Lists.newArrayList(cmd.getChildren());
        LOG.info("Children commands after recursiveUpdateCommand was called: {}", commands);
        DbCommand hdfsCommand = getCommandByServiceName(commands, "HDFS");
        DbCommand mrCommand = getCommandByServiceName(commands, "MAPREDUCE");
        DbCommand yarnCommand = getCommandByServiceName(commands, "YARN");

        // After one pass, the HDFS and MAPREDUCE children have ended failed, while YARN is still
        // active.
        assertCommandInactive(hdfsCommand);
        assertCommandUnsuccessful(hdfsCommand);
        assertCommandInactive(mrCommand);
        assertCommandUnsuccessful(mrCommand);
        assertCommandActive(yarnCommand);
        assertCommandUnsuccessful(yarnCommand);

        em.flush();

        // Second pass: every child, YARN included, must now be inactive, and none may have
        // succeeded.
        TestUtils.recursiveUpdateCommand(em, cmd, shr);
        LOG.info("Children commands after recursiveUpdateCommand was called (2nd time): {}", commands);

        int childSuccessCount = 0;
        int childFailureCount = 0;
        LOG.info("Children commands after em.flush was called: {}", commands);
        for (DbCommand child : cmd.getChildren()) {
          Assert.assertFalse(String.format("Command should not be active: %s", child), child.isActive());

          if (child.isSuccess()) {
            LOG.info("DbCommand: {} is successful.", child);
            childSuccessCount++;
          } else {
            LOG.info("DbCommand: {} is not successful.", child);
            childFailureCount++;
          }
        }

        Assert.assertEquals(0, childSuccessCount);
        Assert.assertEquals(3, childFailureCount);
        Assert.assertTrue(cmd.getResultMessage().contains("Failed"));
      }
    });
  }

  /**
   * Runs one recursive pass and checks the children are still active and not yet successful. It
   * then flushes and writes heartbeats with exitCode for every cluster host. The caller needs
   * another pass to see the result.
   */
  private void updateProcesses(CmfEntityManager em, DbCommand cmd, int expectedChildren, int exitCode) {
    TestUtils.recursiveUpdateCommand(em, cmd, shr);
    assertCommandHasChildren(cmd, expectedChildren);
    for (DbCommand command : cmd.getChildren()) {
      assertCommandActive(command);
      assertCommandUnsuccessful(command);
    }

    em.flush();

    for (DbHost host : cmd.getCluster().getHosts()) {
      updateHostClientConfig(host, exitCode);
    }
  }

  /**
   * Sets a heartbeat on each effective client config of the host; a host with no effective client
   * configs gets nothing.
   */
  private void updateHostClientConfig(DbHost host, int exitCode) {
    for (DbClientConfig cc : host.getEffectiveClientConfigs()) {
      cc.setClientConfigHeartbeat(host, TestUtils.makeClientConfigHeartbeat(cc, host, exitCode));
    }
  }
}
