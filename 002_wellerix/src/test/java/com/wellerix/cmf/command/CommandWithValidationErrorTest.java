/*
 * Integration tests on the AbstractServiceTest database run role and service commands against a
 * management service whose SERVICEMONITOR role is created with no config. They check that each
 * command fails with a configuration-validation message. Every test starts from the host, cluster,
 * service and role that setupDb builds through CLI commands. Each works in its own entity-manager
 * transaction, which is rolled back and closed in finally, and cleanDatabase runs after each test.
 */
package com.wellerix.cmf.command;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CommandWithValidationErrorTest extends AbstractServiceTest {

  @Before
  public void setupDb() {
    // The lines are interpreted in order: the role names host air and service mgmt1, so both must
    // be created before it.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost air air 1.1.1.1 /default",
        "createcluster cluster1 5",
        "createservice mgmt1 MGMT cluster1",
        "createrole mgmt_sfh mgmt1 air SERVICEMONITOR"
        ));
  }

  @After
  public void cleanupDb() {
    cleanDatabase();
  }

  @Test
  public void testRoleCommandWithValidationFailure() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();

      DbService s = cmfEM.findServiceByName("mgmt1");
      DbRole sfh = s.getRoleWithName("mgmt_sfh");
      // Running the start command validates the configuration
      DbCommand cmd = shr.executeRoleCommand(sfh, "Start", BasicCmdArgs.of());
      assertFalse(cmd.isSuccess());
      String msg = cmd.getResultMessage();
      assertTrue("Unexpected Message: " + msg, msg
          .startsWith("Command failed to run because service mgmt1 has an invalid configuration"));

    } finally {
      // Rolling back in finally means nothing the command wrote persists, even when an assert
      // fails.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testServiceCommandWithValidationFailure() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();

      DbService s = cmfEM.findServiceByName("mgmt1");
      DbRole sfh = s.getRoleWithName("mgmt_sfh");
      // Running the restart command validates the configuration
      DbCommand cmd = shr.executeCommand(s, "Restart", SvcCmdArgs.ofRoles(sfh));
      assertFalse(cmd.isSuccess());
      String msg = cmd.getResultMessage();
      assertTrue("Unexpected message: " + msg,
          msg.startsWith("Command failed to run because service mgmt1 has an invalid configuration"));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testServiceCommandWithRoleFailure() {
    // This adds an HDFS service, the other management roles and one SERVICEMONITOR config. Here
    // the expected failure is checked on a child command and is worded for the role.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createservice hdfs1 HDFS",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createrole dn2 hdfs1 baz DATANODE",
        "createrole mgmt_afh mgmt1 air ACTIVITYMONITOR",
        "createrole mgmt_hfh mgmt1 air HOSTMONITOR",
        "createrole mgmt_hl mgmt1 air REPORTSMANAGER",
        "createrole mgmt_event mgmt1 air EVENTSERVER",
        "createrole mgmt_alert mgmt1 air ALERTPUBLISHER",
        "createconfig firehose_storage_dir fakedb mgmt1 SERVICEMONITOR"));
            
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();

      DbService s = cmfEM.findServiceByName("mgmt1");
      DbRole sfh = s.getRoleWithName("mgmt_sfh");
      DbCommand cmd = shr.executeCommand(s, "Start", SvcCmdArgs.ofRoles(sfh));
      // toArray()[0] assumes at least one child. If there are several, which one comes first
      // depends on the iteration order of getChildren().
      DbCommand childCmd = (DbCommand) cmd.getChildren().toArray()[0];
      assertFalse(childCmd.isSuccess());
      String msg = childCmd.getResultMessage();
      assertTrue(msg.startsWith("Command failed to run because this role has an invalid configuration"));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }
}
