/*
 * Builds one shared fixture for every test in this class: two clusters, cluster1 at 5.2 and
 * cluster2 at 5.3, each with its own ZooKeeper, HDFS, MapReduce and HBase services. Each HBase
 * service is linked to the HDFS and ZooKeeper of its own cluster and is given S3 snapshot settings
 * and a scheduler pool. Both HBase masters are then started. Setup runs once before all tests and
 * cleanup runs once after all of them, so tests here share one database state and must not expect
 * it to be reset between tests.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import org.junit.AfterClass;
import org.junit.BeforeClass;

public class AbstractHBaseRemoteSnapshotCmdWorkTest extends BaseTest {
  
  /**
   * Static and run once per class. The CLI lines go to sdp in order, so each host, cluster and
   * service exists before any role or config line that names it. Moving a createrole or
   * createconfig line above its service would make that line refer to something not yet created.
   */
  @BeforeClass
  public static void before() {
    // Create two clusters, each with an HBase service and its dependencies.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default",
            "createcluster cluster1 5.2",
            "createservice zk1 ZOOKEEPER cluster1",
            "createrole server1 zk1 foo SERVER",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
            "createrole dn1 hdfs1 bar DATANODE",
            "createconfig dfs_name_dir_list /data hdfs1 nn1",
            "createservice mapred1 MAPREDUCE cluster1",
            "createconfig hdfs_service hdfs1 mapred1",
            "createrole jt1 mapred1 foo JOBTRACKER",
            "createrole tt1 mapred1 bar TASKTRACKER",
            "createconfig jobtracker_mapred_local_dir_list /data mapred1 JOBTRACKER",
            "createconfig tasktracker_mapred_local_dir_list /data mapred1 TASKTRACKER",
            "createservice hbase1 HBASE cluster1",
            "createrole m1 hbase1 foo MASTER",
            "createrole rs1 hbase1 bar REGIONSERVER",
            "createconfig hdfs_service hdfs1 hbase1",
            "createconfig zookeeper_service zk1 hbase1",
            "createconfig hbase_snapshot_s3_access_key_id test_id hbase1",
            "createconfig hbase_snapshot_s3_secret_access_key test_secret hbase1",
            "createconfig hbase_snapshot_s3_path /test-s3-bucket hbase1",
            "createconfig hbase_snapshot_s3_scheduler_pool test_pool hbase1",
            "createhost foo2 foo2 3.3.3.3 /default",
            "createhost bar2 bar2 4.4.4.4 /default",
            "createcluster cluster2 5.3",
            "createservice zk2 ZOOKEEPER cluster2",
            "createrole server2 zk2 foo2 SERVER",
            "createservice hdfs2 HDFS cluster2",
            "createrole nn2 hdfs2 foo2 NAMENODE",
            "createrole snn2 hdfs2 foo2 SECONDARYNAMENODE",
            "createrole dn2 hdfs2 bar2 DATANODE",
            "createconfig dfs_name_dir_list /data hdfs2 nn2",
            "createservice mapred2 MAPREDUCE cluster2",
            "createconfig hdfs_service hdfs2 mapred2",
            "createrole jt2 mapred2 foo2 JOBTRACKER",
            "createrole tt2 mapred2 bar2 TASKTRACKER",
            "createconfig jobtracker_mapred_local_dir_list /data mapred2 JOBTRACKER",
            "createconfig tasktracker_mapred_local_dir_list /data mapred2 TASKTRACKER",
            "createservice hbase2 HBASE cluster2",
            "createrole m2 hbase2 foo2 MASTER",
            "createrole rs2 hbase2 bar2 REGIONSERVER",
            "createconfig hdfs_service hdfs2 hbase2",
            "createconfig zookeeper_service zk2 hbase2",
            "createconfig hbase_snapshot_s3_access_key_id test_id hbase2",
            "createconfig hbase_snapshot_s3_secret_access_key test_secret hbase2",
            "createconfig hbase_snapshot_s3_path /test-s3-bucket hbase2",
            "createconfig hbase_snapshot_s3_scheduler_pool test_pool hbase2"
        ));
    
    // The roles are started inside runInTransaction because startRole needs a CmfEntityManager,
    // which only the callback receives.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Both masters, m1 on host foo and m2 on host foo2, are started, so each cluster's HBase
        // service has a running master when the tests begin.
        TestUtils.startRole(cmfEM, "m1", shr);
        TestUtils.startRole(cmfEM, "m2", shr);
      }
    });
  }
  
  /**
   * Runs once, after every test in the class, and drops the state that before() created.
   */
  @AfterClass
  public static void after() {
    cleanDatabase();
  }
}
