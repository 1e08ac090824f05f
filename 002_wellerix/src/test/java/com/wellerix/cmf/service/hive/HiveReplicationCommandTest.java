/*
 * Tests how HiveReplicationCommand turns replication arguments into a sequence of steps, and into
 * the arguments, environment and configuration of the processes it starts. Cases cover copies
 * between clusters, exports to and restores from a cloud root path, and Sentry-to-Ranger
 * permission migration. init seeds fourteen clusters at different versions, each with its own
 * numbered Hive, HDFS and other services, and cleanUp wipes them after every test. A spy of
 * ScmDAOFactory is the singleton for the whole class, so tests can stub the replication state a
 * source reports. expectedHiveReplicationSteps and getCorrectStep model the expected step order
 * and step indexes; both shift when REPLICATION_HIVE_XFER_META is available.
 */
package com.wellerix.cmf.service.hive;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.wellerix.api.ApiFeature;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ReplicationManagerDaoImpl;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.dao.impl.replication.ReplicationHandler;
import com.wellerix.api.model.ApiHdfsReplicationArguments;
import com.wellerix.api.model.ApiHiveReplicationArguments;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationState;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.HdfsUtil;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.ResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.work.ConditionalCmdWork;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.HeartbeatStore;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.persist.CMEventCoalescer;
import com.wellerix.cmf.persist.CmfEntityManager.CmfEMEventHandler;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RemoteCmdWork.ExportTask;
import com.wellerix.cmf.service.RemoteCmdWork;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ReplicationUtilsTest;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hdfs.DistCpCommandTest;
import com.wellerix.cmf.service.hdfs.RenameSnapshotsCmdWork;
import com.wellerix.cmf.service.impala.InvalidateMetadataCmdWork;
import com.wellerix.cmf.service.sentry.RangerCloudImportCmdWork;
import com.wellerix.cmf.service.sentry.SentryCloudExportCmdWork;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.I18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * sdp, om, emf, evPub, check and the runInTransaction helpers used throughout are inherited; none
 * of them is declared in this class.
 */
public class HiveReplicationCommandTest extends AbstractServiceTest {

  private static final String S3A_MY_BUCKET_PATH = "s3a://my-bucket/path";
  private static final String FOO = "/foo";
  private static final String SENTRY_JSON_FILE_NAME = "sentry-export.json";

  /**
   * Used only to log the arguments built through the API path in getHiveReplicationWorkDbProcess.
   */
  private static final Logger LOG = LoggerFactory.getLogger(HiveReplicationCommandTest.class);

  /**
   * A sentinel distinct from any real value. It lets teardown tell "setup never saved the factory"
   * apart from a saved singleton that happens to be null.
   */
  private static final Object NOT_SET = new Object();
  private static Object savedScmDaoFactory = NOT_SET;

  /**
   * Runs once for the class, before any init. It brings up the base environment with two extra
   * service bundles from CsdTestUtils, then replaces the SCM DAO factory singleton.
   */
  @BeforeClass
  public static void setup() throws Exception {
    ParcelHelpers.setCaching(false);
    AbstractBaseTest.setup(true, false, false, false,
        ImmutableList.of(
            CsdTestUtils.getRangerC70Bundle(),
            CsdTestUtils.getRangerC710Bundle()));
    // Stop the event coalescer while the tests run.
    CMEventCoalescer.getInstance().stop();
    // Spy on the SCM DAO factory and install the spy as the singleton.
    savedScmDaoFactory = ScmDAOFactory.getSingleton();
    // The spy copies the real factory's state. Every later stub made through
    // ScmDAOFactory.getSingleton() lands on this spy and stays for all remaining tests in the
    // class, because only teardown swaps it out.
    ScmDAOFactory scmDaoFactorySpy = Mockito.spy((ScmDAOFactory) savedScmDaoFactory);
    // initialize is called on the spy itself, so the instance installed as singleton is ready to
    // serve DAOs.
    scmDaoFactorySpy.initialize(sdp);
    ScmDAOFactory.setSingletonForTesting(scmDaoFactorySpy);
  }

  /**
   * Restores the saved factory and resets the sentinel. If setup failed before saving, nothing is
   * restored.
   */
  @AfterClass
  public static void tearDownHiveReplicationCommandTest() {
    // Restore the original SCM DAO factory singleton.
    if (savedScmDaoFactory != NOT_SET) {
      ScmDAOFactory.setSingletonForTesting((ScmDAOFactory) savedScmDaoFactory);
      savedScmDaoFactory = NOT_SET;
    }
  }



  /**
   * Seeds one cluster per numbered group through CLI-style commands. Service names end in the
   * group number, so hive3, hdfs3, mr3 and impala3 share cluster cdh5-1. Cluster versions: groups
   * 1 and 2 at 5; groups 3, 4 and 9 at 5.2; group 5 at 5.1; 6 at 5.3; 7 at 5.7; 8 at 5.8; 10 at
   * 5.12; 11 at 6.3; 12 and 13 at 7.0; 14 at 7.0.3. Groups 1 to 10 use MapReduce, group 11 uses
   * YARN, and groups 12 to 14 have none. Impala exists in groups 2, 3 and 5 to 11, Sentry in 11,
   * Ranger in 12 and 14.
   */
  @Before
  public void init() {
    // HDFS and MAPREDUCE
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",

        "createcluster cdh4 5",

        // HIVE
        "createservice hive1 HIVE cdh4",
        "createrole hms1 hive1 foo HIVEMETASTORE",
        "createrole gw11 hive1 bar GATEWAY",

        // HDFS
        "createservice hdfs1 HDFS cdh4",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole dn1 hdfs1 foo DATANODE",
        "createrole sbn1 hdfs1 bar NAMENODE",

        // MR/YARN
        "createservice mr1 MAPREDUCE cdh4",
        "createrole jt1 mr1 foo JOBTRACKER",
        "createrole tt1 mr1 bar TASKTRACKER",

        // HIVE
        "createconfig hive_bypass_metastore_server true hive1",
        "createconfig mapreduce_yarn_service mr1 hive1",

        // MR 1
        "createconfig hdfs_service hdfs1 mr1",
        "createconfig jobtracker_mapred_local_dir_list /data mr1 JOBTRACKER",
        "createconfig tasktracker_mapred_local_dir_list /data mr1 TASKTRACKER",

        // HDFS
        "createconfig dfs_name_dir_list /data hdfs1 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs1 nn1",
        "createconfig dfs_name_dir_list /data hdfs1 sbn1",
        "createconfig dfs_data_dir_list /data hdfs1 DATANODE",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn1",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 sbn1",
        "createconfig dfs_namenode_shared_edits_dir /dfs/shared hdfs1 nn1",
        "createconfig dfs_namenode_shared_edits_dir /dfs/shared hdfs1 sbn1"


        ));

    // HDFS and MAPREDUCE source 1 (on cdh4)
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo2 foo2 3.3.3.3 /default",
        "createhost bar2 bar2 4.4.4.4 /default",

        "createcluster cdh4-2 5",

        // HIVE
        "createservice hive2 HIVE cdh4-2",
        "createrole hms2 hive2 foo2 HIVEMETASTORE",

        // HDFS
        "createservice hdfs2 HDFS cdh4-2",
        "createrole nn2 hdfs2 foo2 NAMENODE",
        "createrole dn2 hdfs2 foo2 DATANODE",
        "createrole sbn2 hdfs2 bar2 NAMENODE",

        // MR/YARN
        "createservice mr2 MAPREDUCE cdh4-2",
        "createrole jt2 mr2 foo2 JOBTRACKER",
        "createrole tt2 mr2 bar2 TASKTRACKER",

        "createconfig hdfs_service hdfs2 mr2",
        // HIVE
        "createconfig hive_bypass_metastore_server true hive2",
        "createconfig mapreduce_yarn_service mr2 hive2",

        // HDFS
        "createconfig dfs_name_dir_list /data hdfs2 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs2 nn2",
        "createconfig dfs_name_dir_list /data hdfs2 sbn2",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs2 nn2",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs2 sbn2",
        "createconfig dfs_data_dir_list /data hdfs2 DATANODE",

        "createservice impala2 IMPALA cdh4-2",
        "createrole cs2 impala2 foo2 CATALOGSERVER"
        ));

    // HDFS and MAPREDUCE source 1 (on cdh5)
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo3 foo3 30.30.30.30 /default",
        "createhost bar3 bar3 31.31.31.31 /default",

        "createcluster cdh5-1 5.2",

        // HIVE
        "createservice hive3 HIVE cdh5-1",
        "createrole hms3 hive3 foo3 HIVEMETASTORE",

        // HDFS
        "createservice hdfs3 HDFS cdh5-1",
        "createrole nn3 hdfs3 foo3 NAMENODE",
        "createrole dn3 hdfs3 foo3 DATANODE",
        "createrole sbn3 hdfs3 bar3 NAMENODE",

        // MR/YARN
        "createservice mr3 MAPREDUCE cdh5-1",
        "createrole jt3 mr3 foo3 JOBTRACKER",
        "createrole tt3 mr3 bar3 TASKTRACKER",

        "createconfig hdfs_service hdfs3 mr3",
        // HIVE
        "createconfig hive_bypass_metastore_server true hive3",
        "createconfig mapreduce_yarn_service mr3 hive3",

        // HDFS
        "createconfig dfs_name_dir_list /data hdfs3 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs3 nn3",
        "createconfig dfs_name_dir_list /data hdfs3 sbn3",
        "createconfig dfs_federation_namenode_nameservice ns3 hdfs3 nn3",
        "createconfig dfs_federation_namenode_nameservice ns3 hdfs3 sbn3",
        "createconfig dfs_data_dir_list /data hdfs3 DATANODE",

        // Impala
        "createservice impala3 IMPALA cdh5-1",
        "createrole cs3 impala3 foo3 CATALOGSERVER",
        "createconfig catalog_service_port 26005 impala3 cs3",
        "createconfig hive_service hive3 impala3",
        "createrole id3 impala3 foo3 IMPALAD"
        ));

    // HDFS and MAPREDUCE source HA (on cdh5)
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo4 foo4 40.40.40.40 /default",
        "createhost bar4 bar4 41.41.41.41 /default",

        "createcluster cdh5-2 5.2",

        // HIVE
        "createservice hive4 HIVE cdh5-2",
        "createrole hms4 hive4 foo4 HIVEMETASTORE",

        // HDFS
        "createservice hdfs4 HDFS cdh5-2",
        "createrole nn4 hdfs4 foo4 NAMENODE",
        "createrole dn4 hdfs4 foo4 DATANODE",
        "createrole sbn4 hdfs4 bar4 NAMENODE",

        // MR/YARN
        "createservice mr4 MAPREDUCE cdh5-2",
        "createrole jt4 mr4 foo4 JOBTRACKER",
        "createrole tt4 mr4 bar4 TASKTRACKER",

        "createconfig hdfs_service hdfs4 mr4",
        // HIVE
        "createconfig hive_bypass_metastore_server true hive4",
        "createconfig mapreduce_yarn_service mr4 hive4",

        // HDFS
        "createconfig dfs_name_dir_list /data hdfs4 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs4 nn4",
        "createconfig dfs_name_dir_list /data hdfs4 sbn4",
        "createconfig dfs_federation_namenode_nameservice ns4 hdfs4 nn4",
        "createconfig dfs_federation_namenode_nameservice ns4 hdfs4 sbn4",
        "createconfig dfs_data_dir_list /data hdfs4 DATANODE"
        ));

    // HDFS and MAPREDUCE source older version (on cdh5)
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo5 foo5 50.50.50.50 /default",
        "createhost bar5 bar5 51.51.51.51 /default",

        "createcluster cdh5-3 5.1",

        // HIVE
        "createservice hive5 HIVE cdh5-3",
        "createrole hms5 hive5 foo5 HIVEMETASTORE",

        // HDFS
        "createservice hdfs5 HDFS cdh5-3",
        "createrole nn5 hdfs5 foo5 NAMENODE",
        "createrole dn5 hdfs5 foo5 DATANODE",
        "createrole sbn5 hdfs5 bar5 NAMENODE",

        // MR/YARN
        "createservice mr5 MAPREDUCE cdh5-3",
        "createrole jt5 mr5 foo5 JOBTRACKER",
        "createrole tt5 mr5 bar5 TASKTRACKER",

        "createconfig hdfs_service hdfs5 mr5",
        // HIVE
        "createconfig hive_bypass_metastore_server true hive5",
        "createconfig mapreduce_yarn_service mr5 hive5",

        // HDFS
        "createconfig dfs_name_dir_list /data hdfs5 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs5 nn5",
        "createconfig dfs_name_dir_list /data hdfs5 sbn5",
        "createconfig dfs_federation_namenode_nameservice ns5 hdfs5 nn5",
        "createconfig dfs_federation_namenode_nameservice ns5 hdfs5 sbn5",
        "createconfig dfs_data_dir_list /data hdfs5 DATANODE",

        // Impala
        "createservice impala5 IMPALA cdh5-3",
        "createrole cs5 impala5 foo5 CATALOGSERVER",
        "createconfig catalog_service_port 26005 impala5 cs5"
        ));

    // HDFS and MAPREDUCE source (on cdh5)
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo6 foo6 60.60.60.60 /default",
        "createhost bar6 bar6 61.61.61.61 /default",

        "createcluster cdh5-4 5.3",

        // HIVE
        "createservice hive6 HIVE cdh5-4",
        "createrole hms6 hive6 foo6 HIVEMETASTORE",

        // HDFS
        "createservice hdfs6 HDFS cdh5-4",
        "createrole nn6 hdfs6 foo6 NAMENODE",
        "createrole dn6 hdfs6 foo6 DATANODE",
        "createrole sbn6 hdfs6 bar6 NAMENODE",

        // MR/YARN
        "createservice mr6 MAPREDUCE cdh5-4",
        "createrole jt6 mr6 foo6 JOBTRACKER",
        "createrole tt6 mr6 bar6 TASKTRACKER",

        "createconfig hdfs_service hdfs6 mr6",
        // HIVE
        "createconfig hive_bypass_metastore_server true hive6",
        "createconfig mapreduce_yarn_service mr6 hive6",

        // HDFS
        "createconfig dfs_name_dir_list /data hdfs6 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs6 nn6",
        "createconfig dfs_name_dir_list /data hdfs6 sbn6",
        "createconfig dfs_federation_namenode_nameservice ns6 hdfs6 nn6",
        "createconfig dfs_federation_namenode_nameservice ns6 hdfs6 sbn6",
        "createconfig dfs_data_dir_list /data hdfs6 DATANODE",

        // Impala
        "createservice impala6 IMPALA cdh5-4",
        "createrole cs6 impala6 foo6 CATALOGSERVER",
        "createconfig catalog_service_port 26005 impala6 cs6"
        ));

    // HDFS and MAPREDUCE source (on cdh5)
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo7 foo7 70.70.70.70 /default",
        "createhost bar7 bar7 71.71.71.71 /default",

        "createcluster cdh5-5 5.7",

        // HIVE
        "createservice hive7 HIVE cdh5-5",
        "createrole hms7 hive7 foo7 HIVEMETASTORE",

        // HDFS
        "createservice hdfs7 HDFS cdh5-5",
        "createrole nn7 hdfs7 foo7 NAMENODE",
        "createrole dn7 hdfs7 foo7 DATANODE",
        "createrole sbn7 hdfs7 bar7 NAMENODE",

        // MR/YARN
        "createservice mr7 MAPREDUCE cdh5-5",
        "createrole jt7 mr7 foo7 JOBTRACKER",
        "createrole tt7 mr7 bar7 TASKTRACKER",

        "createconfig hdfs_service hdfs7 mr7",
        // HIVE
        "createconfig hive_bypass_metastore_server true hive7",
        "createconfig mapreduce_yarn_service mr7 hive7",

        // HDFS
        "createconfig dfs_name_dir_list /data hdfs7 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs7 nn7",
        "createconfig dfs_name_dir_list /data hdfs7 sbn7",
        "createconfig dfs_federation_namenode_nameservice ns7 hdfs7 nn7",
        "createconfig dfs_federation_namenode_nameservice ns7 hdfs7 sbn7",
        "createconfig dfs_data_dir_list /data hdfs7 DATANODE",

        // Impala
        "createservice impala7 IMPALA cdh5-5",
        "createrole cs7 impala7 foo7 CATALOGSERVER",
        "createconfig catalog_service_port 26005 impala7 cs7"
        ));

    // HDFS and MAPREDUCE source (on cdh5)
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo8 foo8 80.80.80.80 /default",
        "createhost bar8 bar8 81.81.81.81 /default",

        "createcluster cdh5-6 5.8",

        // HIVE
        "createservice hive8 HIVE cdh5-6",
        "createrole hms8 hive8 foo8 HIVEMETASTORE",

        // HDFS
        "createservice hdfs8 HDFS cdh5-6",
        "createrole nn8 hdfs8 foo8 NAMENODE",
        "createrole dn8 hdfs8 foo8 DATANODE",
        "createrole sbn8 hdfs8 bar8 NAMENODE",

        // MR/YARN
        "createservice mr8 MAPREDUCE cdh5-6",
        "createrole jt8 mr8 foo8 JOBTRACKER",
        "createrole tt8 mr8 bar8 TASKTRACKER",

        "createconfig hdfs_service hdfs8 mr8",
        // HIVE
        "createconfig hive_bypass_metastore_server true hive8",
        "createconfig mapreduce_yarn_service mr8 hive8",

        // HDFS
        "createconfig dfs_name_dir_list /data hdfs8 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs8 nn8",
        "createconfig dfs_name_dir_list /data hdfs8 sbn8",
        "createconfig dfs_federation_namenode_nameservice ns8 hdfs8 nn8",
        "createconfig dfs_federation_namenode_nameservice ns8 hdfs8 sbn8",
        "createconfig dfs_data_dir_list /data hdfs8 DATANODE",

        // Impala
        "createservice impala8 IMPALA cdh5-6",
        "createrole cs8 impala8 foo8 CATALOGSERVER",
        "createconfig catalog_service_port 26005 impala8 cs8"
        ));

    // HDFS and MAPREDUCE source (on cdh5)
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo9 foo9 90.90.90.90 /default",
        "createhost bar9 bar9 91.91.91.91 /default",

        "createcluster cdh5-7 5.2",

        // HIVE
        "createservice hive9 HIVE cdh5-7",
        "createrole hms9 hive9 foo9 HIVEMETASTORE",

        // HDFS
        "createservice hdfs9 HDFS cdh5-7",
        "createrole nn9 hdfs9 foo9 NAMENODE",
        "createrole dn9 hdfs9 foo9 DATANODE",
        "createrole sbn9 hdfs9 bar9 NAMENODE",

        // MR/YARN
        "createservice mr9 MAPREDUCE cdh5-7",
        "createrole jt9 mr9 foo9 JOBTRACKER",
        "createrole tt9 mr9 bar9 TASKTRACKER",

        "createconfig hdfs_service hdfs9 mr9",
        // HIVE
        "createconfig hive_bypass_metastore_server true hive9",
        "createconfig mapreduce_yarn_service mr9 hive9",

        // HDFS
        "createconfig dfs_name_dir_list /data hdfs9 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs9 nn9",
        "createconfig dfs_name_dir_list /data hdfs9 sbn9",
        "createconfig dfs_federation_namenode_nameservice ns9 hdfs9 nn9",
        "createconfig dfs_federation_namenode_nameservice ns9 hdfs9 sbn9",
        "createconfig dfs_data_dir_list /data hdfs9 DATANODE",

        // Impala
        "createservice impala9 IMPALA cdh5-7",
        "createrole cs9 impala9 foo9 CATALOGSERVER",
        "createconfig catalog_service_port 26005 impala9 cs9"
        ));

    // HDFS and MAPREDUCE source (on cdh5)
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo10 foo10 100.100.100.100 /default",
        "createhost bar10 bar10 101.101.101.101 /default",

        "createcluster cdh5-8 5.12",

        // HIVE
        "createservice hive10 HIVE cdh5-8",
        "createrole hms10 hive10 foo10 HIVEMETASTORE",

        // HDFS
        "createservice hdfs10 HDFS cdh5-8",
        "createrole nn10 hdfs10 foo10 NAMENODE",
        "createrole dn10 hdfs10 foo10 DATANODE",
        "createrole sbn10 hdfs10 bar10 NAMENODE",

        "createconfig hdfs_client_config_safety_valve <property><name>distcp.copy.diff" +
            "</name><value>true</value></property> hdfs10 GATEWAY",

        // MR/YARN
        "createservice mr10 MAPREDUCE cdh5-8",
        "createrole jt10 mr10 foo10 JOBTRACKER",
        "createrole tt10 mr10 bar10 TASKTRACKER",

        "createconfig hdfs_service hdfs10 mr10",
        // HIVE
        "createconfig hive_bypass_metastore_server true hive10",
        "createconfig mapreduce_yarn_service mr10 hive10",

        // HDFS
        "createconfig dfs_name_dir_list /data hdfs10 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs10 nn10",
        "createconfig dfs_name_dir_list /data hdfs10 sbn10",

        // Impala
        "createservice impala10 IMPALA cdh5-8",
        "createrole cs10 impala10 foo10 CATALOGSERVER",
        "createconfig catalog_service_port 26005 impala10 cs10"
        ));

    // Hive for CDH 6 without Ranger
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo11 foo11 110.110.110.110 /default",
        "createhost bar11 bar11 111.111.111.111 /default",

        "createcluster cdh6-3 6.3",

        // HIVE
        "createservice hive11 HIVE cdh6-3",
        "createrole hms11 hive11 foo11 HIVEMETASTORE",

        // HDFS
        "createservice hdfs11 HDFS cdh6-3",
        "createrole nn11 hdfs11 foo11 NAMENODE",
        "createrole dn11 hdfs11 foo11 DATANODE",
        "createrole sbn11 hdfs11 bar11 NAMENODE",

        "createconfig hdfs_client_config_safety_valve <property><name>distcp.copy.diff" +
            "</name><value>true</value></property> hdfs11 GATEWAY",

        // MR/YARN
        "createservice yarn11 YARN cdh6-3",
        "createrole nm11 yarn11 foo11 RESOURCEMANAGER",
        "createrole rm11 yarn11 bar11 NODEMANAGER",

        "createconfig hdfs_service hdfs11 yarn11",
        // HIVE
        "createconfig hive_bypass_metastore_server true hive11",
        "createconfig mapreduce_yarn_service yarn11 hive11",

        // HDFS
        "createconfig dfs_name_dir_list /data hdfs11 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs11 nn11",
        "createconfig dfs_name_dir_list /data hdfs11 sbn11",

        // Impala
        "createservice impala11 IMPALA cdh6-3",
        "createrole cs11 impala11 foo11 CATALOGSERVER",
        "createconfig catalog_service_port 26005 impala11 cs11",

        // Sentry
        "createservice sentry11 SENTRY cdh6-3",
        "createrole ss11 sentry11 foo11 SENTRY_SERVER",

        "createconfig sentry_service sentry11 hive11"
        ));

    // Hive for CDH 7.0 with Ranger
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo12 foo12 120.120.120.120 /default",
        "createhost bar12 bar12 121.121.121.121 /default",
        "createcluster cdh7-0 7.0",

        // HIVE with bypass
        "createservice hive12 HIVE cdh7-0",
        "createrole hms12 hive12 foo12 HIVEMETASTORE",
        "createconfig hive_bypass_metastore_server true hive12",

        // HDFS
        "createservice hdfs12 HDFS cdh7-0",
        "createrole nn12 hdfs12 foo12 NAMENODE",
        "createrole dn12 hdfs12 foo12 DATANODE",
        "createrole sbn12 hdfs12 bar12 NAMENODE",

        "createconfig hdfs_client_config_safety_valve <property><name>distcp.copy.diff" +
            "</name><value>true</value></property> hdfs12 GATEWAY",

        // dfs_name_dir
        "createconfig dfs_name_dir_list /data hdfs12 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs12 nn12",
        "createconfig dfs_name_dir_list /data hdfs12 sbn12",

        // Ranger
        "createservice ranger12 RANGER cdh7-0",
        "createconfig ranger_service ranger12 hive12"
        ));

    // CDH 7 not on Ranger.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo13 foo13 130.130.130.130 /default",
        "createhost bar13 bar13 131.131.131.131 /default",
        "createcluster cdh7-0-noranger 7.0",
        // Hive
        "createservice hive13 HIVE cdh7-0-noranger",
        "createrole hms13 hive13 foo13 HIVEMETASTORE",
        "createconfig hive_bypass_metastore_server true hive13",

        // HDFS
        "createservice hdfs13 HDFS cdh7-0-noranger",
        "createrole nn13 hdfs13 foo13 NAMENODE",
        "createrole dn13 hdfs13 foo13 DATANODE",
        "createrole sbn13 hdfs13 bar13 NAMENODE",

        "createconfig hdfs_client_config_safety_valve <property><name>distcp.copy.diff" +
            "</name><value>true</value></property> hdfs13 GATEWAY",

        // dfs_name_dir
        "createconfig dfs_name_dir_list /data hdfs13 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs13 nn13",
        "createconfig dfs_name_dir_list /data hdfs13 sbn13"
        ));

    // CDH 7.0.3 with Ranger
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo14 foo14 140.140.140.140 /default",
        "createhost bar14 bar14 141.141.141.141 /default",
        "createcluster cluster-cdh7-0-3 7.0.3",
        // Hive
        "createservice hive14 HIVE cluster-cdh7-0-3",
        "createrole hms14 hive14 foo14 HIVEMETASTORE",
        "createconfig hive_bypass_metastore_server true hive14",

        // HDFS
        "createservice hdfs14 HDFS cluster-cdh7-0-3",
        "createrole nn14 hdfs14 foo14 NAMENODE",
        "createrole dn14 hdfs14 foo14 DATANODE",
        "createrole sbn14 hdfs14 bar14 NAMENODE",

        "createconfig hdfs_client_config_safety_valve <property><name>distcp.copy.diff" +
            "</name><value>true</value></property> hdfs14 GATEWAY",

        // dfs_name_dir
        "createconfig dfs_name_dir_list /data hdfs14 NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs14 nn14",
        "createconfig dfs_name_dir_list /data hdfs14 sbn14",
        // Ranger
        "createservice ranger14 RANGER cluster-cdh7-0-3",
        "createconfig ranger_service ranger14 hive14"
        ));

    // State that every test starts from. nn1, the catalog servers of groups 3 and 5 to 9, and the
    // impalad id3 are set running; cs2, cs10 and cs11 are not. Only hosts foo to foo9 get a fresh
    // heartbeat here; the bar hosts get none, and testReplicationSafetyValve gives bar and foo
    // their own.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Set nn1, some catalog servers and an impalad into running state
        em.findRoleByName("nn1").setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("cs3").setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("cs5").setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("cs6").setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("cs7").setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("cs8").setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("cs9").setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("id3").setConfiguredStatusEnum(RoleState.RUNNING);
        // give the hosts a fresh fake heartbeat
        DbHostHeartbeat hb = new DbHostHeartbeat();
        hb.setLastSeen(Instant.now());
        em.findHostByHostId("foo").setHeartbeat(hb);
        em.findHostByHostId("foo2").setHeartbeat(hb);
        em.findHostByHostId("foo3").setHeartbeat(hb);
        em.findHostByHostId("foo4").setHeartbeat(hb);
        em.findHostByHostId("foo5").setHeartbeat(hb);
        em.findHostByHostId("foo6").setHeartbeat(hb);
        em.findHostByHostId("foo7").setHeartbeat(hb);
        em.findHostByHostId("foo8").setHeartbeat(hb);
        em.findHostByHostId("foo9").setHeartbeat(hb);

        // create some external accounts used by this test
        ReplicationUtilsTest.createAccount(em, "accountName1", "accountName1",
            DbExternalAccountType.AWS_ACCESS_KEY_AUTH, "accesskey1",
            "secretkey1");

        ReplicationUtilsTest.createAccount(em, "accountName3", "accountName3",
            DbExternalAccountType.AWS_IAM_ROLES_AUTH, null /* accessKey */,
            null /* secretKey */);
      }
    });

    HdfsUtil mockHdfsUtil = new HdfsUtil() {
      @Override
      protected String getWebHdfsPathForPath(String path,
          boolean retainHANameservice) {
        // Rebuild the path as a webhdfs URI from its authority and path.
        URI uri;
        // A path that is not a valid URI becomes an unchecked exception, failing whatever step
        // asked for the path.
        try {
          uri = new URI(path);
        } catch (URISyntaxException e) {
          // Should never happen
          throw new RuntimeException(e);
        }
        return "webhdfs://" + uri.getAuthority() + uri.getPath();
      }
    };

    // Installs a mocked CdhContext whose getHdfsUtil returns the override above for any map. The
    // raw ImmutableMap cast lets the any() matcher fit the parameter type. cleanUp undoes the
    // mocking.
    CdhContext cdhContext = AbstractCdhContextTest.mockContext();
    Mockito.when(cdhContext.getHadoopFactory()
                           .getHdfsUtil((ImmutableMap) Matchers.any(ImmutableMap.class)))
           .thenReturn(mockHdfsUtil);
  }


  @After
  public void cleanUp() {
    // Heartbeats are cleared from the in-memory store first. The database is then emptied, so the
    // next init can create the same names again, and finally the mocked context is removed.
    HeartbeatStore.getInstance().clear();
    cleanDatabase();
    AbstractCdhContextTest.unmockContext();
  }

  /**
   * Empty arguments must not throw out of executeServiceCmd. The command is expected back finished
   * and failed, carrying the message of IllegalArgumentException("Missing source cluster.").
   */
  @Test
  public void testBadArguments() {
    // Uses its own entity manager and transaction instead of runInTransaction, closing it in
    // finally.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService hive1 = cmfEM.findServiceByName("hive1");
      HiveReplicationCmdArgs args = new HiveReplicationCmdArgs();
      try {
        DbCommand cmd = om.executeServiceCmd(cmfEM, hive1,
            "HiveReplicationCommand", args);
        assertCommandFailedWithRuntimeException(cmd,
            new IllegalArgumentException("Missing source cluster."));
      } catch (IllegalArgumentException e) {
        // Reached only if the missing source cluster escapes as an exception instead of being
        // recorded on the command.
        Assert.fail("Should not throw IllegalArgumentException");
      }
    } finally {
      cmfEM.close();
    }
  }

  /**
   * No peer, cluster or service. runReplicationAndGetProc fills in the source cluster and service
   * on each run, so one instance can be reused across sources.
   */
  private HiveReplicationCmdArgs createArgsWithNoSrc() {
    return createArgs(null, null, null, "table1");
  }

  /**
   * Cloud arguments with no source cluster or service. Tests pass exactly one account. A
   * destination account means export to the cloud root path and gives -g TARGET; a source account
   * means restore from it and gives -g SOURCE (see testHiveCommandCloudArgs). Data replication is
   * on, with HDFS copies to /target through mr1. The export file is /foo/export.json under export
   * dir /foo, and a schedule id is set but no schedule name.
   */
  private HiveCloudReplicationCmdArgs createCloudArgs(String sourceAccount,
      String destinationAccount) {
    HiveCloudReplicationCmdArgs args = new HiveCloudReplicationCmdArgs();
    args.sourcePeer = null;
    args.sourceCluster = null;
    args.sourceService = null;
    args.exportDir = "/foo";
    args.exportFile = "/foo/export.json";
    args.exportToHdfs = true;
    args.replicateData = true;
    args.replicateImpalaMetadataUserOption = null;
    args.tables.put("db1", Arrays.asList("t1"));
    args.setScheduleId(123L);
    args.sourceAccount = sourceAccount;
    args.destinationAccount = destinationAccount;
    args.cloudRootPath = "s3a://my-bucket/path";
    args.hdfsArguments = new DistCpCommand.DistCpCommandArgs();
    args.hdfsArguments.destinationPath = "/target";
    args.hdfsArguments.mapreduceServiceName = "mr1";
    return args;
  }

  /**
   * Base arguments for a cluster-to-cluster run: one table db1.tableName, export to HDFS under
   * /foo, no data copy, schedule id 123 named fooSchedule, and four threads. testSeqCmdWork checks
   * that the schedule id and name reach both the HDFS step and the import step.
   */
  private HiveReplicationCmdArgs createArgs(String peer, String cluster,
      String service, String tableName) {
    HiveReplicationCmdArgs args = new HiveReplicationCmdArgs();
    args.sourcePeer = peer;
    args.sourceCluster = cluster;
    args.sourceService = service;
    args.exportDir = "/foo";
    args.exportToHdfs = true;
    args.replicateData = false;
    args.replicateImpalaMetadataUserOption = null;
    args.tables.put("db1", Arrays.asList(tableName));
    args.setScheduleId(123L);
    args.setScheduleName("fooSchedule");
    args.numThreads = 4;
    return args;
  }

  /**
   * Uses table1 as the single table.
   */
  private HiveReplicationCmdArgs createArgs(DbService service, String peerName) {
    return createArgs(service, peerName, "table1");
  }

  /**
   * Takes the source cluster and service names from the given service.
   */
  private HiveReplicationCmdArgs createArgs(DbService service, String peerName,
      String tableName) {
    return createArgs(
        peerName, service.getCluster().getName(), service.getName(), tableName);
  }

  /**
   * Compares classes by exact equality, so a subclass of an expected work class fails. The size
   * check comes first, so the loop never indexes past either list.
   */
  private void verifyClasses(List<CmdStep> seqs, ArrayList<Class<?>> expectedClassList) {
    Assert.assertEquals(expectedClassList.size(), seqs.size());
    for (int i = 0; i < seqs.size(); ++i) {
      Assert.assertEquals(expectedClassList.get(i), ((Object) seqs.get(i).getWork()).getClass());
    }
  }


    /**
     * One command and one args object go through many cases in order, and each case inherits the
     * flags and service settings left by the cases before it. Once SKIP_HIVE_METADATA_CHECK is
     * set, the check step stays out for hive1, and the env settings on hive1 build up until val1
     * is cleared. Reordering or removing a case changes what the following expectations mean.
     */
    @Test
    public void testSeqCmdWork() throws IOException {
        evPub.getEvents().clear();
        runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
            @Override
            public void run(final CmfEntityManager em) {
                DbService sourceHive = em.findServiceByName("hive1");
                HiveReplicationCmdArgs a = createArgs(sourceHive, null);
                DbCommandSchedule sch = new DbCommandSchedule(
                        "HiveReplicationCommand",
                        JsonUtil2.valueAsString(a), "schedule1", null, null, sourceHive, null, null,
                        new Instant(), null, 1L, ScheduleRepeatIntervalUnit.DAY, true);
                em.persistCommandSchedule(sch);
                // Just need an instance of DbCommand to call getSeqCmdWork.
                DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
                cmd.setService(sourceHive);
                em.persistCommand(cmd);
                // getSeqCmdWork is called directly, so steps are built but never run.
                HiveReplicationCommand command = new HiveReplicationCommand(sdp);
                // Data replication on, with HDFS arguments. With these args the first expected
                // sequence includes the metadata check step.
                setupCheckMetadataArgs(a);

                // Create a HiveReplicationCmdArgs with no trigger and verify
                SeqCmdWork seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                // Expected with the transfer feature on: export, metadata transfer, metadata
                // check, HDFS copy, import. Without the feature the transfer step is missing and
                // every later index drops by one.
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(false, true, false));
                // Index from getCorrectStep(false, true, false, 2): 2, plus 1 for the transfer
                // step when the feature is on, so 3.
                HiveHdfsReplicationWork hdfsReplicationWork = getHiveHdfsReplicationWork(seq, false);
                Assert.assertEquals(123L, hdfsReplicationWork.args.getScheduleId().longValue());
                Assert.assertEquals("fooSchedule", hdfsReplicationWork.args.getScheduleName());

                // Verify the import step carries the schedule info
                HiveReplicationWork hiveReplicationWork = getImportStep(seq, a.dryRun || a.overwrite, a.replicateData);
                // The import step was looked up with dryRun || overwrite, both false here.
                // getCorrectStep(false, true, false, 3) therefore gives 3, or 4 with the transfer
                // feature.
                Assert.assertEquals(123L, hiveReplicationWork.args.getScheduleId().longValue());
                Assert.assertEquals("fooSchedule", hiveReplicationWork.args.getScheduleName());
                // Nothing has set lastSuccessfulEventId yet, so the import args carry null.
                Assert.assertEquals(null, hiveReplicationWork.args.lastSuccessfulEventId);

                // Test skip metadata check environment safety valve
                EnvironmentParamSpec envSafetyValveParam = (EnvironmentParamSpec) sdp
                        .getServiceHandlerRegistry().get(sourceHive)
                        .getEnvironmentSafetyValveForService();
                // SKIP_HIVE_METADATA_CHECK=true in the service's environment safety valve drops
                // the check step. The setting stays on hive1 for the rest of the test.
                HashMap<String, String> val = Maps.newHashMap();
                val.put("SKIP_HIVE_METADATA_CHECK", "true");
                om.setConfig(em, envSafetyValveParam, val, sourceHive, null, null, null, null);
                // Verify the steps with the metadata check skipped
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, false));
                // Verify when we dry run, that the arguments are propagated
                a.dryRun = true;
                // dryRun does not change the steps. The HDFS step, now at getCorrectStep(true,
                // true, false, 2) = 1 (2 with the transfer feature), carries dryRun=true.
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, false));
                hdfsReplicationWork = getHiveHdfsReplicationWork(seq, true);
                Assert.assertTrue(hdfsReplicationWork.args.dryRun);

                // Verify the steps when we overwrite
                a.overwrite = true;
                // overwrite, alone or together with dryRun, leaves the step list unchanged.
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, false));

                a.dryRun = false;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, false));

                // Local export only leaves just the export step.
                a.localExportOnly = true;
                // localExportOnly overrides every other flag: just the export step remains. The
                // flag is cleared right after so later cases build full sequences.
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        Lists.<Class<?>>newArrayList(HiveReplicationWork.class));
                a.localExportOnly = false;

                // Turn off data replication and verify the steps
                a.dryRun = false;
                // Without data replication the HDFS step goes: export, optional transfer, import.
                a.overwrite = false;
                a.replicateData = false;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, false, false));

                // Dry run without data replication
                a.dryRun = true;

                // dryRun and overwrite, in any combination, still do not change the steps when no
                // data is replicated.
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(), expectedHiveReplicationSteps(true, false, false));

                // Overwrite without data replication
                a.overwrite = true;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, false, false));

                a.dryRun = false;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, false, false));

                // Metadata transfer tests on the hive10 service
                DbService hiveServiceWithFeatureTransferMeta = em.findServiceByName("hive10");

                // replicateData=true turns on metadata transfer
                a.replicateData = true;
                // On hive10, whose cluster is at 5.12, a RenameSnapshotsCmdWork step is expected
                // last while replicateData is true and is absent when it is false. The args still
                // name hive1 as source, and the check step stays out here as well.
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd,
                        hiveServiceWithFeatureTransferMeta, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, false, true, false, true));

                a.replicateData = false;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd,
                        hiveServiceWithFeatureTransferMeta, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, false, false, true, false, false));

                // Now with a lastSuccessfulEventId, which is part of the work args
                a.lastSuccessfulEventId = 100L;
                // A lastSuccessfulEventId alone adds no incremental steps.
                a.replicateData = true;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, false));

                // Without a lastSuccessfulEventId no trigger is used, even with
                // incremental export enabled.
                DbService sourceHive1 = em.findServiceByName("hive1");
                // USE_INCR_EXPORT_SUPPORT goes into hive1's replication env safety valve. val1 is
                // reused below, so later settings are added alongside this entry.
                Map<String, String> val1 = Maps.newHashMap();
                val1.put("USE_INCR_EXPORT_SUPPORT", "true");
                om.setConfig(em, HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE, val1, sourceHive1,
                        null, null, null, null);
                // With the id cleared, no trigger steps appear even though incremental export is
                // enabled.
                a.lastSuccessfulEventId = null;
                a.replicateData = true;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, false));

                // Both the id and the setting are present again; the source's answer about
                // incremental export support is what remains to decide.
                a.lastSuccessfulEventId = 100L;
                a.replicateData = true;
                // If the source does not report incremental export support, no
                // trigger steps are added.
                final ReplicationManagerDaoImpl replicationManager = Mockito.mock(ReplicationManagerDaoImpl.class);
                // Stubs the shared singleton spy so getSeqCmdWork gets this mock manager. when()
                // on a spy runs the real newReplicationManager once while stubbing, and the stub
                // outlives this test because the spy serves the whole class.
                Mockito.when(ScmDAOFactory.getSingleton().newReplicationManager()).thenReturn(replicationManager);
                // The replication state reports no incremental export support, for any two strings
                // with the SUMMARY view.
                ApiReplicationState replicationState = new ApiReplicationState(false);
                Mockito.when(replicationManager.getReplicationState(Matchers.anyString(), Matchers.anyString(),
                        Matchers.eq(DataView.SUMMARY)))
                        .thenReturn(replicationState);
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, false));

                // If the source supports incremental export, the trigger steps are added.
                replicationState = new ApiReplicationState(true);
                // Re-stubbing the same call replaces the earlier answer; support is now reported.
                Mockito.when(replicationManager.getReplicationState(Matchers.anyString(), Matchers.anyString(),
                        Matchers.eq(DataView.SUMMARY)))
                        .thenReturn(replicationState);
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                // Expected: incremental export, a conditional step, optional transfer, HDFS copy,
                // import. The check step is still skipped.
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, true, true));
                // The incremental export step may fail without failing the command. Step 1 is a
                // ConditionalCmdWork whose skip message key is EXPORT_STEP_SKIPPED.
                Assert.assertTrue(seq.getSteps().get(0).ignoreFailure());
                ConditionalCmdWork exportStage = ((ConditionalCmdWork)seq.getSteps().get(1).getWork());
                Assert.assertEquals(HiveReplicationCommand.I18nKeys.EXPORT_STEP_SKIPPED.getKey(),
                        exportStage.getSkipMsgKey());

                // The trigger steps are also added when we do not replicate the data
                a.lastSuccessfulEventId = 100L;
                // Without data replication the trigger steps stay and only the HDFS copy goes.
                a.replicateData = false;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, false, true));
                Assert.assertTrue(seq.getSteps().get(0).ignoreFailure());
                exportStage = ((ConditionalCmdWork)seq.getSteps().get(1).getWork());
                Assert.assertEquals(HiveReplicationCommand.I18nKeys.EXPORT_STEP_SKIPPED.getKey(),
                        exportStage.getSkipMsgKey());

                // If the source does not support REPLICATION_HIVE_XFER_META, the
                // metadata transfer step is left out.
                if (ApiFeature.REPLICATION_HIVE_XFER_META.isAvailable()) {
                    // The stub matches only a null peer, this feature and this entity manager. The
                    // test relies on getSeqCmdWork passing exactly these for args built with no
                    // peer. Expected then: incremental export, conditional, import.
                    HiveReplicationCommand mockCommand = (HiveReplicationCommand) Mockito.spy(command);
                    Mockito.when(mockCommand.sourceSupportsFeature(null,
                            ApiFeature.REPLICATION_HIVE_XFER_META, em)).thenReturn(false);
                    seq = (SeqCmdWork) mockCommand.getSeqCmdWork(cmd, sourceHive, a);
                    verifyClasses(seq.getSteps(),
                            expectedHiveReplicationSteps(true, false, true, false, false, false));
                }

                // numThreads is set on the import step unless the source lacks
                // multithreading support
                if (ReplicationUtils.ReplicationFeatures.HIVE_REPLICATION_USE_MULTITHREADING.isAvailable()) {
                    // Import index from getCorrectStep(true, false, true, 3) = 3 + 1 - 1 - 1 = 2,
                    // or 3 with the transfer feature. That matches incremental export,
                    // conditional, optional transfer, import.
                    seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                    HiveReplicationWork importWork = getImportStep(seq, true, false, true);
                    Assert.assertTrue(importWork.args.numThreads != null);

                    // When the source reports no multithreading support, the import step's
                    // numThreads is null, although the args still ask for 4 threads.
                    HiveReplicationCommand mockCommand = (HiveReplicationCommand) Mockito.spy(command);
                    Mockito.when(mockCommand.sourceSupportsFeature(null,
                            ReplicationUtils.ReplicationFeatures.HIVE_REPLICATION_USE_MULTITHREADING, em))
                            .thenReturn(false);
                    seq = (SeqCmdWork) mockCommand.getSeqCmdWork(cmd, sourceHive, a);
                    importWork = getImportStep(seq, true, false, true);
                    Assert.assertTrue(importWork.args.numThreads == null);
                }

                // The user value of 4 is set again before the remaining cases.
                a.numThreads = 4;
                if (ReplicationUtils.ReplicationFeatures.HIVE_REPLICATION_USE_MULTITHREADING.isAvailable()) {
                    // With numThreads set by the user
                    seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                    HiveReplicationWork importWork = getImportStep(seq, true, false, true);
                    Assert.assertTrue(importWork.args.numThreads != null);

                    // numThreads is kept whether or not the transfer step is present
                    HiveReplicationCommand mockCommand = (HiveReplicationCommand) Mockito.spy(command);
                    // isTransferStepPresent is stubbed both ways for the source's release;
                    // numThreads reaches the import step in each case.
                    Release cdhVersion = sourceHive.getServiceVersion();
                    Mockito.when(mockCommand.isTransferStepPresent(cdhVersion)).thenReturn(true);
                    seq = (SeqCmdWork) mockCommand.getSeqCmdWork(cmd, sourceHive, a);
                    importWork = getImportStep(seq, true, false, true);
                    Assert.assertTrue(importWork.args.numThreads != null);

                    Mockito.when(mockCommand.isTransferStepPresent(cdhVersion)).thenReturn(false);
                    seq = (SeqCmdWork) mockCommand.getSeqCmdWork(cmd, sourceHive, a);
                    importWork = getImportStep(seq, true, false, true);
                    Assert.assertTrue(importWork.args.numThreads != null);
                }

                // If FAIL_ON_INCR_EXPORT_FAILURE is set to true, the first step
                // no longer ignores failure.
                val1.put("FAIL_ON_INCR_EXPORT_FAILURE", "true");
                // val1 still holds USE_INCR_EXPORT_SUPPORT=true, so this writes both settings. The
                // incremental step then no longer ignores failure, while the conditional step
                // keeps its skip message.
                om.setConfig(em, HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE, val1, sourceHive1,
                        null, null, null, null);
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(true, false, true));
                Assert.assertFalse(seq.getSteps().get(0).ignoreFailure());
                exportStage = ((ConditionalCmdWork)seq.getSteps().get(1).getWork());
                Assert.assertEquals(HiveReplicationCommand.I18nKeys.EXPORT_STEP_SKIPPED.getKey(),
                        exportStage.getSkipMsgKey());

                // Turn off USE_TRANSFER_META_FILE_STEP.
                // seq work are: export, copy, import
                val1.clear();
                // val1 was cleared, so this replaces the env settings with only
                // USE_TRANSFER_META_FILE_STEP=false. Export, HDFS copy and import remain, with no
                // trigger, transfer or check step, although lastSuccessfulEventId is still 100 and
                // the stub still reports support.
                a.replicateData = true;
                a.overwrite = false;
                val1.put("USE_TRANSFER_META_FILE_STEP", "false");
                om.setConfig(em, HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE, val1, sourceHive1,
                        null, null, null, null);
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, a);
                verifyClasses(seq.getSteps(), Lists.<Class<?>>newArrayList(
                        HiveReplicationWork.class,
                        HiveHdfsReplicationWork.class,
                        HiveReplicationWork.class));

                // with cloud replication turned on, we expect a work to transfer
                // metadata - the HiveCloudXferMetaFileWork
                HiveCloudReplicationCmdArgs cloudArgs = createCloudArgs(null, "accountName1");
                // A destination account turns this into a backup to the cloud root path: export,
                // HDFS copy, then HiveCloudXferMetaFileWork. No import step runs on this side.
                cloudArgs.replicationOption = HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_AND_DATA;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, cloudArgs);
                verifyClasses(seq.getSteps(), Lists.<Class<?>>newArrayList(
                        HiveReplicationWork.class,
                        HiveHdfsReplicationWork.class,
                        HiveCloudXferMetaFileWork.class));

                // Metadata only: the HDFS copy goes, leaving export and cloud transfer.
                cloudArgs.replicationOption = HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, cloudArgs);
                verifyClasses(seq.getSteps(), Lists.<Class<?>>newArrayList(
                        HiveReplicationWork.class,
                        HiveCloudXferMetaFileWork.class));

                // for metadata transfer to cloud, it is an error for source service to be present
                cloudArgs.sourceService = "anyName";
                // A backup to the cloud must not name a source service. getSeqCmdWork is expected
                // to return null and record the failure on cmd rather than throw.
                try {
                    seq = (SeqCmdWork)command.getSeqCmdWork(cmd, sourceHive, cloudArgs);
                    Assert.assertNull(seq);
                    assertCommandFailedWithRuntimeException(cmd,
                            new IllegalArgumentException("Should not have source service."));
                }
                catch (IllegalArgumentException re) {
                    Assert.fail("Should not throw IllegalArgumentException");
                }

                // with cloud replication restoring from cloud, we expect 4 to 5 steps:
                // (1) a copy step from cloud to the export directory        - the HiveCloudXferMetaFileWork
                // (2) a work to import metadata to HMS                      - the HiveReplicationWork
                // (3) optional hdfs replication step (HiveHdfsReplicationWork) if data is replicated
                // (4) run an import command to import the table to Hive     - the HiveReplicationWork
                // (5) optionally, run an invalidate metadata command        - the InvalidateMetadataCmdWork
                HiveCloudReplicationCmdArgs cloudArgs2 = createCloudArgs("accountName1", null);
                // A source account makes this a restore. With replicateData true and
                // METADATA_AND_DATA on hive1, the four steps listed above are expected; the
                // invalidate step is absent because runInvalidateMetadata is false.
                cloudArgs2.replicationOption = HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_AND_DATA;
                cloudArgs2.runInvalidateMetadata = false;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive, cloudArgs2);
                verifyClasses(seq.getSteps(), Lists.<Class<?>>newArrayList(
                        HiveCloudXferMetaFileWork.class,
                        HiveReplicationWork.class,
                        HiveHdfsReplicationWork.class,
                        HiveReplicationWork.class));

                DbService sourceHive2 = em.findServiceByName("hive3");
                // On hive3, whose cluster has Impala, METADATA_ONLY with runInvalidateMetadata
                // gives: transfer, two HiveReplicationWork steps, and a final
                // InvalidateMetadataCmdWork.
                cloudArgs2.replicationOption = HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY;
                cloudArgs2.runInvalidateMetadata = true;
                seq = (SeqCmdWork) command.getSeqCmdWork(cmd, sourceHive2, cloudArgs2);
                verifyClasses(seq.getSteps(), Lists.<Class<?>>newArrayList(
                        HiveCloudXferMetaFileWork.class,
                        HiveReplicationWork.class,
                        HiveReplicationWork.class,
                        InvalidateMetadataCmdWork.class));


                // A second schedule on hive3 with invalidate metadata turned on
                DbService sourceHive3 = em.findServiceByName("hive3");
                // Fresh args from hive3, where no skip option was set. Expected: export, optional
                // transfer, check, HDFS copy, import, then invalidate metadata.
                HiveReplicationCmdArgs a2 = createArgs(sourceHive3, null);
                DbCommandSchedule sch2 = new DbCommandSchedule(
                        "HiveReplicationCommand",
                        JsonUtil2.valueAsString(a2), "schedule2", null, null, sourceHive3, null, null,
                        new Instant(), null, 1L, ScheduleRepeatIntervalUnit.DAY, true);
                em.persistCommandSchedule(sch2);
                // Just need an instance of DbCommand to call getSeqCmdWork.
                DbCommand cmd2 = CommandUtils.createCommand("HiveReplicationCommand");
                cmd2.setService(sourceHive3);
                em.persistCommand(cmd2);
                HiveReplicationCommand command2 = new HiveReplicationCommand(sdp);
                a2.runInvalidateMetadata = true;

                seq = (SeqCmdWork) command2.getSeqCmdWork(cmd2, sourceHive3, a2);
                verifyClasses(seq.getSteps(),
                        expectedHiveReplicationSteps(false, true, false,
                                true, true, false));
            }
        });
    }

    /**
     * Returns the HiveHdfsReplicationWork step of the sequence.
     */
    private HiveHdfsReplicationWork getHiveHdfsReplicationWork(SeqCmdWork seq,
            boolean skipHiveMetadataCheck) {
        // Base index 2 is the HDFS copy in export, check, HDFS, import. For example, with the
        // check skipped and the transfer feature on, 2 - 1 + 1 = 2.
        int index = getCorrectStep(skipHiveMetadataCheck, true, false, 2);
        return (HiveHdfsReplicationWork) ((CmdStep) seq.getSteps().get(index)).getWork();
    }

    /**
     * Returns the import HiveReplicationWork step of the sequence.
     */
    private HiveReplicationWork getImportStep(SeqCmdWork seq,
            boolean skipHiveMetadataCheck, boolean replicateData, boolean incremental) {
        // Base index 3 is the import step in export, check, HDFS, import; getCorrectStep applies
        // the shifts.
        int index = getCorrectStep(skipHiveMetadataCheck, replicateData, incremental, 3);
        return (HiveReplicationWork) ((CmdStep) seq.getSteps().get(index)).getWork();
    }


  /**
   * Overload for sequences without incremental steps.
   */
  private HiveReplicationWork getImportStep(
      SeqCmdWork seq, boolean skipHiveMetadataCheck, boolean replicateData) {
    return getImportStep(seq, skipHiveMetadataCheck, replicateData, false);
  }

  /**
   * Shifts a base index for optional steps that can come before it: +1 for the conditional step of
   * an incremental run, -1 if the check step is skipped, -1 if there is no HDFS copy, +1 whenever
   * REPLICATION_HIVE_XFER_META is available. It assumes the transfer step is present whenever the
   * feature is, so it fits only sequences built with transferHiveMetadata true. Example: (false,
   * true, true, 3) with the feature gives 3 + 1 + 1 = 5.
   */
  private int getCorrectStep(boolean skipHiveMetadataCheck, boolean replicateData,
      boolean incremental, int index) {
    if (incremental) {
      index++;
    }
    if (skipHiveMetadataCheck) {
      index--;
    }
    if (!replicateData) {
      index--;
    }
    if (ApiFeature.REPLICATION_HIVE_XFER_META.isAvailable()) {
      index++;
    }
    return index;
  }

  /**
   * Expected order: export; conditional if incremental; transfer if the feature is available and
   * asked for; check unless skipped; HDFS copy if replicating data; import; then invalidate
   * metadata and rename snapshots when asked. For example, (false, true, false, true, true, false)
   * with the feature gives six classes, ending in InvalidateMetadataCmdWork.
   */
  private ArrayList<Class<?>> expectedHiveReplicationSteps(boolean skipHiveMetadataCheck,
      boolean replicateData,
      boolean incremental,
      boolean transferHiveMetadata,
      boolean invalidateMetadata,
      boolean renameSnapshots) {
    ArrayList<Class<?>> hiveReplicationSteps = new ArrayList<>();
    hiveReplicationSteps.add(HiveReplicationWork.class);
    if (incremental) {
      hiveReplicationSteps.add(ConditionalCmdWork.class);
    }
    if (ApiFeature.REPLICATION_HIVE_XFER_META.isAvailable() && transferHiveMetadata) {
      hiveReplicationSteps.add(HiveXferMetaFileWork.class);
    }
    if (!skipHiveMetadataCheck) {
      hiveReplicationSteps.add(HiveReplicationWork.class);
    }
    if (replicateData) {
      hiveReplicationSteps.add(HiveHdfsReplicationWork.class);
    }
    hiveReplicationSteps.add(HiveReplicationWork.class);
    if (invalidateMetadata) {
      hiveReplicationSteps.add(InvalidateMetadataCmdWork.class);
    }
    if (renameSnapshots) {
      hiveReplicationSteps.add(RenameSnapshotsCmdWork.class);
    }
    return hiveReplicationSteps;
  }

  /**
   * The common case: transfer asked for, no invalidate step and no rename step.
   */
  private ArrayList<Class<?>> expectedHiveReplicationSteps(boolean skipHiveMetadataCheck,
      boolean replicateData,
      boolean incremental) {
    return expectedHiveReplicationSteps(skipHiveMetadataCheck, replicateData, incremental,
        true, false, false);
  }

  /**
   * PROPERTIES_TO_UPDATE from hive1's replication env safety valve becomes the import args' update
   * list. Unset or blank gives an empty list. INDICES,PARAMETERS,SKIPTHIS gives [INDICES,
   * PARAMETERS], keeping the order and dropping the name that is not accepted.
   */
  @Test
  public void testPropertiesToUpdate() throws IOException {
    evPub.getEvents().clear();
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        DbService hive1 = cmfEM.findServiceByName("hive1");
        HiveReplicationCmdArgs args = createArgs(hive1, null);
        // Without data replication the test expects no check step, even though nothing here sets
        // the skip option: export, optional transfer, import.
        args.replicateData = false;

        DbCommandSchedule sch = new DbCommandSchedule(
          "HiveReplicationCommand", JsonUtil2.valueAsString(args),
            "schedule1", null, null, hive1, null, null,
            Instant.now(), null, 1L, ScheduleRepeatIntervalUnit.DAY, true);
        cmfEM.persistCommandSchedule(sch);
        DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
        cmfEM.persistCommand(cmd);

        HiveReplicationCommand hiveReplicationCommand = new HiveReplicationCommand(sdp);
        SeqCmdWork seq = hiveReplicationCommand.getSeqCmdWork(cmd, hive1, args);
        verifyClasses(seq.getSteps(), expectedHiveReplicationSteps(true, false, false));
        // getCorrectStep(true, false, false, 3) = 1, or 2 with the transfer feature, which is the
        // import step.
        HiveReplicationWork hiveReplicationWork = getImportStep(seq, true, false);
        assertEquals(ImmutableList.of(), hiveReplicationWork.args.update);

        ImmutableList<String> emptyResultList = ImmutableList.of();
        Map<String, String> env = Maps.newHashMap();
        // Whitespace only, handled like an unset value.
        env.put("PROPERTIES_TO_UPDATE", "   ");
        om.setConfig(cmfEM, HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE,
          env, hive1, null, null, null, null);
        seq = hiveReplicationCommand.getSeqCmdWork(cmd, hive1, args);
        verifyClasses(seq.getSteps(), expectedHiveReplicationSteps(true, false, false));
        hiveReplicationWork = getImportStep(seq, true, false);
        assertEquals(emptyResultList, hiveReplicationWork.args.update);

        env = Maps.newHashMap();
        env.put("PROPERTIES_TO_UPDATE", "INDICES,PARAMETERS,SKIPTHIS");
        om.setConfig(cmfEM, HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE,
          env, hive1, null, null, null, null);
        seq = hiveReplicationCommand.getSeqCmdWork(cmd, hive1, args);
        verifyClasses(seq.getSteps(), expectedHiveReplicationSteps(true, false, false));
        hiveReplicationWork = getImportStep(seq, true, false);
        assertEquals(ImmutableList.of("INDICES", "PARAMETERS"), hiveReplicationWork.args.update);
      }
    });
  }

  /**
   * Log retrieval must still find a process after it has been detached from its command. The set
   * built afterwards must hold the same single process, matched by id, name and host.
   */
  @Test
  public void testExpiredProcess() throws IOException {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hive1 = cmfEM.findServiceByName("hive1");
        DbService hive2 = cmfEM.findServiceByName("hive2");
        HiveReplicationCmdArgs args = createArgs(hive1, null);

        DbCommandSchedule sch = new DbCommandSchedule(
          "HiveReplicationCommand", JsonUtil2.valueAsString(args),
            "schedule1", null, null, hive2, null, null,
            Instant.now(), null, 1L, ScheduleRepeatIntervalUnit.DAY, true);
        cmfEM.persistCommandSchedule(sch);

        DbCommand cmd = om.executeServiceCmd(cmfEM, hive1,
            "HiveReplicationCommand", args);
        cmd.setSchedule(sch);

        // The command is expected to start successfully without being run through; the flow is
        // then read back from it and run by hand.
        check(cmd, true, false);
        SeqFlowCmd seq = SeqFlowCmd.from(cmd);

        // Simulate an EXITED process.
        DbProcess process = findProcess(cmfEM, cmd);
        DbProcessHeartbeat hb = TestUtils.makeProcessHeartbeat(process, ProcessState.EXITED);
        process.setProcessHeartbeat(hb);

        // Run through the sequence to complete the command.
        seq.run(cmfEM, sdp);

        // Get the processes that should be returned in the response, and remove them from the
        // command. This simulates the EXITED process being swept from the database.
        Set<DbProcess> ps
                = ImmutableSet.copyOf(CommandUtils.buildProcessForLogRetrieval(cmfEM, cmd));

        // The set being iterated is the immutable copy taken above, so removing processes from the
        // command inside the loop cannot change it.
        assertFalse(ps.isEmpty());
        for (DbProcess p : ps) {
          cmd.removeProcess(p);
        }

        // Get the processes for the command *after* they are removed. The response for the
        // command should be there.
        Set<DbProcess> ps2
                = CommandUtils.buildProcessForLogRetrieval(cmfEM, cmd);

        // Make sure both match.
        assertEquals(1, ps.size());
        // Both sets have exactly one entry, so comparing the first element of each is enough.
        assertEquals(ps.size(), ps2.size());
        DbProcess built = ps2.iterator().next();
        assertEquals(process.getId(), built.getId());
        assertEquals(process.getName(), built.getName());
        assertEquals(process.getHost(), built.getHost());
      }
    });
  }

  /**
   * Starts real commands on hive1 and hive2 and inspects the process the first one creates: its
   * zipped configuration, its flags, the export file path and the table list.
   */
  @Test
  public void testCommandStart() throws IOException {
    evPub.getEvents().clear();

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        DbService hive1 = cmfEM.findServiceByName("hive1");
        DbService hive2 = cmfEM.findServiceByName("hive2");
        final HiveReplicationCmdArgs args = createArgs(hive1, null);

        DbCommandSchedule sch = new DbCommandSchedule(
            "HiveReplicationCommand", JsonUtil2.valueAsString(args),
            "schedule1", null, null, hive1, null, null,
            Instant.now(), null, 1L, ScheduleRepeatIntervalUnit.DAY, true);
        cmfEM.persistCommandSchedule(sch);

        DbCommand cmd = om.executeServiceCmd(cmfEM, hive1,
                                             "HiveReplicationCommand",
                                             args);
        cmd.setSchedule(sch);
        check(cmd, true /* command successful */, false /* run through cmd */);

        // verify that the correct process was created
        DbProcess process = findProcess(cmfEM, cmd);
        assertNotNull("process should have been created", process);

        // verify that the process has the CMF Client configuration for HDFS and Hive
        try {
          // The process configuration is a zip whose entry names include the configuration
          // directory, for example hadoop-conf/hdfs-site.xml.
          Map<String, String> configData = ZipUtil.unzip(
            process.getConfigurationDataCoercingNull());
          assertTrue("HDFS client configuration should be in configuration",
            configData.containsKey("hadoop-conf/hdfs-site.xml"));
          assertTrue("Hive client configuration should be in configuration",
            configData.containsKey("hive-conf/hive-site.xml"));
        } catch (IOException e) {
          throw new RuntimeException(e);
        }

        // verify that the -d option is turned on and the -b is turned off
        List<String> argsList = process.getArgumentsAsList();
        // This process carries -d and not -b.
        assertTrue(argsList.contains("-d"));
        assertFalse(argsList.contains("-b"));

        // verify that the value for the "-f" option that was returned in "args" is a file
        // under /foo
        String exportFile = getOptionValue(argsList, "-f");
        // With exportDir /foo, the export file is /foo/...-<command id>.json; the command id in
        // the name keeps files of different commands apart.
        assertTrue(exportFile.startsWith("/foo"));
        assertTrue("Incorrect export file: " + exportFile,
          exportFile.endsWith("-" + cmd.getId() + ".json"));

        // check the "tables to export" passed in "args"
        assertEquals("db1:table1", getOptionValue(argsList, "-t"));

        // verify that two commands cannot run at the same time
        cmd = om.executeServiceCmd(cmfEM, hive1,
                                   "HiveReplicationCommand",
                                   args);
        // The same tables on the same service while the first command is still active are refused
        // with ALREADY_RUNNING. The message names the conflicting table as Database: db1 Table:
        // table1, followed by the service's display name.
        check(cmd, false /* command not successful */, false /* run through cmd */);
        assertEquals(I18n.t(HiveReplicationCommand.I18nKeys.ALREADY_RUNNING,
                            "Database: db1 Table: table1",
                            hive1.getDisplayName()),
                     cmd.getResultMessage());

        // verify that a command to the second service succeeds
        cmd = om.executeServiceCmd(cmfEM, hive2,
                                   "HiveReplicationCommand",
                                   args);
        // Another service may run the same tables: this succeeds with no result message.
        check(cmd, true /* command successful */, false /* run through cmd */);
        assertEquals(null, cmd.getResultMessage());

        // change "args" and verify that the process is different after change
        final HiveReplicationCmdArgs args2 = createArgs(hive1, null);
        // With a different table and no exportDir, the export file moves to
        // /user/hdfs/.cm/hive-staging/...-<command id>/export.json, a per-command directory rather
        // than a per-command file name.
        args2.tables.clear();
        args2.tables.put("db2", Arrays.asList("table2"));
        args2.exportDir = null;
        DbCommand cmd2 = om.executeServiceCmd(cmfEM, hive1,
                                   "HiveReplicationCommand",
                                   args2);
        check(cmd2, true /* cmd successful */, false /* run through cmd */);

        // verify that the correct process was created
        process = findProcess(cmfEM, cmd2);
        assertNotNull("process should have been created", process);

        // verify that the value for the "-f" option was returned in "args" is a file
        // generated under /user/hdfs/.cm/hive-staging/, and not in /foo
        argsList = process.getArgumentsAsList();
        exportFile = getOptionValue(argsList, "-f");
        assertTrue("Incorrect export file: " + exportFile,
            exportFile.startsWith("/user/hdfs/.cm/hive-staging/"));
        assertTrue("Incorrect export file: " + exportFile,
            exportFile.endsWith("-" + cmd2.getId() + "/export.json"));
      }
    });

    // Events are counted over the whole transaction above; only the first two are checked for the
    // command name.
    assertEquals(5, evPub.getEvents().size());
    assertEquals("HiveReplicationCommand",
                 EventUtil.getCommand(evPub.getEvents().get(0)));
    assertEquals("HiveReplicationCommand",
                 EventUtil.getCommand(evPub.getEvents().get(1)));
  }

  private HiveRemoteExportWork createMockRemoteWork(DbService hive,
      HiveReplicationCmdArgs args,
      ExportTask mockTask) {
    // Source and target are the same service.
    return createMockRemoteWork(hive, hive, args, mockTask);
  }

  private HiveRemoteExportWork createMockRemoteWork(DbService srcHive,
      DbService tgtHive,
      HiveReplicationCmdArgs args,
      ExportTask mockTask) {
    // Spies a real remote export work for the target and stubs every call that would consult the
    // peer. These are the source release (taken from srcHive), submitting the export task (returns
    // the given task), the peer's API version (the minimum for RAISE_SNAPSHOT_DIFF_FAILURES) and
    // its manager version string. doReturn is used because when() on a spy would run the real
    // method while stubbing.
    HiveRemoteExportWork work = Mockito.spy(new HiveRemoteExportWork(tgtHive, args));
    Mockito.doReturn(srcHive.getServiceVersion()).when(work).getSourceCDHVersion(
            Matchers.<CmfEntityManager>any(),
            Matchers.<ServiceDataProvider>any(),
            Matchers.<HiveReplicationCmdArgs>any());
    Mockito.doReturn(mockTask).when(work).submitExportTask(
            Matchers.<String>any(),
            Matchers.<String>any(),
            Matchers.<String>any(),
            Matchers.anyString(),
            Matchers.anyString(),
            Matchers.<CmdArgs>any(),
            Matchers.<Long>any(),
            Matchers.<Boolean>any());
    Mockito.doReturn(ApiFeature.RAISE_SNAPSHOT_DIFF_FAILURES.getMinVersion())
            .when(work).getSourceCmApiVersion(Matchers.<CmfEntityManager>any(),
            Matchers.anyString());
    Mockito.doReturn("5.15.0-SNAPSHOT").when(work).getSourceCmVersion(
            Matchers.<CmfEntityManager>any(),
            Matchers.anyString());
    return work;
  }

  @Test
  public void testRemoteStart() throws Exception {
    // Runs only the remote export step and checks that the client configuration for Hive
    // and HDFS is added to the export args.

    final CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();

      DbService hive1 = cmfEM.findServiceByName("hive1");

      // peer pointing to an illegal address
      DbCmPeer peer = new DbCmPeer("peer1",
          "http://does_not_exist", "admin", "admin", CmPeerType.REPLICATION, true);
      // The peer's URL does not resolve; the stubs in createMockRemoteWork let doWork complete
      // without contacting it.
      cmfEM.persistCmPeer(peer);

      DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
      cmfEM.persistCommand(cmd);

      // A context with no command, whose getCommandId is stubbed to return the persisted command's
      // id.
      CmdWorkCtx ctx = spy(CmdWorkCtx.of(null, sdp, cmfEM));
      doReturn(cmd.getId()).when(ctx).getCommandId();
      HiveReplicationCmdArgs args = createArgs(hive1, "peer1");

      // Mock the export task so that the remote export succeeds without actually
      // running the export command.
      ExportTask mockTask = mock(ExportTask.class);
      doNothing().when(mockTask).run();

      HiveRemoteExportWork work = createMockRemoteWork(hive1, args, mockTask);
      // Runs only this step. doWork fills targetClientConfig with a zip of the target's client
      // configuration.
      work.doWork(ctx);

      // Test that the client configuration for Hive and HDFS is added to the export args.
      assertNotNull(((HiveReplicationCmdArgs) work.args).targetClientConfig);
      Map<String, String> clientConfig = ZipUtil.unzip(
              ((HiveReplicationCmdArgs) work.args).targetClientConfig);
      assertFalse(clientConfig.isEmpty());
      // the client configs should have been rebased under target-*
      for (Map.Entry<String, String> entry : clientConfig.entrySet()) {
        // Every entry must sit under target-conf/, for example
        // target-conf/hadoop-conf/core-site.xml.
        assertTrue("Client config was not rebased properly.",
            entry.getKey().startsWith("target-conf/"));
      }

    } finally {
      // Rolled back so the peer and the command do not stay in the database.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Builds a mocked HiveCmdWork of the given type whose result file holds {"key":"value"}. The
   * file comes from CommandStorage for a throwaway command with id 1 and is named after the type.
   */
  private HiveCmdWork mockHiveCmdWork(CmfEntityManager em, CommandStorage storage,
      HiveCmdWork.Type type) throws Exception {
    DbCommand cmd = CommandUtils.createCommand("foo");
    cmd.setId(1L);

    File data = storage.getTempFile(em, cmd, type.name());
    FileUtils.write(data, "{ \"key\" : \"value\" }");

    HiveCmdWork work = mock(HiveCmdWork.class);
    when(work.getHiveWorkType()).thenReturn(type);
    when(work.getResultFile()).thenReturn(data);
    return work;
  }

  /**
   * Runs the handlers that createCommandResult registered on the mocked entity manager,
   * post-commit first and then close, and then checks the result file. ArgumentCaptor.getValue
   * returns the last captured handler, so each call runs the handlers of the latest aggregation.
   * The file must hold exactly the given keys.
   */
  private void checkResult(CmfEntityManager em, DbCommand cmd, String ... keys)
      throws Exception {
    // Capture the event handlers and invoke them.
    ArgumentCaptor<CmfEMEventHandler> postCommitHandler =
        ArgumentCaptor.forClass(CmfEMEventHandler.class);
    ArgumentCaptor<CmfEMEventHandler> closeHandler =
        ArgumentCaptor.forClass(CmfEMEventHandler.class);
    verify(em, atLeastOnce()).addPostCommitHandler(postCommitHandler.capture());
    verify(em, atLeastOnce()).addCloseHandler(closeHandler.capture());
    postCommitHandler.getValue().handleCmfEmEvent(em);
    closeHandler.getValue().handleCmfEmEvent(em);

    // Check the result file has the entries we want.
    assertNotNull(cmd.getResultDataPath());
    File result = new File(cmd.getResultDataPath());
    assertTrue(result.isFile());

    // The result map's values are nested maps when several step results are combined by type, or
    // plain strings when a single result forms the whole file.
    Map resultMap = JsonUtil2.valueFromStream(HashMap.class,
        new FileInputStream(result));

    for (String key : keys) {
      assertTrue("Missing key: " + key, resultMap.containsKey(key));
      Object value = resultMap.remove(key);
      if (value instanceof Map) {
        assertEquals("value", ((Map)value).get("key"));
      } else {
        assertEquals("value", value);
      }
    }

    // There should be no other keys.
    assertTrue("Unexpected keys: " + resultMap, resultMap.isEmpty());
  }


  /**
   * Aggregation of step result files. A single export result becomes the whole result, so its own
   * key appears at the top. Several results are keyed by their type name, and a step without a
   * result file is left out.
   */
  @Test
  public void testResultAggregation() throws Exception {
    DbCommand cmd = CommandUtils.createCommand("foo");
    cmd.setId(1L);
    cmd.setActive(false);
    HiveReplicationCmdArgs args = createArgs(null, "c1", "hive1", "table1");
    cmd.setArguments(JsonUtil2.valueAsString(args));

    SeqFlowCmd flow = mock(SeqFlowCmd.class);
    SeqCmdWork flowWork = mock(SeqCmdWork.class);
    when(flow.getFlow()).thenReturn(flowWork);

    CmfEntityManager em = mock(CmfEntityManager.class);
    CommandStorage storage =
        AppContext.getBeanByClass(CommandStorage.class);
    HiveCmdWork export = mockHiveCmdWork(em, storage, HiveCmdWork.Type.EXPORT);
    HiveCmdWork distcp = mockHiveCmdWork(em, storage, HiveCmdWork.Type.DATA);
    HiveCmdWork imp = mockHiveCmdWork(em, storage, HiveCmdWork.Type.IMPORT);
    HiveReplicationCommand cmdHandler = new HiveReplicationCommand(sdp);

    when(flowWork.getSteps()).thenReturn(Arrays.asList(
        CmdStep.of(export)));

    // Aggregating the result a single exported json file and no process should
    // contains only that.
    cmdHandler.createCommandResult(storage, em, flow, cmd);
    // A lone export: the top-level key is the export file's own key.
    checkResult(em, cmd, "key");

    // A new export result file is written for the second aggregation.
    export = mockHiveCmdWork(em, storage, HiveCmdWork.Type.EXPORT);
    when(flowWork.getSteps()).thenReturn(Arrays.asList(
        CmdStep.of(export), CmdStep.of(imp)));

    // Aggregating the results of export and import.
    cmdHandler.createCommandResult(storage, em, flow, cmd);
    // Export and import: keyed EXPORT and IMPORT, each holding {"key":"value"}.
    checkResult(em, cmd, HiveCmdWork.Type.EXPORT.name(),
        HiveCmdWork.Type.IMPORT.name());

    // Clears the recorded result path before the third aggregation.
    cmd.setResultDataPath(null);
    // An import without a result file is left out of the aggregation.
    Mockito.when(imp.getResultFile()).thenReturn(null);
    when(flowWork.getSteps()).thenReturn(Arrays.asList(
        CmdStep.of(export), CmdStep.of(distcp), CmdStep.of(imp)));
    cmdHandler.createCommandResult(storage, em, flow, cmd);
    // The import now has no result file, so only EXPORT and DATA are expected.
    checkResult(em, cmd, HiveCmdWork.Type.EXPORT.name(),
        HiveCmdWork.Type.DATA.name());
  }

  /**
   * With the metastore not bypassed, the command is available, but a run is refused until at least
   * one HIVEMETASTORE role is running; either of the two is enough.
   */
  @Test
  public void testCommandAvailability() {
    // The metastore server is not bypassed, but no metastore role exists yet.
    TestUtils.interpretCli(sdp, Arrays.asList(
        "createconfig hive_bypass_metastore_server false hive1"
    ));

    // No metastore role exists yet: the command is available but the run does not succeed.
    verifyCommandAvailability("hive1", true, false);

    TestUtils.interpretCli(sdp, Arrays.asList(
        "createhost ms-host-1 ms-host-1 10.10.10.10 /default",
        "createhost ms-host-2 ms-host-2 10.10.10.10 /default",
        "createrole ms-1 hive1 ms-host-1 HIVEMETASTORE",
        "createrole ms-2 hive1 ms-host-2 HIVEMETASTORE"
        ));

    // Two stopped metastores: still refused.
    verifyCommandAvailability("hive1", true, false);

    setRoleState("ms-1", RoleState.RUNNING);

    verifyCommandAvailability("hive1", true, true);

    setRoleState("ms-1", RoleState.STOPPED);
    setRoleState("ms-2", RoleState.RUNNING);

    verifyCommandAvailability("hive1", true, true);

    setRoleState("ms-2", RoleState.STOPPED);
    setRoleState("ms-1", RoleState.RUNNING);
    setRoleState("ms-2", RoleState.RUNNING);

    verifyCommandAvailability("hive1", true, true);
  }

  /**
   * hive2 is the source and the command runs on hive1. The HDFS step's args must point at the
   * source's HDFS, cdh4-2 and hdfs2, and take their paths from the export summary.
   */
  @Test
  public void testHdfsReplication() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService hive1 = cmfEM.findServiceByName("hive1");
      DbService hive2 = cmfEM.findServiceByName("hive2");
      HiveReplicationCmdArgs args = createArgs(hive2, null);
      args.replicateData = true;
      args.hdfsArguments = new DistCpCommand.DistCpCommandArgs();
      args.hdfsArguments.destinationPath = "/target";
      args.hdfsArguments.mapreduceServiceName = "mr1";

      DbCommand cmd = om.executeServiceCmd(cmfEM, hive1,
          "HiveReplicationCommand", args);

      check(cmd, true, false);
      SeqFlowCmd seq = SeqFlowCmd.from(cmd);
      // Same count as export, optional transfer, check, HDFS copy, import.
      assertEquals(
          expectedHiveReplicationSteps(false, true, false).size(),
          seq.getFlow().getSteps().size());
      // A mocked context: command id, data provider and entity manager are real answers, and other
      // calls return Mockito defaults.
      CmdWorkCtx ctx = mock(CmdWorkCtx.class);
      when(ctx.getCommandId()).thenReturn(cmd.getId());
      when(ctx.getServiceDataProvider()).thenReturn(sdp);
      when(ctx.getCmfEM()).thenReturn(cmfEM);
      // Any HDFS command the step starts comes back as a mock with id 500 and the distcp FAILED
      // message key.
      DbCommand distcpCommand = mock(DbCommand.class);
      when(distcpCommand.getId()).thenReturn(500L);
      when(ctx.execSvcCmd(any(DbService.class), anyString(), any(SvcCmdArgs.class))).thenReturn(distcpCommand);
      when(distcpCommand.getResultMessage()).thenReturn(DistCpCommand.I18nKeys.FAILED.getKey());

      HiveHdfsReplicationWork hdfsWork =
          getHiveHdfsReplicationWork(seq.getFlow(), false);
      assertNotNull(hdfsWork.args);
      assertEquals("cdh4-2", hdfsWork.args.sourceCluster);
      assertEquals("hdfs2", hdfsWork.args.sourceService);

      // Stub the export summary read by the work.
      hdfsWork = Mockito.spy(hdfsWork);

      // Stubbed export summary. Its two dataPaths become the step's sourcePaths, and rebase is
      // switched on.
      Map exportSummary = ImmutableMap.builder()
          .put("dataPaths", Arrays.asList("/source1", "/source2"))
          .put("tables", ImmutableMap.builder()
              .put("db1", Arrays.asList("table1"))
              .build())
          .build();
      Mockito.doReturn(exportSummary).when(hdfsWork)
          .getExportSummary(any(CmdWorkCtx.class));
      // Runs the HDFS step alone against the mocked context.
      hdfsWork.doWork(ctx);
      assertTrue(hdfsWork.args.rebase);
      assertEquals(Arrays.asList("/source1", "/source2"), hdfsWork.args.sourcePaths);
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testHiveXferCloudMetafileReplicationWork() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService hive1 = cmfEM.findServiceByName("hive1");
      HiveCloudReplicationCmdArgs args = createCloudArgs(null,
          "accountName1");
      args.replicateData = true;
      args.hdfsArguments = new DistCpCommand.DistCpCommandArgs();
      args.hdfsArguments.destinationPath = "/target";
      args.hdfsArguments.mapreduceServiceName = "mr1";
      args.replicationOption = HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_AND_DATA;

      DbCommand cmd = om.executeServiceCmd(cmfEM, hive1,
          "HiveReplicationCommand", args);

      check(cmd, true, false);
      SeqFlowCmd seq = SeqFlowCmd.from(cmd);
      // Three steps; the HDFS copy is present because replicateData is true.
      assertEquals (3L,
          seq.getFlow().getSteps().size());
      CmdWorkCtx ctx = mock(CmdWorkCtx.class);
      when(ctx.getCommandId()).thenReturn(cmd.getId());
      when(ctx.getServiceDataProvider()).thenReturn(sdp);
      when(ctx.getCmfEM()).thenReturn(cmfEM);

      HiveCloudXferMetaFileWork hiveXferMetaFileWork =
          (HiveCloudXferMetaFileWork)seq.getFlow().getSteps().get(2).getWork();
      assertNotNull(hiveXferMetaFileWork.args);
      // Paths are copied as they are, without rebasing.
      assertFalse(hiveXferMetaFileWork.args.rebase);
      assertEquals(1L, hiveXferMetaFileWork.args.sourcePaths.size());
      assertEquals("/foo/export.json", hiveXferMetaFileWork.args.sourcePaths.get(0));

      assertEquals(1L, hiveXferMetaFileWork.exportMetaFile.size());
      assertEquals("/foo/.export.json.meta", hiveXferMetaFileWork.exportMetaFile.keySet().iterator().next());
      assertEquals("s3a://my-bucket/path/.export.json.meta", hiveXferMetaFileWork.exportMetaFile.values().iterator().next());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * With exportDir null the export file is placed in a staging path. The transfer step copies it
   * from the source's HDFS, cdh4-2 and hdfs2, to the same path on the target, so its single source
   * path starts with the destination path.
   */
  @Test
  public void testHdfsXferMetafileStep() {
    // The test is not meaningful if this feature isn't supported.
    if (!ApiFeature.REPLICATION_HIVE_XFER_META.isAvailable()) {
      return;
    }

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService hive1 = cmfEM.findServiceByName("hive1");
      DbService hive2 = cmfEM.findServiceByName("hive2");
      HiveReplicationCmdArgs args = createArgs(hive2, null);
      args.replicateData = true;
      args.exportDir = null;
      args.hdfsArguments = new DistCpCommand.DistCpCommandArgs();
      args.hdfsArguments.mapreduceServiceName = "mr1";

      DbCommand cmd = om.executeServiceCmd(cmfEM, hive1,
          "HiveReplicationCommand", args);

      check(cmd, true, false);
      SeqFlowCmd seq = SeqFlowCmd.from(cmd);
      // Five steps: export, transfer, check, HDFS copy, import.
      assertEquals (5L,
          seq.getFlow().getSteps().size());
      CmdWorkCtx ctx = mock(CmdWorkCtx.class);
      when(ctx.getCommandId()).thenReturn(cmd.getId());
      when(ctx.getServiceDataProvider()).thenReturn(sdp);
      when(ctx.getCmfEM()).thenReturn(cmfEM);

      HiveXferMetaFileWork hdfsWork =
          (HiveXferMetaFileWork)seq.getFlow().getSteps().get(1).getWork();
      DistCpCommand.DistCpCommandArgs distcpArgs = hdfsWork.args;
      assertNotNull(distcpArgs);
      assertEquals("cdh4-2", distcpArgs.sourceCluster);
      assertEquals("hdfs2", distcpArgs.sourceService);
      assertEquals(1L, distcpArgs.sourcePaths.size());
      assertTrue(distcpArgs.sourcePaths.get(0).endsWith("export.json"));
      assertTrue(distcpArgs.sourcePaths.get(0).startsWith(distcpArgs.destinationPath));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * checkExportData returns null when the summary has something to import (tables, functions or
   * hiveFunctions). For an empty summary it returns a SUCCESS output with NO_EXPORTED_DATA.
   */
  @Test
  public void testDataCheck() throws Exception {
    CmdWorkCtx ctx = mock(CmdWorkCtx.class);
    try {
      // Getting an exception since no data bag with the export file entry.
      HiveReplicationCommand.getExportSummary(ctx);
      fail("Should have thrown exception.");
    } catch(IllegalStateException e) {
      // Expected
    }

    // A real temporary file whose path is put in the bag under export-final-result, where
    // getExportSummary looks for it; it is deleted in finally.
    File data = File.createTempFile("datacheck", ".json");
    Mockito.when(ctx.getFromBag("export-final-result")).thenReturn(data.getAbsolutePath());
    try {
      // Empty file
      FileUtils.write(data, "{ }");
      // An empty object has nothing to import: SUCCESS with the NO_EXPORTED_DATA message.
      WorkOutput output = HiveReplicationCommand.checkExportData(HiveReplicationCommand.getExportSummary(ctx));
      assertNotNull(output);
      assertEquals(HiveReplicationCommand.I18nKeys.NO_EXPORTED_DATA.getKey(), output.getMessage().messageId);
      assertEquals(WorkOutputType.SUCCESS, output.getType());

      // Good file
      FileUtils.write(data, "{ \"tables\" : { \"db1\" : [ \"table1\", \"table2\" ] } }");
      // One database with two tables: null, meaning nothing to report.
      output = HiveReplicationCommand.checkExportData(HiveReplicationCommand.getExportSummary(ctx));
      assertNull(output);

      // Seeing functions are read correctly.
      FileUtils.write(data, "{\n" +
          "        \"export\" : true,\n" +
          "          \"dryRun\" : false,\n" +
          "          \"exportToHdfs\" : true,\n" +
          "          \"exportFile\" : \"/user/hdfs/.cm/hive/2016-04-07-06-34-08-479/export.json\",\n" +
          "          \"tables\" : null,\n" +
          "          \"dataPaths\" : [ ],\n" +
          "          \"functions\" : { \"default\" : [ \"my_lower\"] },\n" +
          "          \"hiveFunctions\" : null,\n" +
          "          \"errors\" : [ ]\n" +
          "      }\n" +
          "      ");
      // Only functions set and tables null: still null.
      output = HiveReplicationCommand.checkExportData(HiveReplicationCommand.getExportSummary(ctx));
      assertNull(output);

      FileUtils.write(data, "{\n" +
          "        \"export\" : true,\n" +
          "          \"dryRun\" : false,\n" +
          "          \"exportToHdfs\" : true,\n" +
          "          \"exportFile\" : \"/user/hdfs/.cm/hive/2016-04-07-06-34-08-479/export.json\",\n" +
          "          \"tables\" : null,\n" +
          "          \"dataPaths\" : [ ],\n" +
          "          \"functions\" : null,\n" +
          "          \"hiveFunctions\" : { \"default\" : [ \"my_lower\" ] },\n" +
          "          \"errors\" : [ ]\n" +
          "      }\n" +
          "      ");
      // Only hiveFunctions set: still null.
      output = HiveReplicationCommand.checkExportData(HiveReplicationCommand.getExportSummary(ctx));
      assertNull(output);

      FileUtils.write(data, "{\n" +
          "        \"export\" : true,\n" +
          "          \"dryRun\" : false,\n" +
          "          \"exportToHdfs\" : true,\n" +
          "          \"exportFile\" : \"/user/hdfs/.cm/hive/2016-04-07-06-34-08-479/export.json\",\n" +
          "          \"tables\" : null,\n" +
          "          \"dataPaths\" : [ ],\n" +
          "          \"functions\" : { \"default\" : [ \"my_lower\"] },\n" +
          "          \"hiveFunctions\" : { \"default\" : [ \"my_lower\" ] },\n" +
          "          \"errors\" : [ ]\n" +
          "      }\n" +
          "      ");
      // Both function maps set: null.
      output = HiveReplicationCommand.checkExportData(HiveReplicationCommand.getExportSummary(ctx));
      assertNull(output);

    } finally {
      data.delete();
    }
  }

  /**
   * With the bypass turned off the command needs a running metastore. No metastore, or a stopped
   * one, gives NO_METASTORE with the service and cluster names; once the role starts, the command
   * succeeds.
   */
  @Test
  public void testMetastoreState() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService hive = em.findServiceByName("hive1");
        HiveReplicationCmdArgs args = createArgs(hive, null);

        // Explicitly disable the metastore bypass.
        om.beginConfigWork(em, "Hive test.");
        om.setConfig(em, (ParamSpec) HiveParams.HIVE_BYPASS_METASTORE_SERVER, false,
            hive, null, null, null, null);
        DbCommand cmd = om.executeServiceCmd(em, hive,
            "HiveReplicationCommand", args);
        check(cmd, false, false);
        assertEquals(
            I18n.t(HiveReplicationCommand.I18nKeys.NO_METASTORE,
                hive.getName(), hive.getCluster().getName()),
            cmd.getResultMessage());

        // The new role is not running yet, as the second refusal shows.
        DbRole metastore = DbTestUtils.createRole("hive-metastore",
            em.findHostByHostId("foo"),
            HiveServiceHandler.RoleNames.HIVEMETASTORE.name(),
            hive);
        cmd = om.executeServiceCmd(em, hive, "HiveReplicationCommand", args);
        check(cmd, false, false);
        assertEquals(
            I18n.t(HiveReplicationCommand.I18nKeys.NO_METASTORE,
                hive.getName(), hive.getCluster().getName()),
            cmd.getResultMessage());

        TestUtils.startRole(em, metastore.getName());
        cmd = om.executeServiceCmd(em, hive, "HiveReplicationCommand", args);
        // The metastore is there and functional we are good.
        check(cmd, true, false);
      }
    });
  }

  /**
   * Tests that we are correctly detecting conflicts between two commands.
   */
  @Test
  public void testConflictChecker() {
    // checkForConflict(newArgs, activeArgs, service). A name and a regex that matches it conflict,
    // and so do a name and a list containing it; different databases do not. The message has two
    // args: the matching table from the second argument as Database: db Table: table, and the
    // service name. For example, table1 against table.* names table.*, and the reverse names
    // table1.
    HiveReplicationCommand handler = new HiveReplicationCommand(sdp);
    Assert.assertEquals(handler.getAuthority(), "ROLE_USER");

    DbService service = new DbService("H1", "Hive");
    HiveReplicationCmdArgs args1 = new HiveReplicationCmdArgs();
    HiveReplicationCmdArgs args2 = new HiveReplicationCmdArgs();

    // Testing name vs regex
    args1.tables = ImmutableMap.of("db1", Arrays.asList("table1"));
    args2.tables = ImmutableMap.of("db1", Arrays.asList("table.*"));
    MessageWithArgs message = handler.checkForConflict(args1, args2, service);
    Assert.assertTrue("new: name, active: regex: conflict not detected", message != null);
    Assert.assertTrue(message.args.length == 2);
    Assert.assertTrue("Database: db1 Table: table.*".equals(message.args[0]));
    Assert.assertTrue("H1".equals(message.args[1]));
    // Reverse order.
    message = handler.checkForConflict(args2, args1, service);
    Assert.assertTrue("new: regex, active: name: conflict not detected", message != null);
    Assert.assertTrue(message.args.length == 2);
    Assert.assertTrue("Database: db1 Table: table1".equals(message.args[0]));


    // testing different database
    args2.tables = ImmutableMap.of("db2", Arrays.asList("table1"));
    // The same table name in db2: no conflict in either order.
    message = handler.checkForConflict(args1, args2, service);
    Assert.assertTrue("new: db1, active: db2: conflict detected", message == null);
    // Reverse order.
    message = handler.checkForConflict(args2, args1, service);
    Assert.assertTrue("new: db2, active: db1: conflict detected", message == null);

    // Testing name vs list.
    args2.tables = ImmutableMap.of("db1", Arrays.asList("table0", "table1", "table2"));
    // A list containing table1 names only table1, from either side, not the whole list.
    message = handler.checkForConflict(args1, args2, service);
    Assert.assertTrue("new: name, active: list: conflict not detected", message != null);
    Assert.assertTrue(message.args.length == 2);
    Assert.assertTrue("Database: db1 Table: table1".equals(message.args[0]));
    // Reverse order.
    message = handler.checkForConflict(args2, args1, service);
    Assert.assertTrue("new: list, active: name: conflict not detected", message != null);
    Assert.assertTrue(message.args.length == 2);
    Assert.assertTrue("Database: db1 Table: table1".equals(message.args[0]));
  }

  @Test
  public void testI18nKeys() {
    // Checks every key of HiveReplicationCommand.I18nKeys through I18nKeyTestHelper.
    I18nKeyTestHelper.test(HiveReplicationCommand.I18nKeys.values());
  }

  /**
   * Find the process associated with a specific command.
   *
   * @param em entity manager
   * @param cmd command
   * @return the DbProcess for the command. Null if no process exists for the
   *         given cmd.
   */
  private DbProcess findProcess(CmfEntityManager em, DbCommand cmd) {
    // This searches for the given command amongst all the available processes
    // and returns the first that matches the command.
    for (DbProcess process : em.getProcessDao().findAll()) {
      // Matches by DbCommand.equals and returns the first match in findAll order; if a command
      // owns several processes, which one comes back depends on that order.
      if (cmd.equals(process.getCommand())) {
        return process;
      }
    }
    // No process found for the given command.
    return null;
  }


  // ---------------------------------------------------------------------------
  // Hive replication tests
  // ---------------------------------------------------------------------------

  private void setRoleState(final String roleName, final RoleState state) {
    // Runs in its own transaction so the state is committed before verifyCommandAvailability opens
    // its transaction.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        em.findRoleByName(roleName).setConfiguredStatusEnum(state);
      }
    });
  }

  private void verifyCommandAvailability(final String hiveServiceName,
      final boolean shouldBeAvailable, final boolean shouldBeActive) {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Checks isAvailable on the service's registered command, then runs it; shouldBeActive is
        // passed to check as the success flag.
        final DbService hive = em.findServiceByName(hiveServiceName);

        final HiveReplicationCmdArgs args = createArgs(hive, null);
        Assert.assertEquals(shouldBeAvailable,
            sdp.getServiceHandlerRegistry().get(hive).getServiceCommand("HiveReplicationCommand")
                .isAvailable(hive));

        DbCommand cmd = om.executeServiceCmd(em, hive, "HiveReplicationCommand", args);
        check(cmd, shouldBeActive, false);
      }
    });
  }

  private String getOptionValue(List<String> argsList, String option) {
    // Returns the token after an option. Integer.valueOf caches -128 to 127, so when idx is -1
    // both boxes are the same object and assertNotSame fails for a missing option.
    int idx = argsList.indexOf(option);
    Assert.assertNotSame(Integer.valueOf(-1), Integer.valueOf(idx));
    Assert.assertTrue(argsList.size() > idx);
    return argsList.get(idx + 1);
  }

  /**
   * -m carries the catalog server as host:port, here foo3 with the catalog_service_port 26005 set
   * on cs3. Only hive3 to hive3 gets it: hive4's cluster has no Impala service, and hive5's
   * cluster is at 5.1.
   */
  @Test
  public void testImpalaReplicationCDHVersions() throws IOException {
    // -m enabled for hive3 -> hive3
    List<String> argsList = runReplicationAndGetProcArgs("hive3", "hive3");
    Assert.assertEquals("foo3:26005",
        getOptionValue(argsList, "-m"));

    argsList = runReplicationAndGetProcArgs("hive3", "hive4");
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    argsList = runReplicationAndGetProcArgs("hive4", "hive3");
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    argsList = runReplicationAndGetProcArgs("hive4", "hive4");
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    argsList = runReplicationAndGetProcArgs("hive5", "hive3");
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    argsList = runReplicationAndGetProcArgs("hive3", "hive5");
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    argsList = runReplicationAndGetProcArgs("hive5", "hive5");
    Assert.assertEquals(-1, argsList.indexOf("-m"));
  }

  @Test
  public void testImpalaReplicationOption() throws IOException {
    // replicateImpalaMetadataUserOption null or true gives -m for hive3 to hive3. The value false,
    // a hive4 source or a hive10 target gives none. The same args object is reused because
    // runReplicationAndGetProc overwrites its source fields on each call.
    HiveReplicationCmdArgs args = createArgsWithNoSrc();

    args.replicateImpalaMetadataUserOption = null;
    List<String> argsList = runReplicationAndGetProcArgs("hive3", "hive3", args);
    Assert.assertEquals("foo3:26005",
        getOptionValue(argsList, "-m"));

    args.replicateImpalaMetadataUserOption = true;
    argsList = runReplicationAndGetProcArgs("hive3", "hive3", args);
    Assert.assertEquals("foo3:26005",
        getOptionValue(argsList, "-m"));

    args.replicateImpalaMetadataUserOption = true;
    argsList = runReplicationAndGetProcArgs("hive4", "hive3", args);
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    args.replicateImpalaMetadataUserOption = false;
    argsList = runReplicationAndGetProcArgs("hive3", "hive3", args);
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    args.replicateImpalaMetadataUserOption = true;
    argsList = runReplicationAndGetProcArgs("hive3", "hive10", args);
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    // cloud source
    args.replicateImpalaMetadataUserOption = null;
    // Cloud backup args with no source service. hive3 as target still gets -m with its own catalog
    // server; hive4 gets none.
    HiveReplicationCmdArgs cloudArgs = createCloudArgs(null, "ac2");
    argsList = runReplicationAndGetProcArgs(null, "hive3", cloudArgs);
    Assert.assertEquals("foo3:26005",
        getOptionValue(argsList, "-m"));
    argsList = runReplicationAndGetProcArgs(null, "hive4", cloudArgs);
    Assert.assertEquals(-1, argsList.indexOf("-m"));
  }

  /**
   * With no HDFS arguments and replicateData false, the test still expects the full sequence with
   * an HDFS step. That step's args name mr3, the MapReduce service init links to hive3.
   */
  @Test
  public void testImpalaReplicationNoHdfsArgs() throws IOException {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hive = cmfEM.findServiceByName("hive3");
        HiveReplicationCmdArgs args = createArgs(hive, null);
        args.replicateData = false;
        args.hdfsArguments = null;
        DbCommand cmd = om.executeServiceCmd(cmfEM, hive, "HiveReplicationCommand", args);
        check(cmd, true, false);

        SeqFlowCmd seq = SeqFlowCmd.from(cmd);
        Assert.assertEquals(expectedHiveReplicationSteps(false, true, false).size(),
            seq.getFlow().getSteps().size());

        HiveHdfsReplicationWork hdfsWork = getHiveHdfsReplicationWork(seq.getFlow(), false);
        Assert.assertNotNull(hdfsWork.args);
        Assert.assertEquals("mr3", hdfsWork.args.mapreduceServiceName);
      }
    });

  }

  /**
   * In export-only runs -m follows the source. hive3 as source gives foo3:26005 even with hive5 as
   * target; hive5 as source gives none.
   */
  @Test
  public void testImpalaReplicationExportOnly() {
    // exportOnly with replicateImpalaMetadata will include -m
    List<String> argsList = runImpalaExportOnlyAndGetProcArgs("hive3", "hive3");
    Assert.assertEquals("foo3:26005", getOptionValue(argsList, "-m"));

    argsList = runImpalaExportOnlyAndGetProcArgs("hive3", "hive5");
    Assert.assertEquals("foo3:26005", getOptionValue(argsList, "-m"));

    argsList = runImpalaExportOnlyAndGetProcArgs("hive5", "hive3");
    Assert.assertEquals(-1, argsList.indexOf("-m"));

    argsList = runImpalaExportOnlyAndGetProcArgs("hive5", "hive5");
    Assert.assertEquals(-1, argsList.indexOf("-m"));
  }

  /**
   * The command runs on the target service with args naming the source. The process arguments are
   * copied into a list that outlives the transaction.
   */
  private List<String> runImpalaExportOnlyAndGetProcArgs(final String srcService, final String tgtService) {
    final List<String> argsList = Lists.newArrayList();
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService src = cmfEM.findServiceByName(srcService);
        DbService tgt = cmfEM.findServiceByName(tgtService);
        HiveReplicationCmdArgs args = createArgs(src, null);
        args.localExportOnly = true;
        args.replicateImpalaMetadata = true;
        DbCommand cmd = om.executeServiceCmd(cmfEM, tgt, "HiveReplicationCommand", args);
        check(cmd, true, false);

        DbProcess process = findProcess(cmfEM, cmd);
        Assert.assertNotNull("process should have been created", process);
        argsList.addAll(process.getArgumentsAsList());
      }
    });
    return argsList;
  }


  /**
   * Each call gets fresh args with no source set.
   */
  private List<String> runReplicationAndGetProcArgs(String srcService, String tgtService) {
    return runReplicationAndGetProcArgs(srcService, tgtService, createArgsWithNoSrc());
  }

  private List<String> runReplicationAndGetProcArgs(final String srcService,
      final String tgtService, final HiveReplicationCmdArgs args) {
    // The anonymous body cannot assign to a local, so results are passed out through a final list.
    final List<String> argsList = Lists.newArrayList();
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbProcess process = runReplicationAndGetProc(cmfEM, srcService, tgtService, args);
        argsList.addAll(process.getArgumentsAsList());
      }
    });
    return argsList;
  }

  private Map<String, String> runReplicationAndGetConfig(final String srcService,
      final String tgtService) {
    final Map<String, String> configs = Maps.newHashMap();
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbProcess process = runReplicationAndGetProc(cmfEM, srcService, tgtService,
            createArgsWithNoSrc());
        try {
          configs.putAll(ZipUtil.unzip(process.getConfigurationDataCoercingNull()));
        } catch (IOException e) {
          throw  new RuntimeException(e);
        }
      }
    });
    return configs;
  }

  /**
   * When a source name is given, fills the args' source cluster and service from that service,
   * then runs on the target and returns the process found for the command.
   */
  private DbProcess runReplicationAndGetProc(CmfEntityManager cmfEM, String srcService,
      String tgtService, HiveReplicationCmdArgs args) {
    DbService src = cmfEM.findServiceByName(srcService);
    DbService tgt = cmfEM.findServiceByName(tgtService);
    if (srcService !=  null) {
      args.sourceCluster = src.getCluster().getName();
      args.sourceService = src.getName();
    }
    DbCommand cmd = om.executeServiceCmd(cmfEM, tgt, "HiveReplicationCommand", args);
    check(cmd, true, false);

    DbProcess process = findProcess(cmfEM, cmd);
    Assert.assertNotNull("process should have been created", process);
    return process;
  }

  private Map<String, String> runRemoteExportAndGetTgtConf(final String srcService, final String tgtService) {
    final Map<String, String> configs = Maps.newHashMap();
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService src = cmfEM.findServiceByName(srcService);
        DbService tgt = cmfEM.findServiceByName(tgtService);
        DbCmPeer peer = new DbCmPeer("peer1", "http://does_not_exist", "admin", "admin",
            CmPeerType.REPLICATION, true);
        cmfEM.persistCmPeer(peer);
        DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
        cmfEM.persistCommand(cmd);
        HiveRemoteExportWork work =
            createMockRemoteWork(src, tgt, createArgs(src, "peer1"),
                Mockito.mock(RemoteCmdWork.ExportTask.class));
        work.doWork(CmdWorkCtx.of(cmd, sdp, cmfEM));
        Assert.assertNotNull(work.args.targetClientConfig);
        try {
          configs.putAll(ZipUtil.unzip(work.args.targetClientConfig));
        } catch (IOException e) {
          throw  new RuntimeException(e);
        }
      }
    });
    return configs;
  }

  private void checkTgtHdfsDefaultFs(Map<String, String> configs, String expectedScheme) 
      throws URISyntaxException {
    final String tgtConfFile = "target-conf/hadoop-conf/core-site.xml";
    final String defaultFsKey = "fs.defaultFS";
    Assert.assertTrue(configs.containsKey(tgtConfFile));
    String defaultFsValue = new HadoopConfiguration(configs.get(tgtConfFile)).getString(defaultFsKey);
    Assert.assertEquals(expectedScheme, new URI(defaultFsValue).getScheme());
  }

  /**
   * Safety valves set on hive1, mr1 and hdfs1 must reach the process configuration, and the
   * process must be placed on host foo.
   */
  @Test
  public void testReplicationSafetyValve() throws IOException {
    evPub.getEvents().clear();

    // Push config safety valves for hdfs, hive and mr
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig " + "hive_service_replication_config_safety_valve " +
            "<property><name>XXX</name><value>YYY</value></property> hive1",
        "createconfig " + "mapreduce_service_replication_config_safety_valve " +
            "<property><name>AAA</name><value>BBB</value></property> mr1",
        "createconfig " + "hive_replication_env_safety_valve HOST_WHITELIST=foo hive1",
        "createconfig " + "hive_replication_env_safety_valve HIVE_REPL_STATS_ENGINE=hive hive1",
        "createconfig " + "hdfs_replication_haoop_env_sh_safety_valve SSS=TTT hdfs1"
    ));

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hive1 = cmfEM.findServiceByName("hive1");
        try {
          // getEnvSafetyValve parses hive1's replication env setting; HIVE_REPL_STATS_ENGINE=hive
          // was the last value written to it.
          Map<String, String> envSafetyValve = HiveReplicationCommand.getEnvSafetyValve(hive1);
          String engine = envSafetyValve != null ? envSafetyValve.get("HIVE_REPL_STATS_ENGINE") : null;
          Assert.assertEquals(engine, "hive");
        } catch (ParamParseException e) {
          throw new RuntimeException(e);
        }

        // Both hosts of the first cluster get a fresh heartbeat.
        DbHostHeartbeat hb = new DbHostHeartbeat();
        hb.setLastSeen(Instant.now());
        DbHost bar = cmfEM.findHostByHostId("bar");
        bar.setHeartbeat(hb);
        DbHost foo = cmfEM.findHostByHostId("foo");
        foo.setHeartbeat(hb);

        HiveReplicationCmdArgs args = createArgs(hive1, null);
        DistCpCommand.DistCpCommandArgs distCpCommandArgs = new DistCpCommand.DistCpCommandArgs();
        distCpCommandArgs.mapreduceServiceName = "mr1";
        distCpCommandArgs.sourcePaths = Lists.newArrayList("/src");
        distCpCommandArgs.destinationPath = "/dest";
        args.hdfsArguments = distCpCommandArgs;
        DbCommandSchedule sch =
            new DbCommandSchedule("HiveReplicationCommand", JsonUtil2.valueAsString(args),
                "schedule1", null, null, hive1, null, null, Instant.now(),
                null, 1L, ScheduleRepeatIntervalUnit.DAY, true);
        cmfEM.persistCommandSchedule(sch);
        DbCommand cmd = om.executeServiceCmd(cmfEM, hive1, "HiveReplicationCommand", args);
        cmd.setSchedule(sch);
        check(cmd, true, false);

        DbProcess process = findProcess(cmfEM, cmd);
        Assert.assertNotNull("process should have been created", process);
        // The process runs on foo.
        Assert.assertEquals("foo", process.getHost().getName());
        try {
          Map<String, String> configData =
              ZipUtil.unzip(process.getConfigurationDataCoercingNull());

          // The hive valve XXX=YYY ends up in hive-conf/hive-site.xml.
          Assert.assertTrue("Hive client configuration should be in hive configuration",
              configData.containsKey("hive-conf/hive-site.xml"));
          DistCpCommandTest.checkConfigValueXml(configData, "hive-conf/hive-site.xml", "XXX", "YYY");

          // The MapReduce valve AAA=BBB ends up in hive-conf/mapred-site.xml.
          Assert.assertTrue("mapreduce client configuration should be in hive configuration",
              configData.containsKey("hive-conf/mapred-site.xml"));
          DistCpCommandTest.checkConfigValueXml(configData, "hive-conf/mapred-site.xml", "AAA", "BBB");

          // The HDFS env valve SSS=TTT appears in hadoop-env.sh under both hive-conf and
          // hadoop-conf.
          Assert.assertTrue("hadoop-env.sh should be in hive configuration",
              configData.containsKey("hive-conf/hadoop-env.sh"));
          DistCpCommandTest.checkConfigValueProperties(configData, "hive-conf/hadoop-env.sh", "SSS", "TTT");

          Assert.assertTrue("hadoop-env.sh should be in hadoop configuration",
              configData.containsKey("hadoop-conf/hadoop-env.sh"));
          DistCpCommandTest.checkConfigValueProperties(configData, "hadoop-conf/hadoop-env.sh", "SSS", "TTT");
        } catch (IOException e) {
          throw new RuntimeException(e);
        }

        // HOST_WHITELIST=foo is set again, this time through the entity manager.
        Map<String, String> env = Maps.newHashMap();
        env.put("HOST_WHITELIST", "foo");
        om.setConfig(cmfEM, (ParamSpec) HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE,
            env, hive1, null, null, null, null);

        // Uses table2, because a second command for table1 on hive1 would be refused as already
        // running (see testCommandStart).
        HiveReplicationCmdArgs args2 = createArgs(hive1, null, "table2");

        DbCommand cmd2 = om.executeServiceCmd(cmfEM, hive1, "HiveReplicationCommand", args2);
        cmd2.setSchedule(sch);
        check(cmd2, true, false);
        DbProcess process2 = findProcess(cmfEM, cmd2);
        Assert.assertNotNull("process should have been created", process2);

        // The second process is also placed on foo.
        Assert.assertEquals("foo", process2.getHost().getName());
      }
    });
  }


	/**
	 * An incremental run with a persisted schedule. On success the import step writes the exported
	 * event id back into the schedule's args, and the incremental export step records its outcome
	 * in the context bag.
	 */
	@Test
	public void testChangeInLastSuccessfulEventId() throws IOException {
		// clear the events
		evPub.getEvents().clear();

		runInTransaction(new RunnableWithCmfEM() {
			@Override
			public void run(CmfEntityManager cmfEM) {
				DbService hive1 = cmfEM.findServiceByName("hive1");

				// The schedule's JSON is written from these args before lastSuccessfulEventId is
				// set below, so the stored value starts as null.
				HiveReplicationCmdArgs args = createArgsWithHdfsArgs(hive1, null);

				DbCommandSchedule sch = new DbCommandSchedule("HiveReplicationCommand",
						JsonUtil2.valueAsString(args), "schedule1", null, null, hive1, null, null,
						Instant.now(), null, 1L, ScheduleRepeatIntervalUnit.DAY, true);
				sch.setFireAfterTime(new Instant(150l));
				cmfEM.persistCommandSchedule(sch);

				// Setting the env safety valve to enable incr export support
				Map<String, String> env = Maps.newHashMap();
				env.put("USE_INCR_EXPORT_SUPPORT", "true");
				om.setConfig(cmfEM, HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE, env, hive1, null,
						null, null, null);

				DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
				cmd.setSchedule(sch);
				cmfEM.persistCommand(cmd);
				HiveReplicationCommand hiveReplicationCommand = new HiveReplicationCommand(sdp);
				// The class-wide spy; stubbing it here also affects any later test in the class.
				ScmDAOFactory daoFactory = ScmDAOFactory.getSingleton();
				ReplicationManagerDaoImpl replicationManager = mock(ReplicationManagerDaoImpl.class);

				// Mocking the dao layer; to be able to mock the getReplicationState call.
				when(daoFactory.newReplicationManager()).thenReturn(replicationManager);
				// The source reports incremental export support.
				ApiReplicationState replicationState = new ApiReplicationState(Boolean.valueOf(true));
				when(replicationManager.getReplicationState(anyString(), anyString(), eq(DataView.SUMMARY)))
						.thenReturn(replicationState);

				args.dryRun = false;
				args.overwrite = false;
				args.replicateData = true;
				// Set only on the in-memory args, not on the stored schedule.
				args.lastSuccessfulEventId = Long.valueOf(100l);

				// Creating the sequence using the getSeqCmdWork method since we need
				// to verify the steps used for the incremental export.
				SeqCmdWork seq = hiveReplicationCommand.getSeqCmdWork(cmd, hive1, args);

				// Verify the steps.
				verifyClasses(seq.getSteps(), expectedHiveReplicationSteps(false, true, true));

				// Check if the lastSuccessfulEventId is set in the arguments passed.
				HiveReplicationWork importReplicationWork = spy(getImportStep(seq,
						args.dryRun || args.overwrite, args.replicateData, true));
				// Import index from getCorrectStep(false, true, true, 3) = 4, or 5 with the
				// transfer feature: incremental export, conditional, optional transfer, check,
				// HDFS copy, import.
				Assert.assertEquals(HiveCmdWork.Type.IMPORT, importReplicationWork.getHiveWorkType());
				Assert.assertEquals(new Long(100l), importReplicationWork.args.lastSuccessfulEventId);

				CmdWorkCtx ctx = spy(CmdWorkCtx.of(cmd, sdp, cmfEM));
				Map exportSummary = ImmutableMap.<String, Object>builder()
						.put("lastSuccessfulEventId", 100l).build();

				// doReturn keeps the real getExportSummary from running on the spy; the stubbed
				// summary reports event id 100.
				doReturn(exportSummary).when(importReplicationWork).getExportSummary(any(CmdWorkCtx.class));

				// Set mock of the WorkOutput output and set it to SUCCESS
				WorkOutput output = mock(WorkOutput.class);

				ResultFetcherWorkOutput op = mock(ResultFetcherWorkOutput.class);
				when(op.getType()).thenReturn(WorkOutputType.SUCCESS);
				importReplicationWork.setOutput(op);
				// Before onFinish the stored schedule still holds null; after it, the schedule
				// holds 100.
				verifyLastSuccessfulEventId(cmfEM, null);
				importReplicationWork.onFinish(output, ctx);
				verifyLastSuccessfulEventId(cmfEM, 100l);

				// Step 0 is the incremental export, spied so its output can be set.
				HiveReplicationWork incrExportWork = (HiveReplicationWork) spy(
						seq.getSteps().get(0).getWork());

				// Set mock of the WorkOutput output and set it to SUCCESS
				WorkOutput incrOutput = mock(WorkOutput.class);

				ResultFetcherWorkOutput incrOp = mock(ResultFetcherWorkOutput.class);
				when(incrOp.getType()).thenReturn(WorkOutputType.SUCCESS);
				incrExportWork.setOutput(incrOp);

				// Simulate the event of an incremental export step finish
				// The onFinish would set the bag with a key "incr-export-status" with
				// the output type SUCCESS as the value
				incrExportWork.onFinish(incrOutput, ctx);

				// The bag key incr-export-status holds the name of the output type.
				Assert.assertEquals(WorkOutputType.SUCCESS.name(),
						ctx.getBag().get("incr-export-status"));
			}
		});
	}

	private HiveReplicationCmdArgs createArgsWithHdfsArgs(DbService hive1, String peerName) {
		HiveReplicationCmdArgs args = createArgs(hive1, peerName);
		args.hdfsArguments = new DistCpCommand.DistCpCommandArgs();
		args.hdfsArguments.destinationPath = "/target";
		args.hdfsArguments.mapreduceServiceName = "mr1";
		return args;
	}

	/**
	 * Expects exactly one schedule to be found by the command name. cleanUp empties the database
	 * between tests, so only this test's schedule is present.
	 */
	private void verifyLastSuccessfulEventId(CmfEntityManager cmfEM, Long lastSuccessfulEventId) {
		List<DbCommandSchedule> cmds = cmfEM.findCommandSchedulesByName("HiveReplicationCommand");
		Assert.assertEquals(1, cmds.size());
		DbCommandSchedule newSch = cmds.get(0);
		HiveReplicationCmdArgs newArgs = (HiveReplicationCmdArgs)
				JsonUtil2.valueFromString(HiveReplicationCmdArgs.class,
				newSch.getCommandArguments());
		Assert.assertEquals(lastSuccessfulEventId, newArgs.lastSuccessfulEventId);
	}

	/**
	 * -e with the last event id appears only when the target, hive4, has USE_INCR_EXPORT_SUPPORT
	 * in its replication env; the id alone is not enough.
	 */
	@Test
	public void testIncremental() {
		HiveReplicationCmdArgs args = createArgsWithNoSrc();
		args.hdfsArguments = new DistCpCommand.DistCpCommandArgs();
		args.hdfsArguments.destinationPath = "/target";
		args.hdfsArguments.mapreduceServiceName = "mr1";

		// Running the scenario without any lastSuccessfulEventId; we should not
		// have the "-e" argument in the HIVE_REPLICATION process.
		args.lastSuccessfulEventId = null;
		List<String> argsList = runReplicationAndGetProcArgs("hive3", "hive4", args);
		Assert.assertTrue(argsList.indexOf("-e") < 0);

		// Setting the lastSuccessfulEventId to 100
		args.lastSuccessfulEventId = 100l;
		args.replicateData = true;

		// By default USE_INCR_EXPORT_SUPPORT is not set on the destination; so even
		// if we set the lastSuccessfulEventId in the args; we should not get the
		// "-e" argument in the process arguments.
		argsList = runReplicationAndGetProcArgs("hive3", "hive4", args);
		Assert.assertTrue(argsList.indexOf("-e") < 0);

		// Setting the env safety valve on destination to enable the incremental repl
		runInTransaction(new RunnableWithCmfEM() {
			@Override
			public void run(CmfEntityManager cmfEM) {
				DbService hive3 = cmfEM.findServiceByName("hive4");
				Map<String, String> env = Maps.newHashMap();
				env.put("USE_INCR_EXPORT_SUPPORT", "true");
				om.setConfig(cmfEM, HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE, env, hive3, null,
						null, null, null);
			}
		});

		// Now we get the "-e" parameter in the process arguments.
		argsList = runReplicationAndGetProcArgs("hive3", "hive4", args);
		int idx = argsList.indexOf("-e");
		Assert.assertTrue(idx >= 0);
		// The token after -e is the id, 100.
		Assert.assertEquals("100", argsList.get(idx + 1));
	}

	/**
	 * checkIfSourceHasIncrExportSupport returns the flag from the replication state that the
	 * factory's manager reports, here for a null peer.
	 */
	@Test
	public void testCheckIfSourceHasIncrExportSupport() {
		ScmDAOFactory daoFactory = ScmDAOFactory.getSingleton();
		ReplicationManagerDaoImpl replicationManager = mock(ReplicationManagerDaoImpl.class);

		// Mocking the objects.
		when(daoFactory.newReplicationManager()).thenReturn(replicationManager);
		ApiReplicationState replicationState = new ApiReplicationState(Boolean.valueOf(false));
		when(replicationManager.getReplicationState(anyString(), anyString(), eq(DataView.SUMMARY)))
				.thenReturn(replicationState);
		boolean incrExportSupport = ReplicationHandler.checkIfSourceHasIncrExportSupport(daoFactory, null,
				"cluster1", "hive1");
		Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(incrExportSupport));

		// change the scenario to return true
		replicationState = new ApiReplicationState(Boolean.valueOf(true));
		when(replicationManager.getReplicationState(anyString(), anyString(), eq(DataView.SUMMARY)))
				.thenReturn(replicationState);
		incrExportSupport = ReplicationHandler.checkIfSourceHasIncrExportSupport(daoFactory, null,
				"cluster1", "hive1");
		Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(incrExportSupport));
	}

	@Test
	public void testImportStep() {
		// toCommandArguments adds flags per step type. IMPORT gets -i, and gets -b only when the
		// last argument is true; EXPORT gets neither; CHECK gets -n and -i. Later, on hive7, the
		// import step's real process gets -b and TOTAL_NUMBER_OF_DB from the export summary, until
		// REPLICATE_PARAMETERS=false is set on the destination.
		HiveReplicationCmdArgs args = createArgs("peer", "cluster", "service", "tableName");
		args.exportFile = "exportfile";
		// import step with the last argument set to true
		List<String> processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
		// -b should be present in import step if we pass true
		assertTrue(processArgs.contains("-b"));
		// import step with the last argument set to false
		processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", false);
		// -b should not be present in import step if we pass false
		assertFalse(processArgs.contains("-b"));
		// -i will exists in the import step
		assertTrue(processArgs.contains("-i"));
		// export step should get neither
		processArgs = args.toCommandArguments(HiveCmdWork.Type.EXPORT, "a", "b", "c", true);
		assertFalse(processArgs.contains("-b"));
		assertFalse(processArgs.contains("-i"));
		// check step should includes n
		processArgs = args.toCommandArguments(HiveCmdWork.Type.CHECK, "a", "b", "c", true);
		assertTrue(processArgs.contains("-n"));
		assertTrue(processArgs.contains("-i"));

		processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
		assertFalse(processArgs.contains("-n"));
		// -i will exists in the import step
		assertTrue(processArgs.contains("-i"));

		runInTransaction(new RunnableWithCmfEM() {
			@Override
			public void run(CmfEntityManager cmfEM) {
				DbService destService = cmfEM.findServiceByName("hive7");

				HiveReplicationCmdArgs args2 = createArgsWithHdfsArgs(destService, null);

				DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
				cmfEM.persistCommand(cmd);
				HiveReplicationCommand hiveReplicationCommand = new HiveReplicationCommand(sdp);

				args2.dryRun = false;
				args2.overwrite = false;
				args2.replicateData = true;

				// Creating the sequence using the getSeqCmdWork method.
				SeqCmdWork seq = hiveReplicationCommand.getSeqCmdWork(cmd, destService, args2);

				// getCorrectStep(false, true, false, 3) = 3, or 4 with the transfer feature.
				HiveReplicationWork work = spy(getImportStep(seq, args2.dryRun, args2.replicateData));
				// Set the exportSummary Map with the tables and currentCounter keys
				doReturn(ImmutableMap.of("tables",
						ImmutableMap.of("db1", ImmutableList.of("table")),
						"currentCounter",
						ImmutableMap.of(HiveReplicationCommand.StatType.Database.name(), 10))
				).when(work).getExportSummary(any(CmdWorkCtx.class));

				CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, cmfEM);
				// import step with the default replicate Hive parameters
				ResultFetcherWorkOutput wo = (ResultFetcherWorkOutput) work.doWork(ctx);
				DbProcess process = cmfEM.findProcess(wo.getProcessId());
				List<String> args = process.getArgumentsAsList();
				// -b should be present in import step with replicate parameter
				Assert.assertTrue(args.contains("-b"));

				// currentCounter.Database = 10 in the summary becomes TOTAL_NUMBER_OF_DB=10 in the
				// process environment.
				Map<String, String> environment = process.getEnvironment();
				// check the process environment
				Assert.assertEquals("10", environment.get("TOTAL_NUMBER_OF_DB"));

				// set the config
				Map<String, String> env = Maps.newHashMap();
				env.put("REPLICATE_PARAMETERS", "false");
				om.setConfig(cmfEM, HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE, env, destService, null,
						null, null, null);
				// import step without replicate Hive parameters
				wo = (ResultFetcherWorkOutput) work.doWork(ctx);
				// The same work runs again and builds a new process under the new setting.
				process = cmfEM.findProcess(wo.getProcessId());
				args = process.getArgumentsAsList();
				// -b should be not present in import step without replicate parameter
				Assert.assertFalse(args.contains("-b"));
			}
		});
	}

	@Test
	public void testHiveFunctionCommandArgs() {
		// -h appears only when allowHiveFunctions is true; null and false both leave it out.
		HiveReplicationCmdArgs args = createArgs("peer", "cluster", "service", "tableName");
		args.exportFile = "exportfile";
		// test without killswitch
		args.allowHiveFunctions = true;
		List<String> processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
		Assert.assertTrue(processArgs.contains("-h"));
		// try not specifying allowHiveFunctions field
		args.allowHiveFunctions = null;
		processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
		assertFalse(processArgs.contains("-h"));
		args.allowHiveFunctions = false;
		processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
		assertFalse(processArgs.contains("-h"));
	}

	@Test
	public void testSkipExportTargetCommandArgs() {
		// -x appears only when skipExportToTarget is true.
		HiveReplicationCmdArgs args = createArgs("peer", "cluster", "service", "tableName");
		args.exportFile = "exportfile";
		args.skipExportToTarget = true;
		List<String> processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
		Assert.assertTrue(processArgs.contains("-x"));
		// try not specifying skipExportToTarget field
		args.skipExportToTarget = null;
		processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
		assertFalse(processArgs.contains("-x"));
		args.skipExportToTarget = false;
		processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
		assertFalse(processArgs.contains("-x"));
	}

	@Test
	public void testHiveCommandCloudArgs() {
		// -g names the side that holds the cloud account: TARGET for a destination account, SOURCE
		// for a source account. -j with the cloud root path is added only for KEEP_DATA_IN_CLOUD.
		HiveCloudReplicationCmdArgs args1 = createCloudArgs(null, "accountName1");
		List<String> processArgs = args1.toCommandArguments(HiveCmdWork.Type.EXPORT, "a", "b", "c", true);
		Assert.assertTrue(processArgs.contains("-g"));
		int idx = processArgs.indexOf("-g");
		Assert.assertEquals("TARGET", processArgs.get(idx + 1));
		Assert.assertFalse(processArgs.contains("-j"));

		HiveCloudReplicationCmdArgs args2 = createCloudArgs("accountName1", null);
		processArgs = args2.toCommandArguments(HiveCmdWork.Type.EXPORT, "a", "b", "c", true);
		Assert.assertTrue(processArgs.contains("-g"));
		idx = processArgs.indexOf("-g");
		Assert.assertEquals("SOURCE", processArgs.get(idx + 1));
		Assert.assertFalse(processArgs.contains("-j"));

		// for cloud to cloud replication with path
		args2.replicationOption = HiveCloudReplicationCmdArgs.ReplicationOption.KEEP_DATA_IN_CLOUD;
		processArgs = args2.toCommandArguments(HiveCmdWork.Type.EXPORT, "a", "b", "c", true);
		Assert.assertTrue(processArgs.contains("-g"));
		idx = processArgs.indexOf("-g");
		Assert.assertEquals("SOURCE", processArgs.get(idx + 1));

		Assert.assertTrue(processArgs.contains("-j"));
		idx = processArgs.indexOf("-j");
		Assert.assertEquals("s3a://my-bucket/path", processArgs.get(idx + 1));
	}

	@Test
	public void testHiveFunctionKillSwitchAndDefaults() {
		// The system property hive.replication.skipHiveFunction forces -m and suppresses -h for
		// every pair; without it, the flags differ between pairs. The original property value is
		// restored in finally so other tests are not affected.
		runInTransaction(new RunnableWithCmfEM() {
			@Override
			public void run(CmfEntityManager cmfEM) {

				String exportHiveFunctionsVal = System.getProperty(
						"hive.replication.skipHiveFunction");

				try {
					System.clearProperty("hive.replication.skipHiveFunction");
					// Run the replications.
					DbProcess process = getHiveReplicationWorkDbProcess(cmfEM, "hive3", "hive7", CdhReleases.CDH5_2_0);
					// Source hive3 (5.2) to hive7: neither -h nor -m.
					List<String> args = process.getArgumentsAsList();
					// test for null -h and -m
					assertFalse(args.contains("-h"));
					assertFalse(Joiner.on("-").join(args), args.contains("-m"));

					// Test for CDH 5.3.0; expect the -m arg to be set.
					process = getHiveReplicationWorkDbProcess(cmfEM, "hive6", "hive9", CdhReleases.CDH5_3_0);
					// hive6 (5.3) to hive9: -m, no -h.
					args = process.getArgumentsAsList();
					assertFalse(args.contains("-h"));
					assertTrue(args.contains("-m"));

					// Test for CDH 5.7.0; expect the -h arg and not the -m
					process = getHiveReplicationWorkDbProcess(cmfEM, "hive7", "hive8", CdhReleases.CDH5_7_0);
					// hive7 (5.7) to hive8: -h, no -m.
					args = process.getArgumentsAsList();
					assertTrue(args.contains("-h"));
					assertFalse(args.contains("-m"));

					process = getHiveReplicationWorkDbProcess(cmfEM, "hive9", "hive3", CdhReleases.CDH5_2_0);
					// hive9 (5.2) to hive3: -m, no -h.
					args = process.getArgumentsAsList();
					assertFalse(args.contains("-h"));
					assertTrue(args.contains("-m"));

					// Test with the kill switch set.
					System.setProperty(
							"hive.replication.skipHiveFunction", Boolean.TRUE.toString());

					// For any CDH versions "-h" will not be set; and "-m" will be set
					process = getHiveReplicationWorkDbProcess(cmfEM, "hive3", "hive7", CdhReleases.CDH5_2_0);
					// With the switch on, the hive3 to hive7 pair also gets -m.
					args = process.getArgumentsAsList();
					assertFalse(args.contains("-h"));
					assertTrue(args.contains("-m"));

					// Test for CDH 5.3.0; expect the -m arg to be set.
					process = getHiveReplicationWorkDbProcess(cmfEM, "hive6", "hive9", CdhReleases.CDH5_3_0);
					args = process.getArgumentsAsList();
					assertFalse(args.contains("-h"));
					assertTrue(args.contains("-m"));

					// Test for CDH 5.7.0; expect the -m arg and not the -h
					process = getHiveReplicationWorkDbProcess(cmfEM, "hive7", "hive8", CdhReleases.CDH5_7_0);
					// With the switch on, hive7 to hive8 loses -h and gets -m.
					args = process.getArgumentsAsList();
					assertFalse(args.contains("-h"));
					assertTrue(args.contains("-m"));

					process = getHiveReplicationWorkDbProcess(cmfEM, "hive9", "hive3", CdhReleases.CDH5_2_0);
					args = process.getArgumentsAsList();
					assertFalse(args.contains("-h"));
					assertTrue(args.contains("-m"));
				} finally {
					// reset the system properties.
					if (exportHiveFunctionsVal != null) {
						System.setProperty("hive.replication.skipHiveFunction",
								exportHiveFunctionsVal);
					} else {
						System.clearProperty("hive.replication.skipHiveFunction");
					}
				}
			}
		});
	}

  /**
   * Builds args through the API path: an ApiReplicationSchedule with source service, data
   * replication and HDFS args, turned into command args by the destination's ReplicationHandler.
   * It then builds the steps on the destination, runs only step 0 and returns that step's process.
   */
  private DbProcess getHiveReplicationWorkDbProcess(
      CmfEntityManager cmfEM,
      String srcHiveService,
      String destHiveService,
      Release expectedCdhRelease) {

    // Service
    DbService srcService = cmfEM.findServiceByName(srcHiveService);
    DbService destService = cmfEM.findServiceByName(destHiveService);
    // Guards the pairing each caller expects between a source service and its release.
    Assert.assertEquals(expectedCdhRelease, srcService.getCluster().getCdhVersion());

    // Schedule
    ApiReplicationSchedule schedule = new ApiReplicationSchedule();
    ApiHdfsReplicationArguments hdfsArgs = new ApiHdfsReplicationArguments();
    ApiHiveReplicationArguments hiveArgs = new ApiHiveReplicationArguments();
    hiveArgs.setHdfsArguments(hdfsArgs);
    hiveArgs.setDryRun(false);
    hiveArgs.setReplicateImpalaMetadata(null);
    hiveArgs.setSourceService(new ApiServiceRef(null,
                                                srcService.getCluster().getName(),
                                                srcHiveService));
    hiveArgs.setReplicateData(true);
    schedule.setHiveArguments(hiveArgs);
    schedule.setHdfsArguments(hdfsArgs);


    // Get args
    HiveReplicationCmdArgs args =
      (HiveReplicationCmdArgs) ReplicationHandler.getHandler(destService, true)
              .createCommandArguments(destService, schedule, null, true);

    LOG.info("Generated HiveReplicationCmdArgs: srcService={}, destService={}, args={}",
             srcHiveService, destHiveService, args.toString());

    // Entities
    DbService hiveSvc = cmfEM.findServiceByName(destHiveService);
    DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
    cmd.setService(hiveSvc);
    cmfEM.persistCommand(cmd);

    // Work
    HiveReplicationCommand hiveReplicationCommand = new HiveReplicationCommand(sdp);
    // Overrides what the handler derived, so every pair runs with the same flags.
    args.dryRun = false;
    args.overwrite = false;
    args.replicateData = true;
    SeqCmdWork seq = hiveReplicationCommand.getSeqCmdWork(cmd, destService, args);
    HiveReplicationWork work = (HiveReplicationWork) seq.getSteps().get(0).getWork();
    CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, cmfEM);
    // doWork on step 0 only; its output carries the id of the process it created.
    ResultFetcherWorkOutput wo = (ResultFetcherWorkOutput) work.doWork(ctx);

    return cmfEM.findProcess(wo.getProcessId());
  }

  /**
   * When Impala's client services use SSL, Impala SSL settings come from the HDFS truststore
   * settings as two entries, SSL_TRUSTSTORE_LOCATION and SSL_TRUSTSTORE_PASSWORD. With SSL off the
   * map is empty.
   */
  @Test
  public void testImpalaSSLConfig() {
    // set config values
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig client_services_ssl_enabled true impala5",
        "createconfig ssl_client_truststore_location /foo/trust.jks hdfs5",
        "createconfig ssl_client_truststore_password cloudera hdfs5"
        ));

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs5 = cmfEM.findServiceByName("hdfs5");
        HiveReplicationWork hiveReplicationWork = new HiveReplicationWork();
        // Called with hdfs5's cluster and service; the SSL flag was set on impala5 in the same
        // cluster.
        Map<String, String> sslConfig = hiveReplicationWork.getImpalaSslConfig(cmfEM, hdfs5.getCluster(), hdfs5);
        Assert.assertTrue(sslConfig.size() == 2);
        Assert.assertTrue(sslConfig.get("SSL_TRUSTSTORE_LOCATION").equals("/foo/trust.jks"));
        Assert.assertTrue(sslConfig.get("SSL_TRUSTSTORE_PASSWORD").equals("cloudera"));
      }
    });

    // set client_services_ssl_enabled to false
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig client_services_ssl_enabled false impala5"
        ));
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs5 = cmfEM.findServiceByName("hdfs5");
        HiveReplicationWork hiveReplicationWork = new HiveReplicationWork();
        Map<String, String> sslConfig = hiveReplicationWork.getImpalaSslConfig(cmfEM, hdfs5.getCluster(), hdfs5);
        Assert.assertTrue(sslConfig.size() == 0);
      }
    });
  }

  @Test
  public void testHiveXferS3Config() {
    // An access-key account becomes fs.s3a.access.key and fs.s3a.secret.key; a role-based account
    // adds no settings. The transaction is rolled back so nothing persists.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager cmfEM) {
            DbExternalAccount account = cmfEM.findExternalAccountByName("accountName1");
            DbService hdfs = cmfEM.findServiceByName("hdfs1");
            Map<String, String> configs = HiveCloudXferMetaFileWork.translateToHadoopConf(sdp, hdfs, account);
            Assert.assertEquals("accesskey1", configs.get("fs.s3a.access.key"));
            Assert.assertEquals("secretkey1", configs.get("fs.s3a.secret.key"));

            account = cmfEM.findExternalAccountByName("accountName3");
            configs = HiveCloudXferMetaFileWork.translateToHadoopConf(sdp, hdfs, account);
            Assert.assertEquals(0L, configs.size());
          }
        }
    );
  }

  @Test
  public void testHiveReplColumnStatsArgs() {
    // -v appears only when allowColumnStats is true.
    HiveReplicationCmdArgs args = createArgs("peer", "cluster", "service", "tableName");
    args.exportFile = "exportfile";
    args.allowColumnStats = true;
    List<String> processArgs = args.toCommandArguments(
        HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
    Assert.assertTrue(processArgs.contains("-v"));

    args.allowColumnStats = null;
    processArgs = args.toCommandArguments(
        HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
    Assert.assertFalse(processArgs.contains("-v"));

    args.allowColumnStats = false;
    processArgs = args.toCommandArguments(
        HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
    Assert.assertFalse(processArgs.contains("-v"));
  }

  @Test
  public void testHiveReplUseMultiThreadingArgs() {
    // -numThreads is followed by the count, here 4; it is left out when numThreads is null.
    HiveReplicationCmdArgs args = createArgs("peer", "cluster", "service", "tableName");
    args.exportFile = "exportfile";
    args.numThreads = 4;

    List<String> processArgs = args.toCommandArguments(
            HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
    Assert.assertTrue(processArgs.contains("-numThreads"));
    int idx = processArgs.indexOf("-numThreads");
    Assert.assertEquals("4", processArgs.get(idx + 1));

    args.numThreads = null;
    processArgs = args.toCommandArguments(
        HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
    Assert.assertFalse(processArgs.contains("-numThreads"));
  }

  @Test
  public void testHiveReplGetSeqCmdWork() {
    // A failure while filling the replication args must not escape getSeqCmdWork. It returns null,
    // and the command finishes failed with RUNTIME_EXCEPTION_CAUGHT and the exception text.
    evPub.getEvents().clear();

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hive1 = cmfEM.findServiceByName("hive1");
        HiveReplicationCmdArgs args = createArgs(hive1, null);
        DbCommandSchedule sch = new DbCommandSchedule(
                "HiveReplicationCommand",
                JsonUtil2.valueAsString(args),
                "schedule1",
                null,
                null,
                hive1,
                null,
                null,
                Instant.now(),
                null,
                1L,
                ScheduleRepeatIntervalUnit.DAY,
                true);
        cmfEM.persistCommandSchedule(sch);

        DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
        cmd.setService(hive1);
        cmfEM.persistCommand(cmd);

        HiveReplicationCommand hiveReplicationCommand = new HiveReplicationCommand(sdp);
        setupCheckMetadataArgs(args);
        HiveReplicationCommand hiveReplicationCommandSpy = Mockito.spy(hiveReplicationCommand);
        final String testException = "Test generated exception";
        // doThrow form, because when() on a spy would call the real setHiveReplArgs while
        // stubbing.
        Mockito.doThrow(new RuntimeException(testException))
                .when(hiveReplicationCommandSpy)
                .setHiveReplArgs(
                        Matchers.<DbCommand>any(),
                        Matchers.<HiveReplicationCmdArgs>any(),
                        Matchers.<DbService>any(),
                        Matchers.<DbService>any(),
                        Matchers.<CmfEntityManager>any(),
                        Matchers.<Map<String, String>>any());
        SeqCmdWork seq = hiveReplicationCommandSpy.getSeqCmdWork(cmd, hive1, args);
        Assert.assertNull(seq);
        // The expected message is built from java.lang.RuntimeException: Test generated exception.
        assertCommandFailedWithRuntimeException(cmd, new RuntimeException(testException));
      }
    });
  }

  /**
   * Data replication on, HDFS copy to /target through mr1, dry run and overwrite off.
   */
  private void setupCheckMetadataArgs(HiveReplicationCmdArgs args) {
    args.dryRun = false;
    args.overwrite = false;
    args.replicateData = true;
    args.hdfsArguments = new DistCpCommand.DistCpCommandArgs();
    args.hdfsArguments.destinationPath = "/target";
    args.hdfsArguments.mapreduceServiceName = "mr1";
  }

  /**
   * The expected message is RUNTIME_EXCEPTION_CAUGHT formatted with e.toString(), that is class
   * name, colon, message, so both must match exactly.
   */
  private void assertCommandFailedWithRuntimeException(DbCommand cmd, Exception e) {
    Assert.assertFalse(cmd.isSuccess());
    Assert.assertEquals(Enums.CommandState.FINISHED, cmd.getStateEnum());
    Assert.assertFalse(cmd.isActive());
    Assert.assertEquals(I18n.t(HiveReplicationCommand.I18nKeys.RUNTIME_EXCEPTION_CAUGHT.getKey(),
            e.toString()),
            cmd.getResultMessage());
  }

  /**
   * Backup to the cloud: export, HDFS copy, cloud transfer of the metadata. With Sentry migration,
   * a Sentry export and a second cloud transfer follow.
   */
  private ArrayList<Class<?>> expectedHiveCloudBackupSteps(boolean sentryMigration) {
    ArrayList<Class<?>> steps = new ArrayList<>();
    steps.add(HiveReplicationWork.class);
    steps.add(HiveHdfsReplicationWork.class);
    steps.add(HiveCloudXferMetaFileWork.class);
    if (sentryMigration) {
      steps.add(SentryCloudExportCmdWork.class);
      steps.add(HiveCloudXferMetaFileWork.class);
    }
    return steps;
  }

  /**
   * Migration to the cloud: remote export, optional transfer, two HiveReplicationWork steps. With
   * Ranger, an optional Sentry JSON transfer and the Ranger import follow.
   */
  private ArrayList<Class<?>> expectedMigrationToCloudSteps(boolean sentryMigration,
      boolean expectTransferSteps) {
    ArrayList<Class<?>> steps = new ArrayList<>();
    steps.add(HiveRemoteExportWork.class);
    if (expectTransferSteps) {
      steps.add(HiveCloudXferMetaFileWork.class);
    }
    steps.add(HiveReplicationWork.class);
    steps.add(HiveReplicationWork.class);
    if (sentryMigration) {
      if (expectTransferSteps) {
        steps.add(HiveCloudXferSentryJsonFileWork.class);
      }
      steps.add(RangerCloudImportCmdWork.class);
    }
    return steps;
  }

  private HiveCloudReplicationCmdArgs persistAndGetSentryMigrationArgs11(
      CmfEntityManager cmfEM, boolean sentryMigration) {
    // hive11 with only the destination account, metadata and data.
    return persistAndGetSentryMigrationArgs(cmfEM, sentryMigration, false, false, "hive11");
  }

  private HiveCloudReplicationCmdArgs persistAndGetSentryMigrationArgs(
      CmfEntityManager cmfEM,
      boolean sentryMigration,
      boolean addSourceAccount,
      boolean metadataOnly,
      String hiveServiceName) {
    // Builds cloud args with a destination account, plus a source account when asked, and persists
    // them as a schedule on the named service. Later changes to the returned object reach
    // getSeqCmdWork but not the stored JSON.
    DbService hive = cmfEM.findServiceByName(hiveServiceName);
    String sourceAccount = null;
    if (addSourceAccount) {
      sourceAccount = "fred";
    }
    HiveCloudReplicationCmdArgs cloudArgs = createCloudArgs(
        sourceAccount,
        "barney");
    cloudArgs.replicationOption = metadataOnly ?
        HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY :
        HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_AND_DATA;
    cloudArgs.sentryMigration = sentryMigration;
    DbCommandSchedule sch = new DbCommandSchedule(
        "HiveReplicationCommand",
        JsonUtil2.valueAsString(cloudArgs),
        "schedulexx",
        null,
        null,
        hive,
        null,
        null,
        Instant.now(),
        null,
        1L,
        ScheduleRepeatIntervalUnit.DAY,
        true);
    cmfEM.persistCommandSchedule(sch);
    return cloudArgs;
  }

  private SeqCmdWork createCommandAndGetSeqCmdWork(
      CmfEntityManager cmfEM,
      ServiceDataProvider sdp,
      HiveCloudReplicationCmdArgs cloudArgs,
      String serviceName) {
    return createCommandAndGetSeqCmdWork(
        cmfEM, sdp, cloudArgs, serviceName, null);
  }

  private SeqCmdWork createCommandAndGetSeqCmdWork(
      CmfEntityManager cmfEM,
      ServiceDataProvider sdp,
      HiveCloudReplicationCmdArgs cloudArgs,
      String serviceName,
      String errorMsg) {
    DbService hive = cmfEM.findServiceByName(serviceName);
    DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
    cmd.setService(hive);
    cmfEM.persistCommand(cmd);
    HiveReplicationCommand hiveReplicationCommand11 = new HiveReplicationCommand(sdp);
    SeqCmdWork seq = hiveReplicationCommand11.getSeqCmdWork(cmd, hive, cloudArgs);
    // When errorMsg is given, the command must already be finished and inactive and carry that
    // message.
    if (errorMsg != null) {
      Assert.assertEquals(Enums.CommandState.FINISHED, cmd.getStateEnum());
      Assert.assertFalse(cmd.isActive());
      Assert.assertEquals(errorMsg, cmd.getResultMessage());
    }
    return seq;
  }

  private void verifySentryMigrationStep(CmfEntityManager cmfEM,
      CmdStep step,
      String migrationObjects,
      String exportFileStartPattern,
      String exportFileEndPattern) {
    // The Sentry export must run on ss11, the Sentry server of hive11's cluster. Its objects must
    // be db=db/tbl=table entries and its output file must match the patterns.
    Assert.assertTrue("Wrong CmdWork type", step.getWork() instanceof SentryCloudExportCmdWork);
    SentryCloudExportCmdWork work = (SentryCloudExportCmdWork) step.getWork();
    DbRole sentryServer = cmfEM.findRoleByName("ss11");
    Assert.assertEquals(sentryServer.getId(), work.getRoleId());
    Assert.assertEquals(migrationObjects, work.getMigrationObjects());
    Assert.assertTrue(work.getOutputFileName().startsWith(exportFileStartPattern));
    Assert.assertTrue(work.getOutputFileName().endsWith(exportFileEndPattern));
  }

  private void verifySentryXferStep(CmdStep step,
      String sourceStartPattern,
      String sourceEndPattern,
      String destinationStartPattern,
      String destinationEndPattern) {
    // Checks the first source path and the destination of a cloud transfer against prefix and
    // suffix patterns.
    Assert.assertTrue("Wrong CmdWork type", step.getWork() instanceof HiveCloudXferMetaFileWork);
    HiveCloudXferMetaFileWork work = (HiveCloudXferMetaFileWork) step.getWork();
    String source = work.args.sourcePaths.get(0);
    String destination = work.args.destinationPath;
    Assert.assertTrue(source.startsWith(sourceStartPattern));
    Assert.assertTrue(source.endsWith(sourceEndPattern));
    Assert.assertTrue(destination.startsWith(destinationStartPattern));
    Assert.assertTrue(destination.endsWith(destinationEndPattern));
  }

  @Test
  public void testSentryMigrationWithSingleObjectSucceeds() {
    // hive11 (6.3, with Sentry) backed up with Sentry migration. The Sentry export at step 3
    // writes a staging file /foo/.cm/hive-staging/export-sentry-...json, and step 4 copies it to
    // the cloud root as sentry-export.json.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HiveCloudReplicationCmdArgs cloudArgs11 = persistAndGetSentryMigrationArgs11(
            cmfEM,
            true);
        SeqCmdWork seq = createCommandAndGetSeqCmdWork(
            cmfEM, sdp, cloudArgs11, "hive11");
        verifyClasses(seq.getSteps(), expectedHiveCloudBackupSteps(true));
        verifySentryMigrationStep(
            cmfEM, seq.getSteps().get(3), "db=db1/tbl=t1",
            "/foo/.cm/hive-staging/export-sentry-",
            ".json");
        verifySentryXferStep(seq.getSteps().get(4),
            "/foo/.cm/hive-staging/export-sentry-",
            ".json",
            "s3a://my-bucket/path",
            "sentry-export.json");
      }
    });
  }

  @Test
  public void testSentryMigrationWithMultipleObjectsSucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HiveCloudReplicationCmdArgs cloudArgs11 = persistAndGetSentryMigrationArgs11(
            cmfEM,
            true);
        cloudArgs11.tables.put("db2*", ImmutableList.of("tbl2*", "table2"));
        SeqCmdWork seq = createCommandAndGetSeqCmdWork(
            cmfEM, sdp, cloudArgs11, "hive11");
        verifyClasses(seq.getSteps(), expectedHiveCloudBackupSteps(true));
        verifySentryMigrationStep(cmfEM, seq.getSteps().get(3),
            "db=db1/tbl=t1,db=db2*/tbl=tbl2*,"
                +
                "db=db2*/tbl=table2",
            "/foo/.cm/hive-staging/export-sentry-", ".json");
        verifySentryXferStep(seq.getSteps().get(4),
            "/foo/.cm/hive-staging/export-sentry-",
            ".json",
            "s3a://my-bucket/path",
            "sentry-export.json");
      }
    });
  }


  @Test
  public void testSentryMigrationWithSingleObjectAndOverriddenExportFileSucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        HiveCloudReplicationCmdArgs cloudArgs11 = persistAndGetSentryMigrationArgs11(cmfEM, true);
        // Without exportDir, sentryExportFile is used as the staging file exactly as given.
        cloudArgs11.exportDir = null;  // override default directory
        cloudArgs11.sentryExportFile = "/a/b/c/d/e/f/stuff-aaaaaa.zzzz";

        SeqCmdWork seq = createCommandAndGetSeqCmdWork(cmfEM, sdp, cloudArgs11, "hive11");
        verifyClasses(seq.getSteps(), expectedHiveCloudBackupSteps(true));

        verifySentryMigrationStep(cmfEM, seq.getSteps().get(3), "db=db1/tbl=t1", "/a/b/c/d/e/f/stuff-aaaaaa", ".zzzz");
        verifySentryXferStep(seq.getSteps().get(4), "/a/b/c/d/e/f/stuff-aaaaaa", ".zzzz", "s3a://my-bucket/path", "sentry-export.json");
      }
    });
  }

  @Test
  public void testSentryMigrationWithSingleObjectAndNoOutputDirectorySucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HiveCloudReplicationCmdArgs cloudArgs11 = persistAndGetSentryMigrationArgs11(cmfEM, true);
        // With neither exportDir nor a file, the staging file is under /user/hive/.cm/hive-staging
        // and ends in export-sentry.json.
        cloudArgs11.exportDir = null;

        SeqCmdWork seq = createCommandAndGetSeqCmdWork(cmfEM, sdp, cloudArgs11, "hive11");
        verifyClasses(seq.getSteps(), expectedHiveCloudBackupSteps(true));

        verifySentryMigrationStep(cmfEM, seq.getSteps().get(3), "db=db1/tbl=t1", "/user/hive/.cm/hive-staging", "export-sentry.json");
        verifySentryXferStep(seq.getSteps().get(4), "/user/hive/.cm/hive-staging", "export-sentry.json", "s3a://my-bucket/path", "sentry-export.json");
      }
    });
  }

  @Test
  public void testSentryMigrationWithoutObjectsIgnored() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Sentry migration off: no Sentry steps.
        HiveCloudReplicationCmdArgs cloudArgs11 = persistAndGetSentryMigrationArgs11(cmfEM, false);
        SeqCmdWork seq = createCommandAndGetSeqCmdWork(cmfEM, sdp, cloudArgs11, "hive11");
        verifyClasses(seq.getSteps(), expectedHiveCloudBackupSteps(false));
      }
    });
  }

  @Test
  public void testSentryMigrationWithoutDependenciesIgnored() {
    // remove the sentry dependency of hive11
    TestUtils.interpretCli(sdp, Lists.newArrayList("createconfig sentry_service null hive11"));

    // With hive11's sentry_service dependency cleared, Sentry migration is dropped although it was
    // requested.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HiveCloudReplicationCmdArgs cloudArgs11 = persistAndGetSentryMigrationArgs11(cmfEM, true);
        SeqCmdWork seq = createCommandAndGetSeqCmdWork(cmfEM, sdp, cloudArgs11, "hive11");
        verifyClasses(seq.getSteps(), expectedHiveCloudBackupSteps(false));
      }
    });
  }

  /**
   * An export-only run: the export step, then the Sentry export when asked.
   */
  private ArrayList<Class<?>> expectedLocalExportSteps(boolean sentryMigration) {
    ArrayList<Class<?>> expected = new ArrayList<>();
    expected.add(HiveReplicationWork.class);
    if (sentryMigration) {
        expected.add(SentryCloudExportCmdWork.class);
    }
    return expected;
  }

  private List<CmdStep> testLocalExportWithSentry(CmfEntityManager cmfEM, boolean sentryMigration) {
    // An export-only run on hive11. The Sentry export writes to sentryExportFile exactly as given,
    // since exportDir is null.
    DbService hive1x = cmfEM.findServiceByName("hive11");
    HiveReplicationCmdArgs args11 =
      (HiveReplicationCmdArgs) createArgs(hive1x, null);

    args11.localExportOnly = true;
    args11.sentryMigration = sentryMigration;
    args11.sentryExportFile = "/a/b/c/d/e/f/stuff-aaaaaa.zzzz";
    args11.exportDir = null;
    DbCommandSchedule sch11 =
      new DbCommandSchedule("HiveReplicationCommand",
                            JsonUtil2.valueAsString(args11), "schedule11",
                            null /* config */, null /* configTemplate */,
                            hive1x,
                            null /* role */, null /* roleConfigTemplate */,
                            Instant.now(), null /* lastScheduledRun */,
                            1L /* repeatInterval */,
                            ScheduleRepeatIntervalUnit.DAY,
                            true /* active */);
    cmfEM.persistCommandSchedule(sch11);
    DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
    cmd.setService(hive1x);
    cmfEM.persistCommand(cmd);
    HiveReplicationCommand hiveReplicationCommand11 = new HiveReplicationCommand(sdp);
    SeqCmdWork seq = (SeqCmdWork) hiveReplicationCommand11.getSeqCmdWork(cmd,  hive1x, args11);

    verifyClasses(seq.getSteps(), expectedLocalExportSteps(sentryMigration));
    return seq.getSteps();
  }

  @Test
  public void testLocalExportWithSentryOn() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<CmdStep> steps = testLocalExportWithSentry(cmfEM, true);
        SentryCloudExportCmdWork sentryWork = (SentryCloudExportCmdWork)steps.get(1).getWork();
        // The objects come from createArgs' single table, table1.
        Assert.assertEquals("db=db1/tbl=table1", sentryWork.getMigrationObjects());
        Assert.assertEquals("/a/b/c/d/e/f/stuff-aaaaaa.zzzz", sentryWork.getOutputFileName());
      }
    });
  }

  @Test
  public void testLocalExportWithSentryOff() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testLocalExportWithSentry(cmfEM, false);
      }
    });
  }

  private void verifyImportSentryStep(CmdStep cmdStep, String filter,
                                      String exportFileStartPattern,
                                      String exportFileEndPattern,
                                      boolean expectConditional) {
    // When expectConditional is set, the Ranger import must be the only step inside a
    // ConditionalCmdWork. In both cases it must use the filter, write a file matching the suffix,
    // and not be a dry run.
    final RangerCloudImportCmdWork importWork;
    if (expectConditional) {
      // Go down to the conditional and double-check a few things
      Assert.assertTrue(cmdStep.getWork() instanceof ConditionalCmdWork);
      ConditionalCmdWork work = (ConditionalCmdWork)cmdStep.getWork();
      Assert.assertEquals(1, work.getSteps().size());
      Assert.assertTrue(work.getSteps().get(0).getWork() instanceof RangerCloudImportCmdWork);
      importWork = (RangerCloudImportCmdWork) work.getSteps().get(0).getWork();
    } else {
      Assert.assertTrue(cmdStep.getWork() instanceof RangerCloudImportCmdWork);
      importWork = (RangerCloudImportCmdWork) cmdStep.getWork();
    }
    Assert.assertEquals(filter, importWork.getFilter());
    Assert.assertTrue(importWork.getOutputFileName().endsWith(exportFileEndPattern));
    Assert.assertFalse(importWork.isDryRun());
  }

  private void verifyImportSentryUrlPermissionsStep(CmdStep cmdStep,
                                                   boolean skipUrlPermissions,
                                                   boolean expectConditional) {
    // Unwraps like verifyImportSentryStep and checks that the skipUrlPermissions flag reached the
    // Ranger import.
    final RangerCloudImportCmdWork importWork;
    if (expectConditional) {
      // Go down to the conditional and double-check a few things
      Assert.assertTrue("Expected ConditionalCmdWork", cmdStep.getWork() instanceof ConditionalCmdWork);
      ConditionalCmdWork work = (ConditionalCmdWork)cmdStep.getWork();
      Assert.assertEquals("Wrong number of steps in work", 1, work.getSteps().size());

      CmdWork work2 = work.getSteps().get(0).getWork();
      Assert.assertTrue("Step has wrong type", work2 instanceof RangerCloudImportCmdWork);
      importWork = (RangerCloudImportCmdWork) work2;
    } else {
      CmdWork work = cmdStep.getWork();
      Assert.assertTrue("Step has wrong type", work instanceof RangerCloudImportCmdWork);
      importWork = (RangerCloudImportCmdWork) work;
    }
    Assert.assertEquals("ImportWork has wrong skipUrlPermissions",
                        skipUrlPermissions, importWork.isSkipUrlPermissions());
  }

  private void verifyTransferSentryJsonStep(CmdStep cmdStep, String sourceAccount,
                                            String exportFileStartPattern,
                                            String exportFileEndPattern) {
    Assert.assertTrue(cmdStep.getWork() instanceof HiveCloudXferSentryJsonFileWork);
    HiveCloudXferSentryJsonFileWork work = (HiveCloudXferSentryJsonFileWork) cmdStep.getWork();
    Assert.assertNull(work.args.destinationCloudAccount);
    Assert.assertEquals(sourceAccount, work.args.sourceAccount);

    Assert.assertEquals(1, work.exportMetaFile.size());
    Optional<Map.Entry<String, String>> entry = work.exportMetaFile.entrySet().stream().findFirst();
    Assert.assertEquals("s3a://my-bucket/path/sentry-export.json", entry.get().getKey());
    Assert.assertEquals("sentry-export.json", entry.get().getValue());
    Assert.assertTrue(work.args.destinationPath.startsWith(exportFileStartPattern));
    Assert.assertTrue(work.args.destinationPath.endsWith(exportFileEndPattern));
  }

  private void verifyRemoteExportStep(CmdStep cmdStep, String sourceAccount, boolean sentryMigration, boolean metadataOnly) {
    // In a migration the remote export runs on the other side, so the accounts swap. The
    // schedule's source account must appear as the export's destinationAccount, and sourceAccount
    // must be null. cloudMigration must be true, the option must follow metadataOnly, and no
    // MapReduce service may be named.
    Assert.assertTrue(cmdStep.getWork() instanceof HiveRemoteExportWork);
    HiveRemoteExportWork work = (HiveRemoteExportWork) cmdStep.getWork();
    Assert.assertTrue(work.args instanceof HiveCloudReplicationCmdArgs);
    HiveCloudReplicationCmdArgs hiveArgs = (HiveCloudReplicationCmdArgs) work.args;
    Assert.assertEquals(sentryMigration, hiveArgs.sentryMigration);
    Assert.assertEquals(sourceAccount, hiveArgs.destinationAccount);
    Assert.assertNull(hiveArgs.sourceAccount);
    Assert.assertTrue(hiveArgs.cloudMigration != null && hiveArgs.cloudMigration.booleanValue()); // NOPMD

    if (!metadataOnly) {
      Assert.assertEquals(HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_AND_DATA, hiveArgs.replicationOption);
    } else {
      Assert.assertEquals(HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY, hiveArgs.replicationOption);
    }

    Assert.assertNull(hiveArgs.hdfsArguments.mapreduceServiceName);
  }

  private void verifyReplicationOptionInHiveReplicationStep(CmdStep cmdStep, boolean metadataOnly) {
    // Steps that keep data in the cloud get KEEP_DATA_IN_CLOUD unless the run is metadata only,
    // even when METADATA_AND_DATA was requested.
    Assert.assertTrue(cmdStep.getWork() instanceof HiveReplicationWork);
    HiveReplicationWork work = (HiveReplicationWork) cmdStep.getWork();
    Assert.assertTrue(work.args instanceof HiveCloudReplicationCmdArgs);
    HiveCloudReplicationCmdArgs hiveArgs = (HiveCloudReplicationCmdArgs) work.args;

    if (!metadataOnly) {
      Assert.assertEquals(HiveCloudReplicationCmdArgs.ReplicationOption.KEEP_DATA_IN_CLOUD, hiveArgs.replicationOption);
    } else {
      Assert.assertEquals(HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY, hiveArgs.replicationOption);
    }
  }

  private void testMigrationToCloud(CmfEntityManager cmfEM, boolean multipleObjects, boolean overrideExportFile,
                                    boolean metadataOnly, boolean targetHasRanger,
                                    boolean expectXferSteps) {
    boolean sentryMigration = true;

    String exportFileStart = "/foo/.cm/hive-staging/export-sentry-";
    String exportFileEnd = ".json";
    if (expectXferSteps && overrideExportFile) {
      exportFileStart = "/a/b/c/d/e/f/stuff-";
      exportFileEnd = ".zzzz";
    }
    // With transfer steps, hive11 is used; otherwise hive12 (7.0, with Ranger) or hive13 (7.0,
    // without Ranger).
    String hiveServiceName = expectXferSteps ? "hive11" :
                             targetHasRanger ? "hive12" : "hive13";
    String filter = "db=db1/tbl=t1";
    if (multipleObjects) {
      filter = "db=db1/tbl=t1,db=db2*/tbl=tbl2*,db=db2*/tbl=table2";
    }

    // Sentry migration with both a source and a destination account.
    HiveCloudReplicationCmdArgs cloudArgs = persistAndGetSentryMigrationArgs(cmfEM, true, true, metadataOnly, hiveServiceName);
    if (multipleObjects) {
          cloudArgs.tables.put("db2*", ImmutableList.of("tbl2*", "table2"));
    }
    if (expectXferSteps && overrideExportFile) {
      cloudArgs.sentryExportFile = "/a/b/c/d/e/f/stuff-aaaaaa.zzzz";
    }

    SeqCmdWork seq = createCommandAndGetSeqCmdWork(cmfEM, sdp, cloudArgs, hiveServiceName);

    // Worked case without transfer steps and with Ranger: remote export, HiveReplicationWork,
    // HiveReplicationWork, Ranger import. The second HiveReplicationWork is then at index 2 and
    // the import at index 3.
    verifyClasses(seq.getSteps(), expectedMigrationToCloudSteps(targetHasRanger, expectXferSteps));

    // The source account given to persistAndGetSentryMigrationArgs must appear as the remote
    // export's destination account.
    verifyRemoteExportStep(seq.getSteps().get(0), "fred", true, metadataOnly);

    int idx = expectXferSteps ? 3 : 2;
    verifyReplicationOptionInHiveReplicationStep(seq.getSteps().get(idx), metadataOnly);

    if (expectXferSteps) {
      verifyTransferSentryJsonStep(seq.getSteps().get(4), "barney", exportFileStart, exportFileEnd);
    }

    if (targetHasRanger) {
      idx = expectXferSteps ? 5 : 3;

      verifyImportSentryStep(seq.getSteps().get(idx), filter, exportFileStart, exportFileEnd, false);
    }
  }

  @Test
  public void testMigrationToCloudWithMetadataAndDataSucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM()  {
      @Override
      public void run(CmfEntityManager cmfEM) {

        boolean multipleObjects = false;
        boolean overrideExportFile = false;
        boolean metadataOnly = false;
        boolean targetHasRanger = true;
        boolean expectXferSteps = false;
        testMigrationToCloud(cmfEM, multipleObjects, overrideExportFile, metadataOnly,
                             targetHasRanger, expectXferSteps);
      }});
  }

  @Test
  public void testMigrationToCloudWithMetadataOnlySucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM()  {
      @Override
      public void run(CmfEntityManager cmfEM) {

        boolean multipleObjects = false;
        boolean overrideExportFile = false;
        boolean metadataOnly = false;
        boolean targetHasRanger = true;
        boolean expectXferSteps = false;
        testMigrationToCloud(cmfEM, multipleObjects, overrideExportFile, metadataOnly,
                             targetHasRanger, expectXferSteps);
      }});
  }

  @Test
  public void testMigrationToCloudWithMetadataAndDataMultipleObjectsSucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM()  {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean multipleObjects = true;
        boolean overrideExportFile = false;
        boolean metadataOnly = false;
        boolean targetHasRanger = true;
        boolean expectXferSteps = false;
        testMigrationToCloud(cmfEM, multipleObjects, overrideExportFile, metadataOnly,
                             targetHasRanger, expectXferSteps);
      }});
  }

  @Test
  public void testMigrationToCloudWithMetadataOnlyMultipleObjectsSucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM()  {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean multipleObjects = true;
        boolean overrideExportFile = false;
        boolean metadataOnly = true;
        boolean targetHasRanger = true;
        boolean expectXferSteps = false;
        testMigrationToCloud(cmfEM, multipleObjects, overrideExportFile, metadataOnly,
                             targetHasRanger, expectXferSteps);
      }});
  }

  @Test
  public void testMigrationToCloudWithMetadataAndDataAndExportFileSpecifiedSucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM()  {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean multipleObjects = false;
        boolean overrideExportFile = true;
        boolean metadataOnly = false;
        boolean targetHasRanger = true;
        boolean expectXferSteps = false;
        testMigrationToCloud(cmfEM, multipleObjects, overrideExportFile, metadataOnly,
                             targetHasRanger, expectXferSteps);
      }});
  }

  @Test
  public void testMigrationToCloudWithMetadataOnlyAndExportFileSpecifiedSucceeds() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM()  {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean multipleObjects = false;
        boolean overrideExportFile = true;
        boolean metadataOnly = true;
        boolean targetHasRanger = true;
        boolean expectXferSteps = false;
        testMigrationToCloud(cmfEM, multipleObjects, overrideExportFile, metadataOnly,
                             targetHasRanger, expectXferSteps);
      }});
  }

  @Test
  public void testMigrationToCloudWithNoRanger() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM()  {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean multipleObjects = true;
        boolean overrideExportFile = true;
        boolean metadataOnly = true;
        boolean targetHasRanger = false;
        // hive13 has no Ranger, so no Sentry JSON step or import step follows the two
        // HiveReplicationWork steps.
        boolean expectXferSteps = false;
        testMigrationToCloud(cmfEM, multipleObjects, overrideExportFile, metadataOnly,
                             targetHasRanger, expectXferSteps);
      }});
  }


  private HiveCloudReplicationCmdArgs persistAndGetSentryImportArgs(
      CmfEntityManager cmfEM, boolean sentryMigration, boolean skipUrlPermissions,
      HiveCloudReplicationCmdArgs.ReplicationOption replicationOption, String hiveServiceName) {
    // Restore args with the source account, the Sentry and URL permission flags and the option as
    // given, persisted as a schedule on the named service.
    DbService hive = cmfEM.findServiceByName(hiveServiceName);
    HiveCloudReplicationCmdArgs cloudArgs = createCloudArgs("fred", null);
    cloudArgs.replicationOption = replicationOption;
    cloudArgs.sentryMigration = sentryMigration;
    cloudArgs.skipUrlPermissions = skipUrlPermissions;
    DbCommandSchedule sch = new DbCommandSchedule(
        "HiveReplicationCommand",
        JsonUtil2.valueAsString(cloudArgs),
        "schedulexx", null, null, hive, null,
        null, Instant.now(), null, 1L,
        ScheduleRepeatIntervalUnit.DAY, true);
    cmfEM.persistCommandSchedule(sch);
    return cloudArgs;
  }

  private ArrayList<Class<?>> expectedHiveCloudRestoreSteps(
      boolean sentryMigration, boolean expectXferSteps) {
    // Restore: optional transfer of the export file, then two HiveReplicationWork steps. With
    // Sentry migration, either a Sentry JSON transfer plus a ConditionalCmdWork holding the Ranger
    // import, or the Ranger import directly.
    ArrayList<Class<?>> steps = new ArrayList<>();
    if (expectXferSteps) {
      steps.add(HiveCloudXferMetaFileWork.class);
    }
    steps.add(HiveReplicationWork.class);
    steps.add(HiveReplicationWork.class);
    if (sentryMigration) {
      if (expectXferSteps) {
        steps.add(HiveCloudXferSentryJsonFileWork.class);
        steps.add(ConditionalCmdWork.class);
      } else {
        steps.add(RangerCloudImportCmdWork.class);
      }
    }
    return steps;
  }

  private void testRestoreFromCloud(
      HiveCloudReplicationCmdArgs.ReplicationOption option, String hiveServiceName, CmfEntityManager cmfEM,
      boolean sentryMigration, boolean expectXferSteps, boolean skipUrlPermissions,
      String migrationObjects, String exportFileStartPattern, String exportFileEndPattern,
      String dbPattern, List<String>tblPattern) {
    HiveCloudReplicationCmdArgs cloudArgs = persistAndGetSentryImportArgs(
        cmfEM, sentryMigration, skipUrlPermissions, option, hiveServiceName);
    if (dbPattern != null) {
      cloudArgs.tables.put(dbPattern, tblPattern);
    }
    SeqCmdWork seq =
      createCommandAndGetSeqCmdWork(cmfEM, sdp, cloudArgs, hiveServiceName);
    verifyClasses(seq.getSteps(),
                  expectedHiveCloudRestoreSteps(sentryMigration, expectXferSteps));
    // the second HiveReplicationWork step
    int idx = expectXferSteps ? 2 : 1;
    verifyReplicationOptionInHiveReplicationStep(seq.getSteps().get(idx),
      option == HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY);
    if (expectXferSteps) {
      verifyTransferSentryJsonStep((CmdStep)(seq.getSteps().get(3)), "fred",
          "/foo/.cm/hive-staging/export-sentry-", ".json");
      HiveCloudXferMetaFileWork xfermetafilework =
          (HiveCloudXferMetaFileWork)((CmdStep)seq.getSteps().get(0)).getWork();
      String destExportFile = xfermetafilework.args.destinationPath;
      Assert.assertEquals("/foo/export.json", destExportFile);
    } else {
      HiveReplicationWork hiveReplWork =
          (HiveReplicationWork)((CmdStep)seq.getSteps().get(0)).getWork();
      Assert.assertEquals("s3a://my-bucket/path/export.json",
        hiveReplWork.args.exportFile);
    }
    idx = expectXferSteps ? 4 : 2;
    verifyImportSentryStep(seq.getSteps().get(idx), migrationObjects, exportFileStartPattern,
                           exportFileEndPattern, expectXferSteps /* expectConditional */);
    verifyImportSentryUrlPermissionsStep(seq.getSteps().get(idx),
        skipUrlPermissions, expectXferSteps);
  }

  @Test
  public void testRestoreFromCloudMetadataOnly() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // hive12 (7.0), metadata only: no transfer steps.
        boolean sentryMigration = true;
        boolean expectXferSteps = false;
        boolean skipUrlPermissions = false;
        testRestoreFromCloud(
          HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY, "hive12", cmfEM,
          sentryMigration, expectXferSteps,
          skipUrlPermissions, "db=db1/tbl=t1",
          "/foo/.cm/hive-staging/export-sentry-", ".json",
          null, null);
      }
    });
  }

  @Test
  public void testRestoreFromCloudDataOnCloud() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean sentryMigration = true;
        boolean expectXferSteps = false;
        boolean skipUrlPermissions = false;
        testRestoreFromCloud(
          HiveCloudReplicationCmdArgs.ReplicationOption.KEEP_DATA_IN_CLOUD, "hive12", cmfEM,
          sentryMigration, expectXferSteps,
          skipUrlPermissions, "db=db1/tbl=t1",
          "/foo/.cm/hive-staging/export-sentry-", ".json",
          null, null);
      }
    });
  }

  @Test
  public void testRestoreFromCloudDataOnCloudCdh7_0_3() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // hive14 (7.0.3): transfer steps and a conditional Ranger import are expected.
        boolean sentryMigration = true;
        boolean expectXferSteps = true;
        boolean skipUrlPermissions = false;
        testRestoreFromCloud(
          HiveCloudReplicationCmdArgs.ReplicationOption.KEEP_DATA_IN_CLOUD, "hive14", cmfEM,
          sentryMigration, expectXferSteps,
          skipUrlPermissions, "db=db1/tbl=t1",
          "/foo/.cm/hive-staging/export-sentry-", ".json",
          null, null);
      }
    });
  }

  @Test
  public void testRestoreFromCloudWithObjects() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean sentryMigration = true;
        boolean expectXferSteps = false;
        boolean skipUrlPermissions = false;
        // An extra table pattern adds its entries to the filter after db1's.
        testRestoreFromCloud(
          HiveCloudReplicationCmdArgs.ReplicationOption.KEEP_DATA_IN_CLOUD, "hive12", cmfEM,
          sentryMigration, expectXferSteps,
          skipUrlPermissions, "db=db1/tbl=t1,db=db2*/tbl=tbl2*,db=db2*/tbl=table2",
          "/foo/.cm/hive-staging/export-sentry-", ".json",
          "db2*", ImmutableList.of("tbl2*", "table2"));
      }
    });
  }

  /**
   * Shared body for the two skipUrlPermissions tests.
   */
  private void testRestoreFromCloudDataSkipUrlPermissions(
      final boolean skipUrlPermissions) {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        boolean sentryMigration = true;
        boolean expectXferSteps = false;
        testRestoreFromCloud(
          HiveCloudReplicationCmdArgs.ReplicationOption.KEEP_DATA_IN_CLOUD, "hive12", cmfEM,
          sentryMigration, expectXferSteps,
          skipUrlPermissions, "db=db1/tbl=t1",
          "/foo/.cm/hive-staging/export-sentry-", ".json",
          null, null);
      }
    });
  }

  @Test
  public void testRestoreFromCloudDataDontSkipUrlPermissions() {
    testRestoreFromCloudDataSkipUrlPermissions(false);
  }

  @Test
  public void testRestoreFromCloudDataDoSkipUrlPermissions() {
    testRestoreFromCloudDataSkipUrlPermissions(true);
  }

  @Test
  public void testRestoreFromCloudNoRanger() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // hive13 has no Ranger: only the two HiveReplicationWork steps, although Sentry migration
        // was requested.
        HiveCloudReplicationCmdArgs cloudArgs13 = persistAndGetSentryImportArgs(
            cmfEM, true, false, HiveCloudReplicationCmdArgs.ReplicationOption.METADATA_ONLY, "hive13");
        SeqCmdWork seq13 =
            createCommandAndGetSeqCmdWork(
            cmfEM, sdp, cloudArgs13, "hive13");
        verifyClasses(seq13.getSteps(), expectedHiveCloudRestoreSteps(false, false));
      }
    });
  }

  private HiveReplicationCmdArgs persistAndGetHiveReplicationSentryArgs(
      CmfEntityManager cmfEM, boolean sentryMigration, boolean skipUrlPermissions,
      String hiveServiceName) {
    // Cluster-to-cluster args with the Sentry flags and data replication through mr1, persisted as
    // a schedule with a description on the named service.
    DbService hive = cmfEM.findServiceByName(hiveServiceName);
    HiveReplicationCmdArgs args = createArgs(hive, null);
    args.sentryMigration = sentryMigration;
    args.skipUrlPermissions = skipUrlPermissions;
    args.replicateData = true;
    args.hdfsArguments = new DistCpCommand.DistCpCommandArgs();
    args.hdfsArguments.destinationPath = "/target";
    args.hdfsArguments.mapreduceServiceName = "mr1";
    DbCluster cluster = null;
    DbRole role = null;
    DbHost targetHost = null;
    Instant scheduleStartTime = Instant.now();
    Instant scheduleEndTime = null;
    long scheduleInterval = 1;
    ScheduleRepeatIntervalUnit intervalUnit = ScheduleRepeatIntervalUnit.DAY;
    boolean paused = true;
    DbCommandSchedule sch = new DbCommandSchedule(
        "HiveReplicationCommand",
        JsonUtil2.valueAsString(args),
        "schedulezzz", "schedulezzz description", cluster, hive, role, targetHost,
        scheduleStartTime, scheduleEndTime, scheduleInterval, intervalUnit,
        paused);
    cmfEM.persistCommandSchedule(sch);
    return args;
  }

  /**
   * Six fixed steps (export, transfer, check, HDFS copy, import, rename snapshots), with the two
   * Sentry steps inserted before rename snapshots. Unlike expectedHiveReplicationSteps, the
   * transfer step is expected here without checking the feature.
   */
  private ArrayList<Class<?>> expectedHiveReplicationSentrySteps(boolean sentryMigration) {
    ArrayList<Class<?>> steps = new ArrayList<>();
    steps.add(HiveReplicationWork.class);
    steps.add(HiveXferMetaFileWork.class);
    steps.add(HiveReplicationWork.class);
    steps.add(HiveHdfsReplicationWork.class);
    steps.add(HiveReplicationWork.class);
    if (sentryMigration) {
      steps.add(HiveXferSentryJsonFileWork.class);
      steps.add(ConditionalCmdWork.class);
    }
    steps.add(RenameSnapshotsCmdWork.class);
    return steps;
  }

  private SeqCmdWork createHiveReplicationSentryCommandAndGetSeqCmdWork(
      CmfEntityManager cmfEM, ServiceDataProvider sdp, HiveReplicationCmdArgs args,
      String serviceName, String errorMsg) {
    DbService hive = cmfEM.findServiceByName(serviceName);
    DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
    cmd.setService(hive);
    cmfEM.persistCommand(cmd);
    HiveReplicationCommand hiveReplicationCommand11 = new HiveReplicationCommand(sdp);
    SeqCmdWork seq = hiveReplicationCommand11.getSeqCmdWork(cmd, hive,
        args);
    if (errorMsg != null) {
      Assert.assertEquals("Command state should be finished",
                   Enums.CommandState.FINISHED, cmd.getStateEnum());
      Assert.assertFalse("Command should be active", cmd.isActive());
      Assert.assertEquals("Wrong error message", errorMsg, cmd.getResultMessage());
    }
    return seq;
  }

  private void verifyRemoteExportSentry(CmdStep step, boolean sentryMigration) {
    // Step 0 is the export; its args' sentryMigration must match.
    HiveReplicationWork work = (HiveReplicationWork)step.getWork();
    HiveReplicationCmdArgs args = work.args;
    Assert.assertEquals("Wrong sentryMigration for remote export",
        sentryMigration, args.sentryMigration);
  }

  private void verifyHiveSentryConditionalWork(CmdWork work,
                                               boolean skipUrlPermissions) {
    Assert.assertTrue("Wrong type of CmdWork", work instanceof ConditionalCmdWork);
    ConditionalCmdWork conditionalCmdWork = (ConditionalCmdWork)work;
    RangerCloudImportCmdWork rangerImportWork = (RangerCloudImportCmdWork)
        conditionalCmdWork.getSteps().get(0).getWork();
    Assert.assertTrue("Wrong import filename",
        rangerImportWork.getOutputFileName().startsWith("hdfs:///foo/.cm/hive-staging/export-sentry-"));
    Assert.assertTrue("Wrong import filename",
        rangerImportWork.getOutputFileName().endsWith(".json"));
    Assert.assertEquals("Wrong skipUrlPermissions",
        skipUrlPermissions, rangerImportWork.isSkipUrlPermissions());
  }

  @Test
  public void testHiveReplicationSentryOff() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HiveReplicationCmdArgs args12 = persistAndGetHiveReplicationSentryArgs(
            cmfEM, false, false, "hive12");
        SeqCmdWork seq =
            createHiveReplicationSentryCommandAndGetSeqCmdWork(cmfEM, sdp, args12, "hive12", null);
        verifyClasses(seq.getSteps(), expectedHiveReplicationSentrySteps(false));
        verifyRemoteExportSentry(seq.getSteps().get(0), false);
      }
    });
  }

  @Test
  public void testHiveReplicationSentryOn() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HiveReplicationCmdArgs args12 = persistAndGetHiveReplicationSentryArgs(
            cmfEM, true, false, "hive12");
        SeqCmdWork seq =
          createHiveReplicationSentryCommandAndGetSeqCmdWork(cmfEM, sdp, args12, "hive12", null);
        verifyClasses(seq.getSteps(), expectedHiveReplicationSentrySteps(true));
        verifyRemoteExportSentry(seq.getSteps().get(0), true);
        // Step 5 copies the Sentry JSON between two paths with the same staging prefix and suffix;
        // step 6 is the conditional Ranger import.
        HiveXferSentryJsonFileWork xferSentryWork = (HiveXferSentryJsonFileWork)seq.getSteps().get(5).getWork();
        DistCpCommand.DistCpCommandArgs xferSentryArgs = xferSentryWork.args;
        Assert.assertEquals("Wrong number of source paths", 1, xferSentryArgs.sourcePaths.size());
        Assert.assertTrue("Wrong source path", xferSentryArgs.sourcePaths.get(0).
            startsWith("/foo/.cm/hive-staging/export-sentry-"));
        Assert.assertTrue("Wrong source path", xferSentryArgs.sourcePaths.get(0).
            endsWith(".json"));
        Assert.assertTrue("Wrong target path", xferSentryArgs.destinationPath.
          startsWith("/foo/.cm/hive-staging/export-sentry-"));
        Assert.assertTrue("Wrong traget path", xferSentryArgs.destinationPath.
            endsWith(".json"));
        verifyHiveSentryConditionalWork(seq.getSteps().get(6).getWork(), false);
      }
    });
  }

  @Test
  public void testHiveReplicationSentryOnTargetNotUsingRanger() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HiveReplicationCmdArgs args13 = persistAndGetHiveReplicationSentryArgs(
            cmfEM, true, false, "hive13");
        SeqCmdWork seq =
          createHiveReplicationSentryCommandAndGetSeqCmdWork(cmfEM, sdp, args13, "hive13", null);
        // hive13 has no Ranger. The Sentry steps are left out, and the export args carry
        // sentryMigration false although true was requested.
        verifyClasses(seq.getSteps(), expectedHiveReplicationSentrySteps(false));
        verifyRemoteExportSentry(seq.getSteps().get(0), false);
      }
    });
  }

  @Test
  public void testHiveReplicationSentryOnWithUrlPermissions() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HiveReplicationCmdArgs args12 = persistAndGetHiveReplicationSentryArgs(
            cmfEM, true, true, "hive12");
        SeqCmdWork seq =
            createHiveReplicationSentryCommandAndGetSeqCmdWork(cmfEM, sdp, args12, "hive12", null);
        verifyClasses(seq.getSteps(), expectedHiveReplicationSentrySteps(true));
        verifyRemoteExportSentry(seq.getSteps().get(0), true);
        // skipUrlPermissions true reaches the Ranger import inside the conditional.
        verifyHiveSentryConditionalWork(seq.getSteps().get(6).getWork(), true);
      }
    });
  }
}
