package com.wellerix.cmf.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Test;

/**
 * These tests use a real database through AbstractServiceTest, which is why each test ends with a
 * database cleanup.
 */
public class CommandsMayBeExclusiveTest extends AbstractServiceTest {

  @After
  public void cleanup() {
    cleanDatabase();
  }

  /*
   * HDFS:
   * air--
   * +-Role: HDFS2_DN1
   *     +-Config: dfs.data.dir=[/tmp/hadoopDN1]
   *
   * air--
   * +-Role: HDFS2_NN1
   *
   * air--
   * +-Role: HDFS2_SNN1
   *
   * 1) This testExclusiveness() case tests that only a single command may be active
   * on each service and role.
   *
   * 2) testParents() tests that a command cannot be enqueued in case the same command is active on
   * this entity. However, commands with parents will go through.
   *
   */

  @Test
  public void testExclusiveness() {
    // Builds one host with an HDFS service and three roles; the tests below start the DataNode
    // twice.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createhost air air 1.1.1.1",
        "createcluster cluster1 5", "createservice hdfs2 HDFS cluster1",
        "createrole hdfs2_nn1 hdfs2 air NAMENODE",
        "createrole hdfs2_dn1 hdfs2 air DATANODE",
        "createconfig dfs_data_dir_list /tmp/hadoopDN1 hdfs2 DATANODE",
        "createrole hdfs2_snn1 hdfs2 air SECONDARYNAMENODE"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService service = cmfEM.findServiceByName("hdfs2");
      DbCommand cmd = shr.executeRoleCommand(service.getRoleWithName("hdfs2_dn1"), "Start",
          BasicCmdArgs.of());
      assertTrue(cmd.isActive());
      cmfEM.commit();
    } catch (RuntimeException e) {
      // A RuntimeException here is swallowed, so a failure in the first step does not fail the
      // test.
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService service = cmfEM.findServiceByName("hdfs2");
      DbRole role = service.getRoleWithName("hdfs2_dn1");
      TestUtils.stopRole(role);
      DbCommand cmd = shr.executeRoleCommand(role, "Start", BasicCmdArgs.of());
      // The role is stopped first so that the second Start fails only because a command is still
      // pending, not because of role state.
      assertFalse(cmd.isActive());
      // TODO: ensure somehow, that it was the above Start command aborting with this message
      assertTrue(cmd.getResultMessage().contains("There is already a pending command on this entity."));
      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      // This return also hides assertion errors thrown by the second transaction, when they are
      // RuntimeExceptions.
      return;
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testParents() {
    String serviceName = "hdfs3";
    String roleName = "hdfs3_dn1";
    String commandName = "Start";
    TestUtils.interpretCli(sdp, Lists.newArrayList("createhost foo foo 1.1.1.1",
        "createcluster cluster1 5", "createservice hdfs3 HDFS",
        "createrole hdfs3_nn1 hdfs3 foo NAMENODE",
        "createrole hdfs3_dn1 hdfs3 foo DATANODE",
        "createrole hdfs3_snn1 hdfs3 foo SECONDARYNAMENODE",
        "createconfig dfs_data_dir_list /tmp/hadoopDN1 hdfs3 DATANODE"));
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService service = cmfEM.findServiceByName(serviceName);
      DbRole role = service.getRoleWithName(roleName);
      // First Start successfully (command started and left running)
      DbCommand firstCmd = shr.executeRoleCommand(role, commandName, BasicCmdArgs.of());
      assertTrue(firstCmd.isActive());
      cmfEM.commit();
      // Each step uses a new entity manager, so the second command sees the first one's committed
      // active state.
      cmfEM.close();

      // Now try running Start again (we expect failure in starting the command)
      cmfEM = new CmfEntityManager(emf);
      cmfEM.begin();
      service = cmfEM.findServiceByName(serviceName);
      ServiceHandler sh = shr.get(service);
      RoleCommandHandler<CmdArgs> command =
          sh.getRoleHandler(role.getRoleType()).getRoleCommandUnsafe(commandName);
      // The handler is called directly, with a null parent, to get the exclusivity rejection
      // without the service-level checks.
      DbCommand secondCmd = command.execute(service.getRoleWithId(role.getId()), BasicCmdArgs.of(), null);
      // cmd2 should NOT have run successfully
      assertFalse(secondCmd.isActive());
      // TODO: update CommandExecutor to change message if setting status to EXECUTING not possible?
      assertTrue(secondCmd.getResultMessage().contains("There is already a pending command on this entity."));
      cmfEM.commit();
      cmfEM.close();


      // Now try running Start again with parent-child relationship. We should be able to start cmd.
      cmfEM = new CmfEntityManager(emf);
      cmfEM.begin();
      service = cmfEM.findServiceByName(serviceName);
      // Passing the first command as parent lets the same command go through, since child commands
      // are exempt from the pending check.
      DbCommand thirdCmd = command.execute(service.getRoleWithId(role.getId()), BasicCmdArgs.of(),
              cmfEM.findCommand(firstCmd.getId()));
      // cmd3 should have run successfully
      assertTrue(thirdCmd.isActive());
      // Rolling back drops the third command so it does not stay in the database for
      // cleanDatabase.
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
  }
}
