package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class MapredSubmitReplicationTest extends BaseTest {
  /**
   * Runs one rules session with the given DataNode count and HDFS replication factor. It asserts
   * that exactly one submit-replication config is produced, and that it has the expected value.
   */
  private void checkReplicationNumber(final int numDataNodes,
      final int hdfsReplicationFactor,
      final long expectedReplicationNumber,
      final String mrServiceType) {
    // The rules run inside a transaction, with an entity manager available.
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        RulesEngine re = sdp.getRulesEngine();
        RulesEngine.RulesSession session = re.begin();
        try {
          session.enableLogging(RulesTestUtils.constructLogFileName(this.getClass(),
              testName.getMethodName()));
          List<DbHost> hosts = TestClusterSetupUtils.setupHosts(numDataNodes);
          session.setGlobal("shr", shr);

          DbCluster cluster = new DbCluster(
            "default", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
          DbService hdfs = RulesTestUtils.createService(shr, cluster, "hdfs1", "HDFS");
          // The replication factor is stored as a string config on HDFS, and the rules read it
          // from there.
          hdfs.addConfig(new DbConfig(hdfs,
                  HdfsParams.HDFS_REPLICATION_FACTOR.getTemplateName(),
                  String.valueOf(hdfsReplicationFactor)));
          session.insert(hdfs);

          DbService mr =
              RulesTestUtils.createService(shr, cluster, "mr", mrServiceType);
          session.insert(mr);
          session.insert(new ServiceConfiguration(mr));
          // Role config groups are inserted as separate facts, since the config is expected at
          // role config group scope.
          for (DbRoleConfigGroup group : mr.getRoleConfigGroups()) {
            session.insert(group);
          }

          for (DbHost host : hosts) {
            DbRole dn =
                DbTestUtils.createRole("dn" + host.getId(), host,
                  HdfsServiceHandler.RoleNames.DATANODE.name(), hdfs);
            session.insert(dn);
          }

          session.fireRules(RulesEngine.AgendaGroup.CONFIGURATION);

          DbConfig desired = null;
          for (DbConfig c : session.findAllConfigs()) {
            if (c.getAttr().equals(
                MapReduceParams.CLIENT_MAPRED_SUBMIT_REPLICATION
                    .getTemplateName())) {
              Assert.assertEquals(Enums.ConfigScope.ROLE_CONFIG_GROUP,
                  c.getConfigScope());
              // This fails if the rules produce a second submit-replication config.
              Assert.assertNull(desired);
              desired = c;
            }
          }

          Assert.assertNotNull(desired);

          Assert.assertEquals(Long.valueOf(expectedReplicationNumber),
              Long.valueOf(desired.getValue()));
        } finally {
          session.dispose();
        }
      }
    });
  }

  @Test
  public void testMRWithInsufficientDataNodes() {
    // With few data nodes, the replication count is the lower of the data
    // node count and the HDFS replication factor
    checkReplicationNumber(2, 3, 2, "MAPREDUCE");
    checkReplicationNumber(2, 1, 1, "MAPREDUCE");
  }

  @Test
  public void testMRWithLowNumberOfDataNodes() {
    // Given the number of data nodes is higher than the HDFS replication factor
    // but still low, the replication count equals the HDFS replication factor
    checkReplicationNumber(5, 3, 3, "MAPREDUCE");
  }

  @Test
  public void testMRWithHighNumberofDataNodes() {
    // Given many data nodes, the replication count is 4
    checkReplicationNumber(20, 3, 4, "MAPREDUCE");
  }

  @Test
  public void testYarnWithInsufficientDataNodes() {
    // With few data nodes, the replication count is the lower of the data
    // node count and the HDFS replication factor
    checkReplicationNumber(2, 3, 2, "YARN");
    checkReplicationNumber(2, 1, 1, "YARN");
  }

  @Test
  public void testYarnWithLowNumberOfDataNodes() {
    // Given the number of data nodes is higher than the HDFS replication factor
    // but still low, the replication count equals the HDFS replication factor
    checkReplicationNumber(5, 3, 3, "YARN");
  }

  @Test
  public void testYarnWithHighNumberofDataNodes() {
    // Given many data nodes, the replication count is 4
    checkReplicationNumber(20, 3, 4, "YARN");
  }
}
