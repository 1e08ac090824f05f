package com.wellerix.api.dao.impl.replication;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;

import org.junit.Assert;
import org.junit.Test;

public class ReplicationHandlerTest {

  @Test
  public void testGetHandler() throws Exception {
    DbService service = new DbService("hdfs", "HDFS");
    // The second argument lets a non-HDFS service such as Isilon be handled as HDFS.
    Assert.assertEquals(ReplicationHandler.getHandler(service, false).getClass(),
        HdfsReplicationHandler.class);
    service = new DbService("hive", "HIVE");
    Assert.assertEquals(ReplicationHandler.getHandler(service, false).getClass(),
        HiveReplicationHandler.class);
    service = new DbService("isilon", "ISILON");
    // With the flag set, Isilon maps to the HDFS handler instead of a separate one.
    Assert.assertEquals(ReplicationHandler.getHandler(service, true).getClass(),
        HdfsReplicationHandler.class);

    try {
      // An unsupported service type must throw IllegalArgumentException and not return null.
      service = new DbService("foo", "FLUME");
      ReplicationHandler.getHandler(service, false);
      Assert.fail();
    } catch (IllegalArgumentException e) {
      // Expected.
    }
  }

  @Test
  public void testIsSupported() throws Exception {
    // A cluster is attached to each service because isSupported may look at the service's cluster.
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
    // Isilon is supported only when the flag is true.
    Assert.assertFalse(ReplicationHandler.isSupported(service, false));
    Assert.assertTrue(ReplicationHandler.isSupported(service, true));

    service = new DbService("foo", "FLUME");
    service.setCluster(cluster);
    // Flume is checked only with the flag off.
    Assert.assertFalse(ReplicationHandler.isSupported(service, false));
  }

}
