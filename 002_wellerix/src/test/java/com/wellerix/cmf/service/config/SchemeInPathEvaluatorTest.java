/*
 * Builds a mock HDFS and YARN cluster and checks how the MapReduce framework path is resolved,
 * depending on whether the configured path already carries a URI scheme. getMRPathEvaluator stores
 * the path on the YARN gateway group and wraps two alternatives in a ConditionalEvaluator. When
 * the scheme predicate holds, the path evaluator runs alone. Otherwise a CombinedEvaluator joins
 * the default file system URI and the path with "%s/%s". evaluateAndAssertMrPath runs the
 * evaluator and expects exactly one config with the given value. The MapReduce version has to be
 * stored on the group before any evaluation, because it fills the "{version}" placeholder.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class SchemeInPathEvaluatorTest extends MockBaseTest {

  /**
   * Sizes the cluster to the larger role count so every "host" + (i + 1) name exists. For example,
   * 6 NodeManagers and 3 DataNodes give six hosts, with DataNodes on host1 to host3. The NameNode,
   * ResourceManager and history server all sit on host1.
   */
  public MockTestCluster setupCluster(int numNodeManagers, int numDataNodes) {
    MockTestCluster.Builder builder = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_1_0)
        .hostCount(Math.max(numNodeManagers, numDataNodes))
        .services("HDFS", "YARN")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT,
            MockTestCluster.JHS_RT);

    for (int i = 0; i < numDataNodes; i++) {
      builder.roles("hdfs1", "host" + String.valueOf(i + 1),
          MockTestCluster.DN_RT);
    }

    for (int i = 0; i < numNodeManagers; i++) {
      builder.roles("yarn1", "host" + String.valueOf(i + 1),
          MockTestCluster.NM_RT);
    }

    MockTestCluster cluster = builder.build();


    // Gives the NameNode a single name directory, "/data", before the cluster is returned.
    createConfig(cluster.getRole("hdfs1-host1-NAMENODE"),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data"));
    return cluster;
  }

  @Test
  public void testSchemePresentInPath() throws Exception {
    // Six NodeManagers and three DataNodes, so six hosts in all.
    MockTestCluster cluster = setupCluster(6, 3);
    DbService yarn = cluster.getService("yarn1");
    DbRoleConfigGroup grp = yarn.getSingleRoleConfigGroup(
        YarnServiceHandler.RoleNames.GATEWAY.name());
    final ConfigEvaluationPredicate predicate = MR2ConfigFileDefinitions.isSchemePresentInPath();
    // The version is read from the ResourceManager role and then stored on the gateway group. The
    // evaluator's "{version}" substitution and the expected strings therefore use the same value.
    DbRole resourceManager =
        MapReduceApplicationFrameworkPathClassPathEvaluator.getResourceManagerRole(yarn, sdp);
    String MR_VERSION =
        MapReduceApplicationFrameworkPathClassPathEvaluator.getVersion(resourceManager);
    createConfig(grp, YarnParams.YARN_HADOOP_MAPREDUCE_VERSION, MR_VERSION);

    String path = "custom/dir/{version}-file.tar.gz#unpack-dir";
    ConditionalEvaluator evaluator = getMRPathEvaluator(grp, predicate, path);
    String expected = String.format("%s%s%s%s%s",
        "hdfs://", cluster.getCluster().getName(), "-host1:8020/custom/dir/",
        MR_VERSION, "-file.tar.gz#unpack-dir");
    evaluateAndAssertMrPath(yarn, grp, evaluator, expected);

    // This path already has an hdfs scheme that points at another host, and it is expected back
    // unchanged: the default file system is not prepended.
    path = "hdfs://mocktestcluster2-host1:8020/custom/dir/{version}-file.tar.gz#unpack-dir";
    evaluator = getMRPathEvaluator(grp, predicate, path);
    expected = String.format("%s%s%s",
        "hdfs://mocktestcluster2-host1:8020/custom/dir/",
        MR_VERSION, "-file.tar.gz#unpack-dir");
    evaluateAndAssertMrPath(yarn, grp, evaluator, expected);

    // An s3a scheme also counts as present, so the check is not limited to hdfs.
    path = "s3a://mocktestcluster2-host1:8020/custom/dir/{version}-file.tar.gz#unpack-dir";
    evaluator = getMRPathEvaluator(grp, predicate, path);
    expected = String.format("%s%s%s",
        "s3a://mocktestcluster2-host1:8020/custom/dir/",
        MR_VERSION, "-file.tar.gz#unpack-dir");
    evaluateAndAssertMrPath(yarn, grp, evaluator, expected);
  }

  public void evaluateAndAssertMrPath(DbService yarn, DbRoleConfigGroup grp,
      ConditionalEvaluator evaluator,
      String expected) throws ConfigGenException {
    // Passes no role and no role configuration, only the service and the role handler for the
    // group's role type.
    List<EvaluatedConfig> configs = evaluator.evaluateConfig(
        sdp, yarn, null,
        shr.getRoleHandler(yarn, grp.getRoleType()), null);
    Assert.assertEquals(1, configs.size());
    Assert.assertEquals(expected, configs.get(0).getValue());
  }

  public ConditionalEvaluator getMRPathEvaluator(DbRoleConfigGroup grp,
      ConfigEvaluationPredicate predicate, String path) {
    // Stores this case's path on the group before building, so each of the three evaluations reads
    // its own path.
    createConfig(grp, MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH, path);
    return ConditionalEvaluator.builder()
        .checkCondition(predicate)
        .evaluators(
            new MapReduceApplicationFrameworkPathClassPathEvaluator(
                MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH)
        ).alternateEvaluators(
            new CombinedEvaluator(
                MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH
                    .getRoleTypesToEmitFor(),
                MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH
                    .getPropertyNameMap(),
                "%s/%s",
                new DefaultFsEvaluator(),
                new MapReduceApplicationFrameworkPathClassPathEvaluator(
                    MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH)
            )
        ).build();
  }
}
