/*
 * Tests that HBaseClient returns the tables and snapshots it gets from an HBase admin, without a
 * real cluster. A class-wide setup creates hosts and HDFS, ZooKeeper and HBase services through
 * CLI commands. runTest wires a mocked factory, connection and admin into a mocked CDH context and
 * hands them to each test's HBaseTest body. The mocked context is removed after each body, and the
 * database is cleaned once after all tests.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseSnapshotDescriptor;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class HBaseClientTest extends BaseTest {

  @BeforeClass
  public static void beforeClass() {
    // Runs once for the class; hbase1 is tied to hdfs1 and zookeeper1 through its hdfs_service and
    // zookeeper_service configs, and runTest later looks it up by that name.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createhost foo foo 1.1.1.1 /default",
      "createhost bar bar 1.1.1.2 /default",
      "createcluster cluster1 6",
      "createservice hdfs1 HDFS cluster1",
      "createrole nn1 hdfs1 foo NAMENODE",
      "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
      "createrole sbn1 hdfs1 bar NAMENODE",
      "createrole dn1 hdfs1 bar DATANODE",
      "createservice zookeeper1 ZOOKEEPER cluster1",
      "createrole zs1 zookeeper1 foo SERVER",
      "createservice hbase1 HBASE cluster1",
      "createrole m1 hbase1 foo MASTER",
      "createrole rs1 hbase1 foo REGIONSERVER",
      "createrole rs2 hbase1 foo REGIONSERVER",
      "createconfig hdfs_service hdfs1 hbase1",
      "createconfig zookeeper_service zookeeper1 hbase1"
    ));
  }

  @AfterClass
  public static void afterClass() {
    cleanDatabase();
  }

  @Test
  public void testGetTables() throws IOException {
    HBaseTest test = new HBaseTest() {
      @Override
      public void run(CdhHbaseObjectFactory factory, HBaseAdmin admin, HBaseClient client)
          throws IOException {
        HTableDescriptor table1 = new HTableDescriptor(new byte[] {1, 2}, "table1", false);
        HTableDescriptor table2 = new HTableDescriptor(new byte[] {10, 20, 30}, "table2", false);

        // Stubbed only for listTables(false), so the assertions fail if the client lists tables
        // with another argument; the client must return the admin's own instances in the admin's
        // order.
        Mockito.when(admin.listTables(false)).thenReturn(
          new HTableDescriptor[] {table1, table2});
        List<HTableDescriptor> tables = client.getTables();
        Assert.assertEquals(2, tables.size());
        Assert.assertSame(table1, tables.get(0));
        Assert.assertSame(table2, tables.get(1));
      }
    };
    runTest(test);
  }

  @Test
  public void testGetSnapshots() throws IOException {
    HBaseTest test = new HBaseTest() {
      @Override
      public void run(CdhHbaseObjectFactory factory, HBaseAdmin admin, HBaseClient client)
          throws IOException {
        HBaseSnapshotDescriptor[] snapshots = {
            new HBaseSnapshotDescriptor("s1", "t1", new Instant(12L)),
            new HBaseSnapshotDescriptor("s2", "t2", new Instant(1234L))
        };
        // Snapshots are checked the same way: the same instances in the same order that
        // listSnapshots returned.
        Mockito.when(admin.listSnapshots()).thenReturn(snapshots);
        List<HBaseSnapshotDescriptor> result = client.getSnapshots();
        Assert.assertEquals(2, result.size());
        Assert.assertSame(snapshots[0], result.get(0));
        Assert.assertSame(snapshots[1], result.get(1));
      }
    };
    runTest(test);
  }

  /**
   * factory.getConnection returns conn for any map, and conn.getAdmin returns admin, so whatever
   * config the client passes, it reaches the admin that the test body stubs. These calls declare
   * IOException, which is rethrown unchecked.
   */
  private void runTest(final HBaseTest test) {
    final CdhHbaseObjectFactory factory = Mockito.mock(CdhHbaseObjectFactory.class);
    final HBaseAdmin admin = Mockito.mock(HBaseAdmin.class);
    try {
      HConnection conn = Mockito.mock(HConnection.class);
      Mockito.when(factory.getConnection((ImmutableMap<String, String>)Mockito.anyObject())).thenReturn(conn);
      Mockito.when(conn.getAdmin()).thenReturn(admin);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    // The client is built inside a transaction because the service is loaded through the entity
    // manager; the mocked CdhContext hands out the mocked factory.
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("hbase1");
        HBaseClient client = new HBaseClient(sdp, service);
        CdhContext cdhContext = AbstractCdhContextTest.mockContext();
        Mockito.when(cdhContext.getHbaseFactory()).thenReturn(factory);
        try {
          test.run(factory, admin, client);
        } catch (Exception e) {
          // Throwables.propagate rethrows errors and runtime exceptions unchanged and wraps
          // checked ones in RuntimeException, so JUnit assertion failures keep their type.
          throw Throwables.propagate(e);
        } finally {
          // Unmocked in finally, so a failed assertion does not leave the mocked context in place
          // for later tests.
          AbstractCdhContextTest.unmockContext();
        }
      }
    });
  }

  /**
   * A test body that receives the mocks; it is declared to throw Exception so bodies can call the
   * IOException-throwing admin stubs directly.
   */
  private static interface HBaseTest {

    public void run(CdhHbaseObjectFactory factory, HBaseAdmin admin, HBaseClient client)
        throws Exception;
  }
}
