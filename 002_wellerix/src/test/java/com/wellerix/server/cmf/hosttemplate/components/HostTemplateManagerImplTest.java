/*
 * Tests the host template manager: creating, renaming and removing templates, adding and removing
 * role config groups, applying a template to hosts, and deriving templates from a cluster's
 * existing hosts. Most tests build a fixture with createHostTemplateCluster, call the manager
 * inside runInTransaction, and then check each host's roles and their groups. Failure tests arm
 * the ExpectedException rule before any setup, so they pass only if an IllegalArgumentException is
 * thrown whose message contains the given localized text. testCreateHostTemplates does not use the
 * database. It runs on a Mockito spy of HostTemplateManagerImpl whose create and add calls are
 * stubbed, and it checks only which calls were made. cleanDatabase runs after each test.
 */
package com.wellerix.server.cmf.hosttemplate.components;

import com.wellerix.cmf.event.publish.NullPublishClientFactory;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.hosttemplate.HostTemplateManager;
import com.wellerix.server.web.cmf.hosttemplates.HostTemplateUtils;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatcher;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class HostTemplateManagerImplTest extends BaseTest {
  /**
   * Host names placed by createHostTemplateCluster. Each constant is named for the state that host
   * is given there, and a test picks the host whose state it needs.
   */
  private static final String HOST_WITH_ONE_DN = "h2";
  private static final List<String> USED_HOSTS_DIFFERENT_SERVICE = ImmutableList.of("h3", "h4");
  private static final List<String> FREE_HOSTS_CDH_NEWVERSION = ImmutableList.of("h5", "h6");
  private static final String FREE_HOST_CDH_OLDESTVERSION = "h7";
  private static final String FREE_HOST_NO_HEARTBEAT = "h8";
  private static final String FREE_HOST_UNKNOWN_CDH_VERSION = "h9";
  private static final String USED_HOST_CLUSTER2 = "h0";

  /**
   * Hosts whose version createHostTemplateCluster sets to HostCDHVersion.CDH5 in one loop. h7, h8
   * and h9 are left out so that each can be given, or denied, a version of its own.
   */
  private static final List<String> CLUSTER_HOSTS = Lists.newArrayList();
  static {
    CLUSTER_HOSTS.addAll(USED_HOSTS_DIFFERENT_SERVICE);
    CLUSTER_HOSTS.addAll(FREE_HOSTS_CDH_NEWVERSION);
    CLUSTER_HOSTS.add(HOST_WITH_ONE_DN);
    CLUSTER_HOSTS.add(USED_HOST_CLUSTER2);
  }
  /**
   * Service names as given in the createservice commands. MR names the YARN service, and HBASE
   * names the HBASE service that owns the template's group, not hbase2.
   */
  private static final String HDFS = "hdfs1";
  private static final String HBASE = "hbase1";
  private static final String MR = "yarn1";
  private static final String BALANCER = "BALANCER";
  private static final String DATANODE = "DATANODE";
  private static final String REGIONSERVER = "REGIONSERVER";
  private static final String NODEMANAGER = "NODEMANAGER";
  /**
   * Names of the groups created in setup and added to TEST_HOST_TEMPLATE. The apply tests expect
   * each role the template creates to land in one of these rather than in a base group.
   */
  private static final String DATANODE_RCG = "datanode-rcg";
  private static final String REGIONSERVER_RCG = "regionserver-rcg";
  private static final String NODEMANAGER_RCG = "nodemanager-rcg";
  private static final String TEST_HOST_TEMPLATE = "test-template";

  /**
   * Runs cleanDatabase after each test, since the tests reuse the same cluster, host, service and
   * template names in their setup.
   */
  @After
  public void delete() {
    cleanDatabase();
  }

  /**
   * Builds cluster1 and cluster2 from CLI commands, both at cdhVersion. Then, in one transaction,
   * it creates three named groups in HDFS, HBASE and MR and a template on cluster1 that holds all
   * three. Before a test runs, only the roles made by createrole exist: nn1, b1, dn1, rm1 and nm1
   * on h1, dn2 on h2, rs1 and rs2 in hbase2, and dn1_c2 on h0 in cluster2. Hosts h5 to h9 start
   * without roles.
   */
  private void createHostTemplateCluster(final long cdhVersion) {
    // h1 holds HDFS and YARN roles of cluster1
    // h2 has a single HDFS[DATANODE]
    // h3,h4 hold REGIONSERVER roles of a second HBASE service (hbase2)
    // h0 belongs to cluster2
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createcluster " + "cluster1" + " " + cdhVersion,
            "createhost h1 h1 1.1.1.1 /default", "createhost h2 h2 2.2.2.2 /default",
            "createhost h5 h5 5.5.5.5 /default",
            "createhost h6 h6 6.6.6.6 /default", "createhost h7 h7 7.7.7.7 /default",
            "createhost h8 h8 8.8.8.8 /default",
            "createhost h9 h9 9.9.9.9 /default",
            "createservice " + HDFS + " HDFS " + "cluster1",
            "createservice " + HBASE + " HBASE " + "cluster1",
            "createservice hbase2 HBASE " + "cluster1",
            "createservice " + MR + " YARN " + "cluster1",
            "createconfig hdfs_service " + HDFS + " " + MR, "createrole nn1 " + HDFS + " h1 NAMENODE",
            "createrole b1 " + HDFS + " h1 " + BALANCER, "createrole dn1 " + HDFS + " h1 " + DATANODE,
            "createrole dn2 " + HDFS + " h2 " + DATANODE,
            "createrole rs1 hbase2 h3 REGIONSERVER",
            "createrole rs2 hbase2 h4 REGIONSERVER",
            "createrole rm1 " + MR + " h1 NODEMANAGER",
            "createrole nm1 " + MR + " h1 NODEMANAGER",
            "createcluster " + "cluster2" + " " + cdhVersion,
            "createhost " + USED_HOST_CLUSTER2 + " h0 0.0.0.0 /default",
            "createservice hdfs1_c2 HDFS " + "cluster2",
            "createrole dn1_c2 hdfs1_c2 h0 DATANODE"));

    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName("cluster1");

        om.beginConfigWork(cmfEM, "setting up groups and templates for test");
        om.createRoleConfigGroup(cmfEM, HDFS, DATANODE, DATANODE_RCG, null);
        om.createRoleConfigGroup(cmfEM, HBASE, REGIONSERVER, REGIONSERVER_RCG, null);
        om.createRoleConfigGroup(cmfEM, MR, NODEMANAGER, NODEMANAGER_RCG, null);

        // The template is created by cluster id and filled through the overload that takes group
        // names. The delete tests use the overloads that take entity objects instead.
        hostTemplateManager.createHostTemplate(cmfEM, TEST_HOST_TEMPLATE, cluster.getId());
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM, TEST_HOST_TEMPLATE, "datanode-rcg");
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM, TEST_HOST_TEMPLATE, "regionserver-rcg");
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM, TEST_HOST_TEMPLATE, "nodemanager-rcg");

        for (DbHost host : cmfEM.findHostsByHostNames(CLUSTER_HOSTS)) {
          TestUtils.setHostCDHVersion(host, Enums.HostCDHVersion.CDH5);
        }
        // h7 gets CDH5 like the listed hosts and h9 gets UNKNOWN, while h1 and h8 get no version
        // here. The version tests rely on h7 and h9, and the heartbeat test relies on h8.
        TestUtils.setHostCDHVersion(cmfEM.findHostByHostName(FREE_HOST_CDH_OLDESTVERSION), Enums.HostCDHVersion.CDH5);
        TestUtils.setHostCDHVersion(cmfEM.findHostByHostName(FREE_HOST_UNKNOWN_CDH_VERSION), Enums.HostCDHVersion.UNKNOWN);
      }
    });
  }

  /**
   * Takes one template through its whole life on a minimal cluster: create it empty, add a group,
   * rename it, remove the group, and delete it. Each step is flushed and checked before the next
   * step depends on it.
   */
  @Test
  public void testHostTemplates() {
    // Setup
    final String clusterName = "cluster1";
    final String serviceName = "hdfs1";
    final String roleType = "DATANODE";
    final String role1Name = "dn1";
    final String role2Name = "dn2";
    final String rcgName = "test-datanode-group";
    final String templateName1 = "template1";
    final String templateName2 = "template2";

    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createhost h1 h1 1.1.1.1 /default",
            "createhost h2 h1 1.1.1.2 /default", String.format("createcluster %s %d", clusterName,
                5L),
            String.format("createservice %s HDFS %s", serviceName, clusterName), String.format(
                "createrole %s %s h1 %s", role1Name, serviceName, roleType), String.format(
                "createrole %s %s h2 %s", role2Name, serviceName, roleType)));

    // Create an RCG for the role so that we can test removing RCG from a hosttemplate
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole dn1Role = cmfEM.findRoleByName(role1Name);
        om.beginConfigWork(cmfEM, "Setup RCG for test");
        om.createRoleConfigGroup(cmfEM, serviceName, roleType, rcgName, null);
        List<DbRole> dn1RoleL = Lists.newArrayList(dn1Role);
        // Only dn1 is moved into the new group, so the group has a member while dn2 stays in the
        // base DATANODE group.
        om.changeRoleConfigGroup(cmfEM, dn1RoleL, rcgName);
      }
    });

    // Runs after the first transaction has finished, so the group it created is in place for
    // lookup by name.
    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        // Add group
        long clusterId = cmfEM.findClusterByName(clusterName).getId();
        hostTemplateManager.createHostTemplate(cmfEM, templateName1, clusterId); // create empty
                                                                                // hosttemplate
        cmfEM.flush();
        DbHostTemplate ht = cmfEM.findHostTemplate(templateName1);
        Assert.assertNotNull(ht);
        Assert.assertEquals(clusterName, ht.getCluster().getName());

        // Add RCG
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM, templateName1, rcgName);
        cmfEM.flush();
        // ht is the object looked up before the add, so this checks that the add changed that same
        // instance's group set.
        Assert.assertEquals(1, ht.getRoleConfigGroups().size());
        DbRoleConfigGroup rcg = Iterables.getOnlyElement(ht.getRoleConfigGroups());
        Assert.assertEquals(rcgName, rcg.getName());
        Assert.assertEquals(roleType, rcg.getRoleType());

        // Rename the host template
        hostTemplateManager.renameHostTemplate(cmfEM, ht, templateName2);
        cmfEM.flush();
        DbHostTemplate renamedHostTemplate = cmfEM.findHostTemplate(templateName2);
        Assert.assertNotNull(renamedHostTemplate);
        // Equal ids show that the rename changed the existing template instead of creating a new
        // one under the new name.
        Assert.assertEquals(renamedHostTemplate.getId(), ht.getId());

        // Remove RCG
        hostTemplateManager.removeRoleConfigGroupFromHostTemplate(cmfEM, templateName2, rcgName);
        cmfEM.flush();
        // The removal is checked through ht, which is still the same instance after the rename.
        Assert.assertTrue(ht.getRoleConfigGroups().isEmpty());

        // Delete HostTemplate
        hostTemplateManager.removeHostTemplate(cmfEM, templateName2);
        cmfEM.flush();
        // A null lookup after the flush confirms that no template is found under the name any
        // more.
        ht = cmfEM.findHostTemplate(templateName2);
        Assert.assertNull(ht);
      }
    });
  }

  // Adds the balancer's base group to the test host template
  public void testNonSlaveGroupInHostTemplate() {
    createHostTemplateCluster(5L);

    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName(HDFS);
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM,
            TEST_HOST_TEMPLATE, hdfs.getBaseRoleConfigGroup(
                BALANCER).getName());
      }
    });
  }

  /**
   * Starts as none, so tests that do not arm it must finish without an exception. Armed tests need
   * an exception of the given type whose message contains the given text.
   */
  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  @Test
  public void testApplyHostTemplateFailsOnHostsWithRolesInDifferentCluster() {
    // h0 carries dn1_c2 in cluster2, while the template belongs to cluster1.
    expectedException.expect(IllegalArgumentException.class);
    expectedException.expectMessage(I18n
        .t("message.applyHostTemplate.hostsWithRolesInDifferentCluster"));

    createHostTemplateCluster(5L);

    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {

        @SuppressWarnings("deprecation")
        List<Long> hostIds =
            getHostIdsFromHostnames(cmfEM, ImmutableList.of(USED_HOST_CLUSTER2));
        hostTemplateManager.applyHostTemplate(cmfEM, TEST_HOST_TEMPLATE, hostIds);
      }
    });
  }

  @Test
  public void testApplyHostTemplateFailsOnHostsWithRolesInDifferentService() {
    // h3 and h4 carry REGIONSERVER roles of hbase2, whereas the template's REGIONSERVER group
    // belongs to HBASE, a different service of the same type.
    expectedException.expect(IllegalArgumentException.class);
    expectedException.expectMessage(I18n
        .t("message.applyHostTemplate.hostsWithRolesInDifferentService"));

    createHostTemplateCluster(5L);

    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {

        @SuppressWarnings("deprecation")
        List<Long> hostIds =
            getHostIdsFromHostnames(cmfEM, USED_HOSTS_DIFFERENT_SERVICE);
        om.beginConfigWork(cmfEM, "Created roles by applying host template: " + TEST_HOST_TEMPLATE);
        hostTemplateManager.applyHostTemplate(cmfEM, TEST_HOST_TEMPLATE, hostIds);
      }
    });
  }

  @Test
  public void testApplyHostTemplateFailsOnUnknownTemplate() {
    expectedException.expect(IllegalArgumentException.class);
    // The expected message is formatted with the template name, so the manager must put the
    // missing name into the text.
    expectedException.expectMessage(I18n.t("message.applyHostTemplate.unknownHostTemplate",
        "non-existant-template"));

    createHostTemplateCluster(5L);

    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {

        @SuppressWarnings("deprecation")
        List<Long> hostIds =
            getHostIdsFromHostnames(cmfEM, FREE_HOSTS_CDH_NEWVERSION);
        hostTemplateManager.applyHostTemplate(cmfEM, "non-existant-template", hostIds);
      }
    });
  }

  @Test
  public void testApplyHostTemplateFailsWithNoHeartbeat() {
    expectedException.expect(IllegalArgumentException.class);
    // h8 is a created host that setup gives no version and no role. The test expects the
    // no-heartbeat message for it.
    expectedException.expectMessage(I18n.t("message.noHeartbeatFromHost"));

    createHostTemplateCluster(5L);

    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {

        @SuppressWarnings("deprecation")
        List<Long> hostIds =
            getHostIdsFromHostnames(cmfEM, ImmutableList.of(FREE_HOST_NO_HEARTBEAT));
        hostTemplateManager.applyHostTemplate(cmfEM, TEST_HOST_TEMPLATE, hostIds);
      }
    });
  }

  @Test
  public void testApplyHostTemplateFailsOnWrongCDHVersion() {
    expectedException.expect(IllegalArgumentException.class);
    // The clusters are built at version 6 while h7 is set to CDH5, so the expected message is
    // formatted with "6", the cluster's version.
    expectedException.expectMessage(I18n.t(
        "message.applyHostTemplate.onlyBeAppliedToHostsWithCDHVersion",
        String.valueOf(6L)));

    createHostTemplateCluster(6L);

    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {

        @SuppressWarnings("deprecation")
        List<Long> hostIds =
            getHostIdsFromHostnames(cmfEM, ImmutableList.of(FREE_HOST_CDH_OLDESTVERSION));
        hostTemplateManager.applyHostTemplate(cmfEM, TEST_HOST_TEMPLATE, hostIds);
      }
    });
  }

  @Test
  public void testApplyHostTemplateFailsOnUndefinedCDHVersion() {
    expectedException.expect(IllegalArgumentException.class);
    // h9 is set to UNKNOWN, and the message carries "5", the version the fixture clusters are
    // built with.
    expectedException.expectMessage(I18n.t("message.unknownCDHVersionOnHost",
        String.valueOf(5L)));

    createHostTemplateCluster(5L);

    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {

        @SuppressWarnings("deprecation")
        List<Long> hostIds =
            getHostIdsFromHostnames(cmfEM, ImmutableList.of(FREE_HOST_UNKNOWN_CDH_VERSION));
        hostTemplateManager.applyHostTemplate(cmfEM, TEST_HOST_TEMPLATE, hostIds);
      }
    });
  }

  @Test
  public void testApplyHostTemplate() {
    createHostTemplateCluster(5L);

    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        // Precondition: h5 and h6 begin with no roles, so every role found afterwards came from
        // the template.
        for (DbHost host : cmfEM.findHostsByHostNames(FREE_HOSTS_CDH_NEWVERSION)) {
          Assert.assertTrue(host.getRoles().isEmpty());
        }

        // Apply the hosttemplate
        @SuppressWarnings("deprecation")
        List<Long> hostIds =
            getHostIdsFromHostnames(cmfEM, FREE_HOSTS_CDH_NEWVERSION);
        om.beginConfigWork(cmfEM, "Created roles by applying host template: " + TEST_HOST_TEMPLATE);
        hostTemplateManager.applyHostTemplate(cmfEM, TEST_HOST_TEMPLATE, hostIds);

        // Assert roles have been added to the free hosts
        for (DbHost host : cmfEM.findHostsByHostNames(FREE_HOSTS_CDH_NEWVERSION)) {
          Set<DbRole> roles = host.getRoles();
          // Each host gets three roles, one for each group the fixture put in the template:
          // DATANODE, REGIONSERVER and NODEMANAGER. Each role is in the named group rather than
          // its service's base group.
          Assert.assertEquals(3, roles.size());
          assertRoleExistsInGroup(roles, DATANODE, "HDFS", DATANODE_RCG);
          assertRoleExistsInGroup(roles, REGIONSERVER, "HBASE", REGIONSERVER_RCG);
          assertRoleExistsInGroup(roles, NODEMANAGER, "YARN", NODEMANAGER_RCG);
        }
      }
    });
  }

  @Test
  public void testApplyHostTemplateWithExistingRoles() {
    createHostTemplateCluster(5L);

    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName(HDFS);
        DbHost host = cmfEM.findHostByHostName(HOST_WITH_ONE_DN);
        Set<DbRole> roles = host.getRoles();
        Assert.assertEquals(1, roles.size());
        // h2 starts with dn2 alone, in HDFS's base DATANODE group.
        assertRoleExistsInGroup(roles, DATANODE, "HDFS", hdfs.getBaseRoleConfigGroup(DATANODE).getName());

        // Apply the hosttemplate
        @SuppressWarnings("deprecation")
        List<Long> hostIds = getHostIdsFromHostnames(cmfEM, ImmutableList.of(HOST_WITH_ONE_DN));
        om.beginConfigWork(cmfEM, "Created roles by applying host template: " + TEST_HOST_TEMPLATE);
        hostTemplateManager.applyHostTemplate(cmfEM, TEST_HOST_TEMPLATE, hostIds);

        // Assert roles have been added to the host
        roles = host.getRoles();
        // Still three roles, not four. The host's DATANODE role is expected to end up in
        // DATANODE_RCG, and assertRoleExistsInGroup fails if two HDFS DATANODE roles are present.
        Assert.assertEquals(3, roles.size());
        assertRoleExistsInGroup(roles, DATANODE, "HDFS", DATANODE_RCG);
        assertRoleExistsInGroup(roles, REGIONSERVER, "HBASE", REGIONSERVER_RCG);
        assertRoleExistsInGroup(roles, NODEMANAGER, "YARN", NODEMANAGER_RCG);
      }
    });
  }

  @Test
  public void testApplyHostTemplateHostClusterChange() {
    createHostTemplateCluster(5L);

    runInTransaction(true, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        // Move one of the free hosts to cluster2; applying the host template should
        // succeed and move the host into the template's cluster

        DbHost host = cmfEM.findHostByHostName(FREE_HOST_CDH_OLDESTVERSION);
        Set<DbRole> roles = host.getRoles();
        Assert.assertTrue(roles.isEmpty());

        DbCluster cluster = cmfEM.findClusterByName("cluster2");
        // The assertion confirms that h7 is in cluster2 before the apply, so the later check on
        // cluster1 shows that the apply moved it.
        om.addHostToCluster(cmfEM, host, cluster);
        Assert.assertEquals(cluster, host.getCluster());

        // Apply the hosttemplate
        @SuppressWarnings("deprecation")
        List<Long> hostIds =
            getHostIdsFromHostnames(cmfEM, ImmutableList.of(FREE_HOST_CDH_OLDESTVERSION));
        om.beginConfigWork(cmfEM, "Created roles by applying host template: " + TEST_HOST_TEMPLATE);
        hostTemplateManager.applyHostTemplate(cmfEM, TEST_HOST_TEMPLATE, hostIds);

        cluster = cmfEM.findClusterByName("cluster1");
        // cluster is looked up again by name; the host must now belong to cluster1, the template's
        // cluster.
        Assert.assertEquals(cluster, host.getCluster());

        // Assert roles have been added
        roles = host.getRoles();
        Assert.assertEquals(3, roles.size());
        assertRoleExistsInGroup(roles, DATANODE, "HDFS", DATANODE_RCG);
        assertRoleExistsInGroup(roles, REGIONSERVER, "HBASE", REGIONSERVER_RCG);
        assertRoleExistsInGroup(roles, NODEMANAGER, "YARN", NODEMANAGER_RCG);
      }
    });
  }

  /**
   * Maps host names to ids in the order findHostsByHostNames returns the hosts, because
   * applyHostTemplate takes ids, not names.
   */
  private List<Long> getHostIdsFromHostnames(CmfEntityManager cmfEM, List<String> hostNames) {
    List<Long> hostIds = Lists.newArrayList();
    for (DbHost h : cmfEM.findHostsByHostNames(hostNames)) {
      hostIds.add(h.getId());
    }
    return hostIds;
  }

  // Utility function to make sure a particular role has been added to a RCG
  private void assertRoleExistsInGroup(Set<DbRole> roles, final String roleType,
      final String serviceType, String roleGroupName) {
    // Filters roles by service type and role type. Iterables.getOnlyElement throws when no role or
    // more than one role matches, so the helper also checks that the pair occurs exactly once in
    // the set.
    DbRole role = Iterables.getOnlyElement(Collections2.filter(roles, new Predicate<DbRole>() {
      @Override
      public boolean apply(DbRole role) {
        return serviceType.equals(role.getService().getServiceType())
            && roleType.equals(role.getRoleType());
      }
    }));
    Assert.assertEquals(roleGroupName, role.getRoleConfigGroup().getName());
  }

  /**
   * Gives the cluster a template holding a group of its HDFS service, then deletes the cluster in
   * the same transaction. The test passes if deleteCluster throws nothing while the template still
   * refers to the group.
   */
  @Test
  public void testDeleteClusterWithHosttemplates() {
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
            "createcluster cluster 5",
            "createservice hdfs1 HDFS cluster"
        ));

    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("hdfs1");

        DbHostTemplate ht = hostTemplateManager.createHostTemplate(cmfEM, "test-template",
            service.getCluster());
        om.beginConfigWork(cmfEM, "created test RCG");
        DbRoleConfigGroup group = om
            .createRoleConfigGroup(cmfEM, "hdfs1", "DATANODE", "datanode-test-rcg", null);
        // Uses the overload that takes the template and group objects returned above instead of
        // their names.
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM, ht, group);

        om.deleteCluster(cmfEM, "cluster");
      }
    });
  }

  // Delete RCG in a hosttemplate
  @Test
  public void testDeleteRoleGroupInAHosttemplate() {
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
            "createcluster cluster 5",
            "createservice hdfs1 HDFS cluster"
        ));

    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("hdfs1");

        DbHostTemplate ht = hostTemplateManager
            .createHostTemplate(cmfEM, "test-template", service.getCluster());
        om.beginConfigWork(cmfEM, "created test RCG");
        DbRoleConfigGroup group = om
            .createRoleConfigGroup(cmfEM, "hdfs1", "DATANODE",
                "datanode-test-rcg", null);
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM, ht, group);
        Assert.assertFalse(ht.getRoleConfigGroups().isEmpty());
      }
    });

    // A separate transaction, so the deletion runs against the template and group as the first
    // transaction left them.
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "deleted test RCG");
        DbRoleConfigGroup group = cmfEM.findRoleConfigGroupByName("datanode-test-rcg");
        om.deleteRoleConfigGroup(cmfEM, group);
        DbHostTemplate ht = cmfEM.findHostTemplate("test-template");
        // The template is looked up afresh; deleting the group is expected to empty its group set.
        Assert.assertTrue(ht.getRoleConfigGroups().isEmpty());
      }
    });

  }

  @Test
  public void testHostTemplatesMultipleGatewayRCGs() {
    // Builds a template of two GATEWAY base groups, one from HDFS and one from YARN, and applies
    // it to h7.
    createHostTemplateCluster(5L);

    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Create a hosttemplate with HDFS and YARN gateways, apply to free host
        String gatewayHTName = "gateways template";
        DbCluster cluster = cmfEM.findClusterByName("cluster1");
        DbHostTemplate ht = hostTemplateManager.createHostTemplate(cmfEM,
            gatewayHTName, cluster.getId());
        DbService hdfs = cmfEM.findServiceByName(HDFS);
        // The base group names are read from each service, so the test does not depend on how base
        // group names are formed.
        String baseHDFSGatewayRCGName = hdfs.getBaseRoleConfigGroup(
            HdfsServiceHandler.RoleNames.GATEWAY.name()).getName();
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM, gatewayHTName,
            baseHDFSGatewayRCGName);
        DbService mr = cmfEM.findServiceByName(MR);
        String baseMRGatewayRCGName = mr.getBaseRoleConfigGroup(
            YarnServiceHandler.RoleNames.GATEWAY.name()).getName();
        hostTemplateManager.addRoleConfigGroupToHostTemplate(cmfEM, gatewayHTName,
            baseMRGatewayRCGName);

        DbHost host = cmfEM.findHostByHostName(FREE_HOST_CDH_OLDESTVERSION);
        Set<DbRole> roles = host.getRoles();
        Assert.assertTrue(roles.isEmpty());

        @SuppressWarnings("deprecation")
        List<Long> hostIds =
            getHostIdsFromHostnames(cmfEM, ImmutableList.of(FREE_HOST_CDH_OLDESTVERSION));
        om.beginConfigWork(cmfEM, "Created roles by applying host template: " + gatewayHTName);
        hostTemplateManager.applyHostTemplate(cmfEM, gatewayHTName, hostIds);

        // Assert gateway roles have been added
        roles = host.getRoles();
        // Two roles, one GATEWAY per service. Both go into their services' base groups, since
        // those are the groups the template holds.
        Assert.assertEquals(2, roles.size());
        assertRoleExistsInGroup(roles, HdfsServiceHandler.RoleNames.GATEWAY.name(), "HDFS",
            baseHDFSGatewayRCGName);
        assertRoleExistsInGroup(roles, YarnServiceHandler.RoleNames.GATEWAY.name(), "YARN",
            baseMRGatewayRCGName);

        // Make sure the added roles have valid config
        String error = HostTemplateUtils.validateHostForTemplate(shr, ht, host);
        Assert.assertNull(error);
      }
    });
  }


  /**
   * Three hosts share one service. host1 has rt1 and rt2 in groups rt1_a and rt2_a, while host2
   * and host3 both have them in rt1_base and rt2_base. The manager is expected to make exactly two
   * templates: "Template - 1" holding rt1_base and rt2_base, the combination shared by two hosts,
   * and "Template - 2" holding rt1_a and rt2_a.
   */
  @Test
  public void testCreateHostTemplates() {
    // Entities are built in memory and the entity manager is a mock, so no database rows are
    // involved.
    DbCluster cluster = new DbCluster("cluster1", 3L);
    DbService service = new DbService(cluster, "serv1", "test");
    Set<DbHost> hosts = Sets.newHashSet();
    hosts.add(addHost("host1", ImmutableMap.of(
        "rt1", "rt1_a",
        "rt2", "rt2_a"
        ), service));
    hosts.add(addHost("host2", ImmutableMap.of(
        "rt1", "rt1_base",
        "rt2", "rt2_base"
        ), service));
    hosts.add(addHost("host3", ImmutableMap.of(
        "rt1", "rt1_base",
        "rt2", "rt2_base"
        ), service));
    cluster.setHosts(hosts);

    // A spy, so createHostTemplates runs its real code while the create and add calls it makes are
    // stubbed and recorded.
    HostTemplateManager htm = mockHTM();
    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);
    htm.createHostTemplates(em, cluster, 3);

    assertHostTemplateCreation(htm, cluster, 1, "rt1_base", "rt2_base");
    assertHostTemplateCreation(htm, cluster, 2, "rt1_a", "rt2_a");
    // createHostTemplates itself counts as an interaction on the spy, so it must be verified
    // before verifyNoMoreInteractions. That last check fails on any third template or any extra
    // group addition.
    Mockito.verify(htm).createHostTemplates(Mockito.any(CmfEntityManager.class),
        Mockito.any(DbCluster.class), Mockito.eq(3));
    Mockito.verifyNoMoreInteractions(htm);
  }

  /**
   * A name made only of spaces is expected to be rejected with IllegalArgumentException.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testBlankHostnameNotAllowed() {
    hostTemplateManager.createHostTemplate(Mockito.mock(CmfEntityManager.class), "  ",
        Mockito.mock(DbCluster.class));
  }

  /**
   * Verifies that a template named "Template - num" was created on the given cluster and that each
   * listed group name was added to it, matching by name. For num 2 with rt1_a and rt2_a, it
   * expects "Template - 2" to receive both groups.
   */
  private void assertHostTemplateCreation(HostTemplateManager htm, DbCluster cluster, int num,
      String ... rcgs) {
    String hostTemplateName = String.format("Template - %d", num);
    Mockito.verify(htm).createHostTemplate(Mockito.any(CmfEntityManager.class),
        Mockito.eq(hostTemplateName), Mockito.eq(cluster));
    for (String rcg : rcgs) {
      Mockito.verify(htm).addRoleConfigGroupToHostTemplate(Mockito.any(CmfEntityManager.class),
          Mockito.argThat(new HostTemplateMatcher(hostTemplateName)),
          Mockito.argThat(new RoleConfigGroupMatcher(rcg)));
    }
  }

  // To test create host templates we have to mock a concrete impl
  private HostTemplateManager mockHTM() {
    // Wraps a real HostTemplateManagerImpl with the mocked registry, so only the two calls stubbed
    // below are replaced.
    HostTemplateManager htm = Mockito.spy(new HostTemplateManagerImpl(om, mockSHR(),
        new NullPublishClientFactory(), SupportedLocale.ENGLISH));
    final ArgumentCaptor<String> argument = ArgumentCaptor.forClass(String.class);
    // The captor captures the name argument when the stub is matched, so getValue in the answer
    // returns the name of the call in progress. The returned template has that name and a null
    // cluster.
    Mockito.doAnswer(new Answer<DbHostTemplate>() {
      @Override
      public DbHostTemplate answer(InvocationOnMock invocation) throws Throwable {
        return new DbHostTemplate(argument.getValue(), null);
      }
    })
        .when(htm)
        .createHostTemplate(Mockito.any(CmfEntityManager.class),
            argument.capture(), Mockito.any(DbCluster.class)
        );
    // The add overload that takes objects does nothing on the spy, so its real method never runs
    // for the unsaved templates.
    Mockito.doNothing().when(htm)
        .addRoleConfigGroupToHostTemplate(
            Mockito.any(CmfEntityManager.class), Mockito.any(DbHostTemplate.class),
            Mockito.any(DbRoleConfigGroup.class)
        );
    return htm;
  }

  /**
   * Returns a registry whose getRoleHandler answers by role type. Types starting with "singleton"
   * get a handler whose isSingleton is true, and all others get one whose isSingleton is false. In
   * testCreateHostTemplates the types rt1 and rt2 both get the non-singleton handler.
   */
  private ServiceHandlerRegistry mockSHR() {
    final RoleHandler singletonRoleHandler = Mockito.mock(RoleHandler.class);
    Mockito.when(singletonRoleHandler.isSingleton()).thenReturn(true);
    final RoleHandler nonSingletonRoleHandler = Mockito.mock(RoleHandler.class);
    Mockito.when(nonSingletonRoleHandler.isSingleton()).thenReturn(false);

    ServiceHandlerRegistry mockSHR = Mockito.mock(ServiceHandlerRegistry.class);
    final ArgumentCaptor<DbRole> argument = ArgumentCaptor.forClass(DbRole.class);
    // The captor records the role passed to each getRoleHandler call, and the answer reads it back
    // to pick the handler.
    Mockito.when(mockSHR.getRoleHandler(argument.capture())).thenAnswer(new Answer<RoleHandler>() {

      @Override
      public RoleHandler answer(InvocationOnMock invocation) throws Throwable {
        return argument.getValue().getRoleType().startsWith("singleton") ? singletonRoleHandler
            : nonSingletonRoleHandler;
      }
    });
    return mockSHR;
  }

  /**
   * Builds an unsaved host whose roles come from a map of role type to group name. For host1 and
   * rt1 it makes role "host1-rt1" in a new group "rt1_a", both tied to the given service.
   */
  private DbHost addHost(String hostName, Map<String,String> roleGroups, DbService service) {
    DbHost host = new DbHost(hostName, hostName, "1.1.1.1", null);
    Set<DbRole> roles = Sets.newHashSet();

    for (Map.Entry<String,String> roleGroup : roleGroups.entrySet()) {
      String roleType = roleGroup.getKey();
      String roleGroupName = roleGroup.getValue();
      DbRole role = new DbRole(String.format("%s-%s", hostName, roleType),
          roleType);
      // Each role gets a new group object, so hosts that share a group name share only the name,
      // not the object; the matchers below compare names.
      DbRoleConfigGroup group = new DbRoleConfigGroup(roleType, roleGroupName);
      group.setService(service);
      role.setRoleConfigGroup(group);
      role.setService(service);
      roles.add(role);
    }
    host.setRoles(roles);
    return host;
  }

  /**
   * Matches a DbRoleConfigGroup argument whose name equals the one given to the constructor.
   */
  private class RoleConfigGroupMatcher extends ArgumentMatcher<DbRoleConfigGroup> {
    private String roleGroupName;

    public RoleConfigGroupMatcher(String roleGroupName) {
      this.roleGroupName = roleGroupName;
    }

    @Override
    public boolean matches(Object argument) {
      return ((DbRoleConfigGroup)argument).getName().equals(roleGroupName);
    }
  }

  /**
   * Matches a DbHostTemplate by name, which is all the stubbed createHostTemplate gives the
   * templates it returns.
   */
  private class HostTemplateMatcher extends ArgumentMatcher<DbHostTemplate> {
    private String hostTemplateName;

    public HostTemplateMatcher(String hostTemplateName) {
      this.hostTemplateName = hostTemplateName;
    }

    @Override
    public boolean matches(Object argument) {
      return ((DbHostTemplate)argument).getName().equals(hostTemplateName);
    }
  }
}
