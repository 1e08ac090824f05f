/*
 * Tests MapredSubmitReplicationValidator for YARN and MapReduce services that point at a file
 * system service through a connector param. Each test rebuilds a cluster with a given number of
 * hosts and an HDFS service holding one DataNode per host. checkMapredSubmitReplicationValidator
 * then creates the "mr" service, links it to the file system and checks the validator's results
 * against the DataNode count. With enough DataNodes, it also writes a valid and then an invalid
 * submit replication onto the gateway group and checks each outcome. A mocked handler covers a
 * file system service that is not HDFS.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class MapredSubmitReplicationTest extends MockBaseTest {

  /**
   * These fields are shared by the helpers and replaced on every setupCluster call.
   */
  private List<DbHost> hosts;
  private DbCluster cluster;
  private DbService hdfs;

  private void checkMapredSubmitReplicationValidator(String mrType,
      NumericParamSpec replicationPS, ServiceParamSpec hdfsPS,
      String gatewayRoleType, long validReplication, long invalidReplication,
      DbService dfs) throws Exception {
    // The replication factor is read from the file system service's own configs at its version.
    // The invalid replication value must stay below it.
    long hdfsFactor = HdfsParams.HDFS_REPLICATION_FACTOR
        .extractFromStringMap(dfs.getServiceConfigsMap(), dfs.getServiceVersion());
    long datanodeCount = 0;
    // Counts the roles that HdfsServiceHandler treats as DataNodes. This count decides which
    // branch below runs.
    for (DbRole role : dfs.getRoles()) {
      if (HdfsServiceHandler.isDataNodeEquivalent(role)) {
        datanodeCount++;
      }
    }

    DbService mr = createService(2L, "mr", mrType, cluster, true);
    // Points the new service's connector param at dfs.
    createConfig(mr, (ParamSpec) hdfsPS, dfs);

    MapredSubmitReplicationValidator validator =
      new MapredSubmitReplicationValidator(replicationPS, hdfsPS);
    // The service is fetched again by name after its connector config has been created.
    mr = em.findServiceByName("mr");
    final DbRoleConfigGroup gatewayGroup =
        mr.getSingleRoleConfigGroup(gatewayRoleType);
    ValidationContext context =
        ValidationContext.of(mr,
            mr.getBaseRoleConfigGroup(MapReduceServiceHandler.RoleNames.GATEWAY.name()));

    // One or two DataNodes give an empty result. Because this branch takes those counts, the next
    // branch runs only for three or more DataNodes, and only when dfs is the HDFS service.
    if (datanodeCount > 0 && datanodeCount < 3) {
      Assert.assertTrue(validator.validate(shr, context).isEmpty());
    } else if (dfs == hdfs && datanodeCount >= 1) {
      Assert.assertTrue(datanodeCount < 10);
      // With no submit replication set on the gateway group yet, the single result is the failure
      // warning.
      Validation v = Iterables.getOnlyElement(validator.validate(shr, context));
      Assert.assertEquals(Validation.ValidationState.WARNING, v.getState());
      Assert.assertEquals(replicationPS, v.getContext().getParamSpec());
      Assert.assertEquals("message.mapredSubmitReplicationValidatorFailure",
          v.getMessageWithArgs().messageId);

      // Writes validReplication on the gateway group. The same param is written again below with
      // the invalid value.
      createConfig(gatewayGroup, (ParamSpec) replicationPS, validReplication);
      v = Iterables.getOnlyElement(validator.validate(shr, context));
      Assert.assertEquals(Validation.ValidationState.CHECK, v.getState());
      Assert.assertEquals(replicationPS, v.getContext().getParamSpec());
      Assert.assertEquals("message.mapredSubmitReplicationValidatorSuccess",
          v.getMessageWithArgs().messageId);

      // Guards the fixture: the invalid value must be below the factor read from dfs before the
      // factor-failure message is expected.
      Assert.assertTrue(invalidReplication < hdfsFactor);
      createConfig(gatewayGroup, (ParamSpec) replicationPS, invalidReplication);
      v = Iterables.getOnlyElement(validator.validate(shr, context));
      Assert.assertEquals(Validation.ValidationState.WARNING, v.getState());
      Assert.assertEquals(replicationPS, v.getContext().getParamSpec());
      Assert.assertEquals("message.mapredSubmitReplicationFactorValidatorFailure",
          v.getMessageWithArgs().messageId);
    } else {
       // No datanodes, or the DFS is not HDFS: nothing is validated
      Assert.assertTrue(validator.validate(shr, context).isEmpty());
    }
  }

  /**
   * Calls deleteAllClusters before building. The tests call this method a second time and then
   * create services with the same ids and names.
   */
  private void setupCluster(int numHosts) {
    deleteAllClusters();
    hosts = setupHosts(numHosts);
    cluster = createCluster(1L, "c", CdhReleases.CDH5_6_0);
    hdfs = createHdfs();
  }

  private DbService createHdfs() {
    DbService dfs = createService(1L,"hdfs", "HDFS", cluster);
    String dnRoleType = HdfsServiceHandler.RoleNames.DATANODE.name();
    for (int i = 0; i < hosts.size(); i++) {
      // Creates one DATANODE role per host, with the role id equal to the host's index.
      createRole(new Long(i), dnRoleType, hosts.get(i), dfs);
    }
    return dfs;
  }

  private List<DbHost> setupHosts(int num) {
    List<DbHost> hosts = Lists.newArrayList();
    for (long id = 0; id < num; id++) {
      String hostId = "host" + id;
      // Creates hosts named host0, host1 and so on, with ids from 0 and no cluster.
      hosts.add(createHost(id, hostId, hostId, null));
    }
    return hosts;
  }

  @Test
  public void testMapredSubmitReplicationValidatorWithYarn () throws Exception {
    setupCluster(5);
    // Five DataNodes take the full branch, where 5 is the valid value and 1 the invalid one.
    checkMapredSubmitReplicationValidator("YARN",
        MR2Params.CLIENT_MAPRED_SUBMIT_REPLICATION, YarnParams.DFS_CONNECTOR,
        YarnServiceHandler.RoleNames.GATEWAY.name(), 5L, 1L, hdfs);
    // With one DataNode the validator returns nothing, so the values 1 and 3 are never written.
    setupCluster(1);
    checkMapredSubmitReplicationValidator("YARN",
        MR2Params.CLIENT_MAPRED_SUBMIT_REPLICATION, YarnParams.DFS_CONNECTOR,
        YarnServiceHandler.RoleNames.GATEWAY.name(), 1L, 3L, hdfs);

  }

  @Test
  public void testMapredSubmitReplicationValidatorWithMR () throws Exception {
    setupCluster(5);
    checkMapredSubmitReplicationValidator("MAPREDUCE",
        MapReduceParams.CLIENT_MAPRED_SUBMIT_REPLICATION, MapReduceParams.DFS_CONNECTOR,
        MapReduceServiceHandler.RoleNames.GATEWAY.name(), 3L, 2L, hdfs);
    // Two DataNodes fall into the empty-result branch, here for a YARN service.
    setupCluster(2);
    checkMapredSubmitReplicationValidator("YARN",
        MR2Params.CLIENT_MAPRED_SUBMIT_REPLICATION, YarnParams.DFS_CONNECTOR,
        YarnServiceHandler.RoleNames.GATEWAY.name(), 2L, 1L, hdfs);
  }

  @Test
  public void testMapredSubmitReplicationValidatorWithMRWithNonHdfs () throws Exception {
    setupCluster(5);

    // Set up dummy service handler for the service handler registry
    ServiceHandler sh = Mockito.mock(ServiceHandler.class);
    DbService service = Mockito.mock(DbService.class);
    // The mocked handler reports no support for the HDFS connector type.
    Mockito.when(sh.supportsConnectorType(HdfsConnector.TYPE,
        ConnectorContext.of(service))).thenReturn(false);
    Collection<RoleHandler> rhs = Lists.newArrayList();
    Mockito.when(sh.getRoleHandlers()).thenReturn(rhs);
    // The registry returns the same mock both for the type and version lookup and for the created
    // service.
    Mockito.when(shr.get("NONHDFS", cluster.getCdhVersion())).thenReturn(sh);

    // Create the non-HDFS service backed by the dummy handler
    DbService nonHdfs = createService(123L, "nonHdfs", "NONHDFS", cluster);
    Mockito.when(shr.get(nonHdfs)).thenReturn(sh);

    // nonHdfs has no roles, so the DataNode count is 0 and the last branch expects no results.
    checkMapredSubmitReplicationValidator("MAPREDUCE",
        MapReduceParams.CLIENT_MAPRED_SUBMIT_REPLICATION, MapReduceParams.DFS_CONNECTOR,
        MapReduceServiceHandler.RoleNames.GATEWAY.name(), 3L, 1L, nonHdfs);
  }
}
