/*
 * Drives the enable-HA path of the generic add-role wizard. The HDFS service has one NameNode,
 * hdfs1_nn1 on h1, a SecondaryNameNode on h0 and a running ZooKeeper server. Tests render the page
 * on the shared session and post a second NameNode and three JournalNodes, and optionally a
 * nameservice name. They then check the assignment data, the review page, the NameNode colocation
 * error and the empty-directory validation. An assignment is a role-type prefix followed by a
 * host's database id.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecImpl;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;
import com.wellerix.server.web.cmf.wizard.service.GenericAddRoleWizardController;
import com.wellerix.server.web.cmf.wizard.service.GenericHAWizardBaseTest;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

public class EnableNNHAWizardTest extends GenericHAWizardBaseTest {

  /**
   * Prefixes combine with hIds values to form assignment strings for the new NameNode and the
   * JournalNodes.
   */
  private static final String NAMENODE_PREFIX = "HDFS-NAMENODE-";
  private static final String JOURNALNODE_PREFIX = "HDFS-JOURNALNODE-";
  private static final GenericAddRoleWizardController.WizardType wizardType =
      GenericAddRoleWizardController.WizardType.enableHA;

  private long serviceId;

  /**
   * hIds[i] holds the database id of host "h" + i and is filled in setup.
   */
  private long [] hIds;

  @Before
  public void setupEntities() {
    hIds = new long[10];
    setupAndPersistHosts(hIds.length);
    // The existing NameNode is on h1, which is why the colocation test uses h1. The
    // SecondaryNameNode is on h0.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4",
        "createrole hdfs1_nn1 hdfs1 h1 NAMENODE",
        "createrole hdfs1_snn1 hdfs1 h0 SECONDARYNAMENODE",
        "createservice zk1 ZOOKEEPER cdh4",
        "createrole zks1 zk1 h1 SERVER"));

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster c = cmfEM.findClusterByName("cdh4");
        // Only hosts with no cluster yet are attached to cdh4, so none is added twice.
        for (DbHost host: cmfEM.findAllHosts()) {
          if (host.getCluster() == null) {
            om.addHostToCluster(cmfEM, host, c);
          }
        }

        for (int i = 0; i < hIds.length; i++) {
          hIds[i] = cmfEM.findHostByHostId("h" + i).getId();
        }

        DbService hdfs1 = cmfEM.findServiceByName("hdfs1");
        serviceId = hdfs1.getId();
        TestUtils.startAllHosts(cmfEM, Enums.HostCDHVersion.CDH4);
        TestUtils.startRole(cmfEM, "zks1");
      }
    });
  }

  @Test
  public void testWizardPage() {
    ModelAndView mv = controller.renderWizardPage(session, serviceId, EMPTY_REQUEST, wizardType);
    assertViewContains(mv, I18n.t("label.enableHA"));
  }

  private String[] getValidAssignments() {
    // The new NameNode goes on h0, away from the existing one on h1. The three JournalNodes go on
    // h0, h1 and h2.
    return new String[] {
        NAMENODE_PREFIX + hIds[0],
        JOURNALNODE_PREFIX + hIds[0],
        JOURNALNODE_PREFIX + hIds[1],
        JOURNALNODE_PREFIX + hIds[2] };
  }

  private void renderWizardPage() {
    controller.renderWizardPage(session, serviceId, EMPTY_REQUEST, wizardType);
  }

  private void updateValidRoleAssignments() {
    WebRequest request =
        getMockRequest(ImmutableMap.of("assignment", getValidAssignments()));
    JsonResponse<Void> jsonResponse =
        controller.updateRoleAssignmentsData(session, serviceId, wizardType, request);
    assertJsonMessage(jsonResponse, "OK");
  }

  /**
   * Posts only the nameservice name; the response is not checked here.
   */
  private void updateNameserviceName(String nameserviceName) {
    WebRequest request =
        getMockRequest(ImmutableMap.of("nameserviceName", new String[]{ nameserviceName }));
    controller.updateRoleAssignmentsData(session, serviceId, wizardType, request);
  }

  private ModelAndView updateEmptyReview() {
    return controller.updateReview(session, serviceId, wizardType, EMPTY_REQUEST);
  }

  /**
   * Serializes the assignment data to JSON and expects the host "h9", the last of the ten hosts,
   * to be listed.
   */
  @Test
  public void testGetAssignments() throws Exception {
    renderWizardPage();
    JsonResponse<WizardRoleAssignmentData> response =
        controller.getRoleAssignmentsData(session, serviceId, wizardType, EMPTY_REQUEST);
    String fragment = "h9";
    assertResponseContains(JsonUtil2.valueAsString(response.getData()), fragment);
  }

  @Test
  public void testReviewEnable() {
    renderWizardPage();
    updateValidRoleAssignments();
    ModelAndView mv = controller.renderReviewStep(session, serviceId, wizardType, EMPTY_REQUEST);
    String fragment = "acceptChangesTable";
    assertViewContains(mv, fragment);
  }

  /**
   * Tests that colocated NameNodes are caught correctly in the HA wizard
   */
  @Test
  public void testReviewEnableColocatedNNs() {
    renderWizardPage();

    // Assign two NameNodes to one host
    String[] assignments = { NAMENODE_PREFIX + hIds[1] };
    // NAMENODE_PREFIX on h1 puts the second NameNode beside hdfs1_nn1.
    WebRequest request = getMockRequest(ImmutableMap.of("assignment", assignments));
    JsonResponse<Void> jsonResponse =
        controller.updateRoleAssignmentsData(session, serviceId, wizardType, request);

    // Assert that a warning is returned
    String fragment = I18n.t("message.haNsWizard.doNotColocateNns", "h1");
    // The localized colocation message is filled in with "h1", the host already running a
    // NameNode.
    assertJsonMessage(jsonResponse, fragment);
  }

  @Test
  public void testEnableFailValidation() {
    renderWizardPage();
    // The nameservice name is set before the assignments, then the review runs with no form
    // values.
    updateNameserviceName("nameservice1");
    updateValidRoleAssignments();

    ModelAndView mv = updateEmptyReview();

    // Both lists must be flagged empty for roles on h0, which holds the new NameNode and one of
    // the JournalNodes.
    List<ParamSpecImpl<?>> psList =
        ImmutableList.of(HdfsParams.DFS_NAME_DIR_LIST, HdfsParams.DFS_JOURNALNODE_EDITS_DIR);
    for (ParamSpec<?> ps : psList) {
      // The message names each role only by its host, e.g. "... of role on h0 cannot be empty".
      String msg = "Value of " + ps.getDisplayName() + " of role " +
          "on h0 cannot be empty";
      assertViewContains(mv, msg);
    }
  }
}
