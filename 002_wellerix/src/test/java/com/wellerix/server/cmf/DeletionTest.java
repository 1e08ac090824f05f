/*
 * Before each test, a series of CLI commands sets up a GREET service g1 with roles r1 and r2 on
 * one host, and the database is wiped after each test. Deleting a role must throw
 * IllegalStateException while a Start command on the service is active. Once that command is
 * aborted, the delete must succeed and leave the other role in place.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DeletionTest extends BaseTest {

  @Before
  public void before() {
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createhost air air 1.1.1.1 /default",
            "createservice g1 GREET",
            "createrole r1 g1 air FRENCH",
            "createrole r2 g1 air ENGLISH",
            "createconfig port 1 g1 r1",
            "createconfig sample_string_enum A g1 r2",
            "createconfig sample_boolean false g1 FRENCH",
            "#"));
  }

  @After
  public void after() {
    cleanDatabase();
  }

  /**
   * The exception must escape deleteRole for the test to pass; on that path the finally block
   * still rolls back and closes the entity manager.
   */
  @Test(expected=IllegalStateException.class)
  public void testFailWithActiveCommand() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService service = cmfEM.findServiceByName("g1");
      DbRole role = cmfEM.findRoleByName("r1");
      DbCommand cmd = om.executeServiceCmd(cmfEM, service, "Start",
          SvcCmdArgs.of(service.getRoles()));
      Assert.assertTrue(cmd.isActive());
      om.deleteRole(cmfEM, role.getId());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Basic test for deleting partially started roles
   */
  @Test
  public void testGeneration() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService service = cmfEM.findServiceByName("g1");
      DbRole role = cmfEM.findRoleByName("r1");
      DbCommand cmd = om.executeServiceCmd(cmfEM, service, "Start",
          SvcCmdArgs.of(service.getRoles()));
      Assert.assertTrue(cmd.isActive());

      // Aborting makes the command inactive, which is what lets the later deleteRole go through,
      // in contrast to the test above.
      om.abortCmd(cmfEM, cmd.getId());
      Assert.assertFalse(cmd.isActive());

      om.deleteRole(cmfEM, role.getId());
      // Flushing writes the pending delete before the lookups, so findRoleByName reflects it.
      cmfEM.flush();
      // roles r1 should be deleted
      Assert.assertNull(cmfEM.findRoleByName("r1"));
      Assert.assertNotNull(cmfEM.findRoleByName("r2"));
      cmfEM.commit();
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }
}
