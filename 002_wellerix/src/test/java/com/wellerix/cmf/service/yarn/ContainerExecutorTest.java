/*
 * Tests which special files the NodeManager role handler deploys for the Linux container executor,
 * and what the generated yarn-site.xml and container-executor.cfg contain. setup builds a
 * four-host HDFS, ZooKeeper and YARN cluster with cgroups and the always-use-LCE option enabled.
 * It can also set a container executor group, and it stubs the safe container-executor-dir feature
 * flag. runTest prepares the configuration of the NodeManager on host2, walks its special files
 * and checks the executor settings in the generated files. The flag's original answer is read
 * before each test and stubbed back afterwards.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class ContainerExecutorTest extends MockBaseTest {

  /**
   * Holds the feature manager's answer from before the test, so restoreFeature can stub it back
   * after the test changes it.
   */
  private Boolean feature = null;

  @Before
  public void saveFeature() {
    if (feature == null) {
      feature = sdp.getFeatureManager().hasFeature(
          ProductState.Feature.YARN_SAFE_CONTAINER_EXECUTOR_DIR);
    }
  }

  @After
  public void restoreFeature() {
    // Re-stubs the flag with the saved value, undoing the stub set in setup.
    Mockito.when(sdp.getFeatureManager().hasFeature(
        ProductState.Feature.YARN_SAFE_CONTAINER_EXECUTOR_DIR))
         .thenReturn(feature);
  }

  private MockTestCluster setup(Release cdhRelease, boolean featureEnabled,
                                String containerGroup) {
    // NodeManagers run on host2 to host4 and the RM and JHS on host1; HDFS has two NameNodes with
    // JournalNodes and failover controllers.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(cdhRelease)
        .services("HDFS","ZOOKEEPER","YARN")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT,
            MockTestCluster.ZKFC_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT, MockTestCluster.JN_RT,
            MockTestCluster.ZKFC_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.JN_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.JHS_RT)
        .roles("yarn1", "host2", MockTestCluster.NM_RT)
        .roles("yarn1", "host3", MockTestCluster.NM_RT)
        .roles("yarn1", "host4", MockTestCluster.NM_RT)
        .startAllRoles(true)
        .build();

    DbService yarn = cluster.getService("yarn1");
    createConfig(yarn, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/tmp/nm"));
    createConfig(yarn, YarnParams.YARN_ENABLE_CGROUPS, true);
    createConfig(yarn, YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS, true);
    // A null group leaves the config unset, and runTest then expects the default group "yarn".
    if (containerGroup != null) {
      createConfig(yarn, YarnParams.NM_CONTAINER_EXECUTOR_GROUP, containerGroup);
    }

    DbService hdfs = cluster.getService("hdfs1");
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data1"));

    // Whether the safe container-executor directory feature is on decides, for releases such as
    // 5.10.2, whether the executor files are deployed.
    Mockito.when(sdp.getFeatureManager().hasFeature(
        ProductState.Feature.YARN_SAFE_CONTAINER_EXECUTOR_DIR)).
        thenReturn(featureEnabled);

    return cluster;
  }

  /**
   * ceExpected says whether both the cfg file and the executor binary must be deployed under
   * /var/lib/yarn-ce, or neither of them.
   */
  private void runTest(MockTestCluster cluster, boolean ceExpected, String containerGroupExpected) {

    DbRole nm = cluster.getRole("yarn1", "host2", MockTestCluster.NM_RT);
    RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(nm);
    NodeManagerRoleHandler nmrh = (NodeManagerRoleHandler)rh;
    Map<String, Object> configs = nmrh.prepareConfiguration(nm);
    List<SpecialFileInfo> specialFiles = nmrh.getSpecialFileInfo(nm, configs);

    // Mirrors setup: no explicit group means the executor is expected to use group "yarn".
    if (containerGroupExpected == null)
      containerGroupExpected = "yarn";

    boolean foundConfig = false, foundExecutor = false;
    for (SpecialFileInfo sfi : specialFiles) {
      if (sfi.getDeployDir().equals("/var/lib/yarn-ce/etc/hadoop")) {
        if (ceExpected) {
          Assert.assertEquals("container-executor.cfg", sfi.getName());
          Assert.assertEquals("root", sfi.getUser());
          Assert.assertEquals("hadoop", sfi.getGroup());
          // 256 decimal is octal 0400, so the cfg file is readable by its owner, root, and by no
          // one else.
          Assert.assertEquals(256, sfi.getPermissions().intValue());
          foundConfig = true;
        } else {
          Assert.fail("container-executor.cfg not expected");
        }
      } else if (sfi.getDeployDir().equals("/var/lib/yarn-ce/bin")) {
        if (ceExpected) {
          Assert.assertEquals("$CDH_YARN_HOME/bin/container-executor", sfi.getName());
          Assert.assertEquals("root", sfi.getUser());
          Assert.assertEquals(containerGroupExpected, sfi.getGroup());
          // 3112 decimal is octal 6050: setuid and setgid are set, the group gets read and
          // execute, and the owner and others get nothing.
          Assert.assertEquals(3112, sfi.getPermissions().intValue());
          foundExecutor = true;
        } else {
          Assert.fail("container-executor not expected");
        }
      }
    }

    // Whether files are expected or forbidden, both flags are checked, so an extra or a missing
    // file fails the test.
    if (ceExpected) {
      Assert.assertTrue("Special file /var/lib/yarn-ce/etc/hadoop/container-executor.cfg not found",
                 foundConfig);
      Assert.assertTrue("Special file /var/lib/yarn-ce/bin/container-executor not found",
                 foundExecutor);
    } else {
      Assert.assertFalse
          ("Special file /var/lib/yarn-ce/etc/hadoop/container-executor.cfg should not be found",
           foundConfig);
      Assert.assertFalse("Special file /var/lib/yarn-ce/bin/container-executor should not be found",
                  foundExecutor);
    }

    // Besides the special files, yarn-site.xml must point the executor path at the deployed binary
    // only when the executor is expected.
    Map<String, ConfigFile> configFiles = getConfigFiles(nm);
    Map<String, String> configsMap
        = mapConfigFileAsStrings(configFiles.get("yarn-site.xml"));
    String val = configsMap.get("yarn.nodemanager.linux-container-executor.path");
    if (ceExpected) {
      Assert.assertEquals("/var/lib/yarn-ce/bin/container-executor", val);

      // The group is read from the entry under the "__root_marker__" section of the generated
      // container-executor.cfg.
      Map<String, EvaluatedConfig> containerExecutorCfgDefaultSection =
          mapConfigFileSection(
              configFiles.get(YarnConfigFileDefinitions.CONTAINER_EXEC_CFG.getOutputFileName()),
                          "__root_marker__");
      String containerGroup =
          containerExecutorCfgDefaultSection.get("yarn.nodemanager.linux-container-executor.group")
              .getValue();
      Assert.assertEquals(containerGroupExpected, containerGroup);
    } else {
      Assert.assertNull("/var/lib/yarn-ce/bin/container-executor should not be present", val);
    }
  }

  @Test
  public void testContainerExecutor() {
    // On 5.16.0 the executor is deployed even with the feature flag off.
    MockTestCluster cluster = setup(CdhReleases.of(5, 16, 0), false, null);
    runTest(cluster, true, null);
  }

  @Test
  public void testContainerExecutorCdh5102FeatureOn() {
    // On 5.10.2 the outcome follows the flag: it is deployed when the flag is on (this test) and
    // absent when it is off (next test).
    MockTestCluster cluster = setup(CdhReleases.CDH5_10_2, true, null);
    runTest(cluster, true, null);
  }

  @Test
  public void testContainerExecutorCdh5102FeatureOff() {
    MockTestCluster cluster = setup(CdhReleases.CDH5_10_2, false, null);
    runTest(cluster, false, null);
  }

  @Test
  public void testContainerExecutorOverrideContainerExecutorGroup() {
    String containerExecutorGroup = "nonsense";
    // The overridden group must show up both as the binary's file group and in
    // container-executor.cfg.
    MockTestCluster cluster = setup(CdhReleases.of(5, 16, 0), false, containerExecutorGroup);
    runTest(cluster, true, containerExecutorGroup);
  }
}
