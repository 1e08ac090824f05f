/*
 * Exercises the ZooKeeper handlers: the server role's generated configuration is a zip that holds
 * zoo.cfg, and server ids are handed out in sequence, with a freed id reused. before builds a
 * ZkServerInitListener on shr and om, and cleanup clears the role update listeners before wiping
 * the database. shouldAssignValidSid runs three committed transactions, and each depends on the
 * one before it. The first creates five roles with sids 1 to 5. The second marks each role's
 * ZkInit command as succeeded and deletes r2. The third expects the freed sid 3 to be reused and
 * then a new sid of 6.
 */
package com.wellerix.cmf.service.zookeeper;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.zookeeper.components.ZkServerInitListener;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.VersionChangeException;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the ZooKeeper ServiceHandler.
 */
public class ZooKeeperServiceTest extends AbstractServiceTest {

  @Before
  public void before() {
    // This is needed in order to run the callbacks.
    new ZkServerInitListener(shr, om);
  }

  @After
  public void cleanup() {
    // Removes the listeners so that role callbacks set up for one test do not run during the next
    // test.
    om.clearRoleUpdateListeners();
    cleanDatabase();
  }


  /**
   * Test configuration generation.
   */
  @Test
  public void testConfigurationGeneration() {
    final String serviceName = "myservice";
    setupZKServiceWithSingleRole("myservice");
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Get a zookeeper servicehandler
        DbService service = cmfEM.findServiceByName(serviceName);
        ZooKeeperServiceHandler sh =
            (ZooKeeperServiceHandler) shr.get(service);
        ZkServerRoleHandler rh =
            (ZkServerRoleHandler) sh.getRoleHandler(ZooKeeperServiceHandler.RoleNames.SERVER.toString());
        DbRole role = service.getRoles().iterator().next();

        // prepareConfiguration's result feeds generateConfiguration, which returns the role's
        // configuration as zip bytes.
        byte[] zipbuf = rh.generateConfiguration(role, rh.prepareConfiguration(role));
        try {
          Assert.assertTrue(ZipUtil.unzip(zipbuf).containsKey("zoo.cfg"));
        } catch (IOException e) {
          // IOException is checked, and run cannot throw it, so it is wrapped in an unchecked
          // exception.
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Sets up a zookeeper service with a single role and a two configs.
   * @param serviceName Name to use for the service.
   */
  public static void setupZKServiceWithSingleRole(String serviceName) {
    // The role name1 is placed on host1 and gets its dataDir and serverId configs set at role
    // level.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createservice " + serviceName + " ZOOKEEPER",
        "createrole name1 " + serviceName + " host1 SERVER",
        "createconfig dataDir /tmp/foo " + serviceName + " name1",
        "createconfig serverId 1 " + serviceName + " name1"
    ));
  }

  @Test
  public void shouldAssignValidSid() {
    // This handler is built directly rather than taken from shr, and only its role name is used
    // below.
    final RoleHandler rh =
        new ZooKeeperServiceHandler(sdp, CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE)
        .getZkServerRoleHandler();
    // runInTransaction commits, unlike the rollback variant, so the roles created here are still
    // there for the two transactions that follow.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Test revision");
        DbHost host1 = om.createHost(cmfEM, "id1", "id1.foo.com", "1.1.1.1", "/r1");

        // createCluster declares the checked VersionChangeException, which is rethrown unchecked
        // because run cannot throw it.
        try {
          om.createCluster(cmfEM, "test", 5L);
        } catch (VersionChangeException e) {
          throw new IllegalStateException(e);
        }
        DbCluster cluster = cmfEM.findClusterByName("test");
        om.createService(cmfEM, cluster, "s1", "ZOOKEEPER");
        DbService service1 = cmfEM.findServiceByName("s1");

        DbRole role = om.createNamedRole(cmfEM, "r0", service1.getName(),
            host1.getHostId(), host1.getName(), rh.getRoleName(), false);
        try {
          // Each new SERVER role on s1 is expected to get the next sid: r0 gets 1, r1 gets 2, and
          // so on up to r4 with 5.
          Assert.assertEquals(Long.valueOf(1L), ZooKeeperParams.SERVER_ID.extract(role));
          role = om.createNamedRole(cmfEM, "r1", service1.getName(),
              host1.getHostId(), host1.getName(), rh.getRoleName(), false);
          Assert.assertEquals(Long.valueOf(2L), ZooKeeperParams.SERVER_ID.extract(role));
          role = om.createNamedRole(cmfEM, "r2", service1.getName(),
              host1.getHostId(), host1.getName(), rh.getRoleName(), false);
          Assert.assertEquals(Long.valueOf(3L), ZooKeeperParams.SERVER_ID.extract(role));
          role = om.createNamedRole(cmfEM, "r3", service1.getName(),
              host1.getHostId(), host1.getName(), rh.getRoleName(), false);
          Assert.assertEquals(Long.valueOf(4L), ZooKeeperParams.SERVER_ID.extract(role));
          role = om.createNamedRole(cmfEM, "r4", service1.getName(),
              host1.getHostId(), host1.getName(), rh.getRoleName(), false);
          Assert.assertEquals(Long.valueOf(5L), ZooKeeperParams.SERVER_ID.extract(role));
        } catch (ParamParseException e) {
          throw new RuntimeException(e);
        }
      }
    });

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Starts every host with the CDH5 version so that each role's ZkInit command becomes
        // active.
        TestUtils.startAllHosts(cmfEM, Enums.HostCDHVersion.CDH5);

        DbService service = cmfEM.findServiceByName("s1");
        Set<DbRole> roles = ((ZooKeeperServiceHandler) shr.get(service)).getServers(service);
        // All the roles come up. Let the ZkInit commands succeed
        Assert.assertEquals(5L, roles.size());
        for (DbRole r : roles) {
          // getOnlyElement fails unless a role has exactly one active command, so this asserts
          // that each role has a single pending ZkInit.
          DbCommand initCmd = Iterables.getOnlyElement(r.getActiveCommands());
          Assert.assertEquals("ZkInit", initCmd.getName());
          // Marks the command as finished and successful, which lets the role be deleted in the
          // step that follows.
          initCmd.setActive(false);
          initCmd.setSuccess(true);
        }

        // delete role 2 and see that its
        // sid gets returned back to the zookeeper service.
        om.deleteRole(cmfEM, "r2");
      }
    });

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("s1");
        // After r2 is deleted, sids 1, 2, 4 and 5 are in use, so r5 is expected to get 3, the id
        // that was freed.
        DbRole role = om.createNamedRole(cmfEM, "r5", service.getName(),
            "id1", "id1.foo.com", rh.getRoleName(), false);
        try {
          Assert.assertEquals(Long.valueOf(3L), ZooKeeperParams.SERVER_ID.extract(role));

          // Create one more role; it gets the next unused sid.
          role = om.createNamedRole(cmfEM, "r6", service.getName(),
              "id1", "id1.foo.com", rh.getRoleName(), false);
          // Every id from 1 to 5 is taken again, so r6 gets 6, one above the highest.
          Assert.assertEquals(Long.valueOf(6L), ZooKeeperParams.SERVER_ID.extract(role));
        } catch (ParamParseException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

}
