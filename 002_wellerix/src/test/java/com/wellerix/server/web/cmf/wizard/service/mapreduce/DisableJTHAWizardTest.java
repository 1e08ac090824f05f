/*
 * Drives the disable-HA wizard for a MapReduce service through its controller, against a cluster
 * built in setup. The cluster has ZooKeeper, HDFS and MapReduce services, with JobTrackers on h0
 * and h1 that share the logical name logicaljt. Setup records serviceId and roleId, which every
 * controller call then uses. The command test steps through the wizard in user order within one
 * session: render the page, submit the master role, then run the command.
 */
package com.wellerix.server.web.cmf.wizard.service.mapreduce;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.cmf.wizard.service.GenericAddRoleWizardController;
import com.wellerix.server.web.cmf.wizard.service.GenericHAWizardBaseTest;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * WebApp integration test for the disable HA logic for Job Tracker.
 */
public class DisableJTHAWizardTest extends GenericHAWizardBaseTest {
  private static final GenericAddRoleWizardController.WizardType wizardType =
    GenericAddRoleWizardController.WizardType.disableHA;

  // indexed by host int id, e.g. "h9".
  private long[] hIds;
  private long serviceId;
  private long roleId;

  @Before
  public void setupEntities() {
    // Ten hosts h0 to h9 are persisted, and the array length sets both how many are created and
    // how many ids the lookup loop fetches.
    hIds = new long[10];
    setupAndPersistHosts(hIds.length);
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createcluster cdh4 5",
      "createservice zk1 ZOOKEEPER cdh4",
      "createservice mapred1 MAPREDUCE cdh4",
      "createservice hdfs1 HDFS cdh4",
      "createconfig zookeeper_service zk1 mapred1",
      "createconfig hdfs_service hdfs1 mapred1",
      "createrole mapred1_jt0 mapred1 h0 JOBTRACKER",
      "createrole mapred1_jt1 mapred1 h1 JOBTRACKER",
      "createconfig job_tracker_name logicaljt mapred1 mapred1-JOBTRACKER-BASE"
    ));
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName("cdh4");
        for (DbHost host : cmfEM.findAllHosts()) {
          // Only hosts not yet in any cluster are added, so hosts already attached are left as
          // they are.
          if (host.getCluster() == null) {
            om.addHostToCluster(cmfEM, host, cluster);
          }
        }
        for (int i = 0; i < hIds.length; ++i) {
          // Hosts are found by the string "h" + i, so hIds[3] holds the database id of host "h3".
          hIds[i] = cmfEM.findHostByHostId("h" + i).getId();
        }

        DbService mapred1 = cmfEM.findServiceByName("mapred1");
        // Takes the first JobTracker role of mapred1; getFirst yields null when there is none, and
        // jt.getId() below would then throw.
        DbRole jt = Iterables.getFirst(mapred1.getRolesWithType(
          MapReduceServiceHandler.RoleNames.JOBTRACKER.name()), null);

        serviceId = mapred1.getId();
        roleId = jt.getId();
      }
    });
  }

  @Test
  public void testWizardPage() {
    ModelAndView mv = renderWizardPage();
    assertViewContains(mv, I18n.t("message.disableHA.title",
      new String[] { "mapred1" }));
  }

  private ModelAndView renderWizardPage() {
    return controller.renderWizardPage(session, serviceId, EMPTY_REQUEST, wizardType);
  }

  private JsonResponse<Void> updateValidRoleAssignments() {
    // The role id is sent as a string under roleIdForMaster, the form field naming which
    // JobTracker role acts as master.
    WebRequest request = getMockRequest(
      ImmutableMap.of("roleIdForMaster", new String[]{"" + roleId}));
    JsonResponse<Void> jsonResponse = controller.updateRoleAssignmentsData(session,
      serviceId, wizardType, request);
    assertJsonMessage(jsonResponse, "OK");

    return jsonResponse;
  }

  @Test
  public void testDisableCommand() {
    renderWizardPage();
    updateValidRoleAssignments();

    JsonResponse<Long> jsonResponse = controller.runCommand(session, serviceId, wizardType);
    assertJsonMessage(jsonResponse, "OK");

    // The command id comes back as the response data, and a positive value shows a command was
    // created before it is handed to finishCommand.
    long commandId = jsonResponse.getData().longValue();
    Assert.assertTrue(commandId > 0);

    finishCommand(commandId);
  }

}
