/*
 * Tests the v7 manager resource. The covered paths are host templates in the exported deployment,
 * merging host templates through updateDeployment, users surviving a reset to an empty deployment,
 * and listing Kerberos principals with and without filtering out those that already have a stored
 * credential. setupCluster rebuilds the hosts, the cluster, the HDFS and MapReduce services and
 * their role config groups before every test, and cleanup wipes the database after each one. The
 * services and groups are created through the v3 API, while the tests call the v3, v6 and v7
 * resources.
 */
package com.wellerix.api.v7.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostTemplate;
import com.wellerix.api.model.ApiHostTemplateList;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUserList;
import com.wellerix.api.v1.UsersResource;
import com.wellerix.api.v3.HostTemplatesResource;
import com.wellerix.api.v3.RootResourceV3;
import com.wellerix.api.v6.ServicesResourceV6;
import com.wellerix.api.v7.ClouderaManagerResourceV7;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests ClouderaManagerResourceV7Impl.
 */
public class ClouderaManagerResourceV7Test extends ApiBaseTest {
  /**
   * These fixtures are rebuilt by setupCluster before each test, so no test sees another test's
   * changes.
   */
  private ApiHost host1;
  private ApiHost host2;
  private ApiCluster cluster;

  private ApiService hdfs1;
  private ApiService mr1;
  private ApiRoleConfigGroup dnRcg;
  private ApiRoleConfigGroup ttRcg;

  @Before
  public void setupCluster() {
    // v3 root
    RootResourceV3 root = getRootProxy().getRootV3();
    // Built-in auth roles are created in their own transaction. Any exception is rolled back and
    // not rethrown, so setup continues, and the finally block always closes the manager.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
    this.host1 = ApiTestUtils.createHost(root, "host1", "1.1.1.1");
    this.host2 = ApiTestUtils.createHost(root, "host2", "1.1.1.2");
    // Both hosts are later marked CDH5 to match this cluster version.
    this.cluster = ApiTestUtils.createCluster(root, "cluster1", ApiClusterVersion.CDH5);
    this.hdfs1 = ApiTestUtils.createService(root, cluster, "hdfs1", "HDFS");
    this.mr1 = ApiTestUtils.createService(root, cluster, "mr1", "MAPREDUCE");

    this.dnRcg = ApiTestUtils.createRoleConfigGroup(root, hdfs1, "dn-rcg", "DATANODE");
    this.ttRcg = ApiTestUtils.createRoleConfigGroup(root, mr1, "tt-rcg", "TASKTRACKER");

    // set the hdfs_service config for mr1
    ApiServiceConfig svcConfig = new ApiServiceConfig();
    // Points mr1's hdfs_service at hdfs1, linking the two services. The change is then saved
    // through the v6 services resource.
    svcConfig.getConfigs().add(new ApiConfig("hdfs_service", "hdfs1"));
    mr1.setConfig(svcConfig);
    getServicesResource(cluster).updateServiceConfig("mr1", "test", mr1.getConfig());
    // set host cdh version
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
      TestUtils.setHostCDHVersion(cmfEM.findHostByHostName("host1"), Enums.HostCDHVersion.CDH5);
      TestUtils.setHostCDHVersion(cmfEM.findHostByHostName("host2"), Enums.HostCDHVersion.CDH5);
      }
    });
  }

  /**
   * Each helper returns a proxy for the API version it names: the services resource at v6, the
   * manager and users resources at v7, and host templates at v3.
   */
  private ServicesResourceV6 getServicesResource(ApiCluster cluster) {
    return getRootProxy().getRootV6().getClustersResource().
      getServicesResource(cluster.getName());
  }
  private ClouderaManagerResourceV7 getClouderaManagerResource() {
    return getRootProxy().getRootV7().getClouderaManagerResource();
  }
  private HostTemplatesResource getHostTemplateResource(ApiCluster cluster) {
    return getRootProxy().getRootV3().getClustersResource().
        getHostTemplatesResource(cluster.getName());
  }
  private UsersResource getUsersResource() {
    return getRootProxy().getRootV7().getUsersResource();
  }

  @After
  public void cleanup() {
    // Clearing after every test leaves an empty database for the next setupCluster.
    cleanDatabase();
  }

  @Test
  public void testDeploymentHasHostConfig() {
    ClouderaManagerResourceV7 cmr = getClouderaManagerResource();
    HostTemplatesResource htr = getHostTemplateResource(cluster);

    // host template
    ApiHostTemplate ht1 = ApiTestUtils.createHostTemplate(cluster, "ht1",
        ImmutableList.of(dnRcg));
    // ht1 holds only the DataNode group, while ht2 holds both the DataNode and TaskTracker groups.
    ApiHostTemplate ht2 = ApiTestUtils.createHostTemplate(cluster, "ht2",
        ImmutableList.of(dnRcg, ttRcg));
    List<ApiHostTemplate> hostTemplates = ImmutableList.of(ht1, ht2);
    ApiHostTemplateList hostTemplatesList = new ApiHostTemplateList(hostTemplates);
    // Both templates are stored through the v3 host templates resource, so the export below should
    // list exactly 2.
    htr.createHostTemplates(hostTemplatesList);

    // get deployment and see if host config exists in it
    ApiDeployment deployment = cmr.getDeployment(DataView.EXPORT);
    Assert.assertTrue(deployment.getHostTemplates() != null);
    Assert.assertTrue(deployment.getHostTemplates().getHostTemplates().size() == 2);
  }

  /**
   * Test updating an ApiHostTemplateList generates the correct response:
   * update the template list then rewrite the deployment. After the rewrite,
   * the deployment should reflect the updated host template list.
   */
  @Test
  public void testHostTemplateUpdate() {
    ClouderaManagerResourceV7 cmr = getClouderaManagerResource();
    HostTemplatesResource htr = getHostTemplateResource(cluster);
    getUsersResource();

    // host template
    ApiHostTemplate ht1 = ApiTestUtils.createHostTemplate(cluster, "ht1",
        ImmutableList.of(dnRcg));
    ApiHostTemplateList hostTemplatesList = new ApiHostTemplateList(ImmutableList.of(ht1));
    htr.createHostTemplates(hostTemplatesList);

    // Second host template
    ApiHostTemplate ht2 = ApiTestUtils.createHostTemplate(cluster, "ht2",
        ImmutableList.of(dnRcg, ttRcg));
    // The deployment sent holds only ht2. After updateDeployment with false, the test expects 2
    // templates, meaning ht1 is kept and ht2 is added.
    hostTemplatesList = new ApiHostTemplateList(ImmutableList.of(ht2));
    // Update the deployment
    ApiDeployment newDeployment = new ApiDeployment();
    newDeployment.setHostTemplates(hostTemplatesList);
    cmr.updateDeployment(newDeployment, false);

    // get deployment and see if hosttemplates exists in it
    ApiDeployment deployment1 = cmr.getDeployment(DataView.EXPORT);
    Assert.assertNotNull(deployment1.getHostTemplates());
    Assert.assertEquals(deployment1.getHostTemplates().size(), 2);
  }

  /**
   * Resets the deployment to empty after creating a user; the user can
   * still be read afterwards.
   */
  @Test
  public void testEmptyDeploymentUserDelete() {
    ClouderaManagerResourceV7 cmr = getClouderaManagerResource();
    UsersResource ur = getUsersResource();

    ApiUser user = new ApiUser();
    user.setName("test");
    user.setPassword("test");
    user.setRoles(ImmutableSet.of("ROLE_ADMIN"));
    // The user is created with the ROLE_ADMIN role before the deployment is reset.
    ur.createUsers(new ApiUserList(ImmutableList.<ApiUser>of(user)));


    // Try to reset the deployment to empty
    ApiDeployment newDeployment = new ApiDeployment();
    // An ApiDeployment with no fields set is sent with false. The readUser call after it must not
    // throw, so the user must survive.
    cmr.updateDeployment(newDeployment, false);

    ur.readUser("test");
  }

  @Test
  public void testGetKerberosPrincipals() {
    // Turns on Kerberos authentication for hdfs1 and adds a NameNode on host1. This gives one hdfs
    // and one HTTP principal for host1 in the HADOOP.COM realm.
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "princTest");
        om.setConfig(cmfEM, SecurityParams.SECURE_AUTHENTICATION,
            "kerberos", cmfEM.findServiceByName("hdfs1"), null, null, null, null);
        om.createRole(cmfEM, "hdfs1", "host1", "NAMENODE", false);
      }
    });

    ClouderaManagerResourceV7 cmr = getClouderaManagerResource();
    Assert.assertEquals(ImmutableSet.of("hdfs/host1@HADOOP.COM", "HTTP/host1@HADOOP.COM"),
        Sets.newHashSet(cmr.getKerberosPrincipals(false).getPrincipals()));

    // Stores a credential for the hdfs principal only, so that the filtered call below can drop
    // it.
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        cmfEM.persistCredential(new DbCredential("hdfs/host1@HADOOP.COM", "foobar".getBytes()));
      }
    });
    // even though there is a credential in scm, that isn't used by any service or role
    // in kerberos config, so still return both principals
    Assert.assertEquals(ImmutableSet.of("hdfs/host1@HADOOP.COM", "HTTP/host1@HADOOP.COM"),
        Sets.newHashSet(cmr.getKerberosPrincipals(false).getPrincipals()));

    // hdfs principal should have been excluded as it has a credential in scm already, but HTTP
    // one is still missing.
    Assert.assertEquals(ImmutableSet.of("HTTP/host1@HADOOP.COM"),
        Sets.newHashSet(cmr.getKerberosPrincipals(true).getPrincipals()));
  }
}
