/*
 * Exercises the version 3 host template REST resource against a freshly built cluster. Before each
 * test, setupCluster registers two hosts and a cluster with an HDFS and a MAPREDUCE service with
 * one role config group each, points mr1 at hdfs1, turns on kerberos authentication for hdfs1, and
 * sets both hosts' CDH version inside a transaction. cleanup wipes the database afterwards, so
 * every test starts with no templates. The tests create, read, update, delete and apply templates
 * through the proxied resource and compare results with order-insensitive helpers. The two apply
 * tests share one routine that differs only in whether roles are started.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.model.ApiHostTemplate;
import com.wellerix.api.model.ApiHostTemplateList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v1.HostsResource;
import com.wellerix.api.v2.RolesResourceV2;
import com.wellerix.api.v3.HostTemplatesResource;
import com.wellerix.api.v3.RootResourceV3;
import com.wellerix.api.v3.ServicesResourceV3;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.Authentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HostTemplateResourceTest extends ApiBaseTest {
  /**
   * Fixture reassigned by setupCluster before each test; host1 and host2 supply the host ids that
   * the apply routine targets, and dnRcg is the only group its template holds.
   */
  private ApiCluster cluster;
  private ApiService hdfs1;
  private ApiService mr1;
  private ApiHost host1;
  private ApiHost host2;
  private ApiRoleConfigGroup dnRcg;
  private ApiRoleConfigGroup ttRcg;

  @Before
  public void setupCluster() {
    // Every fixture object is created through the v3 root proxy, the same API version the tests
    // exercise.
    RootResourceV3 root = getRootProxy().getRootV3();
    host1 = ApiTestUtils.createHost(root, "host1", "1.1.1.1");
    host2 = ApiTestUtils.createHost(root, "host2", "1.1.1.2");

    cluster = ApiTestUtils.createCluster(root, "cluster1",
        ApiClusterVersion.CDH5);
    hdfs1 = ApiTestUtils.createService(root, cluster, "hdfs1", "HDFS");
    mr1 = ApiTestUtils.createService(root, cluster, "mr1", "MAPREDUCE");
    dnRcg = ApiTestUtils.createRoleConfigGroup(root, hdfs1, "dn-rcg", "DATANODE");
    ttRcg = ApiTestUtils.createRoleConfigGroup(root, mr1, "tt-rcg", "TASKTRACKER");
    // Points mr1's hdfs_service setting at hdfs1 by name; setConfig only stages the value on the
    // local object, and updateServiceConfig with the message "test" is what sends it to the
    // server.
    ApiServiceConfig svcConfig = new ApiServiceConfig();
    svcConfig.getConfigs().add(new ApiConfig("hdfs_service", "hdfs1"));
    mr1.setConfig(svcConfig);
    getServicesResource(cluster).updateServiceConfig("mr1", "test", mr1.getConfig());

    // Sets hdfs1's secure authentication parameter to kerberos; the start-roles apply test later
    // looks for a GenerateCredentials command in the database.
    ApiServiceConfig securityConfig = new ApiServiceConfig();
    securityConfig.getConfigs().add(new ApiConfig(SecurityParams.SECURE_AUTHENTICATION
        .getTemplateName(), Authentication.AUTHENTICATION_TYPES.kerberos
        .toString()));
    hdfs1.setConfig(securityConfig);
    getServicesResource(cluster).updateServiceConfig("hdfs1", "test", hdfs1.getConfig());
    // The CDH version is written through the entity manager inside a transaction rather than
    // through the REST API, finding each host by the hostname created above.
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.setHostCDHVersion(cmfEM.findHostByHostName("host1"), Enums.HostCDHVersion.CDH5);
        TestUtils.setHostCDHVersion(cmfEM.findHostByHostName("host2"), Enums.HostCDHVersion.CDH5);
      }
    });
  }

  @After
  public void cleanup() {
    // Wiping the database lets the next setupCluster recreate the same names, such as host1 and
    // cluster1, without clashing.
    cleanDatabase();
  }

  /**
   * Orders templates by name only, so templates with equal names compare as equal; the list helper
   * relies on this to line up matching templates by position.
   */
  private static final Comparator<ApiHostTemplate> HOST_TEMPLATE_COMPARATOR =
      new Comparator<ApiHostTemplate>() {
    @Override
    public int compare(ApiHostTemplate o1, ApiHostTemplate o2) {
      return o1.getName().compareTo(o2.getName());
    }
  };

  /**
   * @return Resource for the HostTemplates resource of the given cluster.
   */
  private HostTemplatesResource getHostTemplateResource(ApiCluster cluster) {
    return getRootProxy().getRootV3().getClustersResource().getHostTemplatesResource(cluster.getName());
  }
  /**
   * @return Resource for the Services resource of the given cluster.
   */
  private ServicesResourceV3 getServicesResource(ApiCluster cluster) {
    return getRootProxy().getRootV3().getClustersResource().getServicesResource(
        cluster.getName());
  }

  /**
   * Checks the sizes first, then sorts copies of both lists by name and compares them pairwise.
   * The copies matter because callers pass ImmutableLists, which cannot be sorted in place. For
   * example, [ht2, ht1] and [ht1, ht2] both become [ht1, ht2].
   */
  private void assertHostTemplatesEqual(List<ApiHostTemplate> hts1,
      List<ApiHostTemplate> hts2) {
    Assert.assertEquals(hts1.size(), hts2.size());
    List<ApiHostTemplate> sortedHts1 = Lists.newArrayList(hts1);
    Collections.sort(sortedHts1, HOST_TEMPLATE_COMPARATOR);
    List<ApiHostTemplate> sortedHts2 = Lists.newArrayList(hts2);
    Collections.sort(sortedHts2, HOST_TEMPLATE_COMPARATOR);
    Iterator<ApiHostTemplate> hts1Iter = sortedHts1.iterator();
    Iterator<ApiHostTemplate> hts2Iter = sortedHts2.iterator();
    // Only the first iterator is tested for more elements, which is enough because the sizes were
    // already asserted equal.
    while (hts1Iter.hasNext()) {
      assertHostTemplatesEqual(hts1Iter.next(), hts2Iter.next());
    }
  }

  /**
   * Compares name, cluster ref and role config group refs; isEqualCollection ignores order but
   * counts duplicates, so [dn, tt] equals [tt, dn] but not [dn, dn, tt]. Any other fields are not
   * compared.
   */
  private void assertHostTemplatesEqual(ApiHostTemplate ht1, ApiHostTemplate ht2) {
    Assert.assertEquals(ht1.getName(), ht2.getName());
    Assert.assertEquals(ht1.getClusterRef(), ht2.getClusterRef());
    Assert.assertTrue(CollectionUtils.isEqualCollection(ht1.getRoleConfigGroupRefs(),
        ht2.getRoleConfigGroupRefs()));
  }

  @Test
  public void testCreateReadDelete() {
    HostTemplatesResource htr = getHostTemplateResource(cluster);
    // A freshly set-up cluster has no host templates.
    Assert.assertEquals(0, htr.readHostTemplates().size());
    ApiHostTemplate ht1 = ApiTestUtils.createHostTemplate(cluster,
        "ht1", ImmutableList.of(dnRcg));
    ApiHostTemplate ht2 = ApiTestUtils.createHostTemplate(cluster,
        "ht2", ImmutableList.of(dnRcg, ttRcg));
    List<ApiHostTemplate> hostTemplates = ImmutableList.of(ht1, ht2);
    ApiHostTemplateList hostTemplatesList = new ApiHostTemplateList(hostTemplates);

    // The create call returns the stored templates, which must match what was sent: ht1 with
    // dn-rcg and ht2 with dn-rcg and tt-rcg.
    ApiHostTemplateList readHostTemplates =
        htr.createHostTemplates(hostTemplatesList);
    assertHostTemplatesEqual(hostTemplates, readHostTemplates.getHostTemplates());

    ApiHostTemplate readHostTemplate = htr.readHostTemplate("ht1");
    assertHostTemplatesEqual(ht1, readHostTemplate);

    assertHostTemplatesEqual(hostTemplates, htr.readHostTemplates().getHostTemplates());
    // Delete returns the removed template. getOnlyElement then fails if anything other than
    // exactly ht1 remains.
    assertHostTemplatesEqual(ht2, htr.deleteHostTemplate("ht2"));
    assertHostTemplatesEqual(ht1, Iterables.getOnlyElement(htr.readHostTemplates()));
  }

  @Test
  public void testUpdate() {
    // Unlike testCreateReadDelete, these checks use full equals on the templates instead of the
    // field-wise helper.
    HostTemplatesResource htr = getHostTemplateResource(cluster);
    ApiHostTemplate ht1 = ApiTestUtils.createHostTemplate(cluster,
        "ht1", ImmutableList.of(dnRcg));
    htr.createHostTemplates(new ApiHostTemplateList(ImmutableList.of(ht1)));

    // Update the name
    ht1 = ApiTestUtils.createHostTemplate(cluster, "ht1x", ImmutableList.of(dnRcg));
    // The update is addressed by the old name "ht1", so after the rename every later call has to
    // use "ht1x".
    Assert.assertEquals(ht1, htr.updateHostTemplate("ht1", ht1));
    Assert.assertEquals(ht1, Iterables.getOnlyElement(htr.readHostTemplates()));

    // Update the RCG refs
    ht1 = ApiTestUtils.createHostTemplate(cluster, "ht1x", ImmutableList.of(dnRcg, ttRcg));
    Assert.assertEquals(ht1, htr.updateHostTemplate("ht1x", ht1));
    Assert.assertEquals(ht1, htr.readHostTemplate("ht1x"));

    // Remove the RCG refs
    ht1 = ApiTestUtils.createHostTemplate(cluster, "ht1x", ImmutableList.<ApiRoleConfigGroup>of());
    // An empty ImmutableList is accepted and leaves the template with no group refs.
    Assert.assertEquals(ht1, htr.updateHostTemplate("ht1x", ht1));
    Assert.assertEquals(ht1, htr.readHostTemplate("ht1x"));
  }

  /**
   * Creates template ht1 holding only dnRcg and applies it to both hosts. Each host must then
   * carry exactly one role, belonging to dn-rcg, and the returned command's name must match the
   * startRoles flag.
   */
  private void runApplyHostTemplateTest(boolean startRoles) {
    HostTemplatesResource htr = getHostTemplateResource(cluster);
    ApiHostTemplate ht1 = ApiTestUtils.createHostTemplate(cluster,
        "ht1", ImmutableList.of(dnRcg));
    htr.createHostTemplates(new ApiHostTemplateList(ImmutableList.of(ht1)));

    List<ApiHostRef> hostRefs = ImmutableList.of(
        new ApiHostRef(host1.getHostId()), new ApiHostRef(host2.getHostId()));

    // Only the returned command's name is checked; the role layout is verified by reading hosts
    // and roles back afterwards.
    ApiCommand cmd = htr.applyHostTemplate("ht1",
        new ApiHostRefList(hostRefs), startRoles);

    // Hosts are read through the v2 root. Roles are looked up only under hdfs1 because the
    // template holds just the DATANODE group.
    HostsResource hostsResource = getRootProxy().getRootV2().getHostsResource();
    RolesResourceV2 rolesResource = getServicesResource(cluster).getRolesResource("hdfs1");

    List<String> hostIDs = ImmutableList.of(host1.getHostId(), host2.getHostId());
    for (String hostID : hostIDs) {
      ApiHost host = hostsResource.readHost(hostID);
      Assert.assertEquals(1, host.getRoleRefs().size());

      ApiRoleRef roleRef = Iterables.getOnlyElement(host.getRoleRefs());
      ApiRole role = rolesResource.readRole(roleRef.getRoleName());
      Assert.assertEquals(dnRcg.getName(), role.getRoleConfigGroupRef().getRoleConfigGroupName());
    }

    // With startRoles true the returned command is "HostsStartRolesWithServiceWait"; with false it
    // is "Apply Host Template".
    String expectedCommand = startRoles
                             ? "HostsStartRolesWithServiceWait"
                             : "Apply Host Template";
    Assert.assertEquals(expectedCommand, cmd.getName());

    // Starting roles runs GenerateCredentials once, and HostsStartRolesWithServiceWait
    // has two children, one of them a GlobalWait with argument "GenerateCredentials".
    if (startRoles) {
      // Persisted commands are inspected in a read-only transaction that is rolled back.
      runInRollbackAndReadOnlyTransaction(cmfEM -> {
        List<DbCommand> genCredsCmds = cmfEM.findCommandsByName("GenerateCredentials");
        Assert.assertEquals(1, genCredsCmds.size());
        List<DbCommand> hostsStartCmds = cmfEM.findCommandsByName("HostsStartRolesWithServiceWait");
        Assert.assertEquals(1, hostsStartCmds.size());
        DbCommand hostsStartCmd = hostsStartCmds.get(0);
        Assert.assertEquals(2, hostsStartCmd.getChildren().size());
        boolean hasGlobalWaitForGenCreds = false;
        // The loop stops at the first GlobalWait child, so the flag reflects only that child's
        // arguments.
        for (DbCommand subCmd : hostsStartCmd.getChildren()) {
          if ("GlobalWait".equals(subCmd.getName())) {
            hasGlobalWaitForGenCreds = subCmd.getArguments().contains("GenerateCredentials");
            break;
          }
        }
        Assert.assertTrue(hasGlobalWaitForGenCreds);
      });
    }
  }

  @Test
  public void testApplyWithStartingRoles() {
    runApplyHostTemplateTest(true);
  }

  @Test
  public void testApplyWithoutStartingRoles() {
    runApplyHostTemplateTest(false);
  }
}
