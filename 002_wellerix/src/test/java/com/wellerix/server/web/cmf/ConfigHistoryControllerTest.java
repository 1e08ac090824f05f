/*
 * Checks ConfigHistoryController's revision pages, revision data, diff views and reverts for three
 * scopes: a service, the all-hosts container and the SCM settings container. Setup runs six CLI
 * batches, each with its own message, so every scope gets a known history. It then reads revision
 * ids and the service's optimistic lock version inside a read-only transaction. Each test drives
 * the controller with those ids and, where state changes, opens a fresh entity manager to confirm
 * what was stored. cleanDatabase runs after each test, so every test starts from the same history.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.util.List;

import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * Tests for {@link ConfigHistoryController}
 */
public class ConfigHistoryControllerTest extends BaseTest {

  private ConfigHistoryController chc;

  /**
   * Each message labels one CLI batch, so a revision can be matched to the batch that made it.
   */
  private static final String SETUP_MESSAGE = "setup message";
  private static final String SERVICE_MESSAGE_1 = "service message 1";
  private static final String SERVICE_MESSAGE_2 = "service message 2";
  private static final String SERVICE_MESSAGE_3 = "service message 3";
  private static final String ALL_HOSTS_MESSAGE = "all hosts message";
  private static final String SCM_MESSAGE = "settings message";

  private long serviceId;
  /**
   * These hold the ids of the block-size revision, which later batches never touch, and of the
   * firstgroup revision, whose parameter the secondgroup batch changes again.
   */
  private long revertableServiceRevisionId;
  private long unrevertableServiceRevisionId;
  private long currentServiceRevisionId;
  private long currentAllHostsRevisionId;
  private long currentScmRevisionId;
  /**
   * Read after every service batch has run, and handed to each service revert call.
   */
  private long initialServiceVersion;
  /**
   * The all-hosts test uses this spec's template name to read the value written by the
   * enable_alerts batch, and the all-hosts diff must show its display name.
   */
  private BooleanParamSpec hostAlertPS;

  @Before
  public void setupTest() {
    chc = new ConfigHistoryController();
    chc.initialize(emf, sdp, cp);

    // This batch creates a service, a host and a host config and sets SCM settings, so
    // SETUP_MESSAGE turns up in all three histories checked in testConfigViews. RED here is what
    // the SCM revert restores.
    TestUtils.interpretCli(sdp, SETUP_MESSAGE, Lists.newArrayList(
            "createservice myHDFS HDFS",
            "createrole dn myHDFS air DATANODE",
            "createhost foo foo 203.0.113.1 /default",
            "createhostconfig rm_enabled true foo",
            "setsettings custom_header_color RED"));
    TestUtils.interpretCli(sdp, SERVICE_MESSAGE_1, Lists.newArrayList(
            "createconfig dfs_block_size 1234 myHDFS"));
    hostAlertPS = MonitoringParams.createAlertOnFailedHealthChecks(
        MonitoringTypes.HOST_SUBJECT_TYPE);
    // The supergroup is set twice in separate batches, so the earlier of the two revisions has a
    // later change to the same parameter.
    TestUtils.interpretCli(sdp, SERVICE_MESSAGE_2, Lists.newArrayList(
            "createconfig dfs_permissions_supergroup firstgroup myHDFS"));
    TestUtils.interpretCli(sdp, SERVICE_MESSAGE_3, Lists.newArrayList(
            "createconfig dfs_permissions_supergroup secondgroup myHDFS"));
    TestUtils.interpretCli(sdp, ALL_HOSTS_MESSAGE, Lists.newArrayList(
        "createhostconfig enable_alerts true"));
    TestUtils.interpretCli(sdp, SCM_MESSAGE, Lists.newArrayList(
        "setsettings custom_header_color GREEN"));

    // Grab info necessary for the tests using transient state
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRevisionDao dao = cmfEM.getRevisionDao();
      DbService s = cmfEM.findServiceByName("myHDFS");
      serviceId = s.getId();

      // The expected revert results rely on newest-first order: index 0 is the secondgroup batch,
      // 1 the firstgroup batch and 2 the block-size batch.
      List<DbRevisionDao.RevisionDetail> revs = dao.getRevisions(s, -1L, -1L);
      revertableServiceRevisionId = revs.get(2).getRev().getId();
      unrevertableServiceRevisionId = revs.get(1).getRev().getId();
      currentServiceRevisionId = revs.get(0).getRev().getId();
      // Read after every service batch, so it reflects the service's latest state.
      initialServiceVersion = s.getOptimisticLockVersion();

      DbConfigContainer c = cmfEM.findConfigContainerByType(Enums.ConfigContainerType.ALL_HOSTS);
      currentAllHostsRevisionId = dao.getCurrentRevision(c).getRev().getId();

      DbConfigContainer scmcc =
          cmfEM.findConfigContainerByType(Enums.ConfigContainerType.SCM);
      currentScmRevisionId = dao.getCurrentRevision(scmcc).getRev().getId();
    } finally {
      // Only the plain ids and the version are kept past this close.
      cmfEM.close();
    }
  }

  @After
  public void teardown() {
    cleanDatabase();
  }

  @Test
  public void testConfigViews() {
    HttpSession session = new MockHttpSession();

    String str = renderToString(chc.configRevisionsForService(session, serviceId));
    assertTrue(str.contains("myHDFS"));

    str = renderToString(chc.configRevisionsForAllHosts(session));
    assertTrue(str.contains("ConfigRevisionsPage"));

    str = renderToString(chc.configRevisionsForScm(session));
    assertTrue(str.contains("ConfigRevisionsPage"));

    assertTrue(chc.configRevisionsDataForService(serviceId, -1L, -1L).stream()
        .anyMatch(info -> SETUP_MESSAGE.equals(info.getMessage())));
    assertTrue(chc.configRevisionsDataForAllHosts(-1L, -1L).stream()
            .anyMatch(info -> SETUP_MESSAGE.equals(info.getMessage())));
    assertTrue(chc.configRevisionsDataForScm(-1L, -1L).stream()
             .anyMatch(info -> SETUP_MESSAGE.equals(info.getMessage())));

    // The current service revision changed the supergroup, so its diff must name the superuser
    // group parameter. Likewise the all-hosts diff names the alert spec, and the SCM diff shows
    // GREEN.
    str = renderToString(chc.serviceConfigDiffView(serviceId, currentServiceRevisionId));
    assertTrue(str.contains(HdfsParams.HDFS_SUPERUSER_GROUP.getDisplayName()));

    str = renderToString(chc.allHostsConfigDiffView(currentAllHostsRevisionId));
    assertTrue(str.contains(hostAlertPS.getDisplayName()));

    str = renderToString(chc.scmConfigDiffView(currentScmRevisionId));
    assertTrue(str.contains("GREEN"));
  }

  @Test
  public void testRevertServiceRevision() {
    // Confirms the block size set by SERVICE_MESSAGE_1 before the revert.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService s = cmfEM.findServiceByName("myHDFS");
      assertEquals("1234",
          s.getServiceConfig(HdfsParams.HDFS_BLOCK_SIZE.getTemplateName()).getValueCoercingNull());
    } finally {
      cmfEM.close();
    }

    // Revert the revision that set the block size
    String str =
        chc.revertConfigRevisionForService(serviceId, revertableServiceRevisionId,
            initialServiceVersion).getData();
    // A successful service revert reports its text in getData, using the restart variant of the
    // reverted message.
    assertTrue(str.contains(I18n.t("message.configResponseMsg.revertedRestart")));

    // A fresh entity manager reads the stored result. The block-size config is gone because the
    // reverted revision created it.
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService s = cmfEM.findServiceByName("myHDFS");
      assertNull(s.getServiceConfig(HdfsParams.HDFS_BLOCK_SIZE.getTemplateName()));
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testRevertServiceRevisionUnrevertable() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService s = cmfEM.findServiceByName("myHDFS");
      assertEquals("1234",
          s.getServiceConfig(HdfsParams.HDFS_BLOCK_SIZE.getTemplateName()).getValueCoercingNull());
    } finally {
      cmfEM.close();
    }

    // Revert a revision whose value was changed again later, which conflicts
    String str =
        chc.revertConfigRevisionForService(serviceId, unrevertableServiceRevisionId,
            initialServiceVersion).getMessage();
    assertTrue(str.contains(I18n.t("message.configResponseMsg.conflict")));

    // Verify nothing changed after the failed revert.
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService s = cmfEM.findServiceByName("myHDFS");
      assertEquals("1234",
          s.getServiceConfig(HdfsParams.HDFS_BLOCK_SIZE.getTemplateName()).getValueCoercingNull());
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testRevertAllHostsRevision() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbConfigContainer cc =
          cmfEM.findConfigContainerByType(Enums.ConfigContainerType.ALL_HOSTS);
      assertEquals("true",
          cc.getConfigContainerConfig(hostAlertPS.getTemplateName()).getValueCoercingNull());
    } finally {
      cmfEM.close();
    }

    // Reverting the revision that created enable_alerts on the all-hosts container removes that
    // config, so the lookup returns null.
    String str = chc.revertConfigRevisionForAllHosts(currentAllHostsRevisionId).getData();
    assertTrue(str.contains(I18n.t("message.configResponseMsg.reverted")));

    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbConfigContainer cc =
          cmfEM.findConfigContainerByType(Enums.ConfigContainerType.ALL_HOSTS);
      assertNull(cc.getConfigContainerConfig(hostAlertPS.getTemplateName()));
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testRevertScmRevision() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbConfigContainer cc =
          cmfEM.findConfigContainerByType(Enums.ConfigContainerType.SCM);
      assertEquals("GREEN",
          cc.getConfigContainerConfig("custom_header_color").getValue());
    } finally {
      cmfEM.close();
    }

    // Reverting the GREEN revision brings back the RED value set in setup, not an empty value,
    // because the header color already existed before that revision.
    String str = chc.revertConfigRevisionForScm(currentScmRevisionId).getData();
    assertTrue(str.contains(I18n.t("message.configResponseMsg.reverted")));

    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbConfigContainer cc =
          cmfEM.findConfigContainerByType(Enums.ConfigContainerType.SCM);
      assertEquals("RED",
          cc.getConfigContainerConfig("custom_header_color").getValue());
    } finally {
      cmfEM.close();
    }
  }
}
