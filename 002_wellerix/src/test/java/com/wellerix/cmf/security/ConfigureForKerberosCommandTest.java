package com.wellerix.cmf.security;

import com.wellerix.cmf.cluster.ConfigureForKerberosCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CreateRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Test the logic to generate work for enabling Kerberos. It verifies that the
 * correct works with predictable inputs are generated to change all the
 * configurations that need to be changed.
 */
public class ConfigureForKerberosCommandTest extends MockBaseTest {

  private DbCluster cluster;

  private static final long HDFS = 1L;
  private static final long HBASE = 2L;
  private static final long SOLR = 3L;
  private static final long ZK = 4L;
  private static final long HUE = 5L;
  private static final long DN_RCG = 101L;

  private static final String HUE_HOST = "hue_host";
  private static final String HUE_HOST2 = "hue_host2";

  /**
   * Each call rebuilds the cluster, because every test asks for a different kt renewer and SSL
   * layout.
   */
  private void setupCluster(boolean withKtRenewer, boolean sslEnabled) {
    deleteAllClusters();

    // The CDH release is fixed so the generated configuration steps don't change between runs.
    cluster = createCluster(1L, "cluster", CdhReleases.CDH5_6_0);

    DbService hdfs = createService(HDFS, "hdfs1", "HDFS", cluster);
    createService(HBASE, "hbase1", "HBASE", cluster);
    createService(SOLR, "solr1", "SOLR", cluster);
    createService(ZK, "zk1", "ZOOKEEPER", cluster);
    createGroup(
        DN_RCG, HdfsServiceHandler.RoleNames.DATANODE.name(), hdfs, true);

    // Add two hue roles in different hosts
    DbService hue = createService(HUE, "hue1", "HUE", cluster);

    // The two Hue servers sit on separate hosts so that kt renewer creation can be checked per
    // host.
    DbHost hueHost = createHost(1L, HUE_HOST, HUE_HOST, cluster);
    createRole(1L, HueServiceHandler.RoleNames.HUE_SERVER.name(), hueHost, hue);

    DbHost hueHost2 = createHost(2L, HUE_HOST2, HUE_HOST2, cluster);
    createRole(2L, HueServiceHandler.RoleNames.HUE_SERVER.name(), hueHost2, hue);

    // If withKtRenewer, create an additional kt renewer role
    if (withKtRenewer) {
      // The renewer goes on the second host only, so with it present just HUE_HOST still needs
      // one.
      createRole(3L, HueServiceHandler.RoleNames.KT_RENEWER.name(),
          hueHost2, hue);
    }
    
    if (sslEnabled) {
      // Add dummy config to HDFS
      Mockito.when(hdfs.getServiceConfigsMap()).thenReturn(
          ImmutableMap.<String, String>of(HadoopSSLParams.CORE_HADOOP_SSL_ENABLED
              .getTemplateName(), "true"));
      // Guards the setup itself: the mocked core SSL setting must be seen as DFS SSL enabled.
      Assert.assertEquals(DependencyUtils.isDfsSslEnabled(hdfs, shr), true);
    }
  }

  /**
   * Check what work is constructed when running the command. In this test, we
   * assume that there is no existing kt renewer role in any host of Hue. We
   * check the resulting scatter contains everything that's needed.
   * Several things are tested:
   * <p/>
   * * That any parameter affected and its values * That no configurations are
   * unnecessarily changed * That HUE adds additional kt renewer only to hosts
   * that don't have any one already
   */
  @Test
  public void testConstructWork() {
    // Without existing Hue kt renewer
    checkConstructedWork(false /* with KtRenewer */, false /* with ssl */, 
        true /* with well known ports */);
  }

  @Test
  public void testConstructWorkWithKtRenwer() {
    // With existing Hue kt renewer
    checkConstructedWork(true /* with KtRenewer */, false /* with ssl */, 
        true /* with well known ports */);

  }

  @Test
  public void testConstructWorkSslEnabledPrivilegedPorts() {
    checkConstructedWork(false /* with KtRenewer */, true /* with ssl */, 
        true /* with well known ports */);
  }

  @Test
  public void testConstructWorkSslEnabledNonPrivilegedPorts() {
    checkConstructedWork(false /* with KtRenewer */, true /* with ssl */, 
        false /* with well known ports */);
  }

  private void checkConstructedWork(boolean withKtRenewer, boolean sslEnabled,
      boolean privilegedPorts) {
    setupCluster(withKtRenewer, sslEnabled);
    final ConfigureForKerberosCommand ch =
        new ConfigureForKerberosCommand(sdp);

    ConfigureForKerberosCmdArgs args = new ConfigureForKerberosCmdArgs();
    // 1004 and 1006 are below 1024, which counts as privileged; 21004 and 21006 stand in for the
    // unprivileged case.
    args.setDatanodeTransceiverPort(privilegedPorts?1004:21004);
    args.setDatanodeWebPort(privilegedPorts?1006:21006);

    // The steps are checked by position, so the order of the generated work matters as much as its
    // contents.
    SeqCmdWork seq = (SeqCmdWork) ch.constructWork(cluster, args);
    // Scatter is the first command that gets executed.
    List<CmdWork> configWorks =
        ((ScatterCmdWork) seq.getSteps().get(0).getWork())
            .getWorks();
    // 14 is 13 config steps plus one kt renewer per Hue host. An existing renewer drops one step,
    // and SSL with unprivileged ports adds three HDFS protection settings. For example, SSL
    // without renewer and with unprivileged ports gives 17.
    int expectedSteps = 14;
    // Same value as DN_RCG; the DataNode settings are set on the role config group, not on the
    // service.
    final long DATANODE_RCG_ID = 101L;
    if (withKtRenewer) {
      expectedSteps--;
    }
    if (sslEnabled && !privilegedPorts) {
      expectedSteps += 3;
    }
    Assert.assertEquals(expectedSteps, configWorks.size());

    int j = 0;
    checkSetConfigWork(configWorks.get(j++), HDFS, null,
        SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    checkSetConfigWork(configWorks.get(j++), HDFS, null,
        SecurityParams.SECURE_AUTHORIZATION, "true");
    checkSetConfigWork(configWorks.get(j++), HDFS, null,
        SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ALGORITHM, 
        "AES/CTR/NoPadding");
    
    // HBase
    checkSetConfigWork(configWorks.get(j++), HBASE, null,
        HbaseParams.HBASE_SECURE_AUTHENTICATION, "kerberos");
    checkSetConfigWork(configWorks.get(j++), HBASE, null,
        HbaseParams.HBASE_SECURE_AUTHORIZATION, "true");
    checkSetConfigWork(configWorks.get(j++), HBASE, null,
        HbaseParams.HBASE_THRIFTSERVER_SECURE_AUTHENTICATION, "auth-conf");

    // Solr
    checkSetConfigWork(configWorks.get(j++), SOLR, null, 
        SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");

    // ZooKeeper
    checkSetConfigWork(configWorks.get(j++), ZK, null,
        ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, "true");

    // dn check port and data dir perm
    checkSetConfigWork(configWorks.get(j++), null, DATANODE_RCG_ID,
        HdfsParams.DATANODE_TRANSCEIVER_PORT,
        privilegedPorts?"1004":"21004");
    // With privileged ports the web port is set. Otherwise the HTTPS port gets the 21006 value.
    if (privilegedPorts) {
      checkSetConfigWork(configWorks.get(j++), null, DATANODE_RCG_ID,
          HdfsParams.DATANODE_WEB_PORT, "1006");
    } else {
      checkSetConfigWork(configWorks.get(j++), null, DATANODE_RCG_ID,
          HdfsParams.DATANODE_HTTPS_PORT, "21006");
    }
    checkSetConfigWork(configWorks.get(j++), null, DATANODE_RCG_ID,
        HdfsParams.DFS_DATANODE_DATA_DIR_PERM, "700");

    // The unprivileged-port layout also needs data transfer protection, encrypted transfer and RPC
    // privacy, to make up for not using privileged ports.
    if (sslEnabled && !privilegedPorts) {
      checkSetConfigWork(configWorks.get(j++), HDFS, null,
          HdfsParams.DFS_DATA_TRANSFER_PROTECTION, "privacy");
      checkSetConfigWork(configWorks.get(j++), HDFS, null,
          SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ENABLE, "true");
      checkSetConfigWork(configWorks.get(j++), HDFS, null,
          SecurityParams.RPC_PROTECTION, "privacy");
    }
    // webui check
    checkSetConfigWork(configWorks.get(j++), HDFS, null,
        SecurityParams.SECURE_WEB_UI, "true");

    // kt create work.
    CreateRoleCmdWork ktWork = (CreateRoleCmdWork) configWorks.get(j++);
    // HUE_HOST never has a renewer in setupCluster, so its creation work always comes first.
    Assert.assertEquals(HUE_HOST, ktWork.getHostId());
    Assert.assertEquals(HueServiceHandler.RoleNames.KT_RENEWER.name(),
        ktWork.getRoleType());

    if (!withKtRenewer) {
      ktWork = (CreateRoleCmdWork) configWorks.get(j++);
      Assert.assertEquals(HUE_HOST2, ktWork.getHostId());
      Assert.assertEquals(HueServiceHandler.RoleNames.KT_RENEWER.name(),
          ktWork.getRoleType());
    }

    // No other commands (above what we had checked).
    Assert.assertEquals(j, configWorks.size());
  }

  @Test
  public void testAvailability() {
    setupCluster(false, false);
    // Null means the command is available for this cluster.
    Assert.assertNull(new ConfigureForKerberosCommand(sdp).checkAvailabilityImpl(
        cluster));
  }

  @Test
  public void testI18nKeys() {
    for (I18nKey k : ConfigureForKerberosCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  // Helper functions

  private void checkSetConfigWork(CmdWork work, Long sId, Long rcgId,
      ParamSpec<?> ps, String value) {
    SetConfigCmdWork configWork = (SetConfigCmdWork) work;
    // Exactly one of service id or rcg id is expected to be set; the other is checked to be null.
    Assert.assertEquals(sId, configWork.getServiceId());
    Assert.assertEquals(rcgId, configWork.getRcgId());
    Assert.assertEquals(ps.getTemplateName(),
        configWork.getTemplateName());
    Assert.assertEquals(value, configWork.getValue());
  }
}
