/*
 * Tests the DeleteNameservice HDFS command on a cluster with two HA nameservices and a MapReduce
 * service that depends on HDFS, by filling in the hooks of its base test and driving the command
 * step by step. testUpdate follows the steps in order: stop the cluster, stop ns2's active
 * namenode and failover controller, delete ns2's roles, restart datanodes. After each step it
 * checks the number of child commands and the role states. testIllegalArgument clears the active
 * namenode name and expects the command to fail with the illegal-argument message.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.cmf.hdfs.HaFedWizardUtils;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DeleteNameserviceCommandTest extends AbstractHaFedCommandTest {

  /**
   * ns2's active namenode runs on host dos and its standby on tres, which also hosts the failover
   * controller fc1.
   */
  String annName = "ns2nn2";
  String annHostId = "dos";
  String otherName = "ns2sbn2";
  String otherHostId = "tres";
  /**
   * Nameservice that the command deletes, while ns1 (nn1, sbn1) stays in place.
   */
  String newNameservice = "ns2";
  String fcName = "fc1";

  @Override
  String getAnnName() {
    return annName;
  }

  @Before
  public void createService() {
    // Builds ns1 and ns2 as separate nameservices of hdfs1, each with two namenodes, and gives ns2
    // the mountpoint /abc. mapred1 points at hdfs1 through hdfs_service, which is why stopping the
    // cluster in testUpdate also stops jt1.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createhost dos dos 1.1.1.2 /default",
        "createhost tres tres 1.1.1.3 /default",
        "createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4",
        // nn1, sbn1
        "createrole dn1 hdfs1 bar DATANODE",
        "createconfig dfs_data_dir_list /data hdfs1 DATANODE",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole sbn1 hdfs1 bar NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs1 nn1",
        "createconfig dfs_name_dir_list /data hdfs1 sbn1",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn1",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 sbn1",
        // ns2nn2, ns2sbn2
        "createrole ns2nn2 hdfs1 dos NAMENODE",
        "createrole ns2sbn2 hdfs1 tres NAMENODE",
        "createrole fc1 hdfs1 tres FAILOVERCONTROLLER",
        "createconfig dfs_name_dir_list /data hdfs1 ns2nn2",
        "createconfig dfs_name_dir_list /data hdfs1 ns2sbn2",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 ns2nn2",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 ns2sbn2",
        "createconfig nameservice_mountpoints /abc hdfs1 ns2nn2",
        "createconfig nameservice_mountpoints /abc hdfs1 ns2sbn2",
        "createservice mapred1 MAPREDUCE cdh4",
        "createrole jt1 mapred1 foo JOBTRACKER",
        "createconfig hdfs_service hdfs1 mapred1",
        "createrole tt1 mapred1 bar TASKTRACKER",
        "createconfig jobtracker_mapred_local_dir_list /data mapred1 JOBTRACKER",
        "createconfig tasktracker_mapred_local_dir_list /data mapred1 TASKTRACKER"
        ));
  }

  @Override
  String getCommandName() {
    return "DeleteNameservice";
  }

  @Override
  HaFedCommandArguments getArguments(final CmfEntityManager cmfEM) {
    DbService hdfs = cmfEM.findServiceByName(serviceName);
    NameserviceInfo nsi = getNameserviceInfo(cmfEM);
    return HaFedWizardUtils.prepareDeleteNameserviceArguments(cmfEM, hdfs,
        nsi, false, false);
  }

  /**
   * Describes ns2 as HA-enabled, with ns2nn2 as active and ns2sbn2 as standby, taken from the
   * roles the setup created.
   */
  private NameserviceInfo getNameserviceInfo(CmfEntityManager cmfEM) {
    NameserviceInfo nsi = new NameserviceInfo();
    DbRole ann = cmfEM.findRoleByName(annName);
    DbHost annHost = ann.getHost();
    ann.setHost(annHost);
    DbRole sbn = cmfEM.findRoleByName(otherName);
    DbHost sbnHost = sbn.getHost();
    sbn.setHost(sbnHost);
    nsi.setAnn(ann);
    nsi.setSbn(sbn);
    nsi.setIsHAEnabled(true);
    nsi.setName(newNameservice);
    return nsi;
  }

  @Override
  int getStepDescLength() {
    return DeleteNameserviceCommand.DeleteNameserviceStepDesc.values().length - 3;
  }

  @Override
  String getMsgPrefix() {
    return "message.deleteNameservice.step.";
  }

  @Override
  @Test
  public void testIllegalArgument() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Starts from valid arguments so that only the cleared active namenode name makes them
        // invalid.
        HaFedCommandArguments args = getArguments(cmfEM);
        // Cause illegal argument
        args.setAnnName(null);
        DbCommand cmd = makeCmd(cmfEM, serviceName, getCommandName(), ImmutableSet.<DbRole>of(), args);
        // check is called with (true, false) while the command is still running and with (false,
        // true) once it has succeeded, so here the command has ended without success.
        check(cmd, false, false);
        Assert.assertEquals(I18n.t("message.command.service.hdfs.ha.illegalArgument"), cmd.getResultMessage());
      }
    });
  }

  @Test
  public void testUpdate() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Only the active namenode, failover controller and job tracker are started; the standby
        // ns2sbn2 stays unstarted, yet the delete step still removes it.
        TestUtils.startAllHosts(cmfEM, Enums.HostCDHVersion.CDH4);
        TestUtils.startRole(cmfEM, annName, shr);
        TestUtils.startRole(cmfEM, fcName, shr);
        TestUtils.startRole(cmfEM, jtName, shr);

        DbRole jtRole = cmfEM.findRoleByName("jt1");
        // The job tracker must be running beforehand so the stop-cluster step has a role to move
        // through STOPPING to STOPPED.
        Assert.assertEquals(RoleState.RUNNING, jtRole.getConfiguredStatusEnum());

        DbCommand cmd = makeCmd(cmfEM);
        check(cmd, true, false);

        DbService service = cmfEM.findServiceByName(serviceName);
        CommandHandler cmdHandler = shr.get(service).getServiceCommand(getCommandName());

        // stop cluster
        int numChildren = 0;
        cmdHandler.update(cmfEM, cmd);
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DeleteNameserviceCommand.DeleteNameserviceStepDesc.STOP_CLUSTER, ++numChildren);
        // The stop request only marks jt1 as STOPPING; it reaches STOPPED after its processes are
        // stopped and the command tree is updated again.
        Assert.assertEquals(RoleState.STOPPING, jtRole.getConfiguredStatusEnum());
        TestUtils.stopRoleProcesses(jtRole);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        Assert.assertEquals(RoleState.STOPPED, jtRole.getConfiguredStatusEnum());

        // stop ann, fc and wait for them to stop
        checkCommandStep(cmfEM, cmdHandler, cmd,
            DeleteNameserviceCommand.DeleteNameserviceStepDesc.STOP_ROLES);
        // This update launches the stop-roles child command, which is the second child.
        cmdHandler.update(cmfEM, cmd);
        numChildren++;
        Assert.assertEquals(numChildren, cmd.getChildren().size());
        // The stop of the active namenode and the failover controller is simulated so that the
        // recursive update can mark both roles STOPPED.
        TestUtils.simulateStopRole(cmfEM, annName);
        TestUtils.simulateStopRole(cmfEM, fcName);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        DbRole ann = cmfEM.findRoleByName(annName);
        Assert.assertEquals(RoleState.STOPPED, ann.getConfiguredStatusEnum());
        DbRole fc = cmfEM.findRoleByName(fcName);
        Assert.assertEquals(RoleState.STOPPED, fc.getConfiguredStatusEnum());

        // delete roles
        check(cmd, true, false);
        // All three ns2 roles must still exist before the delete step and be gone after it.
        // numChildren is not raised there, because deleting the roles adds no child command.
        Assert.assertNotNull(cmfEM.findRoleByName(annName));
        Assert.assertNotNull(cmfEM.findRoleByName(otherName));
        Assert.assertNotNull(cmfEM.findRoleByName(fcName));
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DeleteNameserviceCommand.DeleteNameserviceStepDesc.DELETE_ROLES, numChildren);
        Assert.assertNull(cmfEM.findRoleByName(annName));
        Assert.assertNull(cmfEM.findRoleByName(otherName));
        Assert.assertNull(cmfEM.findRoleByName(fcName));

        // restart dns, httpfs
        check(cmd, true, false);
        checkCommandStep(cmfEM, cmdHandler, cmd,
            DeleteNameserviceCommand.DeleteNameserviceStepDesc.RESTART_DNS_HTTPFS);
        // The restart step launches the third child command.
        cmdHandler.update(cmfEM, cmd);
        numChildren++;
        Assert.assertEquals(numChildren, cmd.getChildren().size());

        // simulate restart -dn1
        TestUtils.simulateRestartRoles(cmfEM, shr, cmd, Lists.newArrayList(dnName));
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);

        // the command should succeed
        check(cmd, false, true);
      }
    });
  }

  @Override
  protected I18nKey[] getI18nKeyValues() {
    return DeleteNameserviceCommand.I18nKeys.values();
  }
}
