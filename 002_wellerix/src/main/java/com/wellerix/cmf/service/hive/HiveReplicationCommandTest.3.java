package com.wellerix.cmf.service.hive;
import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.HeartbeatStore;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for the "HiveReplicationCommand" service command: argument validation and helpers that
 * build replication argument sets.
 */
public class HiveReplicationCommandTest extends AbstractServiceTest {

  @After
  public void cleanUp() {
    // Clears shared heartbeat state, database rows and the mocked CDH context so later tests start
    // from a clean setup.
    HeartbeatStore.getInstance().clear();
    cleanDatabase();
    AbstractCdhContextTest.unmockContext();
  }

  @Test
  public void testBadArguments() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService hive1 = cmfEM.findServiceByName("hive1");
      HiveReplicationCmdArgs args = new HiveReplicationCmdArgs();
      try {
        // Bad arguments must not escape as an exception from executeServiceCmd; the command itself
        // is expected to record the failure.
        DbCommand cmd = om.executeServiceCmd(cmfEM, hive1,
            "HiveReplicationCommand", args);
        // Args built with the default constructor have no source cluster, so the command is
        // expected to fail with exactly this message.
        assertCommandFailedWithRuntimeException(cmd,
            new IllegalArgumentException("Missing source cluster."));
      } catch (IllegalArgumentException e) {
        Assert.fail("Should not throw IllegalArgumentException");
      }
    } finally {
      cmfEM.close();
    }
  }

  private HiveReplicationCmdArgs createArgsWithNoSrc() {
    // Peer, cluster and service are all null, leaving only a table name.
    return createArgs(null, null, null, "table1");
  }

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
    // Maps database name to its table names; here one database "db1" with the single table "t1".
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

  private HiveReplicationCmdArgs createArgs(DbService service, String peerName) {
    return createArgs(service, peerName, "table1");
  }

  private HiveReplicationCmdArgs createArgs(DbService service, String peerName,
      String tableName) {
    // The source cluster and service names come from the given service; a null peer name leaves
    // the peer unset.
    return createArgs(
        peerName, service.getCluster().getName(), service.getName(), tableName);
  }

  private void verifyClasses(List<CmdStep> seqs, ArrayList<Class<?>> expectedClassList) {
    // Sizes are checked first so the loop never indexes past either list.
    Assert.assertEquals(expectedClassList.size(), seqs.size());
    for (int i = 0; i < seqs.size(); ++i) {
      // Compares the runtime class of each step's work, in order, so a reordered step list fails
      // as well.
      Assert.assertEquals(expectedClassList.get(i), ((Object) seqs.get(i).getWork()).getClass());
    }
  }
}
