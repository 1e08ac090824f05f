/*
 * Exercises HostTemplateController's views and its create, delete, rename, edit and clone actions.
 * Setup gives the controller a mocked HostTemplateManager but seeds the database through the real
 * manager from the base class. Reads therefore see a real "foo-template" holding the hdfs1
 * DataNode and Gateway base groups, while every change the controller makes reaches only the mock.
 * Each test checks the JSON message and then verifies which mock call was made. The database stays
 * as seeded until cleanDatabase runs after each test.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.hosttemplate.HostTemplateManager;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

/**
 * Tests for the HostTemplateController.
 */
public class HostTemplateControllerTest extends BaseTest {
  private HostTemplateController htc;
  /**
   * Mock handed to the controller; its methods do nothing, so verifying calls on it is how the
   * tests see what the controller tried to change.
   */
  private HostTemplateManager htmMock;
  /**
   * Id of the first cluster found after the service is created; tests pass it to the controller
   * and match it in verifications.
   */
  private long clusterId;
  /**
   * Names of the groups seeded into foo-template; the edit tests change this list so the submitted
   * set differs from the stored one.
   */
  private List<String> groupNames;

  @Before
  public void setupTest() {
    htmMock = Mockito.mock(HostTemplateManager.class);
    htc = new HostTemplateController();
    // The mock is wired in together with the base class's emf, sdp and cp, so the controller reads
    // the real database but changes templates only through the mock.
    htc.initializeForTesting(htmMock, emf, sdp, cp);

    // hdfs1 must be created first so that its base role config groups named below exist and a
    // cluster can be found.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createservice hdfs1 HDFS"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      List<DbCluster> clusters = cmfEM.findAllClusters();
      // get(0) relies on at least one cluster existing after the CLI command; an empty list would
      // throw here.
      clusterId = clusters.get(0).getId();
      groupNames = Lists.newArrayList();

      // The real manager, not the mock, stores the template and its two groups, so the
      // controller's lookups and duplicate-name checks find them.
      hostTemplateManager.createHostTemplate(cmfEM, "foo-template", clusterId);
      hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM, "foo-template", "hdfs1-DATANODE-BASE");
      hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM, "foo-template", "hdfs1-GATEWAY-BASE");

      groupNames.add("hdfs1-DATANODE-BASE");
      groupNames.add("hdfs1-GATEWAY-BASE");

      cmfEM.commit();
    } catch (RuntimeException e) {
      // On failure the transaction is rolled back and the exception rethrown, so the test fails
      // rather than running on half-seeded data; close runs either way.
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  @After
  public void delete() {
    // Wipes the database after each test so the next setup can create hdfs1 and foo-template again
    // without clashing.
    cleanDatabase();
  }

  @Test
  public void testViews() {
    // The list view must show foo-template with its DataNode group, and no SecondaryNameNode
    // group, since no template holds one.
    String s = renderToString(htc.hostTemplates(null));
    Assert.assertTrue(s.contains("foo-template"));
    Assert.assertTrue(s.contains("DataNode Default Group"));
    Assert.assertFalse(s.contains("SecondaryNameNode Default Group"));

    s = renderToString(htc.createHostTemplateView(clusterId));
    Assert.assertTrue(s.contains(I18n.t("label.hostTemplates.selectRoleGroups")));

    s = renderToString(htc.deleteHostTemplateView("foo-template"));
    Assert.assertTrue(s.contains(I18n.t("message.hostTemplates.deleteConfirm.title", "foo-template")));

    s = renderToString(htc.editHostTemplateView("foo-template"));
    Assert.assertTrue(s.contains(I18n.t("label.hostTemplates.selectRoleGroups")));

    s = renderToString(htc.cloneHostTemplateView("foo-template"));
    Assert.assertTrue(s.contains(I18n.t("label.cloneHostTemplate")));
  }

  @Test
  public void testCreateHostTemplate() {
    // This local list shadows the field and is filled from the service's base groups inside a
    // read-only transaction that is rolled back.
    List<String> groupNames = Lists.newArrayList();

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService hdfs = cmfEM.findServiceByName("hdfs1");
      groupNames.add(hdfs.getBaseRoleConfigGroup("DATANODE").getName());
      groupNames.add(hdfs.getBaseRoleConfigGroup("GATEWAY").getName());
    } finally {
      cmfEM.close();
    }

    // Create with blank name
    JsonResponse jr = htc.createHostTemplate("", groupNames, clusterId);
    Assert.assertEquals(I18n.t("error.hostTemplates.nameRequired"), jr.getMessage());

    // Create with existing name
    jr = htc.createHostTemplate("foo-template", groupNames, clusterId);
    Assert.assertEquals(I18n.t("error.hostTemplates.existingGroup", "foo-template"), jr.getMessage());

    // Can't create without a group
    jr = htc.createHostTemplate("bar-template", Collections.<String>emptyList(), clusterId);
    Assert.assertEquals(I18n.t("error.hostTemplates.groupRequired"), jr.getMessage());

    // Finally, create a new one
    jr = htc.createHostTemplate("bar-template", groupNames, clusterId);
    Assert.assertEquals("OK", jr.getMessage());

    // Only the last call passes validation, so exactly one create reaches the mock; the blank,
    // duplicate and empty-group cases are rejected before the manager is used.
    Mockito.verify(htmMock, Mockito.times(1)).createHostTemplate((CmfEntityManager) Matchers.anyObject(),
        Matchers.anyString(), Matchers.eq(clusterId));
  }

  @Test
  public void testDeleteHostTemplate() {
    JsonResponse jr = htc.deleteHostTemplate("foo-template");
    Assert.assertEquals("OK", jr.getMessage());
    // Deletion is checked only through the mock, so foo-template still exists in the database
    // afterwards.
    Mockito.verify(htmMock, Mockito.times(1)).removeHostTemplate((CmfEntityManager) Matchers.anyObject(),
        Matchers.eq("foo-template"));
  }

  @Test
  public void testRenameHostTemplate() {
    // A second template is stored through the real manager so that renaming foo-template to
    // bar-template hits the existing-name check.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        hostTemplateManager.createHostTemplate(cmfEM, "bar-template", clusterId);
      }
    });

    // Rename to blank name shouldn't work
    JsonResponse jr = htc.editHostTemplate("foo-template", "", groupNames, clusterId);
    Assert.assertEquals(I18n.t("error.hostTemplates.nameRequired"), jr.getMessage());

    // Rename to existing name shouldn't work
    jr = htc.editHostTemplate("foo-template", "bar-template", groupNames, clusterId);
    Assert.assertEquals(I18n.t("error.hostTemplates.existingGroup", "bar-template"), jr.getMessage());

    // The group list matches the stored one, so only the name differs and a rename, not a group
    // change, is expected.
    jr = htc.editHostTemplate("foo-template", "baz-template", groupNames, clusterId);
    Assert.assertEquals("OK", jr.getMessage());

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // foo-template is still found under its old name because the rename reached only the mock;
        // the verification matches that stored entity.
        DbHostTemplate ht = cmfEM.findHostTemplate("foo-template");
        Mockito.verify(htmMock, Mockito.times(1)).renameHostTemplate(Matchers.any(CmfEntityManager.class),
            Matchers.eq(ht), Matchers.eq("baz-template"));
      }
    });
  }

  @Test
  public void testRemoveGroupToHostTemplate() {
    // Dropping the DataNode group leaves only the Gateway group in the submitted list, so the
    // controller must find one group to remove while the name stays unchanged.
    groupNames.remove("hdfs1-DATANODE-BASE");

    JsonResponse jr = htc.editHostTemplate("foo-template", "foo-template", groupNames, clusterId);
    Assert.assertEquals("OK", jr.getMessage());

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbHostTemplate ht = cmfEM.findHostTemplate("foo-template");
        // The expected group is looked up from hdfs1 inside a rollback transaction, and the mock
        // must have received it exactly once.
        DbRoleConfigGroup group = cmfEM.findServiceByName("hdfs1").getBaseRoleConfigGroup("DATANODE");
        Mockito.verify(htmMock, Mockito.times(1)).removeRoleConfigGroupFromHostTemplate(
            Matchers.any(CmfEntityManager.class), Matchers.eq(ht), Matchers.eq(group));
      }
    });
  }

  @Test
  public void testAddGroupToHostTemplate() {
    // Adding the SecondaryNameNode base group, which foo-template lacks, should lead to one add
    // call for that group.
    groupNames.add("hdfs1-SECONDARYNAMENODE-BASE");

    JsonResponse jr = htc.editHostTemplate("foo-template", "foo-template", groupNames, clusterId);
    Assert.assertEquals("OK", jr.getMessage());

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbHostTemplate ht = cmfEM.findHostTemplate("foo-template");
        DbRoleConfigGroup group = cmfEM.findServiceByName("hdfs1").getBaseRoleConfigGroup("SECONDARYNAMENODE");
        Mockito.verify(htmMock, Mockito.times(1)).addRoleConfigGroupToHostTemplate(
            Matchers.any(CmfEntityManager.class), Matchers.eq(ht), Matchers.eq(group));
      }
    });
  }

  @Test
  public void testCloneHostTemplate() {
    // A missing source gives notFound here even though the new name "foo" is free.
    JsonResponse jr = htc.cloneHostTemplate("inexisting-template", "foo");
    Assert.assertEquals(I18n.t("error.hostTemplates.notFound"), jr.getMessage());

    // Cloning onto an existing name is refused with the same existingGroup message used for create
    // and rename.
    jr = htc.cloneHostTemplate("foo-template", "foo-template");
    Assert.assertEquals(I18n.t("error.hostTemplates.existingGroup", "foo-template"), jr.getMessage());

    jr = htc.cloneHostTemplate("foo-template", "cloned-tmpl");
    Assert.assertEquals("OK", jr.getMessage());

    // The successful clone creates the new template through the manager in the cluster passed
    // during setup; only this one call gets past the checks.
    Mockito.verify(htmMock, Mockito.times(1)).createHostTemplate((CmfEntityManager) Matchers.anyObject(),
        Matchers.eq("cloned-tmpl"), Matchers.eq(clusterId));
  }
}
