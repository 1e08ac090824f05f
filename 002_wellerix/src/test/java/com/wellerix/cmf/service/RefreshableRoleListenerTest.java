/*
 * Checks that adding and deleting slave roles of a decommissionable service puts active commands
 * on its master role, but only after the master has been started. Hosts, a cluster and the hdfs1
 * service are built from CLI scripts through sdp. nn1's active commands are counted after each
 * change. The expected counts are 0 before nn1 starts, 1 after two DataNodes are added, and 2
 * after nn1 is started again and one DataNode is deleted. A role of a service that cannot be
 * decommissioned gets no commands.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class RefreshableRoleListenerTest extends AbstractBaseTest {

  @BeforeClass
  public static void setup() throws Exception {
    AbstractBaseTest.setup(false);
  }

  /**
   * The role is looked up by name and counted inside a rollback transaction, so the check leaves
   * the database unchanged.
   */
  private void assertNumCommands(final String roleName, final int expected) {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole r = cmfEM.findRoleByName(roleName);
        Assert.assertEquals(expected, r.getActiveCommands().size());
      }
    });
  }

  @Test
  public void testRefreshDecommissionableServicesOnSlaveRoleAdditionDeletion() {

    TestUtils.interpretCli(sdp,
        ImmutableList.of("createhost h1 h1 1.1.1.1", "createhost h2 h2 1.1.1.2",
            "createhost h3 h3 1.1.1.3", "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1", "createrole nn1 hdfs1 h1 NAMENODE",
            "createrole snn1 hdfs1 h1 SECONDARYNAMENODE",
            "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
            "createconfig fs_checkpoint_dir_list /foo hdfs1 SECONDARYNAMENODE",
            "createconfig dfs_data_dir_list /foo hdfs1 DATANODE"));

    // Only the NameNode and SecondaryNameNode exist at this point, and nn1 has not been started.
    assertNumCommands("nn1", 0); // no commands for nn yet

    // add one slave role that's commissionable
    TestUtils.interpretCli(sdp, ImmutableList.of("createrole dn1 hdfs1 h1 DATANODE"));

    // the listener should not be triggered if the parent role is inactive
    assertNumCommands("nn1", 0);

    // Starting nn1 uses runInTransaction rather than the rollback variant used by the checks, so
    // its effect stays in place for the scripts that follow.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "nn1", shr);
      }
    });

    // add 2 slave roles that's commissionable
    TestUtils.interpretCli(sdp, ImmutableList.of("createrole dn2 hdfs1 h2 DATANODE", "createrole dn3 hdfs1 "
        + "h3 DATANODE"));
    // Adding two DataNodes in one script leaves a single command on nn1, not one command per added
    // role.
    assertNumCommands("nn1", 1);

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // nn1 is started again before the deletion, so the next count is taken with the master
        // running.
        TestUtils.startRole(cmfEM, "nn1", shr);
      }
    });

    // delete one of the slaves
    TestUtils.interpretCli(sdp, ImmutableList.of("deleterole dn3"));
    // The count rises to 2, so the earlier command stays among the active ones.
    assertNumCommands("nn1", 2);

    TestUtils.interpretCli(sdp, ImmutableList.of("createservice hue1 HUE", "createrole hs1 hue1 h1 HUE_SERVER"));
    // the Hue server is not decommissionable so there should be no commands
    assertNumCommands("hs1", 0);
  }
}
