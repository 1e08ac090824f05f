/*
 * Exercises the node manager role handler against mock clusters and checks what it produces. Each
 * test builds a cluster with MockTestCluster, sets parameters through createConfig, and then
 * inspects one kind of output: yarn-site.xml properties through generateConfigs and the config
 * matchers, container-executor.cfg sections through getConfigFiles, process resources from
 * makeProcess, the environment map, or the generated keytab files. The static setup runs before
 * any test and loads the internal bundles and a keytab fixture. The two keytab tests then stub the
 * node manager's merged keytab with that fixture. Later createConfig calls on a parameter replace
 * its earlier value, and several tests step through cases in sequence on that basis.
 */
package com.wellerix.cmf.service.yarn;

import static com.wellerix.test.matchers.EvaluatedConfigMatchers.configEquals;
import static com.wellerix.test.matchers.EvaluatedConfigMatchers.hasAllConfigs;
import static com.wellerix.test.matchers.EvaluatedConfigMatchers.noneOfConfigs;
import static org.hamcrest.CoreMatchers.allOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.NamedCGroupResource;
import com.wellerix.cmf.protocol.NamedCPUResource;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFilesDifferTest;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for the Node Manager role handler.
 */
public class NodeManagerRoleHandlerTest extends MockBaseTest {

  /**
   * Release for the cluster in testWithSensitiveConfigs; checkConfig also uses it to resolve the
   * LDAP password property names, whatever release the cluster under test was built with.
   */
  private static final Release VERSION = CdhReleases.CDH5_0_0;
  /**
   * Raw keytab bytes read once in setup; the keytab tests return them from the node manager's
   * merged keytab, so they must be loaded before those tests run.
   */
  private static byte[] originalKeytabData;

  /**
   * Runs once for the class: first the shared mock base is set up with the internal bundles under
   * target/classes/csd, then the keytab fixture is read, both through paths relative to the
   * working directory.
   */
  @BeforeClass
  public static void setup() throws Exception {
    // Must come before any cluster is built, since builders and handler lookups in the tests work
    // on this shared base.
    AbstractMockBaseTest.setup(
        CsdTestUtils.getInternalBundles("target/classes/csd"));
    // The .keytabbytes fixture is described as unfiltered, that is, it holds principals for both
    // yarn and hive, which the keytab tests later expect to see split.
    originalKeytabData = ConfigFilesDifferTest
        .loadKeytabDataForTest("src/test/resources/com/wellerix/cmf/service/config/" +
            "yarn-with-llap-unfiltered.keytabbytes");
  }

  /**
   * Tests the generation of the yarn resource-types and yarn.nodemanager.resource-type.*
   * properties (YARN configs).
   */
  @Test
  public void testResourceAllocationConfigGeneration() {
    // One host carries the NameNode and the ResourceManager, NodeManager and JobHistory roles, so
    // every handler the node manager consults lives on host1.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_2_0)
        .services("HDFS", "YARN")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT,
            MockTestCluster.JHS_RT)
        .build();

    DbService hdfs = cluster.getService("hdfs1");
    DbService yarn = cluster.getService("yarn1");
    DbRole nm = cluster.getRole("yarn1", "host1", MockTestCluster.NM_RT);
    // Name and local directories get values before any generation; the sections below then change
    // only the resource-type parameters.
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data1"));
    createConfig(nm, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/data2"));

    // Two types with bounds; the allocations used below stay in range: 8 lies in a-type's 0 to 64,
    // and 4 sits exactly at b-type's minimum of 4 within 4 to 128.
    ResourceType aRes = new ResourceType("a-type");
    aRes.min = 0L;
    aRes.max = 64L;
    ResourceType bRes = new ResourceType("b-type");
    bRes.min = 4L;
    bRes.max = 128L;

    // None of resource types
    createConfig(yarn, YarnParams.RESOURCE_TYPES, null);
    // A null resource-type list produces no yarn.resource-types property at all.
    assertThat(generateConfigs(nm, "yarn-site.xml"),
        noneOfConfigs("yarn.resource-types"));

    // Empty resource types
    createConfig(yarn, YarnParams.RESOURCE_TYPES, ImmutableList.of());
    // An empty list is handled like null: still no yarn.resource-types property.
    assertThat(generateConfigs(nm, "yarn-site.xml"),
        noneOfConfigs("yarn.resource-types"));

    // One resource type
    createConfig(yarn, YarnParams.RESOURCE_TYPES, ImmutableList.of(aRes));
    // Allocations are set on the node manager role, while the types they name are set on the YARN
    // service.
    createConfig(nm, YarnParams.NM_RESOURCE_ALLOCATIONS,
        ImmutableList.of(new NMResourceAllocation(aRes.name, 8L)));
    // With one type, yarn.resource-types is "a-type" and the allocation of 8 turns into
    // yarn.nodemanager.resource-type.a-type = "8".
    assertThat(generateConfigs(nm, "yarn-site.xml"),
        allOf(
            configEquals("a-type", "yarn.resource-types"),
            configEquals("8", "yarn.nodemanager.resource-type.a-type")));

    // Two resource types and allocations
    createConfig(yarn, YarnParams.RESOURCE_TYPES, ImmutableList.of(aRes, bRes));
    // This replaces the single-allocation list from the previous step rather than adding to it.
    createConfig(nm, YarnParams.NM_RESOURCE_ALLOCATIONS,
        ImmutableList.of(new NMResourceAllocation(aRes.name, 8L),
            new NMResourceAllocation(bRes.name, 4L)));
    // Each allocation maps to its own per-type property: 8 for a-type and 4 for b-type.
    assertThat(generateConfigs(nm, "yarn-site.xml"),
        allOf(
            configEquals("8", "yarn.nodemanager.resource-type.a-type"),
            configEquals("4", "yarn.nodemanager.resource-type.b-type")));

    // Repeated allocation
    createConfig(nm, YarnParams.NM_RESOURCE_ALLOCATIONS,
        ImmutableList.of(new NMResourceAllocation(aRes.name, 8L),
            new NMResourceAllocation(aRes.name, 2L)));
    // Two entries for a-type (8 and 2) yield no per-type property; b-type is also absent because
    // the list has no b-type entry.
    assertThat(generateConfigs(nm, "yarn-site.xml"),
        noneOfConfigs("yarn.nodemanager.resource-type.a-type",
            "yarn.nodemanager.resource-type.b-type"));

    // Allocation of resource type not in yarn.resource-types
    createConfig(nm, YarnParams.NM_RESOURCE_ALLOCATIONS,
        ImmutableList.of(new NMResourceAllocation("unknown_type", 1L)));
    // An allocation naming a type that is not in the service's resource types yields none of the
    // per-type properties.
    assertThat(generateConfigs(nm, "yarn-site.xml"),
        noneOfConfigs("yarn.nodemanager.resource-type.a-type",
            "yarn.nodemanager.resource-type.b-type"));

    // Resource types removed again
    createConfig(yarn, YarnParams.RESOURCE_TYPES, null);
    // Removing the types while the unknown allocation is still set still yields no per-type
    // properties.
    assertThat(generateConfigs(nm, "yarn-site.xml"),
        noneOfConfigs("yarn.nodemanager.resource-type.a-type",
            "yarn.nodemanager.resource-type.b-type"));
  }

  /**
   * Tests the generation of all configs related to GPU.
   */
  @Test
  public void testGPUConfigGeneration() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_2_0)
        .services("HDFS", "YARN")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT,
            MockTestCluster.JHS_RT)
        .build();
    DbService hdfs = cluster.getService("hdfs1");
    DbService yarn = cluster.getService("yarn1");
    DbRole nm = cluster.getRole("yarn1", "host1", MockTestCluster.NM_RT);
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data1"));
    createConfig(nm, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/data2"));
    // This path is expected verbatim in path-to-discovery-executables once GPU is enabled.
    createConfig(nm, YarnParams.NM_GPU_PLUGIN_DETECTOR_PATH, "/usr/local/bin/nv-smi");

    // Linux container executor is forced on; the test later reads container-executor.cfg from the
    // generated files.
    createConfig(yarn, YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS, true);
    // Resource types are cleared so that any yarn.resource-types value seen later comes only from
    // enabling GPU, expected as "yarn.io/gpu".
    createConfig(yarn, YarnParams.RESOURCE_TYPES, null);

    // None of gpu related config in yarn-site, container-executor.cfg
    createConfig(yarn, YarnParams.NM_GPU_ENABLED, false);
    // With GPU disabled, none of the four GPU-related yarn-site properties may appear.
    assertThat(generateConfigs(nm, "yarn-site.xml"),
        noneOfConfigs("yarn.resource-types", // Resource types
          "yarn.nodemanager.resource-plugins.gpu.allowed-gpu-devices", // GPU Device discovery
          "yarn.nodemanager.resource-plugins", // GPU Resource plugin is enabled
          "yarn.nodemanager.resource-plugins.gpu.path-to-discovery-executables"
            // GPU discovery executable path
    ));
    ConfigFile containerCfg = getConfigFiles(nm).get("container-executor.cfg");
    // The disabled case must also leave container-executor.cfg without a section named "gpu".
    assertFalse("Should not contain gpu section",
      containerCfg.getSections().stream()
          .anyMatch(s -> s.getName().equals("gpu")));

    // Comes together when enabled
    createConfig(yarn, YarnParams.NM_GPU_ENABLED, true);
    // Turning on the single GPU flag brings all four properties together: the gpu resource type,
    // the plugin, allowed devices "auto", and the detector path.
    assertThat(generateConfigs(nm, "yarn-site.xml"),
        allOf(
            configEquals("yarn.io/gpu", "yarn.resource-types"),
            configEquals("yarn.io/gpu", "yarn.nodemanager.resource-plugins"),
            configEquals("auto", "yarn.nodemanager.resource-plugins.gpu.allowed-gpu-devices"),
            configEquals("/usr/local/bin/nv-smi",
                "yarn.nodemanager.resource-plugins.gpu.path-to-discovery-executables")
    ));
    containerCfg = getConfigFiles(nm).get("container-executor.cfg");
    // mapConfigFileSection turns one named section into a form the config matchers accept; the gpu
    // section must have module.enabled = true.
    assertThat(mapConfigFileSection(containerCfg, "gpu"),
            allOf(configEquals("true", "module.enabled")));
    // Enabling GPU is also expected to put yarn-hierarchy = /hadoop-yarn in the cgroups section.
    assertThat(mapConfigFileSection(containerCfg, "cgroups"),
        allOf(configEquals("/hadoop-yarn", "yarn-hierarchy")));
  }

  /**
   * Tests the docker related configs in yarn-site.xml and container-executor.cfg.
   */
  @Test
  public void testDockerEnabled() {
    // Kept in a variable because the matchers need the same release to resolve each ParamSpec to
    // its property name.
    Release release = CdhReleases.CDH7_1_0;
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(release)
        .services("HDFS", "YARN", "ZOOKEEPER")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT,
            MockTestCluster.JHS_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .build();
    // Required config files for docker
    DbService hdfs = cluster.getService("hdfs1");
    DbService yarn = cluster.getService("yarn1");
    DbRole nm = cluster.getRole("yarn1", "host1", MockTestCluster.NM_RT);
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data"));
    createConfig(nm, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/tmp"));
    // Local directory /tmp on the node manager reappears below in the docker mount lists.
    createConfig(yarn, YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS, true);

    // All of docker related config params in yarn-site
    ParamSpec[] dockerParamSpecsWithoutDefault = {YarnParams.DOCKER_PRIVILEGED_CONTAINERS_ACL,
        YarnParams.DOCKER_DEFAULT_RO_MOUNTS, YarnParams.DOCKER_DEFAULT_RW_MOUNTS,
        YarnParams.DOCKER_DEFAULT_TMPFS_MOUNTS};

    // Specs with defaults must all appear once docker is enabled; the group without defaults is
    // only checked for absence while docker is disabled.
    ParamSpec[] dockerParamSpecsWithDefault = {YarnParams.LINUX_ALLOWED_RUNTIMES,
        YarnParams.DOCKER_ALLOWED_CONTAINER_NETWORKS,
        YarnParams.DOCKER_DEFAULT_CONTAINER_NETWORK,
        YarnParams.DOCKER_HOST_PID_NAMESPACE_ALLOWED,
        YarnParams.DOCKER_PRIVILEGED_CONTAINERS_ALLOWED,
        YarnParams.DOCKER_DELAYED_REMOVAL_ALLOWED,
        YarnParams.DOCKER_CAPABILITIES,
        YarnParams.DOCKER_USERREMAPPING_ALLOWED,
        YarnParams.DOCKER_USERREMAPPING_UID_THRESHOLD,
        YarnParams.DOCKER_USERREMAPPING_GID_THRESHOLD,
    };


    // None of docker related config in yarn-site, container-executor.cfg
    createConfig(yarn, YarnParams.DOCKER_ON_YARN_ENABLED, false);
    // Docker disabled: no property from either group may be in yarn-site.xml.
    assertThat(generateConfigs(nm, "yarn-site.xml"),
        noneOfConfigs(release, dockerParamSpecsWithoutDefault));
    assertThat(generateConfigs(nm, "yarn-site.xml"),
        noneOfConfigs(release, dockerParamSpecsWithDefault));

    // The disabled case also leaves container-executor.cfg without a "docker" section.
    ConfigFile containerCfg = getConfigFiles(nm).get("container-executor.cfg");
    assertFalse("Should not contain docker section",
        containerCfg.getSections().stream()
            .anyMatch(s -> s.getName().equals("docker")));

    // All of docker related config in yarn-site and container-executor.cfg
    createConfig(yarn, YarnParams.DOCKER_ON_YARN_ENABLED, true);
    // DOCKER_CAPABILITIES is in the with-default group, yet it is set to an empty string here, and
    // the output is expected as "NONE".
    createConfig(yarn, YarnParams.DOCKER_CAPABILITIES, "");
    // Default rw-mounts pair each path with itself as src:dst: the local dir /tmp and the
    // container log dir give
    // "/tmp:/tmp,/var/log/hadoop-yarn/container:/var/log/hadoop-yarn/container".
    assertThat(generateConfigs(nm, "yarn-site.xml"),
        allOf(hasAllConfigs(release, dockerParamSpecsWithDefault),
            configEquals("NONE", "yarn.nodemanager.runtime.linux.docker.capabilities"),
            configEquals("/tmp:/tmp,/var/log/hadoop-yarn/container:/var/log/hadoop-yarn/container",
                "yarn.nodemanager.runtime.linux.docker.default-rw-mounts")));

    containerCfg = getConfigFiles(nm).get("container-executor.cfg");

    // Specs with defaults that must appear in the docker section of container-executor.cfg rather
    // than in yarn-site.xml.
    ParamSpec[] ceCfgSpecsWithDefault = {YarnParams.DOCKER_BINARY_PATH,
        YarnParams.DOCKER_NO_NEW_PRIVILEGES_ENABLED};

    assertTrue("Should contain docker section",
        containerCfg.getSections().stream()
            .anyMatch(s -> s.getName().equals("docker")));

    // The docker section lists plain paths without the :dst suffix: ro-mounts is "/tmp", and
    // rw-mounts adds the log dir, so both derive from the node manager's local dir.
    assertThat(mapConfigFileSection(containerCfg, "docker"),
        allOf(hasAllConfigs(release, ceCfgSpecsWithDefault),
            configEquals("true", "module.enabled"),
            configEquals("/tmp", "docker.allowed.ro-mounts"),
            configEquals("/tmp,/var/log/hadoop-yarn/container", "docker.allowed.rw-mounts")));
  }

  /**
   * Tests that the LDAP password configs are generated for the resource manager
   * but not for the node manager.
   */
  @Test
  public void testWithSensitiveConfigs() throws IOException {
    // create YARN cluster
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(VERSION)
        .services("HDFS", "YARN")
        .hostCount(1)
        .roles("hdfs1", "host1", "NAMENODE")
        .roles("yarn1", "host1", "RESOURCEMANAGER", "NODEMANAGER", "JOBHISTORY")
        .build();
    // The LDAP settings go on the HDFS service, and the test checks the effect in the YARN roles'
    // core-site.xml.
    DbService hdfs = cluster.getService("hdfs1");
    DbRole nn = cluster.getRole("hdfs1-host1-NAMENODE");
    createConfig(nn, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dfs/nn"));
    // Configs that will require the generation of password files
    createConfig(hdfs, HdfsParams.HADOOP_SECURITY_GROUP_MAPPING, "org.apache.hadoop.security.LdapGroupsMapping");
    // LDAP group mapping with SSL on is what brings in the bind and truststore password
    // properties.
    createConfig(hdfs, HdfsParams.GROUP_MAPPING_LDAP_USE_SSL, true);

    // find role handler and check the generated configs for resource manager
    DbRole rm = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    assertNotNull(rm);
    // On the ResourceManager both password property names are expected in core-site.xml.
    checkConfig(rm, true);

    // find role handler and check the generated configs for node manager,
    // no LDAP passwords should be generated
    DbRole nm = cluster.getRole("yarn1-host1-NODEMANAGER");
    // The node manager gets a local directory before its configuration is generated, unlike the
    // ResourceManager above.
    createConfig(nm, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/dfs/nm"));
    assertNotNull(nm);
    // At the release in VERSION the node manager's core-site.xml must contain neither password
    // property name.
    checkConfig(nm, false);
  }

  /**
   * Same cluster and LDAP setup as the previous test but built at 5.5.0, where the node manager is
   * expected to carry both password property names.
   */
  @Test
  public void testLdapPassPresentSince550() throws IOException {
    // create YARN cluster
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_5_0)
        .services("HDFS", "YARN")
        .hostCount(1)
        .roles("hdfs1", "host1", "NAMENODE")
        .roles("yarn1", "host1", "RESOURCEMANAGER", "NODEMANAGER", "JOBHISTORY")
        .build();
    DbService hdfs = cluster.getService("hdfs1");
    DbRole nn = cluster.getRole("hdfs1-host1-NAMENODE");
    createConfig(nn, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dfs/nn"));
    // Configs that will require the generation of password files
    createConfig(hdfs, HdfsParams.HADOOP_SECURITY_GROUP_MAPPING, "org.apache.hadoop.security.LdapGroupsMapping");
    createConfig(hdfs, HdfsParams.GROUP_MAPPING_LDAP_USE_SSL, true);

    // find role handler and check the generated configs for node manager
    DbRole nm = cluster.getRole("yarn1-host1-NODEMANAGER");
    createConfig(nm, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/dfs/nm"));
    assertNotNull(nm);
    checkConfig(nm, true);
  }

  /**
   * Asks the role's handler to prepare and then generate its configuration, unzips the result into
   * a map from file name to content, and checks in core-site.xml only whether each password
   * property name occurs as a substring; values are not examined.
   */
  void checkConfig(DbRole r, boolean sensitivePresent) throws IOException {
    RoleHandler rh = shr.getRoleHandler(r);
    // generateConfiguration needs the result of prepareConfiguration for the same role, so the two
    // calls run in this order on one handler.
    Map<String,String> configs = ZipUtil.unzip(
        rh.generateConfiguration(r, rh.prepareConfiguration(r)));
    assertEquals(sensitivePresent,
        configs.get("core-site.xml").contains(HdfsParams.GROUP_MAPPING_LDAP_TRUSTSTORE_PASSWORD.getPropertyName(VERSION)));
    assertEquals(sensitivePresent,
        configs.get("core-site.xml").contains(HdfsParams.GROUP_MAPPING_LDAP_BIND_PASSWORD.getPropertyName(VERSION)));
  }

  /**
   * Tests that with cgroups enabled the node manager gets the correct cgroup owner.
   */
  @Test
  public void testGetCgroup() {

    // Four hosts with the node manager only on host1, which is the role verifyCgroupOwnership
    // looks up by name.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_0_0)
        .hostCount(4)
        .services("YARN", "HDFS", "ZOOKEEPER")
        .roles("yarn1", "host1", MockTestCluster.NM_RT)
        .roles("yarn1", "host2", MockTestCluster.RM_RT)
        .roles("yarn1", "host3", MockTestCluster.RM_RT)
        .roles("yarn1", "host4", MockTestCluster.RM_RT, MockTestCluster.JHS_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT)
        .build();

    // Enable cgroups
    DbService yarn = cluster.getService("yarn1");
    // Local directories are set at the service level here rather than on the node manager role.
    createConfig(yarn, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/tmp/nm"));
    createConfig(yarn, YarnParams.YARN_ENABLE_CGROUPS, true);

    DbService hdfs = cluster.getService("hdfs1");
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data1"));

    // With cgroups on and nothing else configured, the CPU cgroup is owned by yarn:hadoop.
    verifyCgroupOwnership(cluster, "yarn", "hadoop");
    DbService ys1 = cluster.getService("yarn1");
    // A custom YARN process group replaces hadoop as the cgroup group while the user stays yarn.
    createConfig(ys1, YarnParams.YARN_PROCESS_GROUP_NAME, "custom_yarn_group");
    verifyCgroupOwnership(cluster, "yarn", "custom_yarn_group");
    // Add Impala using YARN for RM and verify the cgroup group follows Impala's
    DbService impala = cluster.addService("IMPALA");
    cluster.addRole("impala1", "host1", MockTestCluster.IMPALAD_RT);
    createConfig(impala, ImpalaParams.YARN_FOR_RM, yarn);
    createConfig(impala, ImpalaParams.IMPALA_PROCESS_GROUP_NAME, "custom_impala_group");
    verifyCgroupOwnership(cluster, "yarn", "custom_impala_group");
  }

  /**
   * Gets the node manager handler from the YARN service handler by role name and builds the
   * process with an empty list of other roles. Every NamedCPUResource in it must match the given
   * user and group, and at least one must exist.
   */
  private void verifyCgroupOwnership (MockTestCluster cluster, String user, String group) {
    YarnServiceHandler ysh =
        (YarnServiceHandler) shr.get(cluster.getService("yarn1"));
    DbRole nm = cluster.getRole("yarn1-host1-NODEMANAGER");
    NodeManagerRoleHandler nmrh = (NodeManagerRoleHandler)
        ysh.getRoleHandler(YarnServiceHandler.RoleNames.NODEMANAGER.toString());
    DbProcess proc = nmrh
        .makeProcess(nm, ImmutableList.<DbRole> of());
    boolean found = false;

     // Each ResourceUnion holds one resource kind, so getNamedCpu returns null for the others and
     // those are skipped.
     for (ResourceUnion resourceUnion : proc.getResources()) {
      NamedCPUResource cpuResource = resourceUnion.getNamedCpu();
      if (null != cpuResource) {
        assertEquals(user, cpuResource.getUser());
        assertEquals(group, cpuResource.getGroup());
        found = true;
      }
    }
    // Fails when no resource in the process carried a NamedCPUResource.
    assertTrue("NamedCPUResource missing", found == true);
  }

  /**
   * Same cluster and cgroup setup as testGetCgroup but at 6.2.0, where the process is expected to
   * describe cgroups as NamedCGroupResource entries typed by controller instead of
   * NamedCPUResource.
   */
  @Test
  public void testYarnNamedCgroups62() {
    final String user = "yarn";
    final String group = "hadoop";

    MockTestCluster cluster = MockTestCluster.builder(this)
            .cdhVersion(CdhReleases.CDH6_2_0)
            .hostCount(4)
            .services("YARN", "HDFS", "ZOOKEEPER")
            .roles("yarn1", "host1", MockTestCluster.NM_RT)
            .roles("yarn1", "host2", MockTestCluster.RM_RT)
            .roles("yarn1", "host3", MockTestCluster.RM_RT)
            .roles("yarn1", "host4", MockTestCluster.RM_RT, MockTestCluster.JHS_RT)
            .roles("hdfs1", "host1", MockTestCluster.NN_RT)
            .roles("hdfs1", "host2", MockTestCluster.DN_RT)
            .roles("hdfs1", "host3", MockTestCluster.DN_RT)
            .roles("hdfs1", "host4", MockTestCluster.DN_RT)
            .build();

    // Enable cgroups
    DbService yarn = cluster.getService("yarn1");
    createConfig(yarn, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/tmp/nm"));
    createConfig(yarn, YarnParams.YARN_ENABLE_CGROUPS, true);
    DbService hdfs = cluster.getService("hdfs1");
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data1"));

    YarnServiceHandler ysh =
            (YarnServiceHandler) shr.get(cluster.getService("yarn1"));
    DbRole nm = cluster.getRole("yarn1-host1-NODEMANAGER");
    NodeManagerRoleHandler nmrh = (NodeManagerRoleHandler)
            ysh.getRoleHandler(YarnServiceHandler.RoleNames.NODEMANAGER.toString());
    DbProcess proc = nmrh
            .makeProcess(nm, ImmutableList.of());

    // Tracks three separate facts: any legacy CPU resource, a generic cgroup of type "cpu", and a
    // generic cgroup of type "devices".
    boolean cpuFound = false;
    boolean genericCpuFound = false;
    boolean genericDeviceFound = false;

    for (ResourceUnion resourceUnion : proc.getResources()) {
      NamedCPUResource cpuResource = resourceUnion.getNamedCpu();
      if (null != cpuResource) {
        cpuFound = true;
      }
      NamedCGroupResource namedCGroupResource = resourceUnion.getNamedResource();
      if (null != namedCGroupResource) {
        // Each generic cgroup resource, of any type, must be owned by the default yarn:hadoop.
        assertEquals(user, namedCGroupResource.getUser());
        assertEquals(group, namedCGroupResource.getGroup());
        if ("cpu".equals(namedCGroupResource.getType())) {
          genericCpuFound = true;
        }
        if ("devices".equals(namedCGroupResource.getType())) {
          genericDeviceFound = true;
        }
      }
    }

    // A legacy NamedCPUResource must be absent, and both the cpu and the devices generic cgroups
    // must be present.
    assertFalse("NamedCPUResource should not be present", cpuFound);
    assertTrue("NamedCGroupResource with cpu missing", genericCpuFound);
    assertTrue("NamedCGroupResource with devices missing", genericDeviceFound);
  }

  @Test
  public void testEnvironmentVariableCreatedForFPGA() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDPDC7_1)
        .services("HDFS", "YARN")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT,
            MockTestCluster.JHS_RT)
        .build();
    DbService yarn = cluster.getService("yarn1");
    DbRole nm = cluster.getRole("yarn1", "host1", MockTestCluster.NM_RT);

    // Both FPGA switches sit on the YARN service, and the node manager's environment shows the
    // result.
    createConfig(yarn, YarnParams.NM_FPGA_ENABLED, true);
    createConfig(yarn, YarnParams.NM_FPGA_PLUGIN_INITIALIZER_SCRIPT, "/tmp/init.sh");

    NodeManagerRoleHandler roleHandler = (NodeManagerRoleHandler) shr.getRoleHandler(nm);
    // getEnvironment takes the prepared configuration for the same role, just as
    // generateConfiguration does in checkConfig.
    Map<String, String> env = roleHandler.getEnvironment(nm, roleHandler.prepareConfiguration(nm));

    String value = env.get("FPGA_INIT_SCRIPT");
    // The initializer script path goes into FPGA_INIT_SCRIPT unchanged.
    assertEquals("Init script path", "/tmp/init.sh", value);
  }

  /**
   * Tests that the merged keytab is split into a yarn and a hive keytab when LLAP is present.
   */
  @Test
  public void testNMKeytabFiltertingWithLlap() throws IOException {
    // Kerberos is on and the HIVE_LLAP roles share host1 with the node manager, the case in which
    // a hive keytab is expected next to the yarn one.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
        .services("HDFS", "YARN", "ZOOKEEPER", "HIVE", "HIVE_LLAP", "TEZ")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT, MockTestCluster.HIVE_GW)
        .roles("hive_llap1", "host1",
            MockTestCluster.LLAP_HS2_RT,
            MockTestCluster.LLAP_PROXY_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .enableKerberos(true)
        .build();

    DbService hdfs = cluster.getService("hdfs1");
    DbRole nm = cluster.getRole("yarn1", "host1", MockTestCluster.NM_RT);

    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data"));
    createConfig(nm, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/tmp"));
    // Mockito.when on nm requires the role to be a Mockito mock or spy; the stub makes the handler
    // read the unfiltered fixture as the role's merged keytab.
    Mockito.when(nm.getMergedKeytab()).thenReturn(originalKeytabData);

    // Generate the configured keytabs.
    Map<String, ConfigFile> configFiles = getConfigFiles(nm);

    // Each keytab file is expected to hold its bytes in its first config entry.
    byte[] yarnKeytabBytes = ((EvaluatedConfig) configFiles.get("yarn.keytab").getConfigs().get(0)).getBytes();
    byte[] llapKeytabBytes = ((EvaluatedConfig) configFiles.get("hive.keytab").getConfigs().get(0)).getBytes();

    // Principals are compared by their first name component only, so the yarn keytab must hold
    // exactly the yarn and HTTP principals and the hive keytab exactly the hive principals.
    Set<String> expectedPrincipalsInYarnKeytab = ImmutableSet.of("yarn", "HTTP");
    Set<String> expectedPrincipalsInLlapKeytab = ImmutableSet.of("hive");

    assertEquals(expectedPrincipalsInYarnKeytab, principalsInKeytabData(yarnKeytabBytes));
    assertEquals(expectedPrincipalsInLlapKeytab, principalsInKeytabData(llapKeytabBytes));
  }

  /**
   * Tests that only a yarn keytab is generated when LLAP is absent.
   */
  @Test
  public void testNMKeytabFiltertingNoLlap() throws IOException {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
        .services("HDFS", "YARN")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
        .enableKerberos(true)
        .build();

    DbService hdfs = cluster.getService("hdfs1");
    DbRole nm = cluster.getRole("yarn1", "host1", MockTestCluster.NM_RT);

    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data"));
    createConfig(nm, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/tmp"));
    // Same unfiltered fixture as the LLAP test, so any hive principals in it must be left out of
    // the yarn keytab.
    Mockito.when(nm.getMergedKeytab()).thenReturn(originalKeytabData);

    // Generate the configured keytabs.
    Map<String, ConfigFile> configFiles = getConfigFiles(nm);

    byte[] yarnKeytabBytes = ((EvaluatedConfig) configFiles.get("yarn.keytab").getConfigs().get(0)).getBytes();
    // Without LLAP no hive.keytab file is generated at all.
    assertNull(configFiles.get("hive.keytab"));

    Set<String> expectedPrincipalsInYarnKeytab = ImmutableSet.of("yarn", "HTTP");

    // The yarn keytab holds the same yarn and HTTP principals as in the LLAP case.
    assertEquals(expectedPrincipalsInYarnKeytab, principalsInKeytabData(yarnKeytabBytes));
  }

  /**
   * Parses keytab bytes with the Kerby Keytab reader and returns the set of first name components,
   * so a principal of the form HTTP/host1@REALM counts as "HTTP".
   */
  private static Set<String> principalsInKeytabData(byte[] data) throws IOException {
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    Set<String> principalStrings = null;
    try {
      Keytab keytab = new Keytab();
      keytab.load(bais);
      // Collecting into a set means two principals with the same first component, on different
      // hosts for example, count once.
      principalStrings = keytab.getPrincipals().stream().map(p -> p.getNameStrings().get(0)).collect(Collectors.toSet());
    } finally {
      // The stream is closed even when load throws, and the exception then propagates instead of a
      // null result.
      bais.close();
    }
    return principalStrings;
  }
}
