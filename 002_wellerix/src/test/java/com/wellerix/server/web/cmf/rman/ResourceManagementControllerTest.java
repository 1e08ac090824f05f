/*
 * Checks that the resource management controller turns per-service percentage shares into an
 * expected deployment for a cluster. One-time setup loads a JSON fixture deployment through the
 * API, gives every host the same cores and memory, and sets the controller's private "re" and "om"
 * fields by reflection. Each test exports the current deployment and edits its role config group
 * configs into the expected result with setRCGConfig. It then looks up service ids in a
 * rolled-back transaction and calls runTest, which compares the controller's allocation with that
 * edited deployment. All tests share the static controller and resource, so populateDB must run
 * first.
 */
package com.wellerix.server.web.cmf.rman;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiObjectMapper;
import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v3.ClouderaManagerResourceV3;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.rules.RulesTestUtils;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceManagementControllerTest extends ApiBaseTest {
  private static final Logger LOG =
      LoggerFactory.getLogger(ResourceManagementControllerTest.class);

  /**
   * Shared mapper that reads the fixture in setup and dumps each allocation result as JSON in
   * runTest.
   */
  private static ApiObjectMapper mapper = new ApiObjectMapper();
  /**
   * Built once in populateDB and shared by every test; calculateAllocation is called on it from
   * inside runTest's transactions.
   */
  private static ResourceManagementController rmc;
  /**
   * API root resource that imports the fixture deployment and exports the baseline deployment each
   * test edits.
   */
  private static ClouderaManagerResourceV3 resource;

  @BeforeClass
  public static void populateDB() throws Exception {
    currentUserMgr.setAuthenticated(false);

    CmfEntityManager em = new CmfEntityManager(emf);
    // Any exception from creating the built-in auth roles is swallowed, so setup goes on; the
    // finally block closes the entity manager either way.
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
    } finally {
      em.close();
    }

    final InputStream fixtureReader = ResourceManagementControllerTest.class.getResourceAsStream(
        "/com/wellerix/server/cmf/cm-deployment-8-fixture-for-resource-management-controller-test.json");
    // Fails setup at once if the fixture file is not on the test classpath, rather than later
    // inside readValue.
    Assert.assertNotNull(fixtureReader);
    final ApiDeployment deployment = mapper.readValue(fixtureReader, ApiDeployment.class);

    ScmDAOFactory daoFactory = ScmDAOFactory.getSingleton();
    // The DAO factory is initialized with sdp before the root resource is built from it.
    daoFactory.initialize(sdp);
    resource = (new ApiRootResourceImpl(daoFactory)).getLatestRoot().getClouderaManagerResource();
    // Imports the fixture, so the clusters, hosts and services that the tests look up by name
    // exist in the database.
    resource.updateDeployment(deployment, true);

    // Gives every host 8 cores and 32 GiB of memory.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Runs after the fixture import, because the hosts only exist once updateDeployment has
        // stored them.
        for (DbHost host : cmfEM.findAllHosts()) {
          host.setNumCores(8L);
          host.setTotalPhysMemBytes(34359738368L);
        }
      }
    });

    rmc = new ResourceManagementController();
    rmc.initialize(emf, sdp, cp);
    // Sets the private "re" and "om" fields after initialize, so the controller uses the test's
    // rules engine from sdp and the test's om object.
    TestUtils.setPrivateField("re", sdp.getRulesEngine(), rmc, ResourceManagementController.class);
    TestUtils.setPrivateField("om", om, rmc, ResourceManagementController.class);
  }

  /**
   * The log file name is built from the class and the current test method, so each test's rules
   * output goes to its own file.
   */
  @Before
  public void enableRulesLogging() {
    // Enables rules logging into a per-test log file.
    System.setProperty("cmf.rules.log.file",
        RulesTestUtils.constructLogFileName(getClass(), testName.getMethodName()));
  }

  @After
  public void disableRulesLogging() {
    // Disables log capturing.
    System.clearProperty("cmf.rules.log.file");
  }

  /**
   * Removes everything the fixture import and setup wrote, once all tests in the class have run.
   */
  @AfterClass
  public static void cleanDB() {
    cleanDatabase();
  }

  /**
   * Finds the cluster by name, computes the allocation for the given service shares, logs it, and
   * asserts that it equals the expected deployment.
   */
  private void runTest(final String clusterName,
                       final List<ResourceManagementController.ServiceIdAndValue> siavs,
                       final ApiDeployment expected) {
    AbstractBaseTest.RunnableWithCmfEM runnable = new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName(clusterName);
        ApiDeployment result = rmc.calculateAllocation(cmfEM, cluster, siavs);

        // Do a simple dump of the allocation result to aid in debugging failures.
        try {
          LOG.info(mapper.writeValueAsString(result));
        } catch (JsonProcessingException e) {
          // run cannot throw a checked exception, so a JSON failure is wrapped and fails the test.
          throw new RuntimeException(e);
        }

        ApiTestUtils.deploymentsEquals(expected, result);
      }
    };

    // Runs in update transaction to verify the main API call.
    runInTransaction(runnable);
    // Checks that the helper works when reading.
    runInTransaction(false, runnable);
  }

  /**
   * A helper that sets a config on a role config group of the given deployment.
   */
  private void setRCGConfig(ApiDeployment input, String clusterName,
                            String serviceName, String rcgSuffix,
                            String configName, String configValue) {
    // Walks cluster, then service, then role config group by name, asserting at each step so a
    // typo in a test fails with a clear message instead of a NullPointerException.
    Map<String, ApiCluster> clMap = ApiTestUtils.makeClusterMap(input.getClusters());
    ApiCluster cl = clMap.get(clusterName);
    Assert.assertNotNull(String.format("Cluster %s not found", clusterName), cl);

    Map<String, ApiService> sMap = ApiTestUtils.makeServiceMap(cl.getServices());
    ApiService s = sMap.get(serviceName);
    Assert.assertNotNull(String.format("Service %s not found in cluster %s", serviceName, clusterName), s);

    Map<String, ApiRoleConfigGroup> rcgMap = ApiTestUtils.makeRCGMap(s.getRoleConfigGroups());
    // Role config group names are the service name, a dash and the suffix, e.g. "HDFS-1" and
    // "DATANODE-1" give "HDFS-1-DATANODE-1".
    String rcgName = serviceName + '-' + rcgSuffix;
    ApiRoleConfigGroup rcg = rcgMap.get(rcgName);
    Assert.assertNotNull(String.format("RCG %s not found in service %s in cluster %s", rcgName, serviceName, clusterName), rcg);

    Map<String, ApiConfig> cMap = ApiTestUtils.makeRCGConfigMap(rcg);
    // Stores the value under the key group name, slash, config name, e.g.
    // "HDFS-1-DATANODE-1/rm_io_weight".
    cMap.put(rcg.getName() + '/' + configName, new ApiConfig(configName, configValue));
    // Rebuilds the group's config list from the map's values, so it carries every entry in the
    // map, including the one just put.
    rcg.setConfig(new ApiConfigList(Lists.newArrayList(cMap.values())));
  }

  /**
   * An example of resource management configuration on services that do not include YARN.
   */
  @Test
  public void testCDHNoYARN() {
    final String cl = "Cluster 2 - CDH 5";
    final String hdfs = "HDFS-1";
    final String hbase = "HBASE-1";
    final String mr = "MAPREDUCE-1";

    // The exported deployment is the baseline; the calls below overwrite only the configs the
    // allocation is expected to set.
    ApiDeployment d = resource.getDeployment(DataView.EXPORT_REDACTED);
    // The cpu shares 200, 600 and 1200 for HDFS, HBase and MapReduce are in the same 1:3:6 ratio
    // as the 10, 30 and 60 percent shares below, and each io weight is half its cpu shares.
    setRCGConfig(d, cl, hdfs, "DATANODE-1", "rm_cpu_shares", "200");
    setRCGConfig(d, cl, hdfs, "DATANODE-1", "rm_io_weight", "100");
    // 4294967296 bytes is 4 GiB, used for both the heap and the locked memory of the DATANODE-1
    // group.
    setRCGConfig(d, cl, hdfs, "DATANODE-1", "datanode_java_heapsize", "4294967296");
    setRCGConfig(d, cl, hdfs, "DATANODE-1", "dfs_datanode_max_locked_memory", "4294967296");
    setRCGConfig(d, cl, hdfs, "DATANODE-BASE", "rm_cpu_shares", "200");
    setRCGConfig(d, cl, hdfs, "DATANODE-BASE", "rm_io_weight", "100");
    setRCGConfig(d, cl, hdfs, "DATANODE-BASE", "datanode_java_heapsize", "4294967296");
    setRCGConfig(d, cl, hdfs, "DATANODE-BASE", "dfs_datanode_max_locked_memory", "4294967296");

    setRCGConfig(d, cl, hbase, "REGIONSERVER-1", "rm_cpu_shares", "600");
    setRCGConfig(d, cl, hbase, "REGIONSERVER-1", "rm_io_weight", "300");
    setRCGConfig(d, cl, hbase, "REGIONSERVER-1", "hbase_regionserver_java_heapsize", "4294967296");
    setRCGConfig(d, cl, hbase, "REGIONSERVER-BASE", "rm_cpu_shares", "600");
    setRCGConfig(d, cl, hbase, "REGIONSERVER-BASE", "rm_io_weight", "300");
    setRCGConfig(d, cl, hbase, "REGIONSERVER-BASE", "hbase_regionserver_java_heapsize", "6342836224");

    setRCGConfig(d, cl, mr, "TASKTRACKER-1", "rm_cpu_shares", "1200");
    setRCGConfig(d, cl, mr, "TASKTRACKER-1", "rm_io_weight", "600");
    // The numbered TASKTRACKER-1 group expects 1 map and 1 reduce slot, while the base group
    // expects 4 and 2, so the two groups are checked separately.
    setRCGConfig(d, cl, mr, "TASKTRACKER-1", "mapred_tasktracker_map_tasks_maximum", "1");
    setRCGConfig(d, cl, mr, "TASKTRACKER-1", "mapred_tasktracker_reduce_tasks_maximum", "1");
    setRCGConfig(d, cl, mr, "TASKTRACKER-BASE", "rm_cpu_shares", "1200");
    setRCGConfig(d, cl, mr, "TASKTRACKER-BASE", "rm_io_weight", "600");
    setRCGConfig(d, cl, mr, "TASKTRACKER-BASE", "mapred_tasktracker_map_tasks_maximum", "4");
    setRCGConfig(d, cl, mr, "TASKTRACKER-BASE", "mapred_tasktracker_reduce_tasks_maximum", "2");

    // The MapReduce gateway group also expects its mapred_reduce_tasks value to be set.
    setRCGConfig(d, cl, mr, "GATEWAY-BASE", "mapred_reduce_tasks", "10");

    final List<ResourceManagementController.ServiceIdAndValue> siavs = Lists.newArrayList();
    // Service ids are read in a rolled-back transaction, so nothing is written; the final list is
    // filled from inside the callback.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The percentages 10, 30 and 60 add up to 100.
        siavs.add(new ResourceManagementController.ServiceIdAndValue(cmfEM.findServiceByName(hdfs).getId(), 10, false));
        siavs.add(new ResourceManagementController.ServiceIdAndValue(cmfEM.findServiceByName(hbase).getId(), 30, false));
        siavs.add(new ResourceManagementController.ServiceIdAndValue(cmfEM.findServiceByName(mr).getId(), 60, false));
      }
    });

    // The edited deployment d is the expected result for this cluster.
    runTest(cl, siavs, d);
  }

  /**
   * An example of resource management configuration including YARN.
   */
  @Test
  public void testCDH() {
    final String cl = "Cluster 1 - CDH 5";
    final String hdfs = "HDFS-2";
    final String hbase = "HBASE-2";
    final String impala = "IMPALA-1";
    final String yarn = "YARN-1";

    ApiDeployment d = resource.getDeployment(DataView.EXPORT_REDACTED);
    // Here HDFS and HBase each get 200 cpu shares, Impala 600 and YARN 1000, a 1:1:3:5 ratio that
    // matches the 10, 10, 30 and 50 percent shares below, with io weight again half of cpu shares.
    setRCGConfig(d, cl, hdfs, "DATANODE-1", "rm_cpu_shares", "200");
    setRCGConfig(d, cl, hdfs, "DATANODE-1", "rm_io_weight", "100");
    setRCGConfig(d, cl, hdfs, "DATANODE-1", "dfs_datanode_max_locked_memory", "4294967296");
    setRCGConfig(d, cl, hdfs, "DATANODE-1", "datanode_java_heapsize", "4294967296");
    setRCGConfig(d, cl, hdfs, "DATANODE-BASE", "rm_cpu_shares", "200");
    setRCGConfig(d, cl, hdfs, "DATANODE-BASE", "rm_io_weight", "100");
    setRCGConfig(d, cl, hdfs, "DATANODE-BASE", "datanode_java_heapsize", "4294967296");
    setRCGConfig(d, cl, hdfs, "DATANODE-BASE", "dfs_datanode_max_locked_memory", "4294967296");

    setRCGConfig(d, cl, hbase, "REGIONSERVER-1", "rm_cpu_shares", "200");
    setRCGConfig(d, cl, hbase, "REGIONSERVER-1", "rm_io_weight", "100");
    setRCGConfig(d, cl, hbase, "REGIONSERVER-1", "hbase_regionserver_java_heapsize", "4294967296");
    setRCGConfig(d, cl, hbase, "REGIONSERVER-BASE", "rm_cpu_shares", "200");
    setRCGConfig(d, cl, hbase, "REGIONSERVER-BASE", "rm_io_weight", "100");
    setRCGConfig(d, cl, hbase, "REGIONSERVER-BASE", "hbase_regionserver_java_heapsize", "4294967296");

    setRCGConfig(d, cl, impala, "IMPALAD-BASE", "rm_cpu_shares", "600");
    setRCGConfig(d, cl, impala, "IMPALAD-BASE", "rm_io_weight", "300");
    setRCGConfig(d, cl, impala, "IMPALAD-BASE", "impalad_memory_limit", "2416967680");

    setRCGConfig(d, cl, yarn, "NODEMANAGER-1", "rm_cpu_shares", "1000");
    setRCGConfig(d, cl, yarn, "NODEMANAGER-1", "rm_io_weight", "500");
    // NodeManagers expect 4 vcores on hosts that setup gave 8 cores each.
    setRCGConfig(d, cl, yarn, "NODEMANAGER-1", "yarn_nodemanager_resource_cpu_vcores", "4");
    setRCGConfig(d, cl, yarn, "NODEMANAGER-1", "yarn_nodemanager_resource_memory_mb", "2305");
    setRCGConfig(d, cl, yarn, "NODEMANAGER-BASE", "rm_cpu_shares", "1000");
    setRCGConfig(d, cl, yarn, "NODEMANAGER-BASE", "rm_io_weight", "500");
    setRCGConfig(d, cl, yarn, "NODEMANAGER-BASE", "yarn_nodemanager_resource_cpu_vcores", "4");
    setRCGConfig(d, cl, yarn, "NODEMANAGER-BASE", "yarn_nodemanager_resource_memory_mb", "3323");
    // The ResourceManager's maximum allocation of 4 vcores and 3323 MB equals the NODEMANAGER-BASE
    // values above.
    setRCGConfig(d, cl, yarn, "RESOURCEMANAGER-BASE", "yarn_scheduler_maximum_allocation_vcores", "4");
    setRCGConfig(d, cl, yarn, "RESOURCEMANAGER-BASE", "yarn_scheduler_maximum_allocation_mb", "3323");

    // The YARN gateway expects 8 reduce tasks, compared with 10 for the MapReduce gateway in
    // testCDHNoYARN.
    setRCGConfig(d, cl, yarn, "GATEWAY-BASE", "mapred_reduce_tasks", "8");

    final List<ResourceManagementController.ServiceIdAndValue> siavs = Lists.newArrayList();
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The percentages 10, 10, 30 and 50 add up to 100.
        siavs.add(new ResourceManagementController.ServiceIdAndValue(cmfEM.findServiceByName(hdfs).getId(), 10, false));
        siavs.add(new ResourceManagementController.ServiceIdAndValue(cmfEM.findServiceByName(hbase).getId(), 10, false));
        siavs.add(new ResourceManagementController.ServiceIdAndValue(cmfEM.findServiceByName(impala).getId(), 30, false));
        siavs.add(new ResourceManagementController.ServiceIdAndValue(cmfEM.findServiceByName(yarn).getId(), 50, false));
      }
    });

    // runTest runs the check twice, once in an update transaction and once in a read-only one.
    runTest(cl, siavs, d);
  }
}
