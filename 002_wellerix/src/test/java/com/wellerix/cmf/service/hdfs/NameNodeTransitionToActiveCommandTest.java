/*
 * Checks the NameNodeTransitionToActive role command on an HDFS service with NameNodes nn1 and
 * nn2, both in nameservice ns1, plus a datanode. The setup runs once for the class, so all tests
 * share the same model. testCommand starts nn1, issues the command with no arguments and checks
 * it. It expects two processes on nn1, with the transition process carrying
 * "transition-to-active", the handler's nameservice and the NameNode id. An argument list that
 * isn't empty yields the "Could not create process: null" message. Targeting the datanode throws
 * CommandException.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.junit.BeforeClass;
import org.junit.Test;

public class NameNodeTransitionToActiveCommandTest extends AbstractServiceTest {
  /**
   * Name of the NameNode the command targets; makeCmd and testCommandNonEmptyArgs look it up by
   * this name.
   */
  private final String ann = "nn1";
  /**
   * Command name passed to makeRoleCmd to select the transition command.
   */
  private final String COMMAND_NAME = "NameNodeTransitionToActive";

  @BeforeClass
  public static void createService() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        // Hosts
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        // Cluster
        "createcluster cdh4 5",
        // Services
            "createservice hdfs1 HDFS cdh4",
        // Roles
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole nn2 hdfs1 bar NAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        // Create the config for the namenode names
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn1",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn2",
        "createconfig dfs_name_dir_list /data hdfs1 NAMENODE",
        "createconfig dfs_data_dir_list /data hdfs1 DATANODE"
        ));
  }

  /**
   * Starts nn1 before issuing the command with an empty argument list; the process count of 2 in
   * testCommand counts this started process.
   */
  private DbCommand makeCmd(CmfEntityManager cmfEM) {
    TestUtils.startRole(cmfEM, "nn1", shr);
    DbRole nn = cmfEM.findRoleByName(ann);
    return makeRoleCmd(cmfEM, nn, COMMAND_NAME, ImmutableList.<String>of());
  }

  @Test
  public void testCommandNonEmptyArgs() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "nn1", shr);
        DbRole nn = cmfEM.findRoleByName(ann);
        DbCommand cmd = makeRoleCmd(cmfEM, nn, COMMAND_NAME,
                                    ImmutableList.of("a"));
        check(cmd, false, false);
        // The single extra argument "a" makes process creation fail, and the exact result message
        // is asserted.
        assertEquals("Could not create process: null", cmd.getResultMessage());
      }
    });
  }

  @Test(expected = CommandException.class)
  public void testCommandInvalidRole() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole dn = cmfEM.findRoleByName("dn1");
        makeRoleCmd(cmfEM, dn, COMMAND_NAME, ImmutableList.<String>of());
      }
    });
  }

  @Test
  public void testCommand() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand cmd = makeCmd(cmfEM);
        check(cmd, true, false);
        DbRole nn = cmfEM.findRoleByName(ann);
        assertEquals(2, nn.getImmutableProcesses().size());
        NameNodeRoleHandler nnRH =
            ((HdfsServiceHandler) sdp.getServiceHandlerRegistry().get(nn.getService()))
                .getNameNodeRoleHandler();
        for (DbProcess proc: nn.getImmutableProcesses()) {
          // Only the transition process is checked; the other process is nn1's own from startRole.
          if (proc.getName().equals("namenodes-transition-to-active")) {
            assertTrue(proc.getArguments().contains("transition-to-active"));
            assertTrue(proc.getArguments().contains(nnRH.getNameservice(nn)));
            assertTrue(proc.getArguments().contains(nnRH.getNameNodeId(nn)));
          }
        }
      }
    });
  }
}
