/*
 * Checks Atlas70's post-version-change conversion on a Kerberos-enabled cluster at the latest CDH7
 * release, with and without a Ranger service. setup() loads the Atlas, Kafka and Ranger bundles
 * once for the class. createCluster() builds the services, roles and seed configs, and each test
 * runs convertPostVersionChange on atlas1. The tests then use the mocked operationsManager to
 * check whether the ranger_service connector was written, and check that
 * getPostUpgradeCommandNames returns only CreateHBaseTablesForAtlas in both cases.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class Atlas70Test extends MockBaseTest {

  @BeforeClass
  public static void setup() throws Exception {
    AbstractMockBaseTest.setup(
        ImmutableList.of(CsdTestUtils.getAtlasBundle(),
            CsdTestUtils.getKafkaBundle(),
            CsdTestUtils.getRangerBundle()));
    setMinimizeMockInvocationTracking(true);
  }

  /**
   * Puts every role on host1 except the Atlas server on host2; the Ranger service is added only
   * after build and only when addRanger is true, so the false case has no Ranger service at all.
   */
  private MockTestCluster createCluster(boolean addRanger) {
    MockTestCluster c = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
        .services("HDFS", "HBASE", "SOLR", "ZOOKEEPER", "ATLAS", "KAFKA")
        .avoidAutoDependency("hbase1", "ATLAS")
        .hostCount(3)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("hbase1", "host1", MockTestCluster.HBMASTER_RT, MockTestCluster.RS_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("kafka1","host1", "KAFKA_BROKER")
        .roles("atlas1", "host2", "ATLAS_SERVER")
        .enableKerberos(true)
        .build();

    DbService hdfs = c.getService("hdfs1");
    // Seeds the HDFS name and data directory lists so the cluster carries concrete HDFS storage
    // settings.
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/namedir1"));
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));

    DbService kafka = c.getService("kafka1");
    // The Kafka znode is set by its template name string through the unchecked helper rather than
    // through a typed param spec.
    createConfigUnsafe(kafka, FirstPartyCsdServiceTypes.RoleTypes.KAFKA_ZNODE.getTemplateName(),
        "/kafka-root2");

    DbService hbase = c.getService("hbase1");
    // Turns on the HBase Atlas hook before the conversion runs.
    createConfig(hbase, HbaseParams.HBASE_ATLAS_HOOK_ENABLE, true);

    if (addRanger) {
      // Adds the Ranger service together with a RANGER_ADMIN role on host1, which gives the Atlas
      // conversion a Ranger service to connect to.
      c.addService("RANGER");
      c.addRole("ranger1", "host1", "RANGER_ADMIN");
    }

    return c;
  }

  @Test
  public void testConvertPostVersionChangeWithRanger() {
    MockTestCluster cluster = createCluster(true);
    DbService atlas = cluster.getService("atlas1");
    DbService ranger = cluster.getService("ranger1");

    // Built from the same sdp whose handler registry supplies the param spec used in the checks
    // below.
    Atlas70 atlas70 = new Atlas70(sdp);
    atlas70.convertPostVersionChange(em, atlas);

    // Verify that the Ranger service connector is set to the dependent Ranger service
    ServiceConnectorParamSpec rangerServiceConnector = (ServiceConnectorParamSpec) sdp
        .getServiceHandlerRegistry().get(atlas).getConfigSpec().getParam(
            ParamSpecId.of("ranger_service"));
    // Exactly one setConfig call must pass this em, the connector spec, the ranger1 service as the
    // value and atlas1 as the service, with the last four arguments null; a second write would
    // also fail times(1).
    Mockito.verify(operationsManager, Mockito.times(1)).setConfig(Matchers.same(em),
        Matchers.same(rangerServiceConnector), Matchers.eq(ranger), Matchers.same(atlas),
        Matchers.eq(null), Matchers.eq(null), Matchers.eq(null), Matchers.eq(null));

    // The post-upgrade command list is checked right after the conversion and must hold exactly
    // one name.
    List<String> commands = atlas70.getPostUpgradeCommandNames(em, atlas, false);
    Assert.assertArrayEquals("Should return a list containing command: CreateHBaseTablesForAtlas",
        new Object[]{"CreateHBaseTablesForAtlas"}, commands.toArray());

  }

  @Test
  public void testConvertPostVersionChangeWithoutRanger() {
    MockTestCluster cluster = createCluster(false);
    DbService atlas = cluster.getService("atlas1");

    Atlas70 atlas70 = new Atlas70(sdp);
    atlas70.convertPostVersionChange(em, atlas);

    // The Ranger service connector should not be set, because the dependent Ranger service
    // isn't available.
    ServiceConnectorParamSpec rangerServiceConnector = (ServiceConnectorParamSpec) sdp
        .getServiceHandlerRegistry().get(atlas).getConfigSpec().getParam(
            ParamSpecId.of("ranger_service"));
    // Every argument except the spec is any(), so only a write to ranger_service fails this check,
    // while other setConfig calls on the mock are allowed.
    Mockito.verify(operationsManager, Mockito.never()).setConfig(Matchers.any(),
        Matchers.same(rangerServiceConnector), Matchers.any(), Matchers.any(), Matchers.any(),
        Matchers.any(), Matchers.any(), Matchers.any());

    // Without Ranger the expected command list is the same single CreateHBaseTablesForAtlas entry.
    List<String> commands = atlas70.getPostUpgradeCommandNames(em, atlas, false);
    Assert.assertArrayEquals("Should return a list containing command: CreateHBaseTablesForAtlas",
        new Object[]{"CreateHBaseTablesForAtlas"}, commands.toArray());

  }
}
