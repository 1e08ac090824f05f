/*
 * Checks the web controller's lookup helpers for clusters, services, roles, role config groups and
 * hosts against a fixture built once for the class. setUp initializes the shared controller and
 * runs CLI commands that create cluster cdh5, service yarn1, host foo, role jh1 and config group
 * group1, which the tests then find through the entity manager. Each positive test resolves an
 * entity by numeric id, by that id as a string, and by name or host id. Each negative test passes
 * an unknown name and expects MessageException.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.LocaleTestBase;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebControllerTest extends BaseTest {

  /**
   * Static so that the single initialization in setUp serves every test method.
   */
  private final static WebController CTLR = new WebController();

  @BeforeClass
  public static void setUp() {
    CTLR.initialize(emf, sdp, cp);
    LocaleTestBase.beforeClass();
    // Each command names entities made by earlier ones, such as cluster cdh5, service yarn1 and
    // host foo, so the order of the list matters.
    TestUtils.interpretCli(sdp,
    Lists.newArrayList(
        "createcluster cdh5 5",
        "createservice yarn1 YARN cdh5",
        "createhost foo foo 1.1.1.1 /default",
        "createrole jh1 yarn1 foo JOBHISTORY",
        "createroleconfiggroup group1 JOBHISTORY yarn1"));
  }

  @AfterClass
  public static void tearDown() {
    LocaleTestBase.afterClass();
    // Runs only after every test in the class, so the fixture stays in place for all of them.
    cleanDatabase();
  }

  @Test
  public void testValidateCluster() {
    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName("cdh5");
        Assert.assertNotNull(CTLR.validateCluster(cmfEM, cluster.getId()));
        // The id rendered as text must resolve as well, so the name-or-id helper accepts numeric
        // strings as ids.
        Assert.assertNotNull(CTLR.validateClusterByNameOrId(cmfEM, cluster.getId().toString()));
        Assert.assertNotNull(CTLR.validateClusterByNameOrId(cmfEM, cluster.getName()));
      }

    });
  }

  @Test(expected = MessageException.class)
  public void testValidateClusterWithInvalidInput() {
    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        // No cluster has this name and it is not numeric, so the lookup fails; the test passes
        // only if MessageException reaches it.
        Assert.assertNull(CTLR.validateClusterByNameOrId(cmfEM, "cdh5-not-found"));
      }

    });
  }


  @Test
  public void testValidateService() {
    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("yarn1");
        Assert.assertNotNull(CTLR.validateService(cmfEM, service.getId()));
        Assert.assertNotNull(CTLR.validateServiceByNameOrId(cmfEM, service.getId().toString()));
        Assert.assertNotNull(CTLR.validateServiceByNameOrId(cmfEM, service.getName()));
      }

    });
  }

  @Test(expected = MessageException.class)
  public void testValidateServiceWithInvalidInput() {
    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        Assert.assertNull(CTLR.validateServiceByNameOrId(cmfEM, "service-not-found"));
      }

    });
  }

  @Test
  public void testValidateRole() {
    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName("jh1");
        Assert.assertNotNull(CTLR.validateRole(cmfEM, role.getId()));
        Assert.assertNotNull(CTLR.validateRoleByNameOrId(cmfEM, role.getId().toString()));
        Assert.assertNotNull(CTLR.validateRoleByNameOrId(cmfEM, role.getName()));
      }

    });
  }

  @Test(expected = MessageException.class)
  public void testValidateRoleWithInvalidInput() {
    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        Assert.assertNull(CTLR.validateRoleByNameOrId(cmfEM, "role-not-found"));
      }

    });
  }

  @Test
  public void testValidateRoleConfigGroup() {
    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRoleConfigGroup group = cmfEM.findRoleConfigGroupByName("group1");
        // Role config groups are checked by name only.
        Assert.assertNotNull(CTLR.validateRoleConfigGroup(cmfEM, group.getName()));
      }

    });
  }

  @Test(expected = MessageException.class)
  public void testValidateRoleConfigGroupWithInvalidInput() {
    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        Assert.assertNull(CTLR.validateRoleConfigGroup(cmfEM, "group-not-found"));
      }

    });
  }

  @Test
  public void testValidateHost() {
    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbHost host = cmfEM.findHostByHostName("foo");
        Assert.assertNotNull(CTLR.validateHost(cmfEM, host.getId()));
        Assert.assertNotNull(CTLR.validateHostByHostIdOrId(cmfEM, host.getId().toString()));
        // Besides the numeric id string, the host's own host id string must also resolve.
        Assert.assertNotNull(CTLR.validateHostByHostIdOrId(cmfEM, host.getHostId()));
      }

    });
  }

  @Test(expected = MessageException.class)
  public void testValidateHostWithInvalidInput() {
    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        Assert.assertNull(CTLR.validateHostByHostIdOrId(cmfEM, "host-not-found"));
      }

    });
  }
}
