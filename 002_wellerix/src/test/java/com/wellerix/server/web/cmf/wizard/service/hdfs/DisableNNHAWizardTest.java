/*
 * Drives the disable-HA path of the generic add-role wizard. The HDFS service has two NameNodes in
 * nameservice ns1, hdfs1_nn1 on h1 and hdfs1_nn0 on h0, plus a running ZooKeeper server. Each test
 * renders the wizard page on the shared session, then posts assignments naming the
 * SecondaryNameNode host and the NameNode to keep. It then checks the review step, a colocation
 * error or empty-field validation. An assignment is a role-type prefix followed by a host's
 * database id.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.cmf.wizard.service.GenericAddRoleWizardController;
import com.wellerix.server.web.cmf.wizard.service.GenericHAWizardBaseTest;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import org.junit.Before;
import org.junit.Test;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Test for the HDFS disable NameNode HA wizard.
 */
public class DisableNNHAWizardTest extends GenericHAWizardBaseTest {

  /**
   * Joined with a host id, for example the id of h1, this forms one assignment value.
   */
  private static final String SECONDARYNAMENODE_PREFIX = "HDFS-SECONDARYNAMENODE-";
  private static final GenericAddRoleWizardController.WizardType wizardType =
      GenericAddRoleWizardController.WizardType.disableHA;

  private long serviceId;
  /**
   * hIds[i] holds the database id of host "h" + i and is filled during setup.
   */
  private long[] hIds;
  /**
   * Database id of the NameNode the wizard is told to keep.
   */
  private long namenodeId0;

  @Before
  public void setupEntities() {
    // The array length sets the host count: ten hosts, h0 to h9.
    hIds = new long[10];
    setupAndPersistHosts(hIds.length);
    TestUtils.interpretCli(sdp, Lists.newArrayList("createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4",
        "createrole hdfs1_nn1 hdfs1 h1 NAMENODE",
        "createrole hdfs1_nn0 hdfs1 h0 NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 hdfs1_nn1",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 hdfs1_nn0",
        "createservice zk1 ZOOKEEPER cdh4",
        "createrole zks1 zk1 h1 SERVER"
    ));

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        DbCluster c = cmfEM.findClusterByName("cdh4");
        for (DbHost host: cmfEM.findAllHosts()) {
          // Only hosts with no cluster yet are attached, so no host is added to a cluster twice.
          if (host.getCluster() == null) {
            om.addHostToCluster(cmfEM, host, c);
          }
        }

        for (int i = 0; i < hIds.length; i++) {
          // Maps each host name to its numeric id, e.g. hIds[0] is the id of "h0", which the
          // assignment strings use.
          hIds[i] = cmfEM.findHostByHostId("h" + i).getId();
        }

        DbService hdfs1 = cmfEM.findServiceByName("hdfs1");
        serviceId = hdfs1.getId();
        // The NameNode kept is hdfs1_nn0 on h0: the colocation test expects h0 to be refused and
        // the valid assignment puts the SecondaryNameNode on h1, the host of the dropped NameNode.
        // (The first element of getRolesWithType has no fixed order.)
        namenodeId0 = cmfEM.findRoleByName("hdfs1_nn0").getId();

        TestUtils.startAllHosts(cmfEM, Enums.HostCDHVersion.CDH4);
        TestUtils.startRole(cmfEM, "zks1");
      }
    });
  }

  @Test
  public void testWizardPage() {
    ModelAndView mv = controller.renderWizardPage(session, serviceId, EMPTY_REQUEST, wizardType);
    assertViewContains(mv, I18n.t("label.disableHA"));
  }

  /**
   * One assignment: the SecondaryNameNode goes on h1.
   */
  private String[] getValidAssignments() {
    return new String[] { SECONDARYNAMENODE_PREFIX + hIds[1] };
  }

  private void renderWizardPage() {
    controller.renderWizardPage(session, serviceId, EMPTY_REQUEST, wizardType);
  }

  /**
   * roleIdForMaster carries the kept NameNode's id as a string, built with namenodeId0 + "".
   */
  private void updateValidRoleAssignments() {
    WebRequest request = getMockRequest(ImmutableMap.of("assignment", getValidAssignments(),
      "roleIdForMaster", new String[]{namenodeId0 + ""}));
    JsonResponse<Void> jsonResponse =
        controller.updateRoleAssignmentsData(session, serviceId, wizardType, request);
    // "OK" means the controller accepted the assignments.
    assertJsonMessage(jsonResponse, "OK");
  }

  private ModelAndView updateEmptyReview() {
    return controller.updateReview(session, serviceId, wizardType, EMPTY_REQUEST);
  }

  @Test
  public void testReviewDisable() {
    // The steps run in wizard order on the same session: render, assign, then review.
    renderWizardPage();
    updateValidRoleAssignments();
    ModelAndView mv = controller.renderReviewStep(session, serviceId, wizardType, EMPTY_REQUEST);
    // This table id in the view shows that the review step rendered its change list.
    String fragment = "acceptChangesTable";
    assertViewContains(mv, fragment);
  }

  /**
   * Tests that selecting one of the NameNodes as a SecondaryNameNode fails.
   */
  @Test
  public void testReviewDisableColocatedSNNs() {
    renderWizardPage();

    // Assign a SecondaryNameNode to one of the NameNodes
    String[] assignments = { SECONDARYNAMENODE_PREFIX + hIds[0] };
    // h0 hosts the kept NameNode, so this assignment must be rejected.
    WebRequest request = getMockRequest(ImmutableMap.of("assignment", assignments,
        "roleIdForMaster", new String[]{namenodeId0 + ""}));
    JsonResponse<Void> jsonResponse =
        controller.updateRoleAssignmentsData(session, serviceId, wizardType, request);

    // Verify that an error message is returned
    String fragment = I18n.t("message.haNsWizard.doNotColocateNnSnn", "h0");
    // The expected message is the localized colocation text filled in with the host name "h0".
    assertJsonMessage(jsonResponse, fragment);
  }

  /**
   * Tests that configurations are properly complained about when the
   * checkpoint directory list is left empty.
   */
  @Test
  public void testDisableFailValidation() {
    renderWizardPage();
    updateValidRoleAssignments();

    // An empty review request leaves the checkpoint directory list unset for the new role.
    ModelAndView mv = updateEmptyReview();

    ParamSpec<?> ps = HdfsParams.FS_CHECKPOINT_DIR_LIST;
    // The role is named only by its host, h1, where the valid assignment put the
    // SecondaryNameNode.
    String msg = "Value of " + ps.getDisplayName() + " of role " +
        "on h1 cannot be empty";
    assertViewContains(mv, msg);
  }
}
