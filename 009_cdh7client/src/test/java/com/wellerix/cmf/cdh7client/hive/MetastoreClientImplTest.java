package com.wellerix.cmf.cdh7client.hive;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.cdhclient.common.hive.Database;
import com.wellerix.cmf.cdhclient.common.hive.MetastoreClient;
import com.wellerix.cmf.cdhclient.common.hive.NoSuchObjectException;
import com.google.common.collect.ImmutableMap;

import java.io.File;

import org.junit.Test;

/**
 * Creates and reads back a database through the common MetastoreClient interface against an
 * in-process Hive metastore of this generation (no metastore URI: the client embeds the metastore,
 * kept in an in-memory Derby database).
 */
public class MetastoreClientImplTest {

  @Test
  public void testCreateAndGetDatabase() throws Exception {
    File warehouse = new File(System.getProperty("java.io.tmpdir"), "cm-metastore-test-" + System.nanoTime());
    MetastoreClient client = new MetastoreClientImpl(ImmutableMap.<String, String>builder()
        .put("javax.jdo.option.ConnectionURL", "jdbc:derby:memory:cmtest;create=true")
        .put("metastore.warehouse.dir", warehouse.toURI().toString())
        .put("datanucleus.schema.autoCreateAll", "true")
        .put("metastore.schema.verification", "false")
        .put("hive.metastore.schema.verification", "false")
        .put("datanucleus.connectionPoolingType", "None")
        // The default proxy and housekeeping tasks are in Hive's query engine, which a metastore client does not carry.
        .put("metastore.expression.proxy",
            "org.apache.hadoop.hive.metastore.DefaultPartitionExpressionProxy")
        .put("metastore.task.threads.always",
            "org.apache.hadoop.hive.metastore.events.EventCleanerTask")
        .build());
    try {
      Database db = new Database();
      db.setName("cm_test");
      db.setDescription("a test database");
      db.setCatalogName("hive");
      db.setLocationUri(new File(warehouse, "cm_test.db").toURI().toString());
      client.createDatabase(db);

      Database read = client.getDatabase("hive", "cm_test");
      assertEquals("cm_test", read.getName());
      assertEquals("a test database", read.getDescription());
      try {
        client.getDatabase("hive", "no_such_db");
        org.junit.Assert.fail("a missing database must be reported");
      } catch (NoSuchObjectException expected) {
        // The metastore's own error, in the common type.
      }
    } finally {
      client.close();
      org.apache.commons.io.FileUtils.deleteQuietly(warehouse);
    }
  }
}
