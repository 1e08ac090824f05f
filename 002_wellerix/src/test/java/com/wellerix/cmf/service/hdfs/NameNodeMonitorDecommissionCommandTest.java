/*
 * Runs the NameNode "HdfsMonitorDecommission" role command against a DataNode in two setups: one
 * NameNode with a secondary, and two NameNodes sharing a nameservice. Each test builds its cluster
 * from CLI strings. It then works inside a rollback transaction, so marking the NameNode RUNNING
 * and issuing the command leave nothing persisted. Both tests expect the command to come back
 * active and the NameNode's configured status to stay RUNNING.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for the NameNode monitor decommission command.
 */
public class NameNodeMonitorDecommissionCommandTest extends BaseTest {

  @Test
  public void testStoppedRolesAreMarkedDecommissioned() {
    TestUtils.interpretCli(sdp, Lists.newArrayList("createcluster cluster1 5",
        "createhost h1 h1 1.1.1.1 /default", "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 h1 NAMENODE", "createrole dn1 hdfs1 h1 DATANODE",
        "createrole snn1 hdfs1 h1 SECONDARYNAMENODE",
        "createconfig dfs_name_dir_list /foo hdfs1 nn1"));
    // The rollback transaction supplies the entity manager used for lookups, and every change made
    // inside it, including the status flip, is discarded when it ends.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {

        DbService hdfs = em.findServiceByName("hdfs1");
        DbRole nn = em.findRoleByName("nn1");
        DbRole dn = em.findRoleByName("dn1");
        // Manually mark nn as running
        nn.setConfiguredStatusEnum(RoleState.RUNNING);
        // Confirms the status change took before the command runs, so the later RUNNING check
        // starts from a known state.
        Assert.assertEquals(RoleState.RUNNING, nn.getConfiguredStatusEnum());
        // Find the handler (hack)
        RoleCommandHandler<BasicCmdArgs> ch =
            (RoleCommandHandler<BasicCmdArgs>) shr.get(hdfs).getRoleHandler("NAMENODE").getRoleCommand("HdfsMonitorDecommission");
        // The command argument is a one-element list holding the DataNode's id as a string, and
        // the third argument to execute is null.
        DbCommand cmd = ch
            .execute(nn, BasicCmdArgs.of(ImmutableList.of(dn.getId().toString())), null);
        // The command must still be active right after execute returns, and running it must not
        // have changed the NameNode's configured status.
        Assert.assertTrue(cmd.isActive());
        Assert.assertEquals(RoleState.RUNNING, nn.getConfiguredStatusEnum());
      }
    });
    // Runs outside the rollback to clear the hosts, service and roles that interpretCli created.
    cleanDatabase();
  }

  @Test
  public void testStoppedRolesAreMarkedDecommissionedWithHDFSHA() {
    // Both NameNodes, on separate hosts, get nameservice ns1 through a config set for the whole
    // NAMENODE role type, and no secondary NameNode is created.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createcluster cluster1 5",
        "createhost h1 h1 1.1.1.1 /default", "createhost h2 h2 2.2.2.2 /default",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 h1 NAMENODE",
        "createrole nn2 hdfs1 h2 NAMENODE", "createrole dn1 hdfs1 h1 DATANODE",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 NAMENODE",
        "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE"));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {

        DbService hdfs = em.findServiceByName("hdfs1");
        DbRole nn = em.findRoleByName("nn1");
        DbRole dn = em.findRoleByName("dn1");

        // Manually mark nn as running
        nn.setConfiguredStatusEnum(RoleState.RUNNING);
        Assert.assertEquals(RoleState.RUNNING, nn.getConfiguredStatusEnum());
        // Find the handler (hack)
        RoleHandler roleHandler = shr.get(hdfs).getRoleHandler("NAMENODE");
        // The cast below holds only if the registry returns the NameNode-specific handler for this
        // role type.
        Assert.assertTrue(roleHandler instanceof NameNodeRoleHandler);
        NameNodeRoleHandler nnRoleHandler = (NameNodeRoleHandler) roleHandler;
        // The namenode must resolve to its nameservice
        Assert.assertNotNull(nnRoleHandler.getNameservice(nn));

        // Same command lookup as the first test, but through the handler already fetched and
        // checked above.
        RoleCommandHandler<BasicCmdArgs> ch = (RoleCommandHandler<BasicCmdArgs>) roleHandler
            .getRoleCommand("HdfsMonitorDecommission");
        DbCommand cmd = ch.execute(nn,
            BasicCmdArgs.of(ImmutableList.of(dn.getId().toString())), null);
        Assert.assertTrue(cmd.isActive());
        Assert.assertEquals(RoleState.RUNNING, nn.getConfiguredStatusEnum());
      }
    });
    cleanDatabase();
  }
}
