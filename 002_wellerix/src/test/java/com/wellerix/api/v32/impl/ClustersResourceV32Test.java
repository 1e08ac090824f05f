/*
 * Tests for the v32 clusters REST resource, called through the root proxy from the base test
 * class. The areas covered are filtered cluster listing, which services base and compute clusters
 * accept, version matching between a compute cluster and the base cluster behind its data context,
 * feature-flag gating, protection of services a data context consumes, template export and the CDH
 * upgrade command. Before each test, setupEnv builds base_cluster with HDFS data context ctx1, a
 * host with two NameNodes, and compute_cluster bound to ctx1; after each test, cleanup wipes the
 * database. Feature flags live on the shared sdp manager, so tests that switch one off turn it
 * back on.
 */
package com.wellerix.api.v32.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiErrorMessage;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCdhUpgradeArgs;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterFilterType;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterTemplate;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiDataContext;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.v32.ClustersResourceV32;
import com.wellerix.api.v32.RootResourceV32;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.core.Response;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ClustersResourceV32Test extends ApiBaseTest {
  /**
   * Static, so the root proxy and its clusters resource are fetched once when the class loads and
   * shared by every test; per-test state comes only from setupEnv and cleanup.
   */
  private static final RootResourceV32 root = getRootProxy().getRootV32();
  private static final ClustersResourceV32 clusterResourceV32 =
      root.getClustersResource();

  @Before
  public void setupEnv() {
    // create base cluster
    ApiCluster baseCluster =
        ApiTestUtils.createCluster(root, "base_cluster", ApiClusterVersion.CDH6);
    // Creates data context ctx1 on base_cluster backed by an HDFS service named s1, which the next
    // line reads back to attach roles to.
    ApiTestUtils.createDataContext(root, "ctx1", baseCluster, "s1", "HDFS", null);
    ApiService hdfs = root.getClustersResource().getServicesResource("base_cluster").readService("s1");
    // All roles in these tests share one host per scenario, so both NameNodes below land on h1.
    ApiHost host = ApiTestUtils.createHost(root, "h1", "0.0.0.0");
    // active namenodes
    ApiTestUtils.createRole(root, hdfs,host, "nn1", "NAMENODE");
    ApiTestUtils.createRole(root, hdfs,host, "nn2", "NAMENODE");

    // create compute cluster with datacontext uid
    ApiTestUtils.createComputeCluster(root, "compute_cluster",
        "6.0.0",
        "ctx1");
  }

  @After
  public void cleanup() {
    // Wipes what setupEnv and the test created, which lets later tests reuse names such as
    // test-upgrade and hdfsbase-1 without clashes.
    cleanDatabase();
  }


  @Test
  public void testReadClustersTestANY() throws Exception {
    // With the EXPORT view and the ANY filter, both clusters from setupEnv are returned.
    ApiClusterList list = clusterResourceV32.readClusters(DataView.EXPORT, ApiClusterFilterType.ANY);
    // setupEnv creates exactly two clusters, one base and one compute, so ANY must yield 2.
    Assert.assertTrue(list.size() == 2);
  }

  @Test
  public void testReadClustersTestCompute() throws Exception {
    // The COMPUTE filter must keep only compute_cluster, the one created with a data context.
    ApiClusterList list = clusterResourceV32.readClusters(DataView.EXPORT, ApiClusterFilterType.COMPUTE);
    Assert.assertTrue(list.size() == 1);
    Assert.assertTrue(list.get(0).getName().equalsIgnoreCase("compute_cluster"));
  }

  @Test
  public void testReadClustersTestBase() throws Exception {
    // The BASE filter must keep only base_cluster, the one that owns ctx1.
    ApiClusterList list = clusterResourceV32.readClusters(DataView.EXPORT, ApiClusterFilterType.BASE);
    Assert.assertTrue(list.size() == 1);
    Assert.assertTrue(list.get(0).getName().equalsIgnoreCase("base_cluster"));
  }


  @Test(expected = BadRequestException.class)
  public void testDeleteBaseCluster() {
    // base_cluster backs ctx1, which compute_cluster uses; deleting it must be rejected with a
    // 400.
    clusterResourceV32.deleteCluster("base_cluster");
  }

  @Test(expected = BadRequestException.class)
  public void testBaseClusterDCCS() {
    // A plain cluster with no data context; the test expects the next call, not this one, to
    // throw.
    ApiCluster baseCluster =
        ApiTestUtils.createCluster(root, "cluster1", "6.0.0");
    // Adding a DATA_CONTEXT_CONNECTOR service directly to a cluster is expected to be refused with
    // BadRequestException.
    ApiTestUtils.createService(root, baseCluster, "dccs", "DATA_CONTEXT_CONNECTOR");
  }

  @Test(expected = BadRequestException.class)
  public void testComputeClusterDCCS() {
    // Uses new names (base_1, ctx2, s2) so nothing collides with the clusters setupEnv already
    // made.
    ApiCluster baseCluster =
        ApiTestUtils.createCluster(root, "base_1", ApiClusterVersion.CDH6);
    ApiTestUtils.createDataContext(root, "ctx2", baseCluster, "s2", "HDFS", null);
    ApiCluster computeCluster = ApiTestUtils.createComputeCluster(root, "compute_1",
        "6.0.0",
        "ctx2");
    // A compute cluster must also refuse a DATA_CONTEXT_CONNECTOR service.
    ApiTestUtils.createService(root, computeCluster, "dccs_1", "DATA_CONTEXT_CONNECTOR");
  }

  @Test(expected = BadRequestException.class)
  public void testComputeClusterInvalidSvc() {
    ApiCluster baseCluster =
        ApiTestUtils.createCluster(root, "base_1", ApiClusterVersion.CDH6);
    ApiTestUtils.createDataContext(root, "ctx2", baseCluster, "s2", "HDFS", null);
    ApiCluster computeCluster = ApiTestUtils.createComputeCluster(root, "compute_1",
        "6.0.0",
        "ctx2");
    // SENTRY is expected to be an invalid service type on a compute cluster, so creation fails
    // with a 400.
    ApiTestUtils.createService(root, computeCluster, "dccs_1", "SENTRY");
  }

  @Test(expected = BadRequestException.class)
  public void testVersionMismatch() {
    // The base cluster is CDH5 while the compute cluster below asks for 6.0.0, and strict version
    // matching is on by default.
    final ApiCluster baseCluster =
        ApiTestUtils.createCluster(root, "base_cluster1", ApiClusterVersion.CDH5);
    ApiTestUtils.createDataContext(root, "ctx11", baseCluster, "s11", "HDFS", null);

    // create compute cluster with datacontext uid
    ApiTestUtils.createComputeCluster(root, "compute_cluster1",
        "6.0.0",
        "ctx11");
  }

  /**
   * Even with strict matching off, version 5.7.0 against a latest-CDH6 base cluster must still be
   * rejected with BadRequestException.
   */
  @Test
  public void testVersionMismatchOverrideUnsupportedVersion() {
    // 1. turn off feature flag
    sdp.getFeatureManager().setFeatureFlag(ProductState.Feature.MULTICLUSTER_STRICT_VERSION_MATCHING, false);

    final ApiCluster baseCluster =
        ApiTestUtils.createCluster(root, "base_cluster1", CdhReleases.LATEST_CDH6_RELEASE);

    ApiTestUtils.createDataContext(root, "ctx11", baseCluster, "s11", "HDFS", null);

    // create compute cluster with datacontext uid. Incompatible version
    try {
      // The flag is turned back on in the finally block, so strict matching is restored whether
      // or not the call fails.
      ApiTestUtils.createComputeCluster(root, "compute_cluster1",
          "5.7.0",
          "ctx11");
      // Assert.fail throws AssertionError, which is not an Exception, so the catch below cannot
      // swallow it and the test fails if no error occurs.
      Assert.fail("Compute cluster creation with an unsupported version should fail.");
    } catch (Exception e) {
      // Only the exception type is checked here, not its message.
      Assert.assertTrue(e instanceof BadRequestException);
    } finally {
      // 3. turn feature flag on
      sdp.getFeatureManager().setFeatureFlag(ProductState.Feature.MULTICLUSTER_STRICT_VERSION_MATCHING, true);
    }
  }
    /**
     * With strict matching off, 5.13.0 against the latest CDH6 base cluster must be accepted;
     * unlike the previous test, this one restores the flag without a finally block.
     */
    @Test
    public void testVersionMismatchOverrideSupportedVersion() {
      // 1. turn off feature flag
      sdp.getFeatureManager().setFeatureFlag(ProductState.Feature.MULTICLUSTER_STRICT_VERSION_MATCHING, false);

      final ApiCluster baseCluster =
          ApiTestUtils.createCluster(root, "base_clusterx", CdhReleases.LATEST_CDH6_RELEASE);

      // Names carry an x suffix so they stay distinct from the other tests in this class.
      ApiTestUtils.createDataContext(root, "ctx11x", baseCluster, "s11", "HDFS", null);
      // Reads back the HDFS service s11 made by createDataContext, so NameNode roles can be
      // attached to it.
      ApiService hdfs = root.getClustersResource().getServicesResource("base_clusterx").readService("s11");
      ApiHost host = ApiTestUtils.createHost(root, "h11x", "0.0.0.0");
      // active namenodes
      ApiTestUtils.createRole(root, hdfs,host, "nn11x-1", "NAMENODE");
      ApiTestUtils.createRole(root, hdfs,host, "nn11x-2", "NAMENODE");

      // create compute cluster with datacontext uid. Compatible version
      // no exception should be thrown
      ApiTestUtils.createComputeCluster(root, "compute_cluster1x", "5.13.0", "ctx11x");

      // 3. turn feature flag on
      sdp.getFeatureManager().setFeatureFlag(ProductState.Feature.MULTICLUSTER_STRICT_VERSION_MATCHING, true);
    }

    /**
     * With MULTICLUSTER_SUPPORT off, even creating a data context is expected to fail, here with
     * 503 ServiceUnavailableException.
     */
    @Test
    public void testMulticlusterSupportDataContext() {
      // 1. turn off feature flag
      sdp.getFeatureManager().setFeatureFlag(ProductState.Feature.MULTICLUSTER_SUPPORT, false);

      // The base cluster itself is created normally; only the data context step is gated by the
      // flag.
      final ApiCluster baseCluster =
          ApiTestUtils.createCluster(root, "base_cluster12", CdhReleases.LATEST_CDH6_RELEASE);

      // create dcc svc should fail
      try {
        // The flag is restored in the finally block whether or not this call throws.
        ApiTestUtils.createDataContext(root, "ctx12", baseCluster, "s12", "HDFS", null);
        Assert.fail("Data context creation should fail when multicluster support is off.");
      } catch (Exception e) {
        Assert.assertTrue(e instanceof ServiceUnavailableException);
      } finally {
        // 3. turn feature flag on
        sdp.getFeatureManager().setFeatureFlag(ProductState.Feature.MULTICLUSTER_SUPPORT, true);
      }
    }

    /**
     * Here the data context is created while the flag is still on, and only compute cluster
     * creation runs with it off.
     */
    @Test
    public void testMulticlusterSupportCompute() {

      final ApiCluster baseCluster =
          ApiTestUtils.createCluster(root, "base_cluster13", CdhReleases.LATEST_CDH6_RELEASE);

      // create compute cluster should fail
      try {
        // Must succeed, because the flag is switched off only after this call.
        ApiTestUtils.createDataContext(root, "ctx13", baseCluster, "s13", "HDFS", null);
        // 1. turn off feature flag
        sdp.getFeatureManager().setFeatureFlag(ProductState.Feature.MULTICLUSTER_SUPPORT, false);

        // Expected to fail with 500 InternalServerErrorException, a different status from the 503
        // the data context path gives.
        ApiTestUtils.createComputeCluster(root, "compute_cluster13", "6.0.0", "ctx13");
        Assert.fail("Compute cluster creation should fail when multicluster support is off.");
      } catch (Exception e) {
        // The flag is restored in the finally block, so it is turned back on for later tests
        // whether or not an exception is thrown.
        Assert.assertTrue(e instanceof InternalServerErrorException);
      } finally {
        // 3. turn feature flag on
        sdp.getFeatureManager().setFeatureFlag(ProductState.Feature.MULTICLUSTER_SUPPORT, true);
      }
    }

  /**
   * Checks that an HDFS service consumed by a data context cannot be deleted while a compute
   * cluster uses that context.
   */
  @Test
  public void testDCCSUsedServiceDelete() {

    final ApiCluster baseCluster =
        ApiTestUtils.createCluster(root, "base_cluster14", CdhReleases.LATEST_CDH6_RELEASE);
    ApiService hdfs = ApiTestUtils.createService(root, baseCluster, "hdfsbase-1", "HDFS");
    ApiService hive = ApiTestUtils.createService(root, baseCluster, "hivebase-1", "HIVE");
    // Sets the services only on the local ApiCluster object so they can be mapped to refs; this
    // does not call the server.
    baseCluster.setServices(Lists.newArrayList(hdfs, hive));
    // Each ref pairs the base cluster name with a service name, here giving two refs, for
    // hdfsbase-1 and hivebase-1.
    List<ApiServiceRef> serviceRefs = baseCluster.getServices().stream().map(s ->
        new ApiServiceRef(baseCluster.getName(), s.getName())).collect(Collectors.toList());

    // create a data context service
    ApiDataContext dccs = ApiTestUtils.createDataContextFromServices(root,
        "ctx14",
        serviceRefs);

    // Unlike the setupEnv path, these NameNodes are added after the data context already exists.
    ApiHost host = ApiTestUtils.createHost(root, "h14", "0.0.0.0");
    // active namenodes
    ApiTestUtils.createRole(root, hdfs,host, "nn14-1", "NAMENODE");
    ApiTestUtils.createRole(root, hdfs,host, "nn14-2", "NAMENODE");

    // create a compute cluster and set the data context
    ApiTestUtils.createComputeCluster(root, "compute_cluster14",
        CdhReleases.LATEST_CDH6_RELEASE.majorMinor(),
        "ctx14");

    // A 400 alone is not enough; the body is read to confirm the refusal names both the service
    // and the data context.
    try {
      // since the hdfs is shared
      ApiTestUtils.deleteService(root, hdfs);
      Assert.fail("Attempt to delete the hdfs service should throw an exception. Unexpected scenario.");
    } catch (Exception e) {
     Assert.assertTrue(e instanceof BadRequestException);
     Response r = ((BadRequestException) e).getResponse();
     // The error entity is read from the BadRequestException's response and parsed as
     // ApiErrorMessage.
     ApiErrorMessage msg = r.readEntity(ApiErrorMessage.class);
     // Uses contains, so extra text around this fragment does not break the check.
     Assert.assertTrue(msg.getMessage().contains("Cannot delete service: " + hdfs.getName() +
         " because it is consumed by data context : " + dccs.getName()));
    }
  }

  @Test
  public void testDCCSUnUsedServiceDelete() {

    // Same setup as the previous test, under _15 names, but here the dependents are removed before
    // HDFS is deleted.
    final ApiCluster baseCluster =
        ApiTestUtils.createCluster(root, "base_cluster15", CdhReleases.LATEST_CDH6_RELEASE);
    ApiService hdfs = ApiTestUtils.createService(root, baseCluster, "hdfsbase-1", "HDFS");
    ApiService hive = ApiTestUtils.createService(root, baseCluster, "hivebase-1", "HIVE");
    baseCluster.setServices(Lists.newArrayList(hdfs, hive));
    List<ApiServiceRef> serviceRefs = baseCluster.getServices().stream().map(s ->
        new ApiServiceRef(baseCluster.getName(), s.getName())).collect(Collectors.toList());

    // create a data context service
    ApiDataContext dccs = ApiTestUtils.createDataContextFromServices(root,
        "ctx15",
        serviceRefs);

    ApiHost host = ApiTestUtils.createHost(root, "h15", "0.0.0.0");
    // active namenodes
    ApiTestUtils.createRole(root, hdfs,host, "nn15", "NAMENODE");
    ApiTestUtils.createRole(root, hdfs,host, "nn15-2", "NAMENODE");

    // create a compute cluster and set the data context
    ApiCluster computeCluster = ApiTestUtils.createComputeCluster(root, "compute_cluster15",
        CdhReleases.LATEST_CDH6_RELEASE.majorMinor(),
        "ctx15");

    // delete compute cluster, delete dcc svc, then attempt to delete hdfs, which should work
      ApiTestUtils.deleteCluster(root, computeCluster);
      ApiTestUtils.deleteDataContext(root, dccs.getName());
      try {
        ApiTestUtils.deleteService(root, hdfs);
      } catch (Exception e) {
        // Any exception from the delete turns into a test failure that names the service.
        Assert.fail("Failed to delete service : " + hdfs.getName());
      }

  }

  @Test
  public void testClusterTemplateExportV32() {
    // Exports the template for the base_cluster built in setupEnv; the v32 instantiator is
    // expected to leave keepHostTemplates unset.
    ApiClusterTemplate template = clusterResourceV32.export("base_cluster", true);
    Assert.assertTrue(template.getInstantiator().getKeepHostTemplates() == null);
  }

  @SuppressWarnings("unchecked")
  @Test
  public void testUpgradeCdhCommandCdh6() {
    // Starts from the latest CDH5 release so that an upgrade to a major version 6 package has a
    // lower version to move from.
    ApiCluster cluster = ApiTestUtils.createCluster(root, "test-upgrade", CdhReleases.LATEST_CDH5_RELEASE);
    // The ZooKeeper service, host and server role are written through the EntityManagerFactory
    // with TestUtils instead of the REST API.
    EntityManagerFactory emf = sdp.getEntityManagerFactory();
    TestUtils.createService(emf, sdp, "cluster-upgrade-zk-1", "ZOOKEEPER", cluster.getName());
    TestUtils.createHost(emf, sdp, "foo", "foo", "1.1.1.1");
    TestUtils.createRole(emf, sdp, "zks1", "cluster-upgrade-zk-1", "foo", "SERVER");

    ApiCdhUpgradeArgs args = new ApiCdhUpgradeArgs();
    // Targets CDH 6.3.0; the command must be returned as active, with its result message shown if
    // it is not.
    args.setCdhPackageVersion("6.3.0");
    ApiCommand cmd = getRootProxy().getRootV32().getClustersResource().
        upgradeCdhCommand(cluster.getName(), args);
    Assert.assertTrue(cmd.getResultMessage(), cmd.isActive());

    ApiCommandList commands = getRootProxy().getRootV32().getClustersResource()
        .listActiveCommands(cluster.getName(), DataView.FULL);
    // Exactly one active command must be listed for the cluster, namely the upgrade just started.
    Assert.assertEquals(1, commands.getCommands().size());
  }

  @SuppressWarnings("unchecked")
  @Test
  public void testUpgradeCdhCommandCdh7() {
    // Same setup as the CDH6 case; reusing the name test-upgrade depends on cleanup wiping the
    // database between tests.
    ApiCluster cluster = ApiTestUtils.createCluster(root, "test-upgrade", CdhReleases.LATEST_CDH5_RELEASE);
    EntityManagerFactory emf = sdp.getEntityManagerFactory();
    TestUtils.createService(emf, sdp, "cluster-upgrade-zk-1", "ZOOKEEPER", cluster.getName());
    TestUtils.createHost(emf, sdp, "foo", "foo", "1.1.1.1");
    TestUtils.createRole(emf, sdp, "zks1", "cluster-upgrade-zk-1", "foo", "SERVER");

    ApiCdhUpgradeArgs args = new ApiCdhUpgradeArgs();
    // Targets 7.1.0 from a CDH5 cluster; the same single active command is expected as for 6.3.0.
    args.setCdhPackageVersion("7.1.0");
    ApiCommand cmd = getRootProxy().getRootV32().getClustersResource().
        upgradeCdhCommand(cluster.getName(), args);
    Assert.assertTrue(cmd.getResultMessage(), cmd.isActive());

    ApiCommandList commands = getRootProxy().getRootV32().getClustersResource()
        .listActiveCommands(cluster.getName(), DataView.FULL);
    Assert.assertEquals(1, commands.getCommands().size());
  }
}
