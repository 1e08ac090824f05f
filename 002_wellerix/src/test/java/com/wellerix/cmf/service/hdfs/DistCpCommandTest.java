/*
 * Checks the HDFS replication command (DistCpCommand) against a service topology that init builds
 * before each test and cleanUp wipes after it. Many tests fill a DistCpCommandArgs, either through
 * populateCmdArgs or by hand, and start it with om.executeServiceCmd under the name
 * "HdfsReplicationCommand". They then find the spawned process whose name starts with
 * "hdfs-distcp-" and inspect its argument list or its zipped configuration files. Other tests call
 * parts of DistCpCommand directly: constructWork on a Mockito spy, update to drive process exit
 * states, the static doCommandsConflict, toCommandArguments, and DistCpLogFetcher reading from
 * mocked file system streams.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiHdfsReplicationArguments.ReplicationStrategy;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.common.hdfs.FSDataInputStream;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.command.CmdExecException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.ResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.HeartbeatStore;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.scm.components.ScmParamTrackerStoreImpl;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.enterprise.distcp.avro.CopyStatus;
import com.wellerix.enterprise.distcp.avro.FileCopyStatus;
import com.wellerix.enterprise.distcp.avro.InputPath;
import com.wellerix.enterprise.distcp.avro.PathType;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.avro.file.DataFileWriter;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends AbstractServiceTest, from which sdp, om, emf, evPub, runInTransaction,
 * runInRollbackTransaction, cleanDatabase and check are inherited, since this class declares none
 * of them.
 */
public class DistCpCommandTest extends AbstractServiceTest {
  private static final Logger LOG = LoggerFactory.getLogger(DistCpCommandTest.class);
  /**
   * Two exclusion regexes. runMultipleSourcesTest expects them in exclusion-filter.list joined by
   * newlines, with a trailing newline.
   */
  private static final List<String> TEST_EXCLUSION_FILTERS =
      ImmutableList.of("/a/.*", "/b/.*");

  /**
   * Builds six clusters through the test CLI. cdh4 holds hdfs1 with NameNodes nn1 on foo and sbn1
   * on bar, which share nameservice ns2 and a shared edits dir. It also holds mapred1, bound to
   * hdfs1, and yarn1, which has no hdfs_service link. cdh4_2, cdh5 and cdh5_2 each hold one HDFS
   * service and a MapReduce service bound to it. cdh6 and cdh6_1 pair an HDFS service with a YARN
   * service. hdfs3 and hdfs4 set distcp.copy.diff through the GATEWAY client safety valve, which
   * the snapshot diff expectations depend on.
   */
  @Before
  public void init() {
    // Initialize a Cluster with hdfs and mapreduce
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createhost foo2 foo2 3.3.3.3 /default",
        "createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole sbn1 hdfs1 bar NAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createconfig dfs_name_dir_list /data hdfs1 nn1",
        "createconfig dfs_name_dir_list /data hdfs1 sbn1",
        "createconfig dfs_data_dir_list /data hdfs1 DATANODE",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn1",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 sbn1",
        "createconfig dfs_namenode_shared_edits_dir /dfs/shared hdfs1 nn1",
        "createconfig dfs_namenode_shared_edits_dir /dfs/shared hdfs1 sbn1",
        "createservice mapred1 MAPREDUCE cdh4",
        "createconfig hdfs_service hdfs1 mapred1",
        "createrole jt1 mapred1 foo JOBTRACKER",
        "createrole tt1 mapred1 bar TASKTRACKER",
        "createconfig jobtracker_mapred_local_dir_list /data mapred1 JOBTRACKER",
        "createconfig tasktracker_mapred_local_dir_list /data mapred1 TASKTRACKER",
        // A CDH4 RM
        "createservice yarn1 YARN cdh4",
        "createrole rm1 yarn1 foo2 RESOURCEMANAGER"
        ));
    // Another HDFS/MapReduce cluster
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost nn2_h1 nn2_h1 3.1.1.1 /default",
        "createhost nn2_h2 nn2_h2 3.1.1.2 /default",
        "createcluster cdh4_2 5",
        // An HDFS 2 service
        "createservice hdfs2 HDFS cdh4_2",
        "createrole nn2 hdfs2 nn2_h1 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs2 nn2",
        // One DataNode
        "createrole dn2 hdfs2 nn2_h2 DATANODE",
        // Also add a CDH4 MR service
        "createservice mapred2 MAPREDUCE cdh4_2",
        "createconfig hdfs_service hdfs2 mapred2",
        "createrole jt2 mapred2 nn2_h1 JOBTRACKER",
        "createrole tt2 mapred2 nn2_h2 TASKTRACKER"));
    // A CDH5 cluster
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createhost nn3_h1 nn3_h1 5.1.1.1 /default",
      "createhost nn3_h2 nn3_h2 5.1.1.2 /default",
      "createcluster cdh5 5",
      // An HDFS 3 service
      "createservice hdfs3 HDFS cdh5",
      "createrole nn3 hdfs3 nn3_h1 NAMENODE",
      "createconfig dfs_name_dir_list /data hdfs3 nn3",
      // One DataNode
      "createrole dn3 hdfs3 nn3_h2 DATANODE",
      // Also add a CDH5 MR service
      "createservice mapred3 MAPREDUCE cdh5",
      "createconfig hdfs_service hdfs3 mapred3",
      "createrole jt3 mapred3 nn3_h1 JOBTRACKER",
      "createrole tt3 mapred3 nn3_h2 TASKTRACKER",
      // Enable distcp.copy.diff in the client configuration.
      "createconfig hdfs_client_config_safety_valve <property><name>distcp.copy.diff</name><value>true</value></property> hdfs3 GATEWAY"
      ));
    // HDFS 4 service
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createhost nn4_h1 nn4_h1 4.1.1.1 /default",
      "createhost nn4_h2 nn4_h2 4.1.1.2 /default",
      "createcluster cdh5_2 5.2",
      // An HDFS 4 service
      "createservice hdfs4 HDFS cdh5_2",
      "createrole nn4 hdfs4 nn4_h1 NAMENODE",
      "createconfig dfs_name_dir_list /data hdfs4 nn4",
      // One DataNode
      "createrole dn4 hdfs4 nn4_h2 DATANODE",
      // Also add a CDH5 MR service
      "createservice mapred4 MAPREDUCE cdh5_2",
      "createconfig hdfs_service hdfs4 mapred4",
      "createrole jt4 mapred4 nn4_h1 JOBTRACKER",
      "createrole tt4 mapred4 nn4_h2 TASKTRACKER",
      // Enable distcp.copy.diff in the client configuration.
      "createconfig hdfs_client_config_safety_valve <property><name>distcp.copy.diff</name><value>true</value></property> hdfs4 GATEWAY"
    ));
    // A CDH6.0 cluster with HDFS 5 service
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        // Host for the ResourceManager
        "createhost foo6 foo6 6.6.6.6 /default",
        "createhost nn5_h1 nn5_h1 6.1.1.1 /default",
        "createhost nn5_h2 nn5_h2 6.1.1.2 /default",
        "createcluster cdh6 6.0",
        // An HDFS 5 service (Yarn)
        "createservice hdfs5 HDFS cdh6",
        "createrole nn5 hdfs5 nn5_h1 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs5 nn5",
        // One DataNode
        "createrole dn5 hdfs5 nn5_h2 DATANODE",
        // Also add a Yarn 5 service
        "createservice yarn5 YARN cdh6",
        "createconfig hdfs_service hdfs5 yarn5",
        "createrole rm5 yarn5 foo6 RESOURCEMANAGER"
      ));
    // another CDH6.1 cluster HDFS 6 service
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        // Host for the ResourceManager
        "createhost foo61 foo61 61.61.61.61 /default",
        "createhost nn6_h1 nn6_h1 61.1.1.1 /default",
        "createhost nn6_h2 nn6_h2 61.1.1.2 /default",
        "createcluster cdh6_1 6.1",
        // An HDFS 6 service (Yarn)
        "createservice hdfs6 HDFS cdh6_1",
        "createrole nn6 hdfs6 nn6_h1 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs6 nn6",
        // One DataNode
        "createrole dn6 hdfs6 nn6_h2 DATANODE",
        // Also add a Yarn 6 service
        "createservice yarn6 YARN cdh6_1",
        "createconfig hdfs_service hdfs6 yarn6",
        "createrole rm6 yarn6 foo61 RESOURCEMANAGER"
      ));
  
    // Mark the NameNode hosts as healthy
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Heartbeats go to the hosts of nn1 and nn2 through nn6; foo also carries jt1. One
        // DbHostHeartbeat instance is attached to all six hosts. bar, which holds sbn1 and dn1,
        // gets none here; runEnvHostListTest gives it one before expecting a process there.
        DbHost foo = em.findHostByHostId("foo");
        DbHost nn2_h1 = em.findHostByHostId("nn2_h1");
        DbHost nn3_h1 = em.findHostByHostId("nn3_h1");
        DbHost nn4_h1 = em.findHostByHostId("nn4_h1");
        DbHost nn5_h1 = em.findHostByHostId("nn5_h1");
        DbHost nn6_h1 = em.findHostByHostId("nn6_h1");
        DbHostHeartbeat hb = new DbHostHeartbeat();
        hb.setLastSeen(Instant.now());
        foo.setHeartbeat(hb);
        nn2_h1.setHeartbeat(hb);
        nn3_h1.setHeartbeat(hb);
        nn4_h1.setHeartbeat(hb);
        nn5_h1.setHeartbeat(hb);
        nn6_h1.setHeartbeat(hb);
      }
    });
    // Initializes the DAO factory singleton with sdp. It then clears the events published during
    // setup, so testCommandStart can require exactly one event: the one its own command emits.
    ScmDAOFactory.getSingleton().initialize(sdp);
    evPub.getEvents().clear();
  }

  @After
  public void cleanUp() {
    // Clears the process-wide HeartbeatStore singleton and the database after every test, so
    // commands, processes and configs from one test cannot show up as conflicts or stale lookups
    // in the next, whose init rebuilds everything.
    HeartbeatStore.getInstance().clear();
    cleanDatabase();
  }

  @Test
  public void testBadArguments() {
    // Uses its own entity manager and rolls back in finally, so the role status change below never
    // persists. Each expected failure sits in a try/catch(Exception). fail() throws
    // AssertionError, which is not an Exception, so a call that unexpectedly succeeds still fails
    // the test instead of being swallowed.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService hdfs1 = cmfEM.findServiceByName("hdfs1");
      // Argument list
      DistCpCommand.DistCpCommandArgs args = new DistCpCommand.DistCpCommandArgs();
      DbCommand cmd = null;
      // First both the role of NN are stopped, so expect failure
      try {
        // With neither NameNode role RUNNING, any exception counts as the expected rejection and
        // its message is not checked. The next case shows that once a NameNode runs, the failure
        // moves on to the missing MapReduce service.
        cmd = om.executeServiceCmd(cmfEM, hdfs1,
            "HdfsReplicationCommand", args);
        fail("Expected failure as no MR service specified");
      } catch (Exception e) {
        // Continue.
      }
      // start one role
      try {
        // Setting only nn1 RUNNING is enough to get past the role check. The start then fails on
        // mapreduceServiceName, which is still null, so the message is formatted with the string
        // "null".
        cmfEM.findRoleByName("nn1").setConfiguredStatusEnum(RoleState.RUNNING);
        cmd = om.executeServiceCmd(cmfEM, hdfs1,
            "HdfsReplicationCommand", args);
        fail("Expected failure as no MR service specified");
      } catch (Exception e) {
        // Expect a different message
        assertEquals(I18n.t(DistCpCommand.I18nKeys.MR_SERVICE_NOT_FOUND.getKey(), "null"), e.getMessage());
      }
      // With one RUNNING role of the NN, try specifying an incorrect MR service name.
      try {
        // Names an HDFS service where a MapReduce service is expected, which gives the wrong-type
        // message carrying that name.
        args.mapreduceServiceName = "hdfs1";
        cmd = om.executeServiceCmd(cmfEM, hdfs1,
            "HdfsReplicationCommand", args);
        fail("Expected failure as unable to find MR service");
      } catch (Exception e) {
        assertEquals(I18n.t(DistCpCommand.I18nKeys.MR_SERVICE_WRONG_TYPE.getKey(), "hdfs1"), e.getMessage());
      }
      // With one RUNNING role of the NN, try specifying a YARN service that doesn't depend on this HDFS.
      try {
        // yarn1 has an accepted type, but init gave it no hdfs_service pointing at hdfs1, so the
        // message names both yarn1 and hdfs1.
        args.mapreduceServiceName = "yarn1";
        cmd = om.executeServiceCmd(cmfEM, hdfs1,
            "HdfsReplicationCommand", args);
        fail("Expected failure as MR service depends on wrong dfs");
      } catch (Exception e) {
        assertEquals(I18n.t(DistCpCommand.I18nKeys.MR_SERVICE_DEPENDS_ON_WRONG_DFS.getKey(), "yarn1", "hdfs1"), e.getMessage());
      }
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testCommandStart() throws IOException {
    // The AtomicLong carries the command id out of the anonymous runnable, which cannot assign a
    // local of the enclosing method. The second transaction reads it to abort the command.
    final AtomicLong cmdId = new AtomicLong();
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        DbCommand cmd = startCommand(cmfEM);
        check(cmd, true /* active */, false /* success */);
        DbProcess process = findProcess(cmfEM, "hdfs1");
        assertNotNull("process should have been created", process);
        try {
          // The process carries its configuration as a zip. The presence of
          // hadoop-conf/mapred-site.xml shows that the MapReduce client configuration was shipped
          // with it.
          Map<String, String> configData = ZipUtil.unzip(
              process.getConfigurationDataCoercingNull());
          assertTrue("mapreduce client configuration should be in configuration",
              configData.containsKey("hadoop-conf/mapred-site.xml"));
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
        String actual = StringUtils.join(process.getArgumentsAsList(), " ");
        // Exact string match, so argument order matters. Flags map to populateCmdArgs values:
        // -bandwidth 203, -i from ignoreFailures, -m 101 from numConcurrentMaps, -prbugp from
        // preserve "rbugp", -proxyuser user7. The log dir is
        // /user/PROXY_USER_PLACEHOLDER/.cm/distcp/ followed by the start date as yyyy-MM-dd (%tF),
        // an underscore and the command id. The snapshot prefix uses the testSnapshotOptionsHelper
        // pattern with a null schedule id: Guava Objects.hashCode("/dest") = 31 +
        // "/dest".hashCode() = 31 + 46485329 = 46485360.
        String expected = String.format("-atomic -delete -bandwidth 203 -i -m 101 " +
            "-overwrite -prbugp -skipcrccheck -update -proxyuser user7 -log /user/%s/.cm/distcp/%tF_%d -useSnapshots " +
            "distcp-null-46485360 -ignoreSnapshotFailures -replaceNameservice " +
            "-strategy static -filters exclusion-filter.list " +
            "hftp://foo/src /dest", "PROXY_USER_PLACEHOLDER",
            cmd.getStartInstant().toDate(), cmd.getId());
        assertEquals(expected, actual);
        cmdId.set(cmd.getId());
      }
    });
    // Exactly one event is expected, because init cleared the setup events. The single event must
    // name HdfsReplicationCommand.
    assertEquals(1, evPub.getEvents().size());
    assertEquals("HdfsReplicationCommand", EventUtil.getCommand(evPub.getEvents().get(0)));

    // Stop this command so it doesn't conflict with the following tests.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.abortCmd(cmfEM, cmdId.get());
      }
    });
  }
  
  @Test
  @Ignore
  public void testCmdStartCDHMajorVersionDiff() throws IOException {
    // Ignored. It would start a replication into hdfs3, on cluster cdh5 with mapred3, naming
    // cdh4/hdfs1 as the source, and expect -useWebHdfsForSource among the process arguments.
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        // File a job from cdh4 and expect the -useWebHdfsForSource option
        DistCpCommand.DistCpCommandArgs args = createCmdArgs(Arrays.asList("/a/b"), "cdh4", "hdfs1", "mapred3");
        DbCommand cmd = startCommand(cmfEM, "hdfs3", args);
        check(cmd, true /* active */, false /* success */);
        DbProcess process = findProcess(cmfEM, "hdfs3");
        assertNotNull("process should have been created", process);
        assertTrue("Option 'useWebHdfsForSource' not found in " + process.getArgumentsAsList(), process.getArgumentsAsList().contains("-useWebHdfsForSource"));
      }
    });
  }

  @Test
  public void testCommandCreation() throws IOException {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        // Sets the API version context to the minimum version of RAISE_SNAPSHOT_DIFF_FAILURES.
        // While the feature stubs report support, the distcp step is then expected to carry
        // raiseSnapshotDiffFailures as true.
        ApiVersionContext.setVersion(ApiFeature.RAISE_SNAPSHOT_DIFF_FAILURES.getMinVersion());
        // The spy keeps the real constructWork but lets source-dependent lookups be stubbed. Both
        // sourceSupportsFeature overloads answer true for any feature, and getCmVersion returns
        // VersionData.getVersion(), so the outcome does not depend on a real source.
        DistCpCommand cmd = Mockito.spy(new DistCpCommand(sdp));
        Mockito.doReturn(true).when(cmd).sourceSupportsFeature(Mockito.any(String.class),
            Mockito.any(ApiFeature.class), Mockito.any(CmfEntityManager.class));
        Mockito.doReturn(true).when(cmd).sourceSupportsFeature(Mockito.any(String.class),
            Mockito.any(ReplicationUtils.ReplicationFeatures.class), Mockito.any(CmfEntityManager.class));
        Mockito.doReturn(VersionData.getVersion()).when(cmd).getCmVersion(
            Mockito.any(DistCpCommand.DistCpCommandArgs.class), Mockito.any(CmfEntityManager.class));

        // A peer source copies the listing on the source, then transfers it.
        DbService hdfs3 = cmfEM.findServiceByName("hdfs3");
        // createCmdArgs fills the shared values: proxy user user7, destination /dest, the
        // exclusion filters, and raiseSnapshotDiffFailures true. Source cluster and service stay
        // null, and mapred3 runs the job.
        DistCpCommand.DistCpCommandArgs args = createCmdArgs(ImmutableList.of("hftp://foo/src"),
            null, null, "mapred3");
        args.sourcePeer = "peer1";
        // With a source peer, constructWork yields a four-step SeqCmdWork in this order:
        // PreCopyListingCheckCmdWork, HdfsRemoteCmdWork, HdfsXferMetaFileWork, DistCpCmdWork. The
        // indexes 2 and 3 used below depend on that order.
        SeqCmdWork work = (SeqCmdWork) cmd.constructWork(hdfs3, args);
        assertEquals(4, work.getSteps().size());
        verifyClasses(work.getSteps(), ImmutableList.of(PreCopyListingCheckCmdWork.class,
            HdfsRemoteCmdWork.class, HdfsXferMetaFileWork.class, DistCpCmdWork.class));
        HdfsXferMetaFileWork xferWork = (HdfsXferMetaFileWork) work.getSteps().get(2).getWork();
        verifyHdfsXferMetaWork(args, xferWork);
        DistCpCmdWork distcpWork = (DistCpCmdWork) work.getSteps().get(3).getWork();
        verifyDistCpCmdWorkArgs(args.proxyUser, true, distcpWork);
        // Sets a log path after construction and runs both verifiers again. Each verifier branches
        // on the log field of the work's own argument object, so these calls check whichever
        // branch that object now takes.
        args.log = "/a/logs";
        verifyHdfsXferMetaWork(args, xferWork);
        verifyDistCpCmdWorkArgs(args.proxyUser, true, distcpWork);

        // Source without support for raising snapshot diff failures.
        Mockito.doReturn(false).when(cmd).sourceSupportsFeature(Mockito.any(String.class),
            Mockito.eq(ApiFeature.RAISE_SNAPSHOT_DIFF_FAILURES), Mockito.any(CmfEntityManager.class));
        // The eq() stub is registered after the any() stub, and Mockito answers with the most
        // recent matching stubbing. Only RAISE_SNAPSHOT_DIFF_FAILURES now reports unsupported, and
        // the rebuilt distcp step leaves raiseSnapshotDiffFailures null instead of true.
        work = (SeqCmdWork) cmd.constructWork(hdfs3, args);
        distcpWork = (DistCpCmdWork) work.getSteps().get(3).getWork();
        verifyDistCpCmdWorkArgs(args.proxyUser, null, distcpWork);

        // Without a peer only the distcp step is created.
        args.sourcePeer = null;
        // Clearing sourcePeer on the same args drops the listing-check, remote and transfer steps,
        // leaving only the distcp step.
        work = (SeqCmdWork) cmd.constructWork(hdfs3, args);
        assertEquals(1, work.getSteps().size());
        verifyClasses(work.getSteps(), ImmutableList.of(DistCpCmdWork.class));

        // Cloud replication only creates the distcp step.
        args = createCloudArgs(ImmutableList.of("hftp://foo/src"), null, null, "mapred3");
        args.sourcePeer = "peer1";
        ((DistCpCloudCommand.DistCpCloudCommandArgs) args).destinationAccount = "testAccount";
        // Cloud arguments from createCloudArgs produce a single distcp step even with a peer and a
        // destination account set.
        work = (SeqCmdWork) cmd.constructWork(hdfs3, args);
        assertEquals(1, work.getSteps().size());
        verifyClasses(work.getSteps(), ImmutableList.of(DistCpCmdWork.class));

        // An Isilon source only creates the distcp step.
        args.sourcePeer = "peer1";
        // sourceServiceIsilon is stubbed true for any service. At this point args still holds the
        // cloud arguments, with sourcePeer set again, and a single distcp step is expected.
        Mockito.doReturn(true).when(cmd).sourceServiceIsilon(Mockito.any(CmfEntityManager.class),
            Mockito.any(ApiServiceRef.class));
        work = (SeqCmdWork) cmd.constructWork(hdfs3, args);
        assertEquals(1, work.getSteps().size());
        verifyClasses(work.getSteps(), ImmutableList.of(DistCpCmdWork.class));

        // A source reported as CdhReleases.CDH5_11_0 with version string "5.11.0", replicating
        // into hdfs5 on cluster cdh6, must make constructWork throw CmdWorkCreationException. If
        // it does not, fail() throws an AssertionError, which this catch does not intercept. These
        // stubs stay in force until they are overridden below.
        try {
          DbService hdfs5 = cmfEM.findServiceByName("hdfs5");
          DistCpCommand.DistCpCommandArgs args1 = createCmdArgs(ImmutableList.of("hftp://foo/src"),
              null, null, "yarn5");
          Mockito.doReturn(CdhReleases.CDH5_11_0).when(cmd).getSourceServiceCdhVersion(
              Mockito.any(DistCpCommand.DistCpCommandArgs.class));
          Mockito.doReturn("5.11.0").when(cmd).getCmVersion(
              Mockito.any(DistCpCommand.DistCpCommandArgs.class), Mockito.any(CmfEntityManager.class));
          work = (SeqCmdWork) cmd.constructWork(hdfs5, args1);
          fail("Expected failure as source CM is not compatible with target CDH");
        } catch (CmdWorkCreationException e) {
          LOG.info("5.11.0 source is not supported with CDH6 target cluster");
        }

        // A CDH 6.0 source doesn't use snapshot diff.
        DbService hdfs5 = cmfEM.findServiceByName("hdfs5");
        DistCpCommand.DistCpCommandArgs args1 = createCmdArgs(ImmutableList.of("hftp://foo/src"),
            null, null, "yarn5");
        Mockito.doReturn(CdhReleases.CDH6_0_0).when(cmd).getSourceServiceCdhVersion(
            Mockito.any(DistCpCommand.DistCpCommandArgs.class));
        Mockito.doReturn("6.0.0").when(cmd).getCmVersion(
            Mockito.any(DistCpCommand.DistCpCommandArgs.class), Mockito.any(CmfEntityManager.class));
        // constructWork writes useSnapshotsDiff on the args it receives, so the field is read back
        // from args1 after the call. A CDH6_0_0 source with version "6.0.0" leaves it false.
        work = (SeqCmdWork) cmd.constructWork(hdfs5, args1);
        assertTrue(!args1.useSnapshotsDiff);

        // A CDH 6.1 source uses snapshot diff.
        DbService hdfs6 = cmfEM.findServiceByName("hdfs6");
        args1 = createCmdArgs(ImmutableList.of("hftp://foo/src"), null, null, "yarn6");
        Mockito.doReturn(CdhReleases.CDH6_1_0).when(cmd).getSourceServiceCdhVersion(
            Mockito.any(DistCpCommand.DistCpCommandArgs.class));
        Mockito.doReturn("6.1.0").when(cmd).getCmVersion(
            Mockito.any(DistCpCommand.DistCpCommandArgs.class), Mockito.any(CmfEntityManager.class));
        // The same flow against hdfs6 (cluster cdh6_1, yarn6), with a CDH6_1_0 source and version
        // "6.1.0", sets useSnapshotsDiff to true.
        work = (SeqCmdWork) cmd.constructWork(hdfs6, args1);
        assertTrue(args1.useSnapshotsDiff);
      }

      // Checks the distcp step's own args. Without a log path, the sequence file and the
      // rename/delete list must sit under /user/<expectedProxyUser>/.cm/distcp-staging/; with one,
      // under the log path. Their names must end in fileList.seq and renamesDeletesList.seq. The
      // Boolean parameter allows null to be asserted when the raise feature is reported
      // unsupported.
      private void verifyDistCpCmdWorkArgs(String expectedProxyUser, Boolean expectedRaiseSnapshotDiffFailure,
          DistCpCmdWork distcpWork) {
        DistCpCommand.DistCpCommandArgs distcpArgs = distcpWork.args;
        if (distcpArgs.log == null) {
          assertTrue("The sequence file path of DistCpCmdWork is not correct",
              distcpArgs.sequenceFilePath.startsWith(String.format("/user/%s/.cm/distcp-staging/",
                  expectedProxyUser)));
          assertTrue("The diff Rename Delete path of DistCpCmdWork is not correct",
              distcpArgs.diffRenameDeletePath.startsWith(String.format("/user/%s/.cm/distcp-staging/",
                  expectedProxyUser)));
        } else {
          assertTrue("The sequence file path of DistCpCmdWork is not correct",
              distcpArgs.sequenceFilePath.startsWith(distcpArgs.log));
          assertTrue("The diff Rename Delete path of DistCpCmdWork is not correct",
              distcpArgs.diffRenameDeletePath.startsWith(distcpArgs.log));
        }
        assertTrue("The sequence file path of DistCpCmdWork is not correct",
            distcpArgs.sequenceFilePath.endsWith("fileList.seq"));
        assertTrue("The diff Rename Delete path of DistCpCmdWork is not correct",
            distcpArgs.diffRenameDeletePath.endsWith("renamesDeletesList.seq"));
        assertTrue("DistCpCmdWork should be run with copyListingOnSource",
            distcpArgs.copyListingOnSource);
        assertEquals(expectedRaiseSnapshotDiffFailure, distcpArgs.raiseSnapshotDiffFailures);
      }

      // Checks the transfer step. Without a log path, its sequence files and its first source path
      // must sit under the staging dir of the literal user PROXY_USER_PLACEHOLDER. Its destination
      // must sit under the staging dir of args.proxyUser, which is user7 from populateCmdArgs. The
      // work must also be an instance of HdfsOneOffProcessCmdWork.
      private void verifyHdfsXferMetaWork(DistCpCommand.DistCpCommandArgs args, HdfsXferMetaFileWork xferWork) {
        DistCpCommand.DistCpCommandArgs xferArgs = xferWork.args;
        if (xferArgs.log == null) {
          assertTrue("The sequence file path of HdfsXferMetaFileWork is not correct",
              xferArgs.sequenceFilePath.startsWith(String.format("/user/%s/.cm/distcp-staging/",
                  "PROXY_USER_PLACEHOLDER")));
          assertTrue("The diff Rename Delete path of HdfsXferMetaFileWork is not correct",
              xferArgs.diffRenameDeletePath.startsWith(String.format("/user/%s/.cm/distcp-staging/",
                  "PROXY_USER_PLACEHOLDER")));
        } else {
          assertTrue("The sequence file path of HdfsXferMetaFileWork is not correct",
              xferArgs.sequenceFilePath.startsWith(xferArgs.log));
          assertTrue("The diff Rename Delete path of HdfsXferMetaFileWork is not correct",
              xferArgs.diffRenameDeletePath.startsWith(xferArgs.log));
        }
        assertTrue("The sequence file path of HdfsXferMetaFileWork is not correct",
            xferArgs.sequenceFilePath.endsWith("fileList.seq"));
        assertTrue("The diff Rename Delete path of HdfsXferMetaFileWork is not correct",
            xferArgs.diffRenameDeletePath.endsWith("renamesDeletesList.seq"));
        // Only the first source path is checked.
        assertTrue("The source path of HdfsXferMetaFileWork is not correct",
            xferArgs.sourcePaths.get(0)
                .startsWith(String.format("/user/%s/.cm/distcp-staging/", "PROXY_USER_PLACEHOLDER")));
        assertTrue("The destination path of HdfsXferMetaFileWork is not correct",
            xferArgs.destinationPath.startsWith(String.format("/user/%s/.cm/distcp-staging/",
                args.proxyUser)));
        assertTrue("HdfsXferMetaFileWork is not an instance of HdfsOneOffProcessCmdWork",
            xferWork instanceof HdfsOneOffProcessCmdWork);
      }
    });
  }

  /**
   * Compares the step count first, then each step's work class by exact equality with the class at
   * the same index. Subclasses therefore do not match and order matters. For example, a SeqCmdWork
   * holding only a DistCpCmdWork matches ImmutableList.of(DistCpCmdWork.class).
   */
  private void verifyClasses(List<CmdStep> seqs, List<?> expectedClasses) {
    assertEquals(expectedClasses.size(), seqs.size());
    for (int i = 0; i < seqs.size(); i++) {
      assertEquals(seqs.get(i).getWork().getClass(), expectedClasses.get(i));
    }
  }

  @Test
  public void testFetchFailed() throws IOException {
    // Drives the command by hand: update is called directly on a new DistCpCommand handler. The
    // first update, made before any process heartbeat exists, leaves the command active.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbCommand cmd = startCommand(cmfEM);
      DbProcess process = findProcess(cmfEM, "hdfs1");
      DistCpCommand commandHandler = new DistCpCommand(sdp);
      commandHandler.update(cmfEM, cmd);
      check(cmd, true /* active */, false /* success */);
      // Fakes a process heartbeat reporting EXITED with exit code 0. The single update after it
      // still leaves the command active; the outcome appears only over later updates.
      DbProcessHeartbeat hb = new DbProcessHeartbeat();
      ProcessStatus ps = new ProcessStatus();
      ps.setStatus("EXITED");
      ps.setExitCode(0);
      hb.setStatus(ps);
      process.setProcessHeartbeat(hb);
      commandHandler.update(cmfEM, cmd);
      check(cmd, true /* active */, false /* success */);
      // This should eventually fail saying fetch failed
      while (cmd.isActive()) {
        try {
          commandHandler.update(cmfEM, cmd);
          Thread.sleep(1000);
        } catch (CmdExecException e) {
          break;
        } catch (InterruptedException e) {
          LOG.error("Interrupted exception");
          e.printStackTrace();
        }
      }
      // A zero exit ends in the result fetcher's FETCH_FAILED message, not in the FAILED message
      // that a non-zero exit gives in testCommandFailed.
      assertEquals(I18n.t(ResultFetcherWorkOutput.I18nKeys.FETCH_FAILED.getKey()),
          cmd.getResultMessage());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testCommandFailed() throws IOException {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbCommand cmd = startCommand(cmfEM);
      DbProcess process = findProcess(cmfEM, "hdfs1");
      DistCpCommand commandHandler = new DistCpCommand(sdp);
      commandHandler.update(cmfEM, cmd);
      check(cmd, true /* active */, false /* success */);
      // Same flow as testFetchFailed, but the heartbeat carries exit code 1 and the command is
      // expected to end with DistCpCommand's FAILED message.
      DbProcessHeartbeat hb = new DbProcessHeartbeat();
      ProcessStatus ps = new ProcessStatus();
      ps.setStatus("EXITED");
      // The process was failed
      ps.setExitCode(1);
      hb.setStatus(ps);
      process.setProcessHeartbeat(hb);
      // This should eventually fail saying failed
      while (cmd.isActive()) {
        try {
          commandHandler.update(cmfEM, cmd);
          Thread.sleep(1000);
        } catch (CmdExecException e) {
          break;
        } catch (InterruptedException e) {
          LOG.error("Interrupted exception");
          e.printStackTrace();
        }
      }
      // Catch process failed failure
      assertEquals(I18n.t(DistCpCommand.I18nKeys.FAILED.getKey()),
          cmd.getResultMessage());
    }  finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testCommandConflictDetection() {
    // make the roles be RUNNING in order for the command canExecute
    // to succeed
    setRoleState("nn1", RoleState.RUNNING);
    setRoleState("nn2", RoleState.RUNNING);
    // Let's start with a sanity check that the commands are actually being executed.
    runInTransaction(true, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        execCmdAndValidateConflict(cmfEM, Lists.newArrayList("/a", "/a2"), "hdfs1", "/b", "mapred1", false);
      }});
    // Now let's make sure that running another command while the first one
    // is running fails.
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        execCmdAndValidateConflict(cmfEM, Lists.newArrayList("/a"), "hdfs1", "/b", "mapred1", true);
      }});
    // Another copy list that will fail
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        execCmdAndValidateConflict(cmfEM, Lists.newArrayList("/a2"), "hdfs1", "/b", "mapred1", true);
      }});
    // Another copy list that will fail
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        execCmdAndValidateConflict(cmfEM, Lists.newArrayList("/a3", "/a2"), "hdfs1", "/b", "mapred1", true);
      }});
    // Create a different copyList and make sure that job succeeds.
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        execCmdAndValidateConflict(cmfEM, Lists.newArrayList("/a"), "hdfs1", "/z", "mapred1", false);
      }});
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        execCmdAndValidateConflict(cmfEM, Lists.newArrayList("/x"), "hdfs1", "/b", "mapred1", false);
      }
    });

    // Create a BDR command from one cluster to another and make sure that job succeeds.
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // Names hdfs2 on cluster cdh4_2 as the source. The first command had no source cluster or
        // service, so /a into hdfs1:/b is accepted here. The next start copies /a within hdfs2, a
        // different destination service.
        execCmdAndValidateConflict(cmfEM, null, "cdh4_2", "hdfs2", Lists.newArrayList("/a"), "hdfs1", "/b", "mapred1", false, false);
      }});
    // Run a command on the other cluster and make sure that job succeeds.
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        execCmdAndValidateConflict(cmfEM, Lists.newArrayList("/a"), "hdfs2", "/b", "mapred2", false);
      }});
    // Create a BDR command with the same source and destination and make sure that job fails.
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // Naming cdh4/hdfs1 as the source of /a into hdfs1:/b is rejected, unlike the cdh4_2/hdfs2
        // case. So a source equal to the destination's own cluster and service collides with the
        // first command's local copy of /a into /b.
        execCmdAndValidateConflict(cmfEM, null, "cdh4", "hdfs1", Lists.newArrayList("/a"), "hdfs1", "/b", "mapred1", false, true);
      }});
    // A dry run of a running source & destination pair succeeds.
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // A dry run over the pair the first command already uses (/a into hdfs1:/b) is accepted,
        // whereas the real run of /a into /b earlier was rejected.
        execCmdAndValidateConflict(cmfEM, null, null, null, Lists.newArrayList("/a"), "hdfs1", "/b", "mapred1", true, false);
      }});
    // Dry runs and a real run of a new source & destination pair all succeed.
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // For the new pair /e into hdfs1:/f, a dry run, then a real run, then another dry run are
        // each expected to start.
        execCmdAndValidateConflict(cmfEM, null, null, null, Lists.newArrayList("/e"), "hdfs1", "/f", "mapred1", true, false);
      }});
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        execCmdAndValidateConflict(cmfEM, null, null, null, Lists.newArrayList("/e"), "hdfs1", "/f", "mapred1", false, false);
      }});
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        execCmdAndValidateConflict(cmfEM, null, null, null, Lists.newArrayList("/e"), "hdfs1", "/f", "mapred1", true, false);
      }});
  }

  @Test
  public void testCommandConflictsInSameTransaction() {
    // make the roles be RUNNING in order for the command canExecute
    // to succeed
    setRoleState("nn1", RoleState.RUNNING);
    setRoleState("nn2", RoleState.RUNNING);
    // Let's start with a sanity check that the commands are actually being executed.
    runInTransaction(true, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // Inside one transaction, the first start is registered in
        // DistcpCommandTracker.STARTING_JOBS under this cmfEM: exactly one DistCpState with the
        // started command's id. The second start of /a into /b in the same transaction is then
        // rejected, so the conflict is reported even though both starts share one transaction.
        long cmdId = execCmdAndValidateConflict(cmfEM, Lists.newArrayList("/a", "/a2"), "hdfs1", "/b", "mapred1", false);
        
        DistcpCommandTracker.getInstance();
        List<DistcpCommandTracker.DistCpState> values = DistcpCommandTracker.STARTING_JOBS.get(cmfEM);
        assertTrue(values.size() == 1);
        assertTrue(values.get(0).getCommandId() == cmdId);
        
        // Now let's make sure that running another command while the first one
        // is running fails.
        execCmdAndValidateConflict(cmfEM, Lists.newArrayList("/a"), "hdfs1", "/b", "mapred1", true);
      }});
  }
  
  @Test
  public void testLogPathOption() {
    // Four starts of /src into /dest on hdfs1 through mapred1. Between them only proxyUser, log,
    // and finally the HDFS process user of hdfs1 (set to gooUser) change. Each start checks where
    // the -log argument points.
    setRoleState("nn1", RoleState.RUNNING);
    DistCpCommand.DistCpCommandArgs args = new DistCpCommand.DistCpCommandArgs();
    args.mapreduceServiceName = "mapred1";
    args.sourcePaths = Lists.newArrayList("/src");
    args.destinationPath = "/dest";

    // Specify both proxy user and log path.
    args.proxyUser = "fooUser";
    args.log = "/a/logs";
    execCmdAndValidateLogPath(args, null);
    
    // Now specify just proxy user.
    args.log = null;
    execCmdAndValidateLogPath(args, "fooUser");
    
    // Now specify neither.  It defaults to "hdfs" as the proxy user.
    args.proxyUser = null;
    execCmdAndValidateLogPath(args, "hdfs");

    // Now set the proxy user in the hdfs service
    TestUtils.createConfig(emf, sdp, HdfsParams.HDFS_PROCESS_USER_NAME.getTemplateName(), "gooUser", "hdfs1", null);
    execCmdAndValidateLogPath(args, "gooUser");
  }
  
  /**
   * With an explicit log path, the -log value must start with it. Otherwise it must match
   * /user/<user>/.cm/..., where (.+?) accepts any non-empty user segment. getArgValue returns null
   * when -log is absent, so the default branch asserts non-null first; a missing flag then fails
   * as an assertion, not inside Pattern.matches.
   */
  private void execCmdAndValidateLogPath(final DistCpCommand.DistCpCommandArgs args,
                                         final String user) {
    // make the roles be RUNNING in order for the command canExecute
    // to succeed
    setRoleState("nn1", RoleState.RUNNING);
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbCommand cmd = startCommand(cmfEM, "hdfs1", args);
        check(cmd, true, false);
        DbProcess process = findProcess(cmfEM, "hdfs1");
        String actual = getArgValue(process, "-log");
        if (args.log != null) {
          assertTrue("Log path not under defined path.", actual.startsWith(args.log));
        } else {
          // Default log path is under the proxy user's home directory.
          assertNotNull(actual);
          assertTrue("Log path does not match expected pattern.",
              Pattern.matches("/user/(.+?)/.cm/.+", actual));
        }
      }});  
  }

  @Test
  public void testSchedulerPoolOption() {
    setRoleState("nn1", RoleState.RUNNING);
    DistCpCommand.DistCpCommandArgs args = new DistCpCommand.DistCpCommandArgs();
    args.mapreduceServiceName = "mapred1";
    args.sourcePaths = Lists.newArrayList("/src");
    args.destinationPath = "/dest";

    // Set the pool name
    args.poolName = "pool1";

    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbCommand cmd = startCommand(cmfEM, "hdfs1", args);
        check(cmd, true, false);
        DbProcess process = findProcess(cmfEM, "hdfs1");
        List<String> args = process.getArgumentsAsList();
        boolean found = false;
        for (int i = 0; i < args.size(); i++) {
          if (args.get(i).equals("-D") && i + 1 < args.size() &&
              args.get(i + 1).equals("mapred.fairscheduler.pool=pool1")) {
            found = true;
            break;
          }
        }
        assertTrue("Scheduler pool argument not found: " + Joiner.on(" ").join(args), found);
      }});
  }

  @Test
  public void testSnapshotOptions() throws IOException {
    // Source: CDH5
    // MR service: mapred1
    // Target: hdfs1
    // This should not use snapshot diff.
    testSnapshotOptionsHelper("cdh5", "hdfs3", "mapred1",
        "hdfs1", "nn1", /* use snapshot options */ true, false /* snapshot diff */);

    // Source: CDH5
    // MR service: mapred3
    // Target: Same as source.
    // This should use snapshot diff.
    testSnapshotOptionsHelper("cdh5", "hdfs3", "mapred3",
        "hdfs3", "nn3", /* use snapshot options */ true, true /* snapshot diff */);
  }

  /**
   * Overload without a schedule id; the expected snapshot prefix then has "null" in its id slot.
   */
  private void testSnapshotOptionsHelper(final String srcCluster, final String srcService, final String mrService,
      final String tgtService, final String tgtNameNode,
      final boolean expSnapshotOptions, final boolean expSnapshotDiffOption) {
    testSnapshotOptionsHelper(srcCluster, srcService, mrService, tgtService, tgtNameNode, expSnapshotOptions,
        expSnapshotDiffOption, null);
  }
  /**
   * Starts a replication of /a/b from the given source into tgtService through mrService, with the
   * given schedule id. -useSnapshots, the snapshot prefix and -ignoreSnapshotFailures must all be
   * present or all absent according to expSnapshotOptions. -diff follows expSnapshotDiffOption on
   * its own.
   */
  private void testSnapshotOptionsHelper(final String srcCluster, final String srcService, final String mrService,
                                         final String tgtService, final String tgtNameNode,
                                         final boolean expSnapshotOptions, final boolean expSnapshotDiffOption, final Long scheduleId) {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        // File a job with the specified cluster.
        DistCpCommand.DistCpCommandArgs args = createCmdArgs(Arrays.asList("/a/b"), srcCluster, srcService, mrService);
        args.setScheduleId(scheduleId);
        DbCommand cmd = startCommand(cmfEM, tgtService, args);
        check(cmd, true /* active */, false /* success */);
        DbProcess process = findProcess(cmfEM, tgtService);
        assertNotNull("process should have been created", process);
        String msgFormat = "Option '%s' " + (expSnapshotOptions ? "expected" : "unexpected") +
            " in " + process.getArgumentsAsList();
        assertEquals(String.format(msgFormat, "useSnapshots"), expSnapshotOptions,
            process.getArgumentsAsList().contains("-useSnapshots"));
        // Rebuilds the prefix as "distcp-" + schedule id + "-" + Guava
        // Objects.hashCode(destinationPath). String concatenation turns a null id into "null".
        // With schedule 1234 and /dest the prefix is "distcp-1234-46485360", since
        // Objects.hashCode("/dest") is 31 + 46485329.
        String snapshotPrefix = "distcp-" + args.getScheduleId() +  "-" + Objects.hashCode(args.destinationPath);
        assertEquals(String.format(msgFormat, snapshotPrefix), expSnapshotOptions,
            process.getArgumentsAsList().contains(snapshotPrefix));
        assertEquals(String.format(msgFormat, "ignoreSnapshotFailures"), expSnapshotOptions,
            process.getArgumentsAsList().contains("-ignoreSnapshotFailures"));
        assertEquals("Option diff " + (expSnapshotOptions ? "expected" : "unexpected") +
            " in " + process.getArgumentsAsList(), expSnapshotDiffOption,
            process.getArgumentsAsList().contains("-diff"));
      }
    });
  }

  @Test
  public void testSnapshotDiffOption() {
    // Applies the distcp.copy.diff client safety valve to hdfs4 again, with the same value init
    // already set, so the first run below sees snapshot diff enabled.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createconfig hdfs_client_config_safety_valve <property><name>distcp.copy.diff</name><value>true</value></property> hdfs4 GATEWAY"
    ));
    
    // Schedule 1234 uses snapshot diff.
    testSnapshotOptionsHelper("cdh5_2", "hdfs4", "mapred4",
      "hdfs4", "nn4", /* use snapshot options */ true, true, 1234L);

    // With the hdfs_replication_env_safety_valve, we disable snapshot diff:
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createconfig hdfs_replication_env_safety_valve SCHEDULES_WITH_NO_SNAPSHOT_DIFF=1234 hdfs4"
    ));

    // Schedule 1234 is now listed in SCHEDULES_WITH_NO_SNAPSHOT_DIFF.
    testSnapshotOptionsHelper("cdh5_2", "hdfs4", "mapred4",
      "hdfs4", "nn4", /* use snapshot options */ true, false, 1234L);

  }

  @Test
  public void testStrategyOption() {
    testStrategyOptionHelper(null, "static");
    testStrategyOptionHelper(ReplicationStrategy.STATIC, "static");
    testStrategyOptionHelper(ReplicationStrategy.DYNAMIC, "dynamic");
  }

  private void testStrategyOptionHelper(
      final ReplicationStrategy inStrategy,
      final String expectedOutStrategy) {
    // Each call sets nn1 RUNNING and starts /src into /dest on hdfs1 with only the strategy
    // varied. A null strategy is expected to come out as "static", the same as STATIC.
    setRoleState("nn1", RoleState.RUNNING);
    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DistCpCommand.DistCpCommandArgs cmdArgs = new DistCpCommand.DistCpCommandArgs();
        cmdArgs.mapreduceServiceName = "mapred1";
        cmdArgs.sourcePaths = Lists.newArrayList("/src");
        cmdArgs.destinationPath = "/dest";
        cmdArgs.strategy = inStrategy;

        DbCommand cmd = startCommand(cmfEM, "hdfs1", cmdArgs);
        check(cmd, true, false);
        DbProcess process = findProcess(cmfEM, "hdfs1");
        List<String> procArgs = process.getArgumentsAsList();
        // assertNotSame compares boxed references. idx and -1 are both autoboxed through
        // Integer.valueOf, which caches -128 to 127. An idx of -1 therefore gives the same cached
        // object and fails the assertion, while any found index gives a different object and
        // passes.
        int idx = procArgs.indexOf("-strategy");
        assertNotSame(-1, idx);
        assertEquals(expectedOutStrategy, procArgs.get(idx + 1));
      }});
  }

  /**
   * Returns the token right after the first occurrence of arg, or null when arg is absent or is
   * the last token. For [-f, source.list] and "-f" it returns "source.list".
   */
  private String getArgValue(DbProcess process, String arg) {
    List<String> args = process.getArgumentsAsList();
    for (int i=0; i<args.size(); i++) {
      if (arg.equals(args.get(i))) {
        if (i + 1 < args.size()) {
          return args.get(i + 1);
        } else {
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Short form: no peer, no source cluster or service, and not a dry run.
   */
  private long execCmdAndValidateConflict(final CmfEntityManager cmfEM,
      final List<String> srcPaths, final String destService, final String destPath,
      final String mapredName, boolean expError) {
    return execCmdAndValidateConflict(cmfEM, null, null, null, srcPaths,
      destService, destPath, mapredName, false, expError);
  }
  
  /**
   * Builds bare arguments, without populateCmdArgs's flags, and starts them on destService. A
   * rejected start still comes back as a command: inactive, unsuccessful, with a result message
   * that begins "Another HDFS replication command" and ends "is in progress.". An accepted start
   * stays active. The command id is returned either way; testCommandConflictsInSameTransaction
   * matches it against the tracker.
   */
  private long execCmdAndValidateConflict(final CmfEntityManager cmfEM,
      final String srcPeer, final String srcCluster, final String srcService, final List<String> srcPaths,
      final String destService, final String destPath, final String mapredName, final boolean dryrun, boolean expError) {
    DistCpCommand.DistCpCommandArgs args = new DistCpCommand.DistCpCommandArgs();
    args.sourcePeer = srcPeer;
    args.sourceCluster = srcCluster;
    args.sourceService = srcService;
    args.sourcePaths = srcPaths;
    args.destinationPath = destPath;
    args.mapreduceServiceName = mapredName;
    args.dryRun = dryrun;
    
    DbCommand cmd = startCommand(cmfEM, destService, args);

    if (expError) {
      check(cmd, false /* active */, false /* success */);
      assertTrue(cmd.getResultMessage().startsWith("Another HDFS replication command") &&
          cmd.getResultMessage().endsWith("is in progress."));
    } else {
      check(cmd, true /* active */, false /* success */);
    }
    
    return cmd.getId();
  }
  
  /**
   * Changes the configured status in a separate transaction from the one that starts a command.
   * Tests call it first so the NameNode role is RUNNING when the command checks it.
   */
  private void setRoleState(final String roleName, final RoleState state) {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        cmfEM.findRoleByName(roleName).setConfiguredStatusEnum(state);
      }});
  }
  
  private DbCommand startCommand(CmfEntityManager cmfEM) {
    return startCommand(cmfEM, ImmutableList.of("hftp://foo/src"));
  }

  private DbCommand startCommand(CmfEntityManager cmfEM, List<String> sourcePaths) {
    DistCpCommand.DistCpCommandArgs args = createCmdArgs(sourcePaths, null, null, "mapred1");
    return startCommand(cmfEM, "hdfs1", args);
  }

  /**
   * Same defaults aimed at hdfs3 through mapred3 on cluster cdh5. testLogFetcher sets nn3 RUNNING
   * before calling it.
   */
  private DbCommand startCommandCdh5(CmfEntityManager cmfEM) {
    return startCommandCdh5(cmfEM, ImmutableList.of("hftp://foo/src"));
  }

  private DbCommand startCommandCdh5(CmfEntityManager cmfEM, List<String> sourcePaths) {
    DistCpCommand.DistCpCommandArgs args = createCmdArgs(sourcePaths, null, null, "mapred3");
    return startCommand(cmfEM, "hdfs3", args);
  }

  /**
   * Every start goes through om.executeServiceCmd with the name "HdfsReplicationCommand" on the
   * named service, which becomes the destination. Some rejections come back as an inactive
   * DbCommand carrying a result message (conflicts, invalid paths, keytab errors); those in
   * testBadArguments surface as exceptions.
   */
  private DbCommand startCommand(CmfEntityManager cmfEM, String serviceName, DistCpCommand.DistCpCommandArgs args) {
    DbService service = cmfEM.findServiceByName(serviceName);
    return om.executeServiceCmd(cmfEM, service,
        "HdfsReplicationCommand", args);
  }

  /**
   * Fills a DistCpCloudCommandArgs through the same populateCmdArgs. The cast back holds because
   * populateCmdArgs returns the very object it was given.
   */
  private DistCpCloudCommand.DistCpCloudCommandArgs createCloudArgs(List<String> srcPaths, String srcCluster,
      String srcService, String mrService) {
    DistCpCloudCommand.DistCpCloudCommandArgs args = new DistCpCloudCommand.DistCpCloudCommandArgs();
    return (DistCpCloudCommand.DistCpCloudCommandArgs) populateCmdArgs(args, srcPaths, srcCluster, srcService, mrService);
  }

  private DistCpCommand.DistCpCommandArgs createCmdArgs(List<String> srcPaths, String srcCluster,
      String srcService, String mrService) {
    DistCpCommand.DistCpCommandArgs args = new DistCpCommand.DistCpCommandArgs();
    return populateCmdArgs(args, srcPaths, srcCluster, srcService, mrService);
  }

  /**
   * Shared fixture values. They feed the exact argument string in testCommandStart. proxyUser
   * user7 also sets the staging directory checked in testCommandCreation, and the two exclusion
   * filters become exclusion-filter.list in the process configuration.
   */
  private DistCpCommand.DistCpCommandArgs populateCmdArgs(DistCpCommand.DistCpCommandArgs args, List<String> srcPaths, String srcCluster,
      String srcService, String mrService) {
    args.atomic = true;
    args.delete = true;
    args.bandwidth = 203;
    args.ignoreFailures = true;
    args.numConcurrentMaps = 101;
    args.overwrite = true;
    args.preserve = "rbugp";
    args.skipCrcCheck = true;
    args.update = true;
    args.proxyUser = "user7";
    args.log = null; // value will be set.
    args.sourcePaths = srcPaths;
    args.destinationPath = "/dest";
    args.mapreduceServiceName = mrService;
    args.sourceCluster = srcCluster;
    args.sourceService = srcService;
    args.exclusionFilters = TEST_EXCLUSION_FILTERS;
    args.raiseSnapshotDiffFailures = true;
    return args;
  }

  /**
   * Searches the hosts of every role of the named service for the distcp process.
   */
  private DbProcess findProcess(CmfEntityManager cmfEM, String service) {
    DbService dbService = cmfEM.findServiceByName(service);
    Set<DbRole> roles = dbService.getRoles();
    return findProcess(cmfEM, roles);
  }

  /**
   * Each role is looked up again by name to reach its host. The first process on that host whose
   * name starts with "hdfs-distcp-" is returned, or null if there is none. Set iteration order is
   * not fixed, so when several hosts carry such a process, any one of them may be returned.
   */
  private DbProcess findProcess(CmfEntityManager cmfEM, Set<DbRole> roles) {
    for (DbRole role : roles) {
      Set<DbProcess> processes = cmfEM.findRoleByName(role.getName()).getHost().getImmutableProcesses();
      for (DbProcess proc : processes) {
        if (proc.getName().startsWith("hdfs-distcp-")) {
          return proc;
        }
      }
    }
    return null;
  }

  /**
   * Writes two Avro container files with ten records each. The listing holds InputPath entries /0
   * to /9 of type FILE, each with length equal to its index. The status file holds matching
   * FileCopyStatus entries, all ERROR, with message "Error <i>". Closing a DataFileWriter flushes
   * its blocks and closes the stream it wraps, so the streams are not closed separately.
   */
  private void writeMockDistCpLog(File listing, File status) throws IOException {
    OutputStream listingOut = null;
    SpecificDatumWriter<InputPath> listingSDW = new SpecificDatumWriter<InputPath>(InputPath.SCHEMA$);
    DataFileWriter<InputPath> listingWriter = null;
    OutputStream statusOut = null;
    SpecificDatumWriter<FileCopyStatus> statusSDW = new SpecificDatumWriter<FileCopyStatus>(FileCopyStatus.SCHEMA$);
    DataFileWriter<FileCopyStatus> statusWriter = null;

    try {
      listingOut = new FileOutputStream(listing);
      listingWriter = new DataFileWriter<InputPath>(listingSDW).create(InputPath.SCHEMA$, listingOut);
      statusOut = new FileOutputStream(status);
      statusWriter = new DataFileWriter<FileCopyStatus>(statusSDW).create(FileCopyStatus.SCHEMA$, statusOut);

      for (int i = 0; i < 10; i++) {
        InputPath inputPath = InputPath.newBuilder()
            .setSourcePath("/" + i)
            .setType(PathType.FILE)
            .setLength(i)
            .build();
        listingWriter.append(inputPath);
        FileCopyStatus fcs = FileCopyStatus.newBuilder()
            .setPath("/" + i)
            .setStatus(CopyStatus.ERROR)
            .setMessage("Error " + i)
            .build();
        statusWriter.append(fcs);
      }
    } finally {
      if (listingWriter != null) {
        listingWriter.close();
      }
      if (statusWriter != null) {
        statusWriter.close();
      }
    }
  }

  @Test
  public void testLogFetcher() throws Exception {
    File listingFile = null;
    File statusFile = null;

    // The first transaction only needs a real command id. A command is started on hdfs3 and
    // aborted at once, then given result data whose logPath is /log. It is committed so the
    // read-only transaction below can load it.
    setRoleState("nn3", RoleState.RUNNING);
    Long commandId;
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    // We simply want to get a command ID
    try {
      cmfEM.begin();
      DbCommand cmd = startCommandCdh5(cmfEM);
      om.abortCmd(cmfEM, cmd.getId());
      commandId = cmd.getId();
      // Set the log path in the result data for further fetch
      cmd.setResultData(("{ \"logPath\" : \"/log\" }").getBytes());
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    FileSystem mockClient = Mockito.mock(FileSystem.class);
    cmfEM = new CmfEntityManager(emf);
    DistCpLogFetcher fetcher = null;
    try {
      // DistCpLogFetcher is built from the committed command and a mocked FileSystem. The entity
      // manager closes right after construction, so the reads below run with no transaction open.
      cmfEM.beginForRollbackAndReadonly();
      DbCommand cmd = cmfEM.findCommand(commandId);
      fetcher = new DistCpLogFetcher(sdp, cmd, mockClient);
    } finally {
      cmfEM.close();
    }

    listingFile = File.createTempFile("distcp-listing", "avro");
    statusFile = File.createTempFile("distcp-status", "avro");

    // mockContext is paired with unmockContext in finally, where both temp files are also deleted.
    AbstractCdhContextTest.mockContext();
    try {
      String listing = "/log/source.listing";
      String status = "/log/job.status";
      writeMockDistCpLog(listingFile, statusFile);

      FSDataInputStream listingIS = Mockito.mock(FSDataInputStream.class);
      Mockito.when(listingIS.getInputStream()).thenReturn(new FileInputStream(listingFile));
      // open is stubbed only for the exact paths /log/source.listing and /log/job.status, that is
      // the /log logPath plus the two file names. Any other path gets Mockito's default null. Each
      // stub returns an FSDataInputStream mock whose getInputStream reads the temp file written
      // above.
      Mockito.when(mockClient.open(Mockito.eq(listing))).thenReturn(listingIS);

      FSDataInputStream statusIS = Mockito.mock(FSDataInputStream.class);
      Mockito.when(statusIS.getInputStream()).thenReturn(new FileInputStream(statusFile));
      Mockito.when(mockClient.open(Mockito.eq(status))).thenReturn(statusIS);

      // With ten records in each file, readListing(5, 10) and readStatus(5, 10) must each return
      // five entries.
      List<InputPath> inputPaths = fetcher.readListing(5, 10);
      assertEquals(5, inputPaths.size());
      List<FileCopyStatus> fileStatus  = fetcher.readStatus(5, 10);
      assertEquals(5, fileStatus.size());
    } finally {
      if (listingFile != null) {
        listingFile.delete();
      }
      if (statusFile != null) {
        statusFile.delete();
      }
      AbstractCdhContextTest.unmockContext();
    }

  }

  private void runEnvHostListTest(CmfEntityManager em) {
    // make a host healthy
    DbHostHeartbeat hb = new DbHostHeartbeat();
    hb.setLastSeen(Instant.now());
    DbHost bar = em.findHostByHostId("bar");
    bar.setHeartbeat(hb);
    DbService hdfs = em.findServiceByName("hdfs1");
    Map<String, String> env = Maps.newHashMap();

    // set the environment variable and run
    om.beginConfigWork(em, "replication test");
    // Whitelist the 'bar' host. That's where the standby NameNode and DataNode are.
    env.put("HOST_WHITELIST", "bar");
    // om.beginConfigWork above opens the config change. The same env map is reused later, with its
    // HOST_WHITELIST entry overwritten.
    om.setConfig(em, (ParamSpec) HdfsParams.HDFS_REPLICATION_ENV_SAFETY_VALVE, env, hdfs, null, null, null, null);
    DbCommand cmd = startCommand(em);
    DbRole dnRole = em.findRoleByName("dn1");
    DbRole sbnRole = em.findRoleByName("sbn1");
    Set<DbRole> roles = new HashSet<DbRole>();
    roles.add(dnRole);
    roles.add(sbnRole);
    DbProcess process = findProcess(em, roles);
    assertNotNull("Could not find running process on 'bar' host.", process);
    om.abortCmd(em, cmd.getId());

    // Now white list the 'foo' host. That's where the "NamNode" is.
    env.put("HOST_WHITELIST", "foo");
    om.setConfig(em, (ParamSpec) HdfsParams.HDFS_REPLICATION_ENV_SAFETY_VALVE, env, hdfs, null, null, null, null);
    cmd = startCommand(em);
    DbRole nnRole = em.findRoleByName("nn1");
    roles = new HashSet<DbRole>();
    roles.add(nnRole);
    process = findProcess(em, roles);
    assertNotNull("Could not find running process on 'foo' host.", process);
  }

  @Test
  public void testEnvHostList() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        try {
          // run cannot throw checked exceptions, so any failure is rethrown wrapped in a
          // RuntimeException.
          runEnvHostListTest(em);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }});
  }

  private void runMultipleSourcesTest(CmfEntityManager em) throws IOException {
    // The two sources go into source.list in the zipped process configuration, one path per line
    // with a trailing newline, and are passed with -f. The exclusion filters likewise become
    // exclusion-filter.list, passed with -filters.
    DbCommand cmd = startCommand(em, ImmutableList.of("/src1", "/src2"));
    check(cmd, true, false);
    DbProcess process = findProcess(em, "hdfs1");
    Map<String,String> configData = ZipUtil.unzip(
        process.getConfigurationDataCoercingNull());
    assertTrue("Input listing file not found.",
        configData.containsKey("source.list"));
    assertEquals("/src1\n/src2\n", configData.get("source.list"));
    assertEquals(Joiner.on("\n").join(TEST_EXCLUSION_FILTERS) + "\n",
        configData.get("exclusion-filter.list"));
    assertEquals("source.list", getArgValue(process, "-f"));
    assertEquals("exclusion-filter.list", getArgValue(process, "-filters"));
    // Make sure an invalid path is not allowed anymore in the input path list.
    cmd = startCommand(em, ImmutableList.of("/src3", "/src\n4"));
    // /src3 shares no path with the running /src1, /src2 command, so the rejection comes from the
    // newline inside "/src\n4". The expected message shows it escaped as a backslash followed by
    // n.
    check(cmd, false, false);
    assertEquals(I18n.t(DistCpCommand.I18nKeys.INVALID_INPUT_PATH, "/src\\n4"), cmd.getResultMessage());
  }
  
  @Test
  public void testMultipleSources() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        try {
          runMultipleSourcesTest(em);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }});
  }

  @Test
  public void testI18nKeys() {
    // Formats every I18nKeys constant of DistCpCommand through I18nKeyTestHelper.t.
    for (I18nKey k : DistCpCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testCommandsConflict() {
    // doCommandsConflict is static and returns the set of overlapping source paths, empty when
    // there are none. Both sides use the same DbService with id 1. Traces: identical args give
    // {a1, a2}; a2,a3 against a1,a2 gives {a2}; a3,a4 gives nothing. The same paths with source
    // cluster a2 instead of a, or with source service foo instead of test-hdfs, also give nothing.
    DbService dbs = new DbService("HDFS", "test-hdfs");
    dbs.setId(1L);
    DistCpCommand.DistCpCommandArgs argsState =
        new DistCpCommand.DistCpCommandArgs();
    argsState.sourcePeer = "a";
    argsState.sourceCluster = "a";
    argsState.sourceService = dbs.getName();
    argsState.sourcePaths = Lists.newArrayList("a1", "a2");
    argsState.destinationPath = "b";
    argsState.mapreduceServiceName = "mr-1";
    argsState.dryRun = true;
    // Test the same service, returns source paths as they conflict.
    assertEquals(DistCpCommand.doCommandsConflict(dbs, argsState, dbs, argsState),
        Sets.newHashSet(argsState.sourcePaths));
    DistCpCommand.DistCpCommandArgs args = new DistCpCommand.DistCpCommandArgs();
    args.sourcePeer = "a";
    args.sourceCluster = "a";
    args.sourceService = dbs.getName();
    args.destinationPath = "b";
    args.mapreduceServiceName = "mr-1";
    args.dryRun = true;
    // Partial conflict.
    args.sourcePaths = Lists.newArrayList("a2", "a3");
    assertEquals(DistCpCommand.doCommandsConflict(dbs, args, dbs, argsState), ImmutableSet.of("a2"));
    // No conflict.
    args.sourcePaths = Lists.newArrayList("a3", "a4");
    assertEquals(DistCpCommand.doCommandsConflict(dbs, args, dbs, argsState), ImmutableSet.of());
    // Different source cluster
    args.sourcePaths = argsState.sourcePaths;
    args.sourceCluster = "a2";
    assertEquals(DistCpCommand.doCommandsConflict(dbs, args, dbs, argsState), ImmutableSet.of());
    // Different source service
    args.sourceCluster = "a";
    args.sourceService = "foo";
    assertEquals(DistCpCommand.doCommandsConflict(dbs, args, dbs, argsState), ImmutableSet.of());
  }


  @Test
  public void testReplicationSafetyValve() {
    setRoleState("nn1", RoleState.RUNNING); // make the roles be RUNNING in order for the command canExecute

    // Two safety valves are set before the start: an XML property AAA=BBB for mapred1's
    // replication config, and SSS=TTT for hdfs1's replication hadoop-env.sh. Both must appear in
    // the process's zipped configuration. With mapred1 running the job, no yarn-site.xml may be
    // present.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createconfig mapreduce_service_replication_config_safety_valve <property><name>AAA</name><value>BBB</value></property> mapred1",
      "createconfig hdfs_replication_haoop_env_sh_safety_valve SSS=TTT hdfs1"
    ));

    runInTransaction(false, new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DistCpCommand.DistCpCommandArgs cmdArgs = new DistCpCommand.DistCpCommandArgs();
        cmdArgs.mapreduceServiceName = "mapred1";
        cmdArgs.sourcePaths = Lists.newArrayList("/src");
        cmdArgs.destinationPath = "/dest";
        startCommand(cmfEM);
        DbProcess process = findProcess(cmfEM, "hdfs1");

        Map<String, String> configData = null;
        try {
          configData = ZipUtil.unzip(
                  process.getConfigurationDataCoercingNull());
        } catch (IOException e) {
          // An unzip failure fails the test here instead of propagating.
          assertTrue(false);
        }

        // Search for the desired config file
        assertTrue("mapreduce client configuration should be in configuration",
                configData.containsKey("hadoop-conf/mapred-site.xml"));

        // Now look at the config file and make sure it contains the config we're looking for.
        checkConfigValueXml(configData, "hadoop-conf/mapred-site.xml",
          "AAA",
          "BBB");

        assertTrue("hadoop-env.sh configuration should be in configuration",
                configData.containsKey("hadoop-conf/hadoop-env.sh"));
        checkConfigValueProperties(configData, "hadoop-conf/hadoop-env.sh",
                "SSS",
                "TTT");

        assertFalse("yarn client configuration should not be in configuration",
                configData.containsKey("hadoop-conf/yarn-site.xml"));
      }});
  }
  


  @Test
  public void testCustomKerberosKeytab() {
    // In a rollback transaction, hdfs1 is switched to kerberos, and the BDR principal and keytab
    // location are set in scmParamTrackerStore. A keytab path with no file behind it makes the
    // start fail at once: inactive, with CUSTOM_KEYTAB_LOAD_ERROR. Pointing the location at a real
    // temp file with content lets the command start and stay active.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        File keytabFile = null;
        try {
          try {
            keytabFile = File.createTempFile("abc", "xyz");
            FileUtils.write(keytabFile, "foo was here");
          } catch (IOException e) {
            throw new IllegalStateException(e);
          }

          DbService hdfs = em.findServiceByName("hdfs1");
          om.beginConfigWork(em, "Test revision");
          om.setConfig(em, (ParamSpec) SecurityParams.SECURE_AUTHENTICATION,
              Authentication.AUTHENTICATION_TYPES.kerberos.name(), hdfs, null, null, null, null);

          ScmParamTrackerStoreImpl scmParamTrackerStore = (ScmParamTrackerStoreImpl) sdp.getScmParamTrackerStore();
          scmParamTrackerStore.set(ScmParams.BDR_REPLICATION_KERBEROS_PRINCIPAL_NAME, "principal_name");
          scmParamTrackerStore.set((ParamSpec) ScmParams.BDR_REPLICATION_KERBEROS_KEYTAB_LOCATION, "/foobar/dummy/path/wontexist");

          DistCpCommand.DistCpCommandArgs cmdArgs = createCmdArgs(ImmutableList.of("hdfs://a"), null, null, "mapred1");
          DbCommand cmd = startCommand(em, hdfs.getName(), cmdArgs);
          check(cmd, false, false);
          assertEquals(I18n.t(DistCpCommand.I18nKeys.CUSTOM_KEYTAB_LOAD_ERROR.getKey()),
              cmd.getResultMessage());

          scmParamTrackerStore.set(ScmParams.BDR_REPLICATION_KERBEROS_PRINCIPAL_NAME, "principal_name");
          scmParamTrackerStore.set((ParamSpec) ScmParams.BDR_REPLICATION_KERBEROS_KEYTAB_LOCATION, keytabFile.getAbsolutePath());
          cmd = startCommand(em, hdfs.getName(), cmdArgs);
          // If we got here without blowing up, we *probably* got through the code that
          // does keytab-loading.
          check(cmd, true, false);
        } finally {
          // A failed delete, whether reported or thrown, is only logged, so it cannot replace the
          // test's own outcome.
          if (keytabFile != null) {
            try {
              boolean deletedFile = keytabFile.delete();
              if (!deletedFile) {
                LOG.warn("Failed to clean up temporary keytab file: {}", keytabFile.getAbsolutePath());
              }
            } catch (Throwable t) {
              LOG.warn("Failed to clean up temporary keytab file: {}", keytabFile.getAbsolutePath());
            }
          }
        }
      }});
  }


  /**
   * Passes when some line of the named file, trimmed, equals key=val exactly. For SSS and TTT, the
   * line "  SSS=TTT " matches but "SSS = TTT" does not. A missing file gives null from the map,
   * and split then throws NullPointerException.
   */
  public static void checkConfigValueProperties(Map<String, String> configData, String filename, String key, String val) {
    String fileData = configData.get(filename);
    String[] lines = fileData.split("\n");
    for (String line: lines) {
      if (line.trim().equals(key + "=" + val)) {
        return;
      }
    }
    assertTrue(false);
  }

  /**
   * Parses the named XML file non-strictly and looks for the first config named key. Its value
   * must equal val, or the test fails at once. A missing key or a ConfigGenException also fails
   * the test.
   */
  public static void checkConfigValueXml(Map<String, String> configData, String filename, String key, String val) {
    try {
      // Grab the XML document and make sure the value of 'key' is 'val'.
      Document d = ConfigEvaluatorHelpers.parseXml(configData.get(filename));
      List<EvaluatedConfig> evaluatedConfigs = ConfigEvaluatorHelpers.documentToEvaluatedConfigs(d, false /* strict */);
      for (EvaluatedConfig evaluatedConfig: evaluatedConfigs) {
        if (evaluatedConfig.getName().equals(key)) {
          if (evaluatedConfig.getValue().equals(val)) {
            return;
          }
          assertTrue(false);
        }
      }
    } catch (ConfigGenException e) {
      e.printStackTrace();
      assertTrue(false);
    }
    assertTrue(false);
  }

  @Test
  public void testToCommandArguments() {
    // Calls toCommandArguments directly with almost every option set. Most checks only test that a
    // token is present somewhere in the list, not its position or neighbour. The exception is the
    // pool pair, which must be the first two tokens.
    DistCpCommand.DistCpCommandArgs args = new DistCpCommand.DistCpCommandArgs();
    args.sourcePaths = Lists.newArrayList("a1", "a2");
    args.destinationPath = "dest";

    Long scheduleID = 7878L;
    boolean skipOwnershipCheck = true;
    boolean skipDefaultJobStagingDir = true;
    String stagingDirPath = "stagingDirHere";

    args.setScheduleId(scheduleID);

    args.useWebHdfsForSource = true;
    args.useSnapshots = true;
    args.useSnapshotsDiff = true;
    args.raiseSnapshotDiffFailures = true;
    args.bandwidth = 15;
    args.copyListingOnSource = true;
    args.delete = true;
    args.skipTrash = true;

    // For distcp jobs;
    args.diffRenameDeletePath = "diffPath";

    args.mrSchedulerPoolNameProperty = "mrPoolProperty";
    args.poolName = "mrPool";
    args.sequenceFilePath = "sequencePath";
    // snapshotPrefix is typically computed. For the test, just use some value.
    args.snapshotPrefix = "distcp-1";

    // Distcp configurations
    args.sourceProxyUser = "sourceUser";
    args.summaryFile = "summary.json";

    // The positional values line up with the flags checked below: logPath with -log, source-conf
    // with -sourceconf, hdfsPrinc with -sourceprincipal, tkt-cache with -sourcetktcache,
    // source.list with -f, exclusion.list with -filters, and stagingDirPath with -stagingDirPath.
    List<String> ret = args.toCommandArguments("logPath", "source-conf", "hdfsPrinc", "tkt-cache", "source.list",
                                               "exclusion.list", skipOwnershipCheck, stagingDirPath, skipDefaultJobStagingDir);
    assertNotNull(ret);

    // The skipOwnercheck stuff is related.
    boolean found1 = findStringInList("-skipOwnershipCheck", ret);
    boolean found2 = findStringInList("-skipDefaultJobStagingDir", ret);
    assertTrue(found1 && found2);

    assertTrue(findStringInList("-scheduleId", ret));
    assertTrue(findStringInList(Long.toString(scheduleID), ret));

    assertTrue(findStringInList("dest", ret));
    // -D comes first, followed by mrSchedulerPoolNameProperty=poolName, here
    // mrPoolProperty=mrPool.
    assertEquals("-D", ret.get(0));
    assertEquals("mrPoolProperty=mrPool", ret.get(1));

    assertTrue(findStringInList("-delete", ret));
    assertTrue(findStringInList("-skipTrash", ret));

    assertTrue(findStringInList("-bandwidth", ret));
    assertTrue(findStringInList("15", ret));
    
    assertTrue(findStringInList("-log", ret));
    assertTrue(findStringInList("logPath", ret));

    assertTrue(findStringInList("-stagingDirPath", ret));
    assertTrue(findStringInList(stagingDirPath, ret));

    // For diff
    assertTrue(findStringInList("-diffRenameDeletePath", ret));
    assertTrue(findStringInList("diffPath", ret));
    assertTrue(findStringInList("-sequenceFilePath", ret));
    assertTrue(findStringInList("sequencePath", ret));

    assertTrue(findStringInList("-sourceconf", ret));
    assertTrue(findStringInList("source-conf", ret));
    assertTrue(findStringInList("-useWebHdfsForSource", ret));

    assertTrue(findStringInList("-sourceprincipal", ret));
    assertTrue(findStringInList("hdfsPrinc", ret));
    assertTrue(findStringInList("-sourcetktcache", ret));
    assertTrue(findStringInList("tkt-cache", ret));

    assertTrue(findStringInList("-copyListingOnSource", ret));

    assertTrue(findStringInList("-useSnapshots", ret));
    assertTrue(findStringInList("distcp-1", ret));
    assertTrue(findStringInList("-ignoreSnapshotFailures", ret));

    assertTrue(findStringInList("-diff", ret));
    assertTrue(findStringInList("-raiseSnapshotDiffFailures", ret));

    assertTrue(findStringInList("-filters", ret));
    assertTrue(findStringInList("exclusion.list", ret));

    assertTrue(findStringInList("-summaryFile", ret));
    assertTrue(findStringInList("summary.json", ret));
    
    assertTrue(findStringInList("-f", ret));
    assertTrue(findStringInList("source.list", ret));

    assertTrue(findStringInList("-sourceproxyuser", ret));
    assertTrue(findStringInList("sourceUser", ret));

    // Second call: every other field set above keeps its value, and only the schedule id, the
    // destination and both skip flags change, with null passed for every path and credential.
    // Neither skip flag, no staging dir and no schedule id may appear, and a null destination
    // comes out as "/".
    skipOwnershipCheck = false;
    skipDefaultJobStagingDir = false;
    args.setScheduleId(null);
    args.destinationPath = null;
    ret = args.toCommandArguments(null, null, null, null, null, null, skipOwnershipCheck, null,
                                  skipDefaultJobStagingDir);
    assertNotNull(ret);

    found1 = findStringInList("-skipOwnershipCheck", ret);
    found2 = findStringInList("-skipDefaultJobStagingDir", ret);
    assertFalse(found1 || found2);

    assertFalse(findStringInList("-stagingDirPath", ret));
    assertFalse(findStringInList(stagingDirPath, ret));
    assertFalse(findStringInList("-scheduleId", ret));
    assertFalse(findStringInList(Long.toString(scheduleID), ret));

    assertTrue(findStringInList("/", ret));

    // Test the force snapshot diff
    args.forceSnapshotDiff = DistCpCommand.DistCpCommandArgs.ForceSnapshotDiff.TRUE;
    // With forceSnapshotDiff TRUE and useSnapshotsDiff true, -diff must still be emitted, while
    // raiseSnapshotDiffFailures false must keep -raiseSnapshotDiffFailures out.
    args.useSnapshotsDiff = true;
    args.raiseSnapshotDiffFailures = false;

    ret = args.toCommandArguments(null, null, null, null, null, null, skipOwnershipCheck, null,
        skipDefaultJobStagingDir);

    assertTrue(findStringInList("-diff", ret));
    assertFalse(findStringInList("-raiseSnapshotDiffFailures", ret));

    // A blank destination path falls back to "/"
    args.destinationPath = "   ";
    ret = args.toCommandArguments(null, null, null, null, null, null, skipOwnershipCheck, null,
                                  skipDefaultJobStagingDir);
    assertTrue(findStringInList("/", ret));

    DistCpCloudCommand.DistCpCloudCommandArgs cloudArgs = Mockito.spy(new DistCpCloudCommand.DistCpCloudCommandArgs());
    Mockito.doReturn(true).when(cloudArgs).ensureExternalAccountPresent();


    // Distcp cloud related configuration
    cloudArgs.cloudRootPath = "s3a://";
    cloudArgs.sourceAccount = "s3Account";
    cloudArgs.sourcePaths = Lists.newArrayList("a1", "a2");
    cloudArgs.destinationPath = "dest";

    List<String> cloudRet = cloudArgs.toCommandArguments(null, null, null, null, null, null,
        false, null, false);
    assertTrue(findStringInList("-cloudRootPath", cloudRet));
    assertTrue(findStringInList("s3a://", cloudRet));
  }

  /**
   * Exact, case-sensitive element match; it gives the same result as list.contains(str) for a
   * non-null str.
   */
  private boolean findStringInList(String str, List<String> list) {
    for (String strElem : list) {
      if (strElem.equals(str)) {
        return true;
      }
    }
    return false;
  }
}
