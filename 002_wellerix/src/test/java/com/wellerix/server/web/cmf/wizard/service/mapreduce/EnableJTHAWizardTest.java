/*
 * Drives the enable-HA wizard for a MapReduce service that starts with one JobTracker on h0, with
 * a ZooKeeper service available for automatic failover. Setup records the MapReduce and ZooKeeper
 * service ids. The tests render the wizard page, fetch role assignment data, render the review
 * step and run the enable command. Assignments are posted as "MAPREDUCE-JOBTRACKER-" plus a host's
 * database id, together with the ZooKeeper service id under zkForAutoFailover. Each test calls the
 * later wizard steps only after the earlier ones, in one session.
 */
package com.wellerix.server.web.cmf.wizard.service.mapreduce;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;
import com.wellerix.server.web.cmf.wizard.service.GenericAddRoleWizardController;
import com.wellerix.server.web.cmf.wizard.service.GenericHAWizardBaseTest;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * WebApp integration test for the enable HA logic for Job Tracker.
 *
 */
public class EnableJTHAWizardTest extends GenericHAWizardBaseTest {

  /**
   * Prefix of an assignment value: appending a host's database id, e.g. 7, gives
   * "MAPREDUCE-JOBTRACKER-7", which places a JobTracker on that host.
   */
  private final static String JOBTRACKER_PREFIX = "MAPREDUCE-JOBTRACKER-";

  private static final GenericAddRoleWizardController.WizardType wizardType =
    GenericAddRoleWizardController.WizardType.enableHA;

  // indexed by host int id, e.g. "h9".
  private long[] hIds;
  private long serviceId;
  private long zkServiceId;

  @Before
  public void setupEntities() {
    hIds = new long[10];
    // Creates ten hosts, h0 to h9; the id lookup loop below depends on this same count.
    setupAndPersistHosts(hIds.length);
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createcluster cdh4 5",
      "createservice zk1 ZOOKEEPER cdh4",
      "createservice mapred1 MAPREDUCE cdh4",
      "createconfig zookeeper_service zk1 mapred1",
      "createrole mapred1_jt1 mapred1 h0 JOBTRACKER"
    ));
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName("cdh4");
        for (DbHost host : cmfEM.findAllHosts()) {
          // Attaches only hosts that have no cluster yet to cdh4.
          if (host.getCluster() == null) {
            om.addHostToCluster(cmfEM, host, cluster);
          }
        }
        for (int i = 0; i < hIds.length; ++i) {
          // Maps the host name "h" + i to its database id, so hIds[1] is the id of h1.
          hIds[i] = cmfEM.findHostByHostId("h" + i).getId();
        }

        DbService mapred1 = cmfEM.findServiceByName("mapred1");
        DbService zk1 = cmfEM.findServiceByName("zk1");
        zkServiceId = zk1.getId();
        serviceId = mapred1.getId();
      }
    });
  }

  @Test
  public void testWizardPage() {
    ModelAndView mv = controller.renderWizardPage(session, serviceId,
      EMPTY_REQUEST, wizardType);
    assertViewContains(mv, I18n.t("message.enableHA.title",
      new String[] { "mapred1" }));
  }

  /**
   * A single assignment on h1, a host other than h0, which runs the existing JobTracker.
   */
  private String[] getValidAssignments() {
    // Uses hIds[1], the database id rather than the name "h1", because assignment values are keyed
    // by id.
    return new String[] {
      JOBTRACKER_PREFIX + hIds[1]
    };
  }

  private void renderWizardPage() {
    controller.renderWizardPage(session, serviceId,
      EMPTY_REQUEST, wizardType);
  }

  private void updateValidRoleAssignments() {
    WebRequest request = getMockRequest(
      ImmutableMap.of(
        "assignment", getValidAssignments(),
        "zkForAutoFailover", new String[] { "" + zkServiceId }));
    JsonResponse<Void> jsonResponse = controller.updateRoleAssignmentsData(session,
      serviceId, wizardType, request);
    assertJsonMessage(jsonResponse, "OK");
  }

  private ModelAndView updateEmptyReview() {
    // Submits the review step with no parameters, so the changes are accepted as shown before the
    // command runs.
    return controller.updateReview(session, serviceId, wizardType, EMPTY_REQUEST);
  }

  @Test
  public void testGetAssignments() throws Exception {
    renderWizardPage();
    JsonResponse<WizardRoleAssignmentData> response =
      controller.getRoleAssignmentsData(session, serviceId, wizardType, EMPTY_REQUEST);

    // check that we have data, ideally we should validate the JSON.
    String fragment = "h9";
    assertResponseContains(JsonUtil2.valueAsString(response.getData()), fragment);
  }

  @Test
  public void testRenderReviewStep() {
    renderWizardPage();
    updateValidRoleAssignments();

    ModelAndView mv = controller.renderReviewStep(session, serviceId, wizardType, EMPTY_REQUEST);
    // The review view must render the table of changes to accept, named acceptChangesTable.
    String fragment = "acceptChangesTable";
    assertViewContains(mv, fragment);
  }

  @Test
  public void testEnableCommand() {
    renderWizardPage();
    updateValidRoleAssignments();
    updateEmptyReview();

    JsonResponse<Long> jsonResponse = controller.runCommand(session, serviceId,
      wizardType);
    assertJsonMessage(jsonResponse, "OK");

    long commandId = jsonResponse.getData().longValue();
    // A positive id shows the enable command was created; finishCommand then takes it.
    Assert.assertTrue(commandId > 0);

    finishCommand(commandId);
  }
}
