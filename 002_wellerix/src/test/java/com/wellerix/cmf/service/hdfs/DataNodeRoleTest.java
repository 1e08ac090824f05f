/*
 * Tests the DataNode role handler's web UI port and the process it builds for a DataNode. The
 * process tests build a cluster with a NameNode and a DataNode on one host for a given release,
 * then apply settings through helpers such as custom process user and group, Kerberos, privileged
 * ports, or privacy protection plus SSL. They then call makeProcess and check one of two outcomes.
 * Either SECURE_USER, SECURE_GROUP and SECURE_DATANODE are in the environment and the process runs
 * as root, or those entries are absent and it runs as the expected user and group.
 */
package com.wellerix.cmf.service.hdfs;

import static com.wellerix.cmf.service.hdfs.HdfsParams.DATANODE_WEB_PORT;
import static com.wellerix.cmf.service.hdfs.HdfsParams.DFS_DATA_TRANSFER_PROTECTION;
import static com.wellerix.cmf.service.hdfs.HdfsParams.HDFS_PROCESS_GROUP_NAME;
import static com.wellerix.cmf.service.hdfs.HdfsParams.HDFS_PROCESS_USER_NAME;
import static com.wellerix.cmf.version.CdhReleases.CDH5_1_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_2_0;
import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams.DfsDataTransferProtection;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class DataNodeRoleTest extends MockBaseTest {

  private static String CUSTOM_USER = "custom_user";
  private static String CUSTOM_GROUP = "custom_group";

  @Test
  public void httpPortShouldMatchConfiguration() throws ParamParseException {
    MockTestCluster cluster = MockTestCluster.builder(this).services("HDFS")
        .roles("hdfs1", "host1", DN_RT).build();
    DbRole dnRole = cluster.getRole("hdfs1", "host1", DN_RT);
    DataNodeRoleHandler dnHandler = (DataNodeRoleHandler) shr
        .getRoleHandler(dnRole);

    // The expected default comes from the param's own extract on the role, narrowed from Long to
    // Integer so it compares with getWebUIPort.
    Integer defaultPort = DATANODE_WEB_PORT.extract(dnRole).intValue();
    assertEquals(defaultPort, dnHandler.getWebUIPort(dnRole));

    long PORT = 2020;
    // After a role-level override to 2020, getWebUIPort must return 2020; this assertEquals
    // compares long values.
    createConfig(dnRole, HdfsParams.DATANODE_WEB_PORT,
        Long.valueOf(PORT));
    assertEquals(PORT, dnHandler.getWebUIPort(dnRole).intValue());
  }

  @Test
  public void testJsvcCdh51() {
    Release release = CDH5_1_0;
    MockTestCluster cluster = createBasicCluster(release);
    configureCustomProcessUserAndGroup(cluster);
    // On 5.1.0 with a custom user and group, Kerberos plus ports 1020 to 1022 must give the jsvc
    // setup, with the custom names placed in SECURE_USER and SECURE_GROUP.
    cluster.enableKerberos();
    configurePrivilegedDnPorts(cluster);
    validateJsvcEnabled(cluster, CUSTOM_USER, CUSTOM_GROUP);
  }

  @Test
  public void testNoJsvcCdh51() {
    Release release = CDH5_1_0;
    MockTestCluster cluster = createBasicCluster(release);
    configureCustomProcessUserAndGroup(cluster);
    // Without Kerberos, the same custom names must instead become the process's own user and
    // group.
    validateNoJsvcEnabled(cluster, CUSTOM_USER, CUSTOM_GROUP);
  }

  @Test
  public void testJsvcCdh52PrivilegedPorts() {
    Release release = CDH5_2_0;
    MockTestCluster cluster = createBasicCluster(release);
    cluster.enableKerberos();
    configurePrivilegedDnPorts(cluster);
    // No custom user is set, so the expected names are the params' defaults for 5.2.0.
    String user = HDFS_PROCESS_USER_NAME.getDefaultValue(release);
    String group = HDFS_PROCESS_GROUP_NAME.getDefaultValue(release);
    validateJsvcEnabled(cluster, user, group);
  }

  @Test
  public void testJsvcCdh52UnprivilegedPorts() {
    Release release = CDH5_2_0;
    MockTestCluster cluster = createBasicCluster(release);
    cluster.enableKerberos();
    // Ports are left unconfigured here; on 5.2.0, Kerberos with PRIVACY protection and SSL must
    // not produce the jsvc setup.
    configurePrivacyAndSsl(cluster);
    String user = HDFS_PROCESS_USER_NAME.getDefaultValue(release);
    String group = HDFS_PROCESS_GROUP_NAME.getDefaultValue(release);
    validateNoJsvcEnabled(cluster, user, group);
  }

  private MockTestCluster createBasicCluster(Release release) {
    MockTestCluster cluster = MockTestCluster.builder(this).cdhVersion(release)
    .services("HDFS")
    .roles("hdfs1", "host1", NN_RT, DN_RT).build();
    // Each cluster gets one data directory, /dfs/data/dir with an empty prefix, on the DataNode
    // base role config group.
    DbRoleConfigGroup dnGrp = cluster.getService("hdfs1").getBaseRoleConfigGroup(DN_RT);
    createConfig(dnGrp, HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));
    return cluster;
  }

  private void configureCustomProcessUserAndGroup(MockTestCluster cluster) {
    DbService hdfs = cluster.getService("hdfs1");
    createConfig(hdfs, HDFS_PROCESS_USER_NAME, CUSTOM_USER);
    createConfig(hdfs, HDFS_PROCESS_GROUP_NAME, CUSTOM_GROUP);
  }

  private void configurePrivacyAndSsl(MockTestCluster cluster) {
    DbService hdfs = cluster.getService("hdfs1");
    // Besides enabling SSL, this also sets a server keystore location and password.
    createConfig(hdfs, DFS_DATA_TRANSFER_PROTECTION, DfsDataTransferProtection.PRIVACY);
    createConfig(hdfs, HadoopSSLParams.CORE_HADOOP_SSL_ENABLED, true);
    createConfig(hdfs, HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_LOCATION, "/path/to/truststore.jceks");
    createConfig(hdfs, HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_PASSWORD, "secretKeystorePassword");
  }

  private void configurePrivilegedDnPorts(MockTestCluster cluster) {
    DbRole dn = cluster.getRole("hdfs1", "host1", DN_RT);
    // 1020, 1021 and 1022 are all below 1024, which is the privileged port range on Unix-like
    // systems.
    createConfig(dn, HdfsParams.DATANODE_TRANSCEIVER_PORT, Long.valueOf(1020));
    createConfig(dn, HdfsParams.DATANODE_WEB_PORT, Long.valueOf(1021));
    createConfig(dn, HdfsParams.DATANODE_HTTPS_PORT, Long.valueOf(1022));
  }

  private void validateJsvcEnabled(MockTestCluster cluster, String user, String group) {
    DbRole dn = cluster.getRole("hdfs1", "host1", DN_RT);
    DaemonRoleHandler rh = (DaemonRoleHandler) shr.getRoleHandler(dn);
    // makeProcess is called with an empty list as its second argument.
    DbProcess process = rh.makeProcess(dn, ImmutableList.of());
    assertEquals(user, process.getEnvironment().get("SECURE_USER"));
    assertEquals(group, process.getEnvironment().get("SECURE_GROUP"));
    assertEquals("true", process.getEnvironment().get("SECURE_DATANODE"));
    // With jsvc, the process itself runs as root, while the configured user and group are passed
    // only through the environment.
    assertEquals("root",process.getUser());
    assertEquals("root",process.getGroup());
  }

  private void validateNoJsvcEnabled(MockTestCluster cluster, String user, String group) {
    DbRole dn = cluster.getRole("hdfs1", "host1", DN_RT);
    DaemonRoleHandler rh = (DaemonRoleHandler) shr.getRoleHandler(dn);
    DbProcess process = rh.makeProcess(dn, ImmutableList.of());
    assertNull(process.getEnvironment().get("SECURE_USER"));
    assertNull(process.getEnvironment().get("SECURE_GROUP"));
    assertNull(process.getEnvironment().get("SECURE_DATANODE"));
    // Without jsvc, the user and group sit on the process itself instead of in the environment.
    assertEquals(user, process.getUser());
    assertEquals(group, process.getGroup());
  }
}
