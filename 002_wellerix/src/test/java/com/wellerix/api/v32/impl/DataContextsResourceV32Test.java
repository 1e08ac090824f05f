/*
 * Tests the version 32 data-contexts REST resource through a shared root proxy: creating, reading
 * and deleting contexts, the naming rules, the permission checks, and how a context links
 * base-cluster services to compute clusters. Before each test, setupEnv builds three base
 * clusters, each with an HDFS service that has two NAMENODE roles. It also creates context2, which
 * computeCluster consumes, and context3, which has a custom nameservice. cleanup clears the
 * database after each test, so every test sees this fixture plus only what it adds. Stored
 * entities are checked inside runInRollbackTransaction, and currentUserMgr changes the role used
 * for the API calls that follow.
 */
package com.wellerix.api.v32.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiErrorMessage;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterFilterType;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiDataContext;
import com.wellerix.api.model.ApiDataContextList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.v32.RootResourceV32;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.user.UserRole;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.Response;

import junit.framework.TestCase;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DataContextsResourceV32Test extends ApiBaseTest {
  /**
   * Every API call in these tests goes through this one proxy, including the calls made inside the
   * ApiTestUtils helpers.
   */
  public static final RootResourceV32 root = getRootProxy().getRootV32();

  /**
   * setupEnv sets s1 to s3 before each test. No fixture context uses s1, so tests can build new
   * contexts from it; s2 backs context2 and s3 backs context3. Several tests declare locals with
   * the same names, which hide these fields.
   */
  ApiService s1 = null;
  ApiService s2 = null;
  ApiService s3 = null;

  /**
   * Builds an HDFS service with two NAMENODE roles on one host. The host and role names are
   * derived from the cluster name, so calls on different clusters get different names: cluster
   * "baseCluster1" gives host "baseCluster1host1" and roles "baseCluster1nn1" and
   * "baseCluster1nn2".
   */
  private ApiService createHdfsHA(ApiCluster cluster, String serviceName) {
    ApiService hdfs = ApiTestUtils.createService(root, cluster, serviceName, "HDFS");
    ApiHost host = ApiTestUtils.createHost(root, cluster.getName() + "host1", "0.0.0.0");
    ApiTestUtils.createRole(root, hdfs, host, cluster.getName() + "nn1", "NAMENODE");
    ApiTestUtils.createRole(root, hdfs, host, cluster.getName() + "nn2", "NAMENODE");
    return hdfs;
  }

  /**
   * The order of steps matters: context2 must exist before computeCluster is created, because the
   * compute cluster is created against that context's name. The service refs here pass an empty
   * cluster name, while the multi-service tests pass the cluster name explicitly.
   */
  @Before
  public void setupEnv() {
    ApiCluster baseCluster1 = ApiTestUtils.createCluster(root, "baseCluster1", ApiClusterVersion.CDH6);
    s1 = createHdfsHA(baseCluster1, "s1");
    ApiCluster baseCluster2 = ApiTestUtils.createCluster(root, "baseCluster2", ApiClusterVersion.CDH6);
    s2 = createHdfsHA(baseCluster2, "s2");
    List<ApiServiceRef> services2 = Lists.newArrayList();
    services2.add(new ApiServiceRef("", s2.getName()));
    ApiTestUtils.createDataContextFromServices(root, "context2", services2);
    ApiTestUtils.createComputeCluster(root, "computeCluster", "6.0.0", "context2");

    ApiCluster baseCluster3 = ApiTestUtils.createCluster(root, "baseCluster3", ApiClusterVersion.CDH6);
    s3 = createHdfsHA(baseCluster3, "s3");
    List<ApiServiceRef> services3 = Lists.newArrayList();
    services3.add(new ApiServiceRef("", s3.getName()));
    // This overload takes an extra argument, "customname", which testReadDataContext later reads
    // back as context3's nameservice.
    ApiTestUtils.createDataContextFromServices(root, "context3", services3, "customname");
  }

  /**
   * After creating context1 from the unused s1, the test checks that at least one
   * DATA_CONTEXT_CONNECTOR service is stored.
   */
  @Test
  public void testCreateDataContext() {
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef("", s1.getName()));
    ApiTestUtils.createDataContextFromServices(root, "context1", services);
    ApiDataContext ref = root.getDataContextsResource().readDataContext("context1");
    Assert.assertNotNull(ref);
    runInRollbackTransaction(cmf -> {
      List<DbService> list = cmf.findServicesByType("DATA_CONTEXT_CONNECTOR");
      Assert.assertFalse(list.isEmpty());
    });
  }

  /**
   * A configurator must get ForbiddenException; the empty catch is the passing path, and fail is
   * reached only if creation succeeds.
   */
  @Test
  public void testPermissionsForCreateDataContext() {
    currentUserMgr.setUserRole(UserRole.ROLE_CONFIGURATOR);
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef("", s1.getName()));
    try {
      ApiTestUtils.createDataContextFromServices(root, "context1", services);
      TestCase.fail("Data context created by a configurator.");
    } catch (ForbiddenException e) {

    }
  }

  /**
   * A cluster creator may still list contexts; the expected count of 2 is context2 and context3
   * from setupEnv.
   */
  @Test
  public void testPermissionsForClusterCreator() {
    currentUserMgr.setUserRole(UserRole.ROLE_CLUSTER_CREATOR);
    ApiDataContextList dtx = root.getDataContextsResource().readDataContexts();
    Assert.assertTrue(dtx.size() == 2);
  }

  /**
   * context5 is created under the default role, and only then is the role switched to
   * configurator, so only the delete call meets the permission check that must throw.
   */
  @Test(expected = ForbiddenException.class)
  public void testDeleteDataContextPermissions() {
    ApiCluster baseCluster5 = ApiTestUtils.createCluster(root, "baseCluster5", ApiClusterVersion.CDH6);
    ApiService s4 = createHdfsHA(baseCluster5, "s4");
    List<ApiServiceRef> services4 = Lists.newArrayList();
    services4.add(new ApiServiceRef("", s4.getName()));
    ApiTestUtils.createDataContextFromServices(root, "context5", services4);
    currentUserMgr.setUserRole(UserRole.ROLE_CONFIGURATOR);
    root.getDataContextsResource().deleteDataContext("context5");
  }

  /**
   * context2 was created without a nameservice, so it must be null both in the API model and in
   * the stored entity. In the database, context2 must also link baseCluster2 as its base cluster
   * and computeCluster as its compute cluster.
   */
  @Test
  public void testReadDataContext() {
    ApiDataContext dtx = root.getDataContextsResource().readDataContext("context2");
    ApiDataContext dtx3 = root.getDataContextsResource().readDataContext("context3");
    Assert.assertTrue(dtx.getName().equalsIgnoreCase("context2"));
    Assert.assertNull(dtx.getNameservice());
    Assert.assertEquals("customname", dtx3.getNameservice());
    runInRollbackTransaction(cmf -> {
      DbDataContext dataContext = cmf.findDataContextByName("context2");
      Assert.assertTrue(dataContext.getBaseClusters().iterator().next().getName().equalsIgnoreCase("baseCluster2"));
      Assert.assertTrue(dataContext.getComputeClusters().iterator().next().getName().equalsIgnoreCase("computeCluster"));
      Assert.assertNull(dataContext.getNameservice());
      dataContext = cmf.findDataContextByName("context3");
      Assert.assertEquals("customname", dataContext.getNameservice());
    });
  }

  /**
   * context2 is consumed by computeCluster from setupEnv, so deleting it must be rejected as a bad
   * request.
   */
  @Test(expected = BadRequestException.class)
  public void testDeleteDataContextInUseFail() {
    root.getDataContextsResource().deleteDataContext("context2");
  }

  /**
   * context4 has no compute cluster consuming it, so the delete succeeds, and the object it
   * returns must be missing from a fresh listing.
   */
  @Test
  public void testDeleteDataContextNotInUse() {
    ApiCluster baseCluster4 = ApiTestUtils.createCluster(root, "baseCluster4", ApiClusterVersion.CDH6);
    ApiService s4 = createHdfsHA(baseCluster4, "s4");
    List<ApiServiceRef> services4 = Lists.newArrayList();
    services4.add(new ApiServiceRef("", s4.getName()));
    ApiTestUtils.createDataContextFromServices(root, "context4", services4);
    ApiDataContext dtx = root.getDataContextsResource().deleteDataContext("context4");
    Assert.assertFalse(ApiTestUtils.readDataContexts(root).getDataContexts().contains(dtx));
  }

  @Test
  public void testReadDataContexts() {
    ApiDataContextList dtx = root.getDataContextsResource().readDataContexts();
    Assert.assertTrue(dtx.size() == 2);
  }

  /**
   * servicesDetails holds full ApiService objects and services holds ApiServiceRef entries. For
   * context2 both must hold exactly one element, naming s2.
   */
  @Test
  public void testReadServicesDetails() {
    ApiDataContext dtx = root.getDataContextsResource().readDataContext("context2");

    Assert.assertNotNull(dtx);

    Assert.assertEquals(1, dtx.getServicesDetails().size());
    Assert.assertEquals(1, dtx.getServices().size());

    ApiService service = Iterables.getOnlyElement(dtx.getServicesDetails());
    Assert.assertEquals(s2.getName(), service.getName());

    ApiServiceRef ref = Iterables.getOnlyElement(dtx.getServices());
    Assert.assertEquals(s2.getName(), ref.getServiceName());
  }

  /**
   * The services span multiCluster1 and multiCluster2, so creation must fail with exactly this
   * cross-cluster message. An HDFS service exists in only one of the clusters.
   */
  @Test
  public void testMultipleBaseClustersFail() {
    ApiCluster multiCluster1 = ApiTestUtils.createCluster(root, "multiCluster1", ApiClusterVersion.CDH6);
    ApiCluster multiCluster2 = ApiTestUtils.createCluster(root, "multiCluster2", ApiClusterVersion.CDH6);
    ApiService s1 = ApiTestUtils.createService(root, multiCluster1, "s12", "ZOOKEEPER");
    ApiService s2 = ApiTestUtils.createService(root, multiCluster2, "s13", "ZOOKEEPER");
    ApiService s3 = createHdfsHA(multiCluster2, "s14");
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef(multiCluster1.getName(), s1.getName()));
    services.add(new ApiServiceRef(multiCluster2.getName(), s2.getName()));
    services.add(new ApiServiceRef(multiCluster2.getName(), s3.getName()));
    try {
      ApiTestUtils.createDataContextFromServices(root, "multiContext", services);
      TestCase.fail("Unexpected multiContext created");
    } catch (BadRequestException e) {
      Assert.assertTrue(ApiTestUtils.getClientErrorExceptionMessage(e).
              equals("Cross cluster data contexts are not currently supported"));
    }
  }

  /**
   * An HDFS service and a ZooKeeper service from the same cluster form a valid context.
   */
  @Test
  public void testMultipleServices() {
    ApiCluster multiServices1 = ApiTestUtils.createCluster(root, "multiServices1", ApiClusterVersion.CDH6);
    ApiService s1 = createHdfsHA(multiServices1, "s22");
    ApiService s2 = ApiTestUtils.createService(root, multiServices1, "s23", "ZOOKEEPER");
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef(multiServices1.getName(), s1.getName()));
    services.add(new ApiServiceRef(multiServices1.getName(), s2.getName()));
    ApiTestUtils.createDataContextFromServices(root, "multiServicesContext", services);
    ApiDataContext dtx = root.getDataContextsResource().readDataContext("multiServicesContext");
    Assert.assertNotNull(dtx);
  }

  /**
   * Creating a compute cluster on a context adds a DATA_CONTEXT_CONNECTOR service to it, and
   * deleting that cluster must remove the service. The filter by cluster name is needed because
   * the fixture's computeCluster has its own connector, which stays.
   */
  @Test
  public void testDataContextSvcDelete() {
    ApiCluster baseCluster = ApiTestUtils.createCluster(root, "dcBaseCluster", ApiClusterVersion.CDH6);
    ApiService baseSvc = createHdfsHA(baseCluster, "baseSvc");
    List<ApiServiceRef> baseSvcs = Lists.newArrayList();
    baseSvcs.add(new ApiServiceRef("", baseSvc.getName()));
    ApiTestUtils.createDataContextFromServices(root, "dccsContext", baseSvcs);
    ApiCluster computeCluster = ApiTestUtils.createComputeCluster(root, "dcComputeCluster", "6.0.0", "dccsContext");
    runInRollbackTransaction(cmfEM -> {
      // The filter compares names case-insensitively and keeps only the connector that belongs to
      // dcComputeCluster.
      List<DbService> list = cmfEM.findServicesByType("DATA_CONTEXT_CONNECTOR").stream().
              filter(s -> s.getCluster().getName().equalsIgnoreCase(computeCluster.getName())).collect(Collectors.toList());
      Assert.assertFalse(list.isEmpty());
    });
    ApiTestUtils.deleteCluster(root, computeCluster);
    runInRollbackTransaction(cmfEM -> {
      List<DbService> list = cmfEM.findServicesByType("DATA_CONTEXT_CONNECTOR").stream().
              filter(s -> s.getCluster().getName().equalsIgnoreCase(computeCluster.getName())).collect(Collectors.toList());
      Assert.assertTrue(list.isEmpty());
    });
  }

  /**
   * The rejection propagates out of createDataContextFromServices and satisfies the expected
   * exception.
   */
  @Test(expected = BadRequestException.class)
  public void testCreateInvalidName1() {
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef("", s1.getName()));
    //No space at the beginning, or at the end, expected
    ApiTestUtils.createDataContextFromServices(root, "      context1", services);
  }

  @Test(expected = BadRequestException.class)
  public void testCreateInvalidName2() {
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef("", s1.getName()));
    //No continuous space, expected
    ApiTestUtils.createDataContextFromServices(root, "context     1", services);
  }

  @Test(expected = BadRequestException.class)
  public void testCreateInvalidName3() {
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef("", s1.getName()));
    //\uFFFD - invalid character
    ApiTestUtils.createDataContextFromServices(root, "context \uFFFD1", services);
  }

  /**
   * If the padded name is rejected, the error text must contain the identifier rule: 1 to 64
   * characters, starting with a letter or underscore, with alphanumerics, dashes, spaces or
   * underscores after that.
   */
  @Test
  public void testCreateInvalidName4() {
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef("", s1.getName()));
    try {
      ApiTestUtils.createDataContextFromServices(root, "  context1  ", services);
    } catch (BadRequestException e) {
      Assert.assertTrue(ApiTestUtils.getClientErrorExceptionMessage(e).contains(
              "Valid identifiers are 1 to 64 characters long, start with a letter (or the underscore symbol), and can contain alphanumeric chars, dashes, space or underscores."));
    }
  }

  /**
   * The expected exception covers only the length rule here, since every character in this name is
   * otherwise allowed.
   */
  @Test(expected = BadRequestException.class)
  public void testCreateInvalidName7() {
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef("", s1.getName()));
    //greater than 64 characters. expected
    ApiTestUtils.createDataContextFromServices(root,
            "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur",
            services);
  }

  /**
   * A name made of lowercase letters and underscores is accepted, even though it matches the
   * connector service type name apart from case.
   */
  @Test
  public void testCreateValidName5() {
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef("", s1.getName()));
    ApiTestUtils.createDataContextFromServices(root, "data_context_connector", services);
  }

  /**
   * Underscores are allowed both as the first character and as the last.
   */
  @Test
  public void testCreateValidName6() {
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef("", s1.getName()));
    ApiTestUtils.createDataContextFromServices(root, "_dataContext_", services);
  }

  @Test
  public void testDuplicateDCCS() {
    // context2 already backs computeCluster from setupEnv, so after these two calls three compute
    // clusters share it.
    ApiCluster computeCluster4 = ApiTestUtils.createComputeCluster(root, "computeCluster4", "6.0.0", "context2");
    ApiTestUtils.createComputeCluster(root, "computeCluster5", "6.0.0", "context2");

    ApiTestUtils.deleteCluster(root, computeCluster4);

    // A new compute cluster on the same data context can still be created after another was deleted
    ApiCluster computeCluster6 = ApiTestUtils.createComputeCluster(root, "computeCluster6", "6.0.0", "context2");
    // Clusters are listed with filter ANY so that compute clusters are included in the check.
    Assert.assertTrue(ApiTestUtils.readClusters(root, ApiClusterFilterType.ANY).getClusters().contains(computeCluster6));
  }

  /**
   * The services are HBASE and ZOOKEEPER with no HDFS, so creation must be refused with a bad
   * request.
   */
  @Test
  public void testDataContextNoHDFS() {
    ApiCluster baseCluster6 = ApiTestUtils.createCluster(root, "baseCluster6", ApiClusterVersion.CDH6);
    ApiService s1 = ApiTestUtils.createService(root, baseCluster6, "s22", "HBASE");
    ApiService s2 = ApiTestUtils.createService(root, baseCluster6, "s23", "ZOOKEEPER");
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef(baseCluster6.getName(), s1.getName()));
    services.add(new ApiServiceRef(baseCluster6.getName(), s2.getName()));
    try {
      ApiTestUtils.createDataContextFromServices(root, "badDccsContext", services);
      TestCase.fail("Unexpected datacontext created");
    } catch (BadRequestException e) {
      ApiTestUtils.getClientErrorExceptionMessage(e).
              equals("Data context cannot be created without an HDFS service");
    }
  }

  /**
   * Creating a second context with the same name must be refused with a bad request.
   */
  @Test
  public void testCreateDupDataContext() {
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef("", s1.getName()));
    ApiTestUtils.createDataContextFromServices(root, "DupDataContext", services);

    try {
      ApiTestUtils.createDataContextFromServices(root, "DupDataContext", services);
      TestCase.fail("Duplicate data context created.");
    } catch (BadRequestException e) {
      ApiTestUtils.getClientErrorExceptionMessage(e).
              equals("Data Context with the name DupDataContext already exists");
    }
  }

  /**
   * Names that differ only in letter case count as duplicates: "dupdatacontext1" clashes with
   * "DupDataContext1".
   */
  @Test
  public void testCreateDupCaseDataContext() {
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef("", s2.getName()));
    ApiTestUtils.createDataContextFromServices(root, "DupDataContext1", services);

    try {
      ApiTestUtils.createDataContextFromServices(root, "dupdatacontext1", services);
      TestCase.fail("Duplicate data context case sensitive created");
    } catch (BadRequestException e) {
      ApiTestUtils.getClientErrorExceptionMessage(e).
              equals("Data Context with the name DupDataContext already exists");
    }
  }

  /**
   * Here the cluster is created with a version string, "6.0.0", instead of a version constant. The
   * HDFS service s24 is consumed by deleteContext, so deleting its base cluster must fail even
   * though no compute cluster uses the context yet, and the message must name both the service and
   * the context.
   */
  @Test
  public void testDeleteBaseDtxNotInUse() {
    ApiCluster deleteBaseCluster = ApiTestUtils.createCluster(root, "deleteBaseCluster", "6.0.0");
    ApiService s1 = createHdfsHA(deleteBaseCluster, "s24");
    ApiService s2 = ApiTestUtils.createService(root, deleteBaseCluster, "s25", "ZOOKEEPER");
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef(deleteBaseCluster.getName(), s1.getName()));
    services.add(new ApiServiceRef(deleteBaseCluster.getName(), s2.getName()));
    ApiDataContext deleteContext = ApiTestUtils.
            createDataContextFromServices(root, "deleteContext", services);
    try {
      ApiTestUtils.deleteCluster(root, deleteBaseCluster);
      Assert.fail("Base cluster was successfully deleted. Unexpected scenario.");
    } catch (Exception e) {
      Assert.assertTrue(e instanceof BadRequestException);
      Response r = ((BadRequestException) e).getResponse();
      // The error body is read from the response as an ApiErrorMessage so that its text can be
      // matched.
      ApiErrorMessage msg = r.readEntity(ApiErrorMessage.class);
      Assert.assertTrue(msg.getMessage().contains("Cannot delete service: " + s1.getName() +
              " because it is consumed by data context : " + deleteContext.getName()));
    }
  }

  /**
   * The context is consumed by deleteComputeCluster, so deleting the base cluster must be refused,
   * and the base cluster must still be listed afterwards.
   */
  @Test
  public void testDeleteBaseDtxInUse() {
    ApiCluster deleteBaseCluster = ApiTestUtils.createCluster(root, "deleteBaseCluster1", "6.0.0");
    ApiService s1 = createHdfsHA(deleteBaseCluster, "s26");
    ApiService s2 = ApiTestUtils.createService(root, deleteBaseCluster, "s27", "ZOOKEEPER");
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef(deleteBaseCluster.getName(), s1.getName()));
    services.add(new ApiServiceRef(deleteBaseCluster.getName(), s2.getName()));
    ApiTestUtils.createDataContextFromServices(root, "deleteContext1", services);
    ApiTestUtils.createComputeCluster(root, "deleteComputeCluster", "6.0.0", "deleteContext1");

    try {
      ApiTestUtils.deleteCluster(root, deleteBaseCluster);
      TestCase.fail("Test failed while deleting a base cluster with data context in use.");
    } catch (Exception e) {
      // Any exception other than BadRequestException is rethrown so that it fails the test with
      // its own cause.
      if (!(e instanceof BadRequestException)) {
        throw e;
      }
      Assert.assertTrue(ApiTestUtils.readClusters(root, ApiClusterFilterType.ANY).getClusters().
              contains(deleteBaseCluster));
    }
  }

  /**
   * A base cluster at version 5.15.0 is accepted, and the returned context appears in the listing.
   */
  @Test
  public void testCreateDtxCDH515() {
    ApiCluster cluster = ApiTestUtils.createCluster(root, "Cdh515Cluster", "5.15.0");
    ApiService s1 = createHdfsHA(cluster, "s26");
    ApiService s2 = ApiTestUtils.createService(root, cluster, "s27", "ZOOKEEPER");
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef(cluster.getName(), s1.getName()));
    services.add(new ApiServiceRef(cluster.getName(), s2.getName()));
    ApiDataContext dtx = ApiTestUtils.createDataContextFromServices(root, "dataContext515", services);
    Assert.assertTrue(ApiTestUtils.readDataContexts(root).getDataContexts().contains(dtx));
  }

  /**
   * With the feature flag at its default setting, a base cluster at version 5.7.0 must be refused
   * with a bad request.
   */
  @Test
  public void testCreateDtxCDH57() {
    ApiCluster cluster = ApiTestUtils.createCluster(root, "Cdh57Cluster", "5.7.0");
    ApiService s1 = createHdfsHA(cluster, "s26");
    ApiService s2 = ApiTestUtils.createService(root, cluster, "s27", "ZOOKEEPER");
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef(cluster.getName(), s1.getName()));
    services.add(new ApiServiceRef(cluster.getName(), s2.getName()));
    try {
      ApiTestUtils.createDataContextFromServices(root, "dataContext515", services);
      TestCase.fail("Data Context with base CDH unsupported version 5.7.0 created. Test failed");
    } catch (Exception e) {
      Assert.assertTrue(e instanceof BadRequestException);
    }
  }

  /**
   * Turning off MULTICLUSTER_BLOCK_EARLY_CDH_ACCESS lets a 5.7.0 base cluster back a context. The
   * finally block sets the flag back to true so later tests run with blocking on. The names repeat
   * those of testCreateDtxCDH57, which works only because cleanup clears the database between
   * tests.
   */
  @Test
  public void testCreateDtxCDH57FlagDisabled() {
    sdp.getFeatureManager().setFeatureFlag(ProductState.Feature.MULTICLUSTER_BLOCK_EARLY_CDH_ACCESS, false);
    ApiCluster cluster = ApiTestUtils.createCluster(root, "Cdh57Cluster", "5.7.0");
    ApiService s1 = createHdfsHA(cluster, "s26");
    ApiService s2 = ApiTestUtils.createService(root, cluster, "s27", "ZOOKEEPER");
    List<ApiServiceRef> services = Lists.newArrayList();
    services.add(new ApiServiceRef(cluster.getName(), s1.getName()));
    services.add(new ApiServiceRef(cluster.getName(), s2.getName()));
    try {
      ApiDataContext dtx = ApiTestUtils.createDataContextFromServices(root, "dataContext515", services);
      Assert.assertTrue(ApiTestUtils.readDataContexts(root).getDataContexts().contains(dtx));
    } catch (Exception e) {
      TestCase.fail("Data context with base CDH 5.7.0 rejected while the flag is disabled: " + e);
    } finally {
      sdp.getFeatureManager().setFeatureFlag(ProductState.Feature.MULTICLUSTER_BLOCK_EARLY_CDH_ACCESS, true);
    }
  }

  /**
   * Clearing the database after each test lets the next setupEnv create the same cluster, service
   * and context names again.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }
}
