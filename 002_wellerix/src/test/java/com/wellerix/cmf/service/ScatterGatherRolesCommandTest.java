/*
 * Tests a command that scatters "Refresh Node List" over the NameNode roles of an HDFS service.
 * Before each test, CLI commands create three hosts, a cluster and service hdfs1 with two
 * NameNodes and two DataNodes. They also build the command from the service's handler and start
 * the service; after each test the database is cleaned. Each test runs in a rollback transaction,
 * so roles it stops stay running for later tests. The tests check availability and the number of
 * child commands produced for the roles passed in.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ScatterGatherRolesCommandTest extends AbstractServiceTest {

  /**
   * The HDFS service handler.
   */
  private HdfsServiceHandler sh;

  /**
   * The command to test.
   */
  private ScatterGatherRolesCommand ch;

  @Before
  public void before() {
    // nn1 runs on foo and nn2 on bar; dn1 shares host bar with nn2, and dn2 runs on baz.
    TestUtils.interpretCli(sdp, Lists.newArrayList(new String[] {
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createhost baz baz 1.1.1.2 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole nn2 hdfs1 bar NAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createrole dn2 hdfs1 baz DATANODE"
    }));

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService svc = em.findServiceByName("hdfs1");

        // The handler registry returns the HDFS handler for this service; its NameNode role
        // handler picks which roles the command targets.
        sh = (HdfsServiceHandler)shr.get(svc);

        // Scatter the "Refresh Node List" command over the namenode roles.
        ch = ScatterGatherRolesCommand.internal(sdp, sh, sh.getNameNodeRoleHandler(), "Refresh Node List");

        // Starts all roles, so the command is available; the later tests show availability depends
        // on running NameNodes.
        TestUtils.startService(em, "hdfs1", shr);
      }
    });
  }

  @After
  public void after() {
    cleanDatabase();
  }

  /**
   * This tests running the command when only applicable roles are
   * specified.
   */
  @Test
  public void testOnlyApplicableRoles() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService svc = em.findServiceByName("hdfs1");

        Assert.assertTrue(ch.isAvailable(svc));

        // Only the two NameNodes are passed, giving one child command each.
        DbCommand cmd = ch.execute(svc, SvcCmdArgs.of(svc.getRolesWithType(HdfsServiceHandler.RoleNames.NAMENODE.name())), null);
        check(cmd, true, false);
        Assert.assertEquals(2, cmd.getChildren().size());
      }
    });
  }

  @Test
  public void testIncludingNonApplicableRoles() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService svc = em.findServiceByName("hdfs1");

        Assert.assertTrue(ch.isAvailable(svc));

        // All four roles are passed, yet still two children: the DataNodes are left out.
        DbCommand cmd = ch.execute(svc, SvcCmdArgs.of(svc.getRoles()), null);
        check(cmd, true, false);
        Assert.assertEquals(2, cmd.getChildren().size());
      }
    });
  }

  @Test
  public void testNoneAvailable() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService svc = em.findServiceByName("hdfs1");
        // Stopping both NameNodes leaves no role to run on, so the command must report
        // unavailable.
        for (DbRole r : svc.getRolesWithType(HdfsServiceHandler.RoleNames.NAMENODE.name())) {
          TestUtils.stopRole(r);
        }
        Assert.assertFalse(ch.isAvailable(svc));
      }
    });
  }

  @Test
  public void testPartiallyAvailable() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService svc = em.findServiceByName("hdfs1");
        // With nn1 stopped, nn2 keeps the command available, and execution yields one child, for
        // nn2 alone.
        TestUtils.stopRole(em.findRoleByName("nn1"));
        Assert.assertTrue(ch.isAvailable(svc));

        DbCommand cmd = ch.execute(svc, SvcCmdArgs.of(svc.getRoles()), null);
        check(cmd, true, false);
        Assert.assertEquals(1, cmd.getChildren().size());
      }
    });
  }

}
