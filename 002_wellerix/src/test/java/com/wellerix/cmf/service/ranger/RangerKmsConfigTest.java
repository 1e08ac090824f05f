/*
 * Verifies that a KMS server role from the ECHO_KMS test bundle receives HDFS client config files
 * when Ranger is present. Before each test, the KMS and Ranger handlers are registered for the
 * latest CDH 7 release and a one-host cluster is built. That cluster is given a Ranger audit URL
 * on S3 and HDFS name and data directories, and the test then generates core-site.xml and
 * hdfs-site.xml for the KMS role.
 */
package com.wellerix.cmf.service.ranger;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.io.File;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests that HDFS config files are generated for a KMS server role in a
 * cluster with Ranger.
 */
public class RangerKmsConfigTest extends MockBaseTest {

  private static final String ECHO_KMS_ST = "ECHO_KMS";
  private static final String ECHO_KMS_SERVER = "ECHO_KMS_SERVER";

  private MockTestCluster cluster;

  @Before
  public void setupMockCluster() {
    Release cdhVersion = CdhReleases.LATEST_CDH7_RELEASE;
    CsdBundle kmsBundle =
        CsdTestUtils.createBundle(new File(CsdTestUtils.CSD_FILES_PATH, ECHO_KMS_ST));
    // Both handlers are registered before the cluster is built, since the cluster then includes
    // the ECHO_KMS and RANGER services at that release.
    CsdTestUtils.createServiceHandlerFromBundle(kmsBundle, sdp, cdhVersion);
    CsdTestUtils
        .createServiceHandlerFromBundle(CsdTestUtils.getRangerBundle(), sdp, cdhVersion);

    cluster = MockTestCluster
        .builder(this)
        .cdhVersion(cdhVersion)
        .hostCount(1)
        .services("HDFS", "SOLR", "ZOOKEEPER", "RANGER", ECHO_KMS_ST)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("ranger1", "host1", "RANGER_ADMIN")
        .roles("echo_kms1", "host1", ECHO_KMS_SERVER)
        .build();

    // Sets the Ranger HDFS audit URL to an s3a location on the Ranger service itself.
    createConfigUnsafe(cluster.getService("ranger1"),
        FirstPartyCsdServiceTypes.RoleTypes.RANGER_HDFS_AUDIT_URL.getTemplateName(),
        "s3a://test-bucket/asubdir");

    DbService hdfs = cluster.getService("hdfs1");
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST,
        ImmutableList.of("/namedir1"));
    // Each data directory entry is a prefix and path pair. The empty prefix leaves the path
    // /dfs/data/dir as it is.
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(
            new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));
  }

  @Test
  public void tesHdfsConfigFilesInjected() {
    DbRole kmsServer =
        cluster.getRole("echo_kms1", "host1", ECHO_KMS_SERVER);
    Assert.assertNotNull(kmsServer);

    // Only checks that something was generated for each path under conf/, not which keys the files
    // contain.
    Assert.assertFalse(
        generateConfigs(kmsServer, "conf/core-site.xml").isEmpty());
    Assert.assertFalse(
        generateConfigs(kmsServer, "conf/hdfs-site.xml").isEmpty());
  }
}
