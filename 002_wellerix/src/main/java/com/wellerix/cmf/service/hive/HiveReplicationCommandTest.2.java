package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.common.hdfs.HdfsUtil;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.ReplicationUtilsTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import java.net.URI;
import java.net.URISyntaxException;
import org.joda.time.Instant;
import org.junit.Before;
import org.mockito.Matchers;
import org.mockito.Mockito;

/**
 * Hive replication command tests. The shared fixture set up in init() covers CDH 4, 5, 6 and 7
 * clusters, some with Impala, Sentry or Ranger and some without.
 */
public class HiveReplicationCommandTest extends AbstractServiceTest {


  /**
   * Builds fourteen clusters that differ by version and by the services they run, giving
   * replication tests a variety of source and target setups. Each cluster has its own host names,
   * with a numeric suffix and distinct IP addresses, and its own service and role names. The CLI
   * scripts below are applied in order, so each cluster's hosts and services exist before the
   * configs that refer to them.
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

    // Role state, heartbeats and accounts are set in one transaction after every cluster exists,
    // because the lookups by role name and host id need the entities created by the CLI scripts
    // above.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Set nn1, some catalog servers and an impalad into running state
        em.findRoleByName("nn1").setConfiguredStatusEnum(RoleState.RUNNING);
        // Only catalog servers cs3 and cs5 to cs9 are marked running. cs2, cs10 and cs11 stay in
        // their created state, so checks that look for a running catalog server see a different
        // result on those clusters.
        em.findRoleByName("cs3").setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("cs5").setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("cs6").setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("cs7").setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("cs8").setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("cs9").setConfiguredStatusEnum(RoleState.RUNNING);
        // id3 is the only impalad created and it is marked running. Of all the clusters, only
        // cdh5-1 has an impalad and a hive_service link from Impala to Hive.
        em.findRoleByName("id3").setConfiguredStatusEnum(RoleState.RUNNING);
        // give the hosts a fresh fake heartbeat
        DbHostHeartbeat hb = new DbHostHeartbeat();
        hb.setLastSeen(Instant.now());
        // Only foo to foo9 get a heartbeat. The bar hosts and foo10 to foo14 have none, so checks
        // that need a live host behave differently on clusters cdh5-8 and later.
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

        // accountName3 uses IAM roles auth and passes null access and secret keys, unlike
        // accountName1, which uses key-based auth with explicit keys.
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
        // A URISyntaxException here means the test passed a malformed path, so it is rethrown
        // unchecked to fail the test at once.
        try {
          uri = new URI(path);
        } catch (URISyntaxException e) {
          // Should never happen
          throw new RuntimeException(e);
        }
        return "webhdfs://" + uri.getAuthority() + uri.getPath();
      }
    };

    // The mocked CdhContext returns this HdfsUtil for any ImmutableMap argument. Any code under
    // test that asks the Hadoop factory for an HdfsUtil therefore gets the webhdfs rewrite above,
    // whatever configuration it passes.
    CdhContext cdhContext = AbstractCdhContextTest.mockContext();
    Mockito.when(cdhContext.getHadoopFactory()
                           .getHdfsUtil((ImmutableMap) Matchers.any(ImmutableMap.class)))
           .thenReturn(mockHdfsUtil);
  }

}
