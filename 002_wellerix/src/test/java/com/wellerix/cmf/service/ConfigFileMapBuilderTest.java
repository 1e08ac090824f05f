/*
 * Exercises config generation for a compute cluster whose HDFS and Hive come from a base cluster,
 * either through a data context or through base services passed to the builder. Each HA test
 * builds baseCluster and then computeCluster, sets NameNode configs, and calls verifyConfigs.
 * verifyConfigs reads both fields and checks fs.defaultFS, dfs.nameservices and per-NameNode RPC
 * addresses. These are checked in the JHS role's files and in the compute HDFS client config. A
 * separate test merges two same-named files through ConfigFileMapBuilder and checks the order of
 * the merged configs.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ConfigFileMapBuilderTest extends MockBaseTest {
  private Release release = CdhReleases.LATEST_CDH_RELEASE;
  /**
   * Assigned by each test before verifyConfigs runs; verifyConfigs reads its NameNode on host1 to
   * build the expected remote RPC key.
   */
  private MockTestCluster baseCluster;
  private MockTestCluster computeCluster;
  /**
   * The property XML is wrapped in literal double quotes. testHa sets it as the Impala hdfs-site
   * safety valve and expects dfs.replication to come out as "100".
   */
  private static final String TEST_OVERRIDE = "\"" +
      "<property><name>dfs.replication</name><value>100</value></property>" + "\"";

  @Test
  /**
   * Test ConfigFiles with no HA enabled.
   */
  public void testNoHa() {
    baseCluster = MockTestCluster.builder(this)
        .hostCount(1)
        .cdhVersion(release)
        .services("HDFS", "YARN", "ZOOKEEPER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .build();
    DbRole nn = baseCluster.getRole("hdfs1-host1-NAMENODE");
    // The name directory and NAMENODE_ID are set on the NameNode; with only one NameNode the base
    // HDFS is expected to use the default nameservice "basehdfs".
    createConfig(nn.getRoleConfigGroup(), (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));
    createConfig(nn, (ParamSpec) HdfsParams.NAMENODE_ID, nn.getId().toString());

    // The data context is tied to the base cluster; passing it to the compute builder links the
    // two clusters.
    DbDataContext dataContext = createDataContext(1L, "dc1", baseCluster.getCluster());
    computeCluster = MockTestCluster.builder(this)
        .hostCount(1)
        .cdhVersion(release)
        .services("HDFS", "YARN", "ZOOKEEPER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT,
            YarnServiceHandler.RoleNames.GATEWAY.name())
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .dataContext(dataContext)
        .build();
    DbRole nn2 = computeCluster.getRole("hdfs1-host1-NAMENODE");
    DbRole dnRole = computeCluster.getRole("hdfs1-host1-" + MockTestCluster.DN_RT);
    createConfig(nn2.getRoleConfigGroup(), (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));
    // An empty prefix with path "/bar" gives the DataNode one data directory.
    createConfig(dnRole.getRoleConfigGroup(), (ParamSpec) HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("", "/bar")));
    createConfig(nn2, (ParamSpec) HdfsParams.NAMENODE_ID, nn2.getId().toString());

    // Points the compute YARN service at the compute cluster's own HDFS.
    createConfig(computeCluster.getService("yarn1"), (ParamSpec) YarnParams.DFS_CONNECTOR, computeCluster.getService
        ("hdfs1"));
    // The DataNode's hdfs-site.xml is expected to have no nameservices.
    Map<String, EvaluatedConfig> hdfsConfigs = generateConfigs(dnRole, "hdfs-site.xml");
    Assert.assertNull(hdfsConfigs.get("dfs.nameservices"));
    verifyConfigs("localhdfs", "basehdfs");
  }

  @Test
  /**
   * Test ConfigFileMap with HA enabled on the base cluster.
   */
  public void testHa() {
    baseCluster = MockTestCluster.builder(this)
        .hostCount(2)
        .cdhVersion(release)
        .services("HDFS", "YARN", "HIVE", "ZOOKEEPER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.JHS_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .build();
    DbRole nn = baseCluster.getRole("hdfs1-host1-NAMENODE");
    DbRole nn2 = baseCluster.getRole("hdfs1-host2-NAMENODE");

    createConfig(nn.getRoleConfigGroup(), (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));
    // Add the HA config settings.
    createConfig(nn, (ParamSpec) HdfsParams.NAMENODE_ID, nn.getId().toString());
    createConfig(nn2, (ParamSpec) HdfsParams.NAMENODE_ID, nn2.getId().toString());

    // Compute cluster uses the base cluster's HDFS and Hive services.
    computeCluster = MockTestCluster.builder(this)
        .hostCount(1)
        .cdhVersion(release)
        .services("HDFS", "YARN", "IMPALA", "ZOOKEEPER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT,
            MockTestCluster.IMPSTATESTORE_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .baseServices(baseCluster.getService("hdfs1"), baseCluster.getService("hive1"))
        .build();

    // Finds the connector service the builder is expected to add for the base services; yields
    // null if no service of that type exists.
    DbService dcc = computeCluster.getAllServices()
        .stream()
        .filter(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR"))
        .findFirst().orElse(null);
    DbRole nnc = computeCluster.getRole("hdfs1-host1-NAMENODE");
    createConfig(nnc.getRoleConfigGroup(), (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));
    createConfig(nnc, (ParamSpec) HdfsParams.NAMENODE_ID, nnc.getId().toString());
    createConfig(computeCluster.getService("yarn1"), (ParamSpec) YarnParams.DFS_CONNECTOR, computeCluster.getService
        ("hdfs1"));
    createConfig(computeCluster.getService("impala1"), (ParamSpec) ImpalaParams.RANGER, null);
    DbService impala = computeCluster.getService("impala1");
    createConfig(impala, ImpalaParams.IMPALAD_HDFS_SITE_SAFETY_VALVE, TEST_OVERRIDE);
    // Impala's Hive dependency is pointed at the connector rather than at a Hive service of its
    // own.
    createConfig(impala, (ParamSpec) ImpalaParams.HIVE, dcc);
    verifyConfigs("localhdfs", "basehdfs");
    DbRole impalaRole = computeCluster.getRole("impala1-host1-" + MockTestCluster.IMPALAD_RT);

    // The override was resolved.
    Map<String, EvaluatedConfig> hdfsConfigs = generateConfigs(impalaRole, "hadoop-conf/hdfs-site.xml");
    Assert.assertEquals("100", hdfsConfigs.get("dfs.replication").getValue());
  }

  @Test
  public void testHaCustomName() {
    baseCluster = MockTestCluster.builder(this)
        .hostCount(2)
        .cdhVersion(release)
        .services("HDFS", "YARN", "ZOOKEEPER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .build();
    DbRole nn = baseCluster.getRole("hdfs1-host1-NAMENODE");
    DbRole nn2 = baseCluster.getRole("hdfs1-host2-NAMENODE");

    createConfig(nn.getRoleConfigGroup(), (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));
    // Add the HA config settings.
    createConfig(nn, (ParamSpec) HdfsParams.NAMENODE_ID, nn.getId().toString());
    createConfig(nn2, (ParamSpec) HdfsParams.NAMENODE_ID, nn2.getId().toString());
    // Add the name service override
    createConfig(nn, (ParamSpec) HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "custom");
    createConfig(nn2, (ParamSpec) HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "custom");

    DbDataContext dataContext = createDataContext(1L, "dc1", baseCluster.getCluster());
    computeCluster = MockTestCluster.builder(this)
        .hostCount(1)
        .cdhVersion(release)
        .services("HDFS", "YARN", "ZOOKEEPER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT,
            YarnServiceHandler.RoleNames.GATEWAY.name())
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .dataContext(dataContext)
        .build();
    verifyConfigs("localhdfs", "custom");
  }

  /**
   * Verifies the configs generated for the compute cluster's YARN JHS role and the client configs
   * of the compute cluster's HDFS service.
   *
   * @param localName the nameservice of the compute cluster's HDFS
   * @param remoteName the nameservice of the base cluster's HDFS
   */
  void verifyConfigs(String localName, String remoteName) {
    // Both clusters name their HDFS service "hdfs1"; the computeCluster lookup selects the local
    // one.
    DbService localHdfs = computeCluster.getService("hdfs1");
    DbRole nn = baseCluster.getRole("hdfs1-host1-NAMENODE");
    // Add config to the compute cluster's NameNode.
    DbRole nnc = computeCluster.getRole("hdfs1-host1-NAMENODE");
    // Repeats the compute NameNode settings so the check does not depend on whether the caller
    // already set them.
    createConfig(nnc.getRoleConfigGroup(), (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));
    createConfig(nnc, (ParamSpec) HdfsParams.NAMENODE_ID, nnc.getId().toString());
    createConfig(computeCluster.getService("yarn1"), (ParamSpec) YarnParams.DFS_CONNECTOR,
        computeCluster.getService("hdfs1"));
    DbRole jhsRole = computeCluster.getRole("yarn1-host1-" + MockTestCluster.JHS_RT);
    Map<String, EvaluatedConfig> coreConfigs = generateConfigs(jhsRole, "core-site.xml");
    Map<String, EvaluatedConfig> hdfsConfigs = generateConfigs(jhsRole, "hdfs-site.xml");
    String expectDefaultFs = "hdfs://" + remoteName;
    Assert.assertEquals(expectDefaultFs, coreConfigs.get("fs.defaultFS").getValue());

    // shr is inherited from the base class. The same fs.defaultFS is then checked in the compute
    // HDFS client configuration, not just in the JHS role's files.
    ClientConfigHandler ch = shr.get(localHdfs).getClientConfigHandler();
    Map<ConfigFile, ConfigFileGenerator> fileGen = null;
    try {
      fileGen = ch.buildClientConfigFiles(localHdfs);
    } catch (ConfigGenException e) {
      // Wrapping the checked exception lets the test methods call verifyConfigs without declaring
      // ConfigGenException.
      throw new RuntimeException(e);
    }

    ConfigFile coreSite = fileGen.keySet().stream()
        .filter(f -> f.getPath().equals("hadoop-conf/core-site.xml"))
        .findFirst().orElse(null);
    Map<String, String> coreSiteMap = mapConfigFileAsStrings(coreSite);
    Assert.assertEquals(expectDefaultFs, coreSiteMap.get("fs.defaultFS"));

    // The remote nameservice is listed first, e.g. "basehdfs,localhdfs" or "custom,localhdfs".
    String expect = remoteName + "," + localName;
    Assert.assertEquals(expect, hdfsConfigs.get("dfs.nameservices").getValue());
    expect = String.format("%s:8020", baseCluster.getHost("host1").getName());
    // The key combines the nameservice with "namenode" and the role id. For a NameNode with id 5
    // in "basehdfs" it is "dfs.namenode.rpc-address.basehdfs.namenode5", and the value is expected
    // to be "<host name>:8020".
    String key = String.format("dfs.namenode.rpc-address.%s.namenode%d", remoteName, nn.getId());
    Assert.assertEquals(expect, hdfsConfigs.get(key).getValue());
    expect = String.format("%s:8020", computeCluster.getHost("host1").getName());
    key = String.format("dfs.namenode.rpc-address.%s.namenode%d", localName, nnc.getId());
    Assert.assertEquals(expect, hdfsConfigs.get(key).getValue());
  }

  // Mock out the inputs and merge two files of the same name through ConfigFileMapBuilder.
  private List<EvaluatedConfig> doMerge(List<EvaluatedConfig> existing,
                                        List<EvaluatedConfig> dependency) {
    DbService service = Mockito.mock(DbService.class);
    ConfigEvaluationContext ctx = Mockito.mock(ConfigEvaluationContext.class);
    // Only the release is stubbed on the mock context; other calls on it return Mockito defaults.
    Mockito.when(ctx.getRelease()).thenReturn(CdhReleases.CDH7_0_2);
    ConfigFileMapBuilder builder = new ConfigFileMapBuilder(null, ctx, service);
    SimpleConfigFile oldFile = new SimpleConfigFile("foo");
    oldFile.addAll(existing);

    SimpleConfigFile newFile = new SimpleConfigFile("foo");
    newFile.addAll(dependency);
    DbService depSvc = Mockito.mock(DbService.class);
    DbCluster cluster = Mockito.mock(DbCluster.class);
    // The dependency service returns a mock cluster, so the builder gets a non-null cluster if it
    // asks for one.
    Mockito.when(depSvc.getCluster()).thenReturn(cluster);
    ConfigFileGenerator gen = Mockito.mock(ConfigFileGenerator.class);

    // Both files are named "foo" and go in with the same dependency service, so the second call
    // must merge into the first.
    builder.putAll(ImmutableMap.of(oldFile, gen), depSvc);
    builder.putAll(ImmutableMap.of(newFile, gen), depSvc);
    // getOnlyElement throws unless the builder produced exactly one file, which checks that
    // same-named files are combined.
    ConfigFile file = Iterables.getOnlyElement(builder.build().keySet());
    return file.getConfigs();
  }

  /**
   * Builds configs from a first name and value, then from the varargs read as name/value pairs.
   * For example, ("a", "a", "b", "a", "c", "a") gives a=a, b=a, c=a. An unpaired last vararg is
   * dropped, because nextName is still set when the loop ends.
   */
  private List<EvaluatedConfig> createConfigList(String name, String value, String... other) {
    ImmutableList.Builder<EvaluatedConfig> builder = ImmutableList.builder();
    builder.add(new EvaluatedConfig(name, value));
    String nextName = null;
    for (String i : other) {
      if (nextName == null) {
        nextName = i;
      } else {
        builder.add(new EvaluatedConfig(nextName, i));
        nextName = null;
      }
    }
    return builder.build();

  }

  @Test
  public void testVpcConfigSort() {
    // Existing holds a, b, c and the dependency holds b, a, so the dependency adds no new names.
    List<EvaluatedConfig> existing = createConfigList("a", "a", "b", "a", "c", "a");
    List<EvaluatedConfig> dependency = createConfigList("b", "a", "a", "a");
    // Expected is fixed to the a, b, c list. The second assertion therefore shows that the merged
    // order stays a, b, c even when the existing file lists b first.
    List<EvaluatedConfig> expected = existing;
    // We should get no change.
    Assert.assertEquals(expected, doMerge(existing, dependency));

    // Now reorder the existing configs, with "b" first.
    existing = createConfigList("b", "a", "a", "a", "c", "a");

    // We should get no change.
    Assert.assertEquals(expected, doMerge(existing, dependency));
  }
}
