/*
 * Tests for ReplicationHandler's static service dispatch and for how the Hive3 handler builds
 * updated command arguments. getHandler picks a handler class from the service type and a boolean
 * flag, and isSupported answers for the same pair. An ISILON service is supported and mapped to
 * the HDFS handler only when the flag is true. The last test feeds a stored
 * Hive3ReplicationCmdArgs as JSON into createCommandArgumentsImpl and checks which update
 * operation is recorded.
 */
package com.wellerix.api.dao.impl.replication;

import com.wellerix.api.model.ApiHive3ReplicationArguments;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs;
import com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs.HiveReplUpdateOp;
import com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs.PolicyStatus;
import com.wellerix.enterprise.JsonUtil2;

import org.junit.Assert;
import org.junit.Test;

public class ReplicationHandlerTest {

  @Test
  public void testGetHandler() throws Exception {
    DbService service = new DbService("hdfs", "HDFS");
    // The first DbService argument is a name and the second the type, and dispatch follows the
    // type.
    Assert.assertEquals(ReplicationHandler.getHandler(service, false).getClass(),
        HdfsReplicationHandler.class);
    service = new DbService("hive", "HIVE");
    Assert.assertEquals(ReplicationHandler.getHandler(service, false).getClass(),
        HiveReplicationHandler.class);
    service = new DbService("isilon", "ISILON");
    // ISILON with the flag set reuses the HDFS handler rather than a dedicated one.
    Assert.assertEquals(ReplicationHandler.getHandler(service, true).getClass(),
        HdfsReplicationHandler.class);

    // An unsupported type such as FLUME must throw IllegalArgumentException; Assert.fail catches
    // the case where no exception is thrown.
    try {
      service = new DbService("foo", "FLUME");
      ReplicationHandler.getHandler(service, false);
      Assert.fail();
    } catch (IllegalArgumentException e) {
      // Expected.
    }
  }

  @Test
  public void testIsSupported() throws Exception {
    DbCluster cluster = new DbCluster("test", 5L);

    DbService service = new DbService("hdfs", "HDFS");
    service.setCluster(cluster);
    Assert.assertTrue(ReplicationHandler.isSupported(service, false));
    Assert.assertTrue(ReplicationHandler.isSupported(service, true));

    service = new DbService("hive", "HIVE");
    service.setCluster(cluster);
    Assert.assertTrue(ReplicationHandler.isSupported(service, false));
    Assert.assertTrue(ReplicationHandler.isSupported(service, true));

    service = new DbService("isilon", "ISILON");
    service.setCluster(cluster);
    // Same ISILON service, different flag: unsupported when false, supported when true.
    Assert.assertFalse(ReplicationHandler.isSupported(service, false));
    Assert.assertTrue(ReplicationHandler.isSupported(service, true));

    service = new DbService("foo", "FLUME");
    service.setCluster(cluster);
    Assert.assertFalse(ReplicationHandler.isSupported(service, false));
  }

  /**
   * A Hive3 update that repeats the stored status and changes the schedule clause changes only
   * the schedule clause.
   */
  @Test
  public void testHive3UpdateRepeatingStatus() throws Exception {
    // The stored side is serialized to JSON below, matching how existing command arguments reach
    // the handler.
    Hive3ReplicationCmdArgs stored = new Hive3ReplicationCmdArgs();
    stored.setStatus(PolicyStatus.ENABLED);
    stored.setScheduleClause("every 1 hours");
    ApiHive3ReplicationArguments args = new ApiHive3ReplicationArguments();
    args.setStatus(ApiHive3ReplicationArguments.PolicyStatus.ENABLED);
    args.setScheduleClause("every 2 hours");
    ApiReplicationSchedule schedule = new ApiReplicationSchedule();
    schedule.setHive3Arguments(args);

    // Null is passed for the first argument, so this path must not need it when only Hive3
    // arguments change.
    Hive3ReplicationCmdArgs updated = (Hive3ReplicationCmdArgs) new Hive3ReplicationHandler()
        .createCommandArgumentsImpl(null, schedule, JsonUtil2.valueAsString(stored), false);
    // Status stays ENABLED on both sides, so only the schedule clause moves from every 1 hours to
    // every 2 hours and the operation is UPDATE_SCHEDULE_CLAUSE.
    Assert.assertEquals(HiveReplUpdateOp.UPDATE_SCHEDULE_CLAUSE, updated.getHiveUpdateOp());
    Assert.assertEquals("every 2 hours", updated.getScheduleClause());
  }
}
