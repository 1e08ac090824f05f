/*
 * Generates the YARN log4j properties file for ResourceManager, NodeManager and JobHistory roles
 * on a one-host HDFS plus YARN mock cluster, and checks the audit and security logger entries for
 * each release. Each test builds the cluster through basicYarnClusterBuilder and adds the configs
 * from setBasicConfigs. It then hands each role to checkSecurityLogConfigs, which reads the
 * generated file into a key-value map and asserts on it. A separate test feeds a self-referencing
 * log4j safety-valve value to a NodeManager and checks the output.
 */
package com.wellerix.cmf.service.yarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class YarnConfigLog4jTest extends MockBaseTest {

  /**
   * Property keys looked up in the generated log4j map; their expected values differ between CDH 5
   * and CDH 6 and later.
   */
  private static final String SECURITY_LOGGER =
      "log4j.category.SecurityLogger";
  private static final String HADOOP_SECURITY_LOGGER = "hadoop.security.logger";

  /**
   * Places the NameNode, SecondaryNameNode and DataNode of hdfs1 and the ResourceManager,
   * NodeManager and JobHistory of yarn1 on host1. Roles are later found by names of the form
   * service-host-ROLETYPE, such as yarn1-host1-NODEMANAGER. The builder is returned unbuilt so
   * each test decides when to build.
   */
  private MockTestCluster.Builder basicYarnClusterBuilder(Release release) {
    return MockTestCluster.builder(this)
        .hostCount(1)
        .cdhVersion(release)
        .services("HDFS", "YARN")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT,
            MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT,
            MockTestCluster.JHS_RT);
  }

  /**
   * Static, and runs once before any test in the class.
   */
  @BeforeClass
  public static void setup() throws Exception {
    MockBaseTest.setupWithMinimalMockInvocationTracking();
  }

  /**
   * Must be called after build, since it looks up roles of the built cluster. It sets the NameNode
   * group's name dirs to /nn1 and the NodeManager group's local dirs to /dfs/nm.
   */
  private void setBasicConfigs(MockTestCluster cluster) {
    // Some necessary configurations to make the validations pass
    DbRoleConfigGroup nnGroup =
        cluster.getRole("hdfs1-host1-NAMENODE")
            .getRoleConfigGroup();
    createConfig(nnGroup, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));
    DbRoleConfigGroup nmGroup =
        cluster.getRole("yarn1-host1-NODEMANAGER")
            .getRoleConfigGroup();
    createConfig(nmGroup, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/dfs/nm"));
  }

  /**
   * On CDH 6.0.0 each role's own audit logger is present, and the audit loggers of the other two
   * role types are absent.
   */
  @Test
  public void testSecurityLog4jCDH6() {
    MockTestCluster cluster = basicYarnClusterBuilder(CdhReleases.CDH6_0_0)
        .build();
    setBasicConfigs(cluster);
    DbRole rm = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    DbRole nm = cluster.getRole("yarn1-host1-NODEMANAGER");
    DbRole jh = cluster.getRole("yarn1-host1-JOBHISTORY");

    checkSecurityLogConfigs(rm,
        "log4j.logger.org.apache.hadoop.yarn.server.resourcemanager.RMAuditLogger",
        new String[]{
            "log4j.logger.org.apache.hadoop.yarn.server.nodemanager.NMAuditLogger",
            "log4j.logger.org.apache.hadoop.mapreduce.v2.hs.HSAuditLogger"
        });
    checkSecurityLogConfigs(nm,
        "log4j.logger.org.apache.hadoop.yarn.server.nodemanager.NMAuditLogger",
        new String[]{
            "log4j.logger.org.apache.hadoop.yarn.server.resourcemanager.RMAuditLogger",
            "log4j.logger.org.apache.hadoop.mapreduce.v2.hs.HSAuditLogger"
        });
    checkSecurityLogConfigs(jh,
        "log4j.logger.org.apache.hadoop.mapreduce.v2.hs.HSAuditLogger",
        new String[]{
            "log4j.logger.org.apache.hadoop.yarn.server.resourcemanager.RMAuditLogger",
            "log4j.logger.org.apache.hadoop.yarn.server.nodemanager.NMAuditLogger"
        });
  }

  /**
   * On the latest CDH 5 release no role gets any of the three audit loggers. Passing null skips
   * the positive check, and all three names are passed as ones that must be absent.
   */
  @Test
  public void testSecurityLog4jCDH5() {
    MockTestCluster cluster = basicYarnClusterBuilder(CdhReleases.LATEST_CDH5_RELEASE)
        .build();
    setBasicConfigs(cluster);
    DbRole rm = cluster.getRole("yarn1-host1-RESOURCEMANAGER");
    DbRole nm = cluster.getRole("yarn1-host1-NODEMANAGER");
    DbRole jh = cluster.getRole("yarn1-host1-JOBHISTORY");

    checkSecurityLogConfigs(rm,
        null,
        new String[]{
            "log4j.logger.org.apache.hadoop.yarn.server.resourcemanager.RMAuditLogger",
            "log4j.logger.org.apache.hadoop.yarn.server.nodemanager.NMAuditLogger",
            "log4j.logger.org.apache.hadoop.mapreduce.v2.hs.HSAuditLogger"
        });
    checkSecurityLogConfigs(nm,
        null,
        new String[]{
            "log4j.logger.org.apache.hadoop.yarn.server.resourcemanager.RMAuditLogger",
            "log4j.logger.org.apache.hadoop.yarn.server.nodemanager.NMAuditLogger",
            "log4j.logger.org.apache.hadoop.mapreduce.v2.hs.HSAuditLogger"
        });
    checkSecurityLogConfigs(jh,
        null,
        new String[]{
            "log4j.logger.org.apache.hadoop.yarn.server.resourcemanager.RMAuditLogger",
            "log4j.logger.org.apache.hadoop.yarn.server.nodemanager.NMAuditLogger",
            "log4j.logger.org.apache.hadoop.mapreduce.v2.hs.HSAuditLogger"
        });
  }

  /**
   * A safety-valve property that refers to a self-referential one is written as it stands, instead
   * of the redaction's expansion looping forever.
   */
  @Test
  @SuppressWarnings("unchecked")
  public void testSafetyValveReferenceToSelfReference() {
    MockTestCluster cluster = basicYarnClusterBuilder(CdhReleases.CDH6_0_0).build();
    setBasicConfigs(cluster);
    DbRole nm = cluster.getRole("yarn1-host1-NODEMANAGER");
    // The cast to ParamSpec<String> is unchecked, which the annotation on the method covers. The
    // value holds two lines: a=${a} refers to itself, and b=x ${a} refers to a.
    createConfig(nm, (ParamSpec<String>) shr.getRoleHandler(nm).getConfigSpec()
        .getParam(CommonParamSpecs.LOG4J_SAFETY_VALVE), "a=${a}\nb=x ${a}");
    Map<String, String> log4jConfig = mapConfigFileAsStrings(getConfigFiles(nm)
        .get(YarnConfigFileDefinitions.LOG4J_PROP.getOutputFileName()));
    assertEquals("x ${a}", log4jConfig.get("b"));
  }

  /**
   * Reads the role's generated log4j file into a map. When auditLoggerName is non-null, that key
   * must equal INFO,RFAS, redactor1, and every name in wrongAuditLoggerNames must be absent. The
   * security logger checks take their expected values from the service's version, not from the
   * caller.
   */
  private void checkSecurityLogConfigs(DbRole role, String auditLoggerName,
      String[] wrongAuditLoggerNames) {
    Map<String, ConfigFile> files = getConfigFiles(role);
    Map<String, String> log4jConfig = mapConfigFileAsStrings(
        files.get(YarnConfigFileDefinitions.LOG4J_PROP.getOutputFileName()));
    if (auditLoggerName != null) {
      String auditLogger = log4jConfig.get(auditLoggerName);
      assertNotNull("Missing " + auditLoggerName, auditLogger);
      assertEquals("INFO,RFAS, redactor1", auditLogger);
    }
    for (String wrongAuditLoggerName: wrongAuditLoggerNames) {
      assertFalse("Should not contain " + wrongAuditLoggerName, log4jConfig.containsKey(wrongAuditLoggerName));
    }
    String securityLogger = log4jConfig.get(SECURITY_LOGGER);
    assertNotNull("Missing " + SECURITY_LOGGER, securityLogger);
    // CDH 6.0.0 and later write INFO,RFAS directly. Earlier releases write a
    // ${hadoop.security.logger} reference, which log4j resolves against the hadoop.security.logger
    // key checked next.
    if (role.getService().getServiceVersion().atLeast(CdhReleases.CDH6_0_0)) {
      assertEquals("INFO,RFAS", securityLogger);
    } else {
      assertEquals("${hadoop.security.logger}", securityLogger);
    }
    String hadoopSecurityLogger = log4jConfig.get(HADOOP_SECURITY_LOGGER);
    assertNotNull("Missing " + HADOOP_SECURITY_LOGGER, hadoopSecurityLogger);
    // That key is INFO,RFAS from CDH 6.0.0 on and INFO,NullAppender before, so on CDH 5 the
    // security logger ends up on the null appender.
    if (role.getService().getServiceVersion().atLeast(CdhReleases.CDH6_0_0)) {
      assertEquals("INFO,RFAS", hadoopSecurityLogger);
    } else {
      assertEquals("INFO,NullAppender", hadoopSecurityLogger);
    }
  }

}
