/*
 * Checks the NM_REMOTE_APP_LOG_DIR setting written into a generated yarn-site.xml for a base
 * cluster and for a compute cluster. The compute cluster is tied to the base cluster through a
 * data context built from the base HDFS and YARN services. setupCluster runs before each test: it
 * builds both clusters, stores directory configs on some roles and computes mcPath. Each test
 * renders a YARN role's configuration zip, pulls out yarn-site.xml and matches the property with a
 * regex. In the base cluster the service's value is expected unchanged. In the compute cluster it
 * is expected with mcPath in front, and a value set on the role is expected as written.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.NM_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;

import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.dataContextConnector.DataContextConnectorServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URIParamSpecEvaluatorTest extends MockBaseTest {
  private final static Logger LOG = LoggerFactory.getLogger(URIParamSpecEvaluatorTest.class);
  /**
   * The base cluster, whose hdfs1 and yarn1 services feed the data context.
   */
  private MockTestCluster cluster;
  /**
   * The compute cluster, built with the data context from the base cluster.
   */
  private MockTestCluster computeCluster;
  /**
   * The base cluster's yarn1 service, used by the tests to extract the expected log directory
   * value.
   */
  private DbService yarn;
  private final static Release VERSION = CdhReleases.CDH7_0_0;
  /**
   * The compute cluster's path plus "/fs". The compute-cluster test expects it in front of the log
   * directory value.
   */
  private String mcPath;

  @Before
  public void setupCluster() {
    LOG.info("Setup base cluster");
    // Two hosts: host1 carries the NameNode and three YARN roles, host2 carries a NodeManager and
    // a ResourceManager.
    cluster = MockTestCluster.builder(this)
        .hostCount(2)
        .cdhVersion(VERSION)
        .services("ZOOKEEPER", "HDFS", "YARN")
        .roles("hdfs1", "host1", NN_RT)
        .roles("yarn1", "host1", JHS_RT, NM_RT, RM_RT)
        .roles("yarn1", "host2", NM_RT, RM_RT)
        .build();
    DbService hdfs1 = cluster.getService("hdfs1");
    DbRole nn1 = cluster.getRole("hdfs1", "host1", NN_RT);

    yarn = cluster.getService("yarn1");
    DbRole nm1 = cluster.getRole("yarn1", "host1", NM_RT);

    // The data context is named "dc" and wraps the base cluster's hdfs1 and yarn1. Passing it to
    // the compute cluster builder links the two clusters.
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs1, yarn));

    LOG.info("Setup compute cluster");
    computeCluster = MockTestCluster.builder(this)
        .hostCount(2)
        .cdhVersion(VERSION)
        .services("ZOOKEEPER", "HDFS", "YARN")
        .dataContext(dc)
        .roles("hdfs1", "host1", NN_RT)
        .roles("yarn1", "host1", JHS_RT, NM_RT, RM_RT)
        .roles("yarn1", "host2", NM_RT, RM_RT)
        .build();
    DbRole nmc1 = computeCluster.getRole("yarn1", "host1", NM_RT);

    LOG.info("Creating configurations");
    // Directory lists are stored on the base NameNode and on both clusters' host1 NodeManagers
    // before any configuration is generated.
    createConfig(nn1, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data"));

    createConfig(nm1, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/data/nm"));

    createConfig(nmc1, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/data/nm"));

    // Computed only after the compute cluster exists. The asserts below stop the tests early if
    // the path comes back null or empty.
    mcPath = DataContextConnectorServiceHandler.getClusterPath(computeCluster.getCluster()) + "/fs";
    LOG.info("mcPath has been set to " + mcPath);
    Assert.assertNotNull(mcPath);
    Assert.assertFalse(mcPath.isEmpty());
  }

  /**
   * Finds the first <name> element holding propertyName, then the <value> after it, and compares
   * the trimmed text with the expected value. Dots are escaped so that a name such as "a.b"
   * becomes the regex "a\.b" and matches only a literal dot, not any character.
   */
  private void assertSetting(String file, String propertyName, String value) {
    // Ensure that special characters in the property-name don't cause problems with the regex
    propertyName = propertyName.replace(".", "\\.");

    // The lazy (.*?) stops at the first closing value tag. Without DOTALL, "." does not cross a
    // line break, so the value must sit on one line.
    Pattern pattern = Pattern.compile(String.format("<name>%s</name>\\s*<value>(.*?)</value>", propertyName));
    Matcher matcher = pattern.matcher(file);
    Assert.assertTrue(String.format("The configuration %s is not found.", propertyName), matcher.find());
    Assert.assertEquals("The value found in the configuration file does not match the expected value", value, matcher.group(1).trim());
  }

  /**
   * Picks the base or compute cluster, takes its yarn1 role of the given type on host1, and has
   * that role's handler prepare and then generate the configuration zip. The zip is unpacked into
   * a map from entry name to text. Map.get returns null if yarn-site.xml is absent.
   */
  private String getXmlForRole(boolean useBaseCluster, String roleType) throws IOException {
    MockTestCluster clus = useBaseCluster ? cluster : computeCluster;
    DbRole role = clus.getRole("yarn1", "host1", roleType);
    RoleHandler rh = shr.getRoleHandler(role);
    byte[] zipbuf = rh.generateConfiguration(role, rh.prepareConfiguration(role));
    Map<String, String> zipData = ZipUtil.unzip(zipbuf);
    return zipData.get("yarn-site.xml");
  }

  @Test
  public void testBaseCluster() throws Exception {
    // In the base cluster the generated value must equal what the base yarn service holds.
    assertSetting(getXmlForRole(true, JHS_RT), YarnParams.NM_REMOTE_APP_LOG_DIR.getPropertyName(VERSION),
        YarnParams.NM_REMOTE_APP_LOG_DIR.extract(yarn));
  }

  @Test
  public void testComputeCluster() throws Exception {
    // In the compute cluster the same value is expected with mcPath in front: a value "/v" would
    // be written as mcPath + "/v".
    assertSetting(getXmlForRole(false, JHS_RT), YarnParams.NM_REMOTE_APP_LOG_DIR.getPropertyName(VERSION),
        mcPath + YarnParams.NM_REMOTE_APP_LOG_DIR.extract(yarn));
  }

  @Test
  public void testComputeClusterCustom() throws Exception {
    // The role is a NodeManager, despite the variable name.
    DbRole nnc = computeCluster.getRole("yarn1", "host1", NM_RT);
    String yarnRemote = "s3a://bucket/path/tmp/";
    // Setting an explicit s3a URI on the compute NodeManager overrides the service-level value.
    createConfig(nnc, YarnParams.NM_REMOTE_APP_LOG_DIR, yarnRemote);

    // The explicit value is expected verbatim with no mcPath prefix. This test reads the
    // NodeManager's file instead of the JobHistory server's.
    assertSetting(getXmlForRole(false, NM_RT), YarnParams.NM_REMOTE_APP_LOG_DIR.getPropertyName(VERSION),
        yarnRemote);
  }
}
