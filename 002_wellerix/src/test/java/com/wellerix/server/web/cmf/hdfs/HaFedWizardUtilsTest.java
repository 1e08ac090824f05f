/*
 * Exercises HaFedWizardUtils against a small HDFS cluster built from CLI scripts run through
 * TestUtils.interpretCli. The setup method creates two hosts, a cluster, service hdfs1 and
 * namenode nn1 assigned nameservice ns1, and the teardown wipes the database so each test starts
 * from that state. Each test adds any hosts, roles, services or configs it needs, then opens a
 * transaction, looks entities up by name through CmfEntityManager and gets the HdfsServiceHandler
 * from shr. Together they cover nameservice naming, auto-config validation, suggested directory
 * configs, ZooKeeper choice for automatic failover and which Hue services need reconfiguring.
 */
package com.wellerix.server.web.cmf.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Uses sdp, shr, cleanDatabase and the runInTransaction and runInRollbackTransaction helpers
 * inherited from BaseTest.
 */
public class HaFedWizardUtilsTest extends BaseTest {

  @Before
  public void createService() {
    // The script order matters: hosts and the cluster must exist before the service, the service
    // before role nn1, and nn1 before the config that sets its nameservice to ns1.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster 5",
        "createservice hdfs1 HDFS cluster",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn1"));
  }

  @After
  public void delete() {
    // Clearing everything after each test lets the next test's setup and its own CLI lines create
    // hosts, roles and services such as baz, nn2 or zk1 again under the same names.
    cleanDatabase();
  }

  @Test
  public void testGetDisableHANameserviceOneNS() {
    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        HdfsServiceHandler hdfsSH = (HdfsServiceHandler)shr.get(hdfs);
        DbRole ann = cmfEM.findRoleByName("nn1");

        // With ns1 as the only nameservice, the expected result is the empty string.
        assertEquals("", HaFedWizardUtils.getDisableHANameservice(hdfsSH, ann));
      }});
    }

  @Test
  public void testGetDisableHANameserviceManyNS() {
    // add another nameservice ns2
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost baz baz 1.1.1.3 /default",
        "createrole nn2 hdfs1 baz NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn2"));
    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        HdfsServiceHandler hdfsSH = (HdfsServiceHandler)shr.get(hdfs);

        // Once a second nameservice exists, each namenode yields its own nameservice: ns1 for nn1
        // and ns2 for nn2.
        assertEquals("ns1", HaFedWizardUtils.getDisableHANameservice(hdfsSH, cmfEM.findRoleByName("nn1")));
        assertEquals("ns2", HaFedWizardUtils.getDisableHANameservice(hdfsSH, cmfEM.findRoleByName("nn2")));
      }});
    }

  @Test
  public void testValidateAutoConfig() {
    // add another nameservice ns2
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost baz baz 1.1.1.3 /default",
        "createrole nn2 hdfs1 baz NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn2"));
    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        DbRole nn1 = cmfEM.findRoleByName("nn1");
        ParamSpec<?> ps = HdfsParams.DFS_NAME_DIR_LIST;
        HdfsServiceHandler hdfsSH = (HdfsServiceHandler)shr.get(hdfs);
        AutoConfig ac = AutoConfig.createRoleConfig(nn1, ps, "notnull", "/blah");

        // validateAutoConfig returns a collection of error messages, and an empty one means the
        // value passed; a non-empty directory list is accepted.
        assertTrue(HaFedWizardUtils.validateAutoConfig(shr, hdfsSH, ac).isEmpty());

        // The expected text combines the parameter's display name with the host id of nn1, so it
        // matches whatever host the role is on.
        String msg = "Value of " + ps.getDisplayName() + " of role on " + nn1.getHost().getHostId() + " cannot be empty";
        ac.setNewValue(null);
        assertTrue(HaFedWizardUtils.validateAutoConfig(shr, hdfsSH, ac).contains(msg));
        // An empty string is rejected with the same message as null.
        ac.setNewValue("");
        assertTrue(HaFedWizardUtils.validateAutoConfig(shr, hdfsSH, ac).contains(msg));

        ac = AutoConfig.createRoleConfig(nn1, HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR, "notnull", "/blah");
        // The shared edits directory accepts the same non-empty path without errors.
        assertTrue(HaFedWizardUtils.validateAutoConfig(shr, hdfsSH, ac).isEmpty());

        // check nameservice
        ps = HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE;
        ac = AutoConfig.createRoleConfig(nn1, ps, "notnull", "nsNew");
        // A nameservice name used by no namenode is accepted.
        assertTrue(HaFedWizardUtils.validateAutoConfig(shr, hdfsSH, ac).isEmpty());

        // ns that is already used by this nn
        ac.setNewValue("ns1");
        // Keeping the nameservice nn1 already has does not count as a clash with itself.
        assertTrue(HaFedWizardUtils.validateAutoConfig(shr, hdfsSH, ac).isEmpty());

        msg = "Nameservice ns2 already exists";
        ac.setNewValue("ns2");
        // ns2 belongs to nn2, so assigning it to nn1 is reported as a duplicate.
        assertTrue(HaFedWizardUtils.validateAutoConfig(shr, hdfsSH, ac).contains(msg));

        msg = "Value of " + ps.getDisplayName() + " should match [a-zA-Z0-9-]+";
        ac.setNewValue("ns:1");
        // The colon falls outside the allowed character class [a-zA-Z0-9-]+, so the pattern error
        // is returned.
        assertTrue(HaFedWizardUtils.validateAutoConfig(shr, hdfsSH, ac).contains(msg));
      }});
    }

  @Test
  public void testGetAnnConfigsEmptyTextbox() {
    // no roletype reconfigs should return (two) empty values

    runInTransaction(new RunnableWithCmfEM() {
      // Without any NAMENODE role-type configs, every suggested value comes back as an empty
      // string.
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        HdfsServiceHandler hdfsSH = (HdfsServiceHandler)shr.get(hdfs);
        DbRole nn = cmfEM.findRoleByName("nn1");

        // Assert that the "generate roletype reconfigs" check box honors the user's
        // latest choice, otherwise uses "true".

        // Not HA
        Map<String, String> recos =
          HaFedWizardUtils.getAnnConfigs(hdfsSH, hdfs, nn, true /* generateReconfigs */, false /* HA */);
        assertNotNull(recos);
        // Non-HA with generateReconfigs true gives two keys: the name directory list and the
        // shared edits directory.
        assertEquals(2, recos.size());
        assertEquals("", recos.get(HdfsParams.DFS_NAME_DIR_LIST.getTemplateName()));
        assertEquals("", recos.get(HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR.getTemplateName()));

        recos = HaFedWizardUtils.getAnnConfigs(hdfsSH, hdfs, nn, true /* generateReconfigs */, true /* HA */);
        assertNotNull(recos);
        // In HA mode the shared edits directory key is left out, so only the name directory list
        // remains.
        assertEquals(1, recos.size());
        assertEquals("", recos.get(HdfsParams.DFS_NAME_DIR_LIST.getTemplateName()));

        recos = HaFedWizardUtils.getAnnConfigs(hdfsSH, hdfs, nn, false /* generateReconfigs */, false /* HA */);
        assertNotNull(recos);
        // Turning generateReconfigs off also leaves only the name directory list.
        assertEquals(1, recos.size());
        assertEquals("", recos.get(HdfsParams.DFS_NAME_DIR_LIST.getTemplateName()));

        recos = HaFedWizardUtils.getAnnConfigs(hdfsSH, hdfs, nn, true /* generateReconfigs */, false /* HA */);
        assertNotNull(recos);
        // Passing true again brings the second key back, so an earlier false call does not carry
        // over into later results.
        assertEquals(2, recos.size());
        assertEquals("", recos.get(HdfsParams.DFS_NAME_DIR_LIST.getTemplateName()));
        assertEquals("", recos.get(HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR.getTemplateName()));
      }});
    }

  @Test
  public void testGetAnnConfigsRoletypeReco() {
    // Both values are set at the NAMENODE role-type level of hdfs1, not on nn1 itself, so they
    // reach nn1 as role-type values.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_name_dir_list /dfs/nn1,/dfs/nn2,/dfs/nn3 hdfs1 NAMENODE",
        "createconfig dfs_namenode_shared_edits_dir /dfs/s1 hdfs1 NAMENODE"));

    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        HdfsServiceHandler hdfsSH = (HdfsServiceHandler)shr.get(hdfs);
        DbRole nn = cmfEM.findRoleByName("nn1");

        // Not HA
        Map<String, String> recos =
          HaFedWizardUtils.getAnnConfigs(hdfsSH, hdfs, nn, true /* generateReconfigs */, false /* HA */);
        assertNotNull(recos);
        assertEquals(2, recos.size());
        // The role-type value is returned verbatim, comma-separated list included, in the same
        // cases that returned empty strings before.
        assertEquals("/dfs/nn1,/dfs/nn2,/dfs/nn3", recos.get(HdfsParams.DFS_NAME_DIR_LIST.getTemplateName()));
        assertEquals("/dfs/s1", recos.get(HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR.getTemplateName()));

        recos = HaFedWizardUtils.getAnnConfigs(hdfsSH, hdfs, nn, true /* generateReconfigs */, true /* HA */);
        assertNotNull(recos);
        assertEquals(1, recos.size());
        // HA mode still drops the shared edits key even when a value for it is configured.
        assertEquals("/dfs/nn1,/dfs/nn2,/dfs/nn3", recos.get(HdfsParams.DFS_NAME_DIR_LIST.getTemplateName()));

        recos = HaFedWizardUtils.getAnnConfigs(hdfsSH, hdfs, nn, false /* generateReconfigs */, false /* HA */);
        assertNotNull(recos);
        assertEquals(1, recos.size());
        assertEquals("/dfs/nn1,/dfs/nn2,/dfs/nn3", recos.get(HdfsParams.DFS_NAME_DIR_LIST.getTemplateName()));

        recos = HaFedWizardUtils.getAnnConfigs(hdfsSH, hdfs, nn, true /* generateReconfigs */, false /* HA */);
        assertNotNull(recos);
        assertEquals(2, recos.size());
        assertEquals("/dfs/nn1,/dfs/nn2,/dfs/nn3", recos.get(HdfsParams.DFS_NAME_DIR_LIST.getTemplateName()));
        assertEquals("/dfs/s1", recos.get(HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR.getTemplateName()));
      }});
    }

  @Test
  public void testGetSNNConfigsEmptyTextbox() {
    // snn1 sits on host bar and has no checkpoint directory configured at any level.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole snn1 hdfs1 bar SECONDARYNAMENODE"));

    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        DbRole snn = cmfEM.findRoleByName("snn1");
        HdfsServiceHandler hdfsSH = (HdfsServiceHandler)shr.get(hdfs);

        Map<String, String> recos = HaFedWizardUtils.getSNNConfigs(hdfsSH, hdfs, snn);
        assertNotNull(recos);
        assertEquals(1, recos.size());
        // getSNNConfigs returns a single key, the checkpoint directory list, empty here.
        assertEquals("", recos.get(HdfsParams.FS_CHECKPOINT_DIR_LIST.getTemplateName()));
      }});
    }

  @Test
  public void testGetSNNConfigsRoletypeReco() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createrole snn1 hdfs1 bar SECONDARYNAMENODE",
        "createconfig fs_checkpoint_dir_list /dfs/snn1,/dfs/snn2 hdfs1 SECONDARYNAMENODE"));

    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        DbRole snn = cmfEM.findRoleByName("snn1");
        HdfsServiceHandler hdfsSH = (HdfsServiceHandler)shr.get(hdfs);

        Map<String, String> recos = HaFedWizardUtils.getSNNConfigs(hdfsSH, hdfs, snn);
        assertNotNull(recos);
        assertEquals(1, recos.size());
        // The comma-separated role-type value is returned unchanged.
        assertEquals("/dfs/snn1,/dfs/snn2", recos.get(HdfsParams.FS_CHECKPOINT_DIR_LIST.getTemplateName()));
      }});
    }

  @Test
  public void testGetNameservice() {
    // add a second namenode without a nameservice
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost baz baz 1.1.1.3 /default",
        "createrole nn2 hdfs1 baz NAMENODE"));

    // The lookups run inside runInRollbackTransaction.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        HdfsServiceHandler hdfsSH = (HdfsServiceHandler)shr.get(hdfs);
        DbRole namenode = cmfEM.findRoleByName("nn1");

        // nn1 already is ns1
        assertEquals("ns1", HaFedWizardUtils.generateNameservice(hdfsSH, namenode));
        // 2nd namenode gets new ns
        namenode = cmfEM.findRoleByName("nn2");
        // nn2 has no nameservice, so a name of the form nameserviceN is generated; with ns1
        // already taken by nn1 the result is nameservice2.
        assertEquals("nameservice2", HaFedWizardUtils.generateNameservice(hdfsSH, namenode));
        // HDFS service name is not used
        assertEquals("nameservice2", HaFedWizardUtils.generateNameservice(hdfsSH, hdfs));
      }});
  }

  @Test
  public void testGetNameserviceAvoidDuplicates() {
    // nn1 already takes the name nameservice2
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost baz baz 1.1.1.3 /default",
        "createrole nn2 hdfs1 baz NAMENODE",
        "createconfig dfs_federation_namenode_nameservice nameservice2 hdfs1 nn1"));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        HdfsServiceHandler hdfsSH = (HdfsServiceHandler)shr.get(hdfs);
        DbRole namenode = cmfEM.findRoleByName("nn1");

        // nn1 already is nameservice2
        assertEquals("nameservice2", HaFedWizardUtils.generateNameservice(hdfsSH, namenode));
        // 2nd namenode gets new ns
        namenode = cmfEM.findRoleByName("nn2");
        // Because nn1 already holds nameservice2, generation moves on to nameservice3, so no two
        // namenodes share a name.
        assertEquals("nameservice3", HaFedWizardUtils.generateNameservice(hdfsSH, namenode));
        // HDFS service name is not used
        assertEquals("nameservice3", HaFedWizardUtils.generateNameservice(hdfsSH, hdfs));
      }});
  }

  @Test
  public void testGetZooKeeperForAutoFailoverNoZk() {
    // The cluster has no ZooKeeper service at this point.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");

        // null and "none" both mean no name was chosen and give noZKAvailable; naming an absent
        // service gives invalidZkName with that name in the message.
        testZkNotAvailable(cmfEM, hdfs, null,
            I18n.t("message.command.service.hdfs.ha.noZKAvailable"));
        testZkNotAvailable(cmfEM, hdfs, "none",
          I18n.t("message.command.service.hdfs.ha.noZKAvailable"));
        testZkNotAvailable(cmfEM, hdfs, "zk1",
            I18n.t("message.command.service.hdfs.ha.invalidZkName", "zk1"));
      }});
  }

  /**
   * Passes only if the lookup throws IllegalStateException whose message equals failureMessage.
   */
  private void testZkNotAvailable(CmfEntityManager cmfEM, DbService hdfs, String zkName,
      String failureMessage) {
    try {
      HaFedWizardUtils.getZooKeeperForAutoFailover(cmfEM, hdfs.getCluster(), zkName);
      // fail() throws an AssertionError, which is an Error and not an Exception, so neither catch
      // below swallows it and the test fails when nothing was thrown.
      fail();
    } catch (IllegalStateException e) {
      assertEquals(failureMessage, e.getMessage());
    } catch (Exception e) {
      // Any exception type other than IllegalStateException also fails the test.
      fail();
    }
  }

  @Test
  public void testGetZooKeeperForAutoFailover() {
    TestUtils.interpretCli(sdp, Lists.newArrayList("createservice zk1 ZOOKEEPER cluster"));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");

        DbService zk = cmfEM.findServiceByName("zk1");
        // With exactly one ZooKeeper service in the cluster, null, "none" and its actual name zk1
        // all resolve to that service.
        assertEquals(zk, HaFedWizardUtils.getZooKeeperForAutoFailover(cmfEM, hdfs.getCluster(), null));
        assertEquals(zk, HaFedWizardUtils.getZooKeeperForAutoFailover(cmfEM, hdfs.getCluster(), "none"));
        assertEquals(zk, HaFedWizardUtils.getZooKeeperForAutoFailover(cmfEM, hdfs.getCluster(), "zk1"));
      }});
  }

  @Test
  public void testIsZooKeeperUsableForAutomaticFailover() {
    // Create one ZK
    TestUtils.interpretCli(sdp, Lists.newArrayList("createservice zk1 ZOOKEEPER cluster"));

    runInTransaction(true, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService zk = cmfEM.findServiceByName("zk1");

        // A ZooKeeper service with no server roles is expected to be rejected.
        testZkNotSuitable(zk, false);
      }});

    // Still no usable ZK - no running servers
    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole server1 zk1 foo SERVER"));

    runInTransaction(true, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService zk = cmfEM.findServiceByName("zk1");

        // A server role that exists but is not started still does not make the service suitable.
        testZkNotSuitable(zk, false);

        TestUtils.startRole(cmfEM, "server1");

        // After server1 is started in the same transaction, the check must pass without throwing.
        testZkNotSuitable(zk, true);
      }});

    // Now two extra servers
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createrole server2 zk1 foo SERVER",
        "createrole server3 zk1 foo SERVER"));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService zk = cmfEM.findServiceByName("zk1");
        // Two more server roles, never started, keep the service suitable.
        testZkNotSuitable(zk, true);
      }});
  }

  /**
   * With suitable false, the thrown IllegalStateException must carry the noZKServerAvailable
   * message for this service's name; with suitable true, any IllegalStateException fails the test.
   */
  private void testZkNotSuitable(DbService zk, boolean suitable) {
    try {
      HaFedWizardUtils.checkZooKeeperSuitablilityForAutomaticFailover(zk);
    } catch (IllegalStateException e) {
      if (!suitable) {
        assertEquals(I18n.t("message.command.service.hdfs.ha.noZKServerAvailable", zk.getName()),
            e.getMessage());
      } else {
        fail();
      }
    } catch (Exception e) {
      fail();
    }
  }

  @Test
  public void testGetHueServicesForReconfiguration() {
    // With only hdfs1 and no Hue services, the expected list is empty.
    testHueServicesForReconfiguration(ImmutableList.<String>of());

    // Each Hue service reaches hdfs1 only indirectly, through Oozie and Hive, which both depend on
    // mr1, which uses hdfs1; WebHDFS is enabled on hdfs1 first.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        // Enable hdfs1 webhdfs
        "createconfig dfs_webhdfs_enabled true hdfs1",
        // Set up MapReduce, Oozie, Hive and Hue
        "createservice mr1 MAPREDUCE cluster",
        "createconfig hdfs_service hdfs1 mr1",
        "createservice oozie1 OOZIE cluster",
        "createconfig mapreduce_yarn_service mr1 oozie1",
        "createservice hive1 HIVE cluster",
        "createconfig mapreduce_yarn_service mr1 hive1",
        "createservice hue1 HUE cluster",
        "createservice hue2 HUE cluster",
        "createconfig oozie_service oozie1 hue1",
        "createconfig oozie_service oozie1 hue2",
        "createconfig hive_service hive1 hue1",
        "createconfig hms_service hive1 hue1",
        "createconfig hive_service hive1 hue2",
        "createconfig hms_service hive1 hue2"));
    // Both Hue services depend on hdfs1 through that chain and so both are listed.
    testHueServicesForReconfiguration(ImmutableList.<String>of("hue1", "hue2"));

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        // Add an HttpFS role with no WebHDFS consumers. Both Hue services
        // still get reconfigured.
        "createrole httpfs1 hdfs1 hfs HTTPFS"));
    // An HttpFS role that no Hue service points at does not change the list.
    testHueServicesForReconfiguration(ImmutableList.<String>of("hue1", "hue2"));

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        // Point hue1 at the HttpFS role. Only hue2 still needs reconfiguring.
        "createconfig hue_webhdfs httpfs1 hue1"));
    // Once hue1 points at httpfs1 it drops out of the list, while hue2 still relies on hdfs1
    // directly.
    testHueServicesForReconfiguration(ImmutableList.<String>of("hue2"));

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_webhdfs_enabled false hdfs1"));
    // With WebHDFS disabled on hdfs1, no Hue service is listed, hue2 included.
    testHueServicesForReconfiguration(ImmutableList.<String>of());
  }

  /**
   * Checks that getHueServicesForReconfiguration returns exactly the expected names, in any order.
   */
  private void testHueServicesForReconfiguration(final List<String> hueServiceNames) {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        HdfsServiceHandler hdfsSH = (HdfsServiceHandler)shr.get(hdfs);
        List<String> hueServices =
            HaFedWizardUtils.getHueServicesForReconfiguration(cmfEM, shr, hdfsSH, hdfs);
        // Equal sizes plus a containment check for each distinct expected name make this an
        // order-free set comparison.
        assertEquals(hueServiceNames.size(), hueServices.size());
        for (String hueServiceName : hueServiceNames) {
          assertTrue(hueServices.contains(hueServiceName));
        }
      }
    });
  }
}
