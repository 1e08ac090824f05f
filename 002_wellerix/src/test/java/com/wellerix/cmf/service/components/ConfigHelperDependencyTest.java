/*
 * Tests ConfigHelper's dependency cache against a cluster built from CLI commands, with HDFS,
 * MapReduce, ZooKeeper and HBase services linked by configs. Four transactions run in order and
 * share one ConfigHelper. The first checks dependency order and dependent lookups with the cache
 * on, and shows that a deletion in the same transaction is not seen. The second checks that
 * disabling the cache leaves none behind. The third adds a service, and the fourth checks that a
 * new cache orders it. Each transaction enables the cache on its own entity manager and disables
 * it before returning.
 */
package com.wellerix.cmf.service.components;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ConfigHelperDependencyTest extends BaseTest {

  // Entity manager of the first transaction, checked for a leftover cache in the next one
  private CmfEntityManager previousTranx = null;

  @Test
  public void testCacheOrdering() {
    // Each createconfig line sets a config on the last named service that points at the second
    // one, so the last depends on the second. Here mapreduce1 and hbase1 depend on hdfs1, and
    // hbase1 and hdfs1 depend on zk1.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createservice mapreduce1 MAPREDUCE cluster1",
        "createrole jt1 mapreduce1 foo JOBTRACKER",
        "createrole tt1 mapreduce1 bar TASKTRACKER",
        "createconfig hdfs_service hdfs1 mapreduce1",
        "createservice zk1 ZOOKEEPER cluster1",
        "createrole zks1 zk1 foo SERVER",
        "createservice hbase1 HBASE cluster1",
        "createconfig hdfs_service hdfs1 hbase1",
        "createconfig zookeeper_service zk1 hbase1",
        // zookeeper is also a dependency of hdfs, so the order is zk1 -> hdfs -> hbase.
        "createconfig zookeeper_service zk1 hdfs1",
        "createrole ms1 hbase1 foo MASTER",
        "createrole rs1 hbase1 bar REGIONSERVER"
      ));

    // One helper is used by all four transactions, so the later transactions check that data
    // cached for one entity manager does not reach the next.
    final ConfigHelper ch = new ConfigHelper(shr, paramResolver);

    runInTransaction(new RunnableWithCmfEM() {
      @SuppressWarnings("deprecation")
      @Override
      public void run(CmfEntityManager cmfEM) {
        final DbService zk1 = cmfEM.findServiceByName("zk1");
        final DbService hdfs1 = cmfEM.findServiceByName("hdfs1");
        final DbService hbase1 = cmfEM.findServiceByName("hbase1");
        final DbService mapreduce1 = cmfEM.findServiceByName("mapreduce1");
        // zk1 comes first because it has no dependencies. Next come hdfs1 (needs zk1) and hbase1
        // (needs hdfs1 and zk1), with mapreduce1 (needs hdfs1) last.
        List<DbService> expected = Lists.newArrayList(zk1, hdfs1, hbase1, mapreduce1);
        List<DbService> order = DependencyUtils.getDependencyOrderedServices(
            cmfEM.findServicesInCluster(cmfEM.findClusterByName("cluster1")), shr, cmfEM);
        // Requirements for a simple cluster
        Assert.assertEquals(expected, order);
        ch.enableCache(cmfEM);
        // Right after enableCache the ordered list exists but is empty. Compare the null returned
        // at the start of the second transaction, where no cache is enabled.
        Assert.assertEquals(0, ch.getDependencyOrdered(cmfEM).size());

        // Test cache across multiple calls
        ch.getDependencyCache(cmfEM).getOrderedServices(expected, cmfEM);
        List<DbService> actual = ch.getDependencyCache(cmfEM).getOrderedServices(expected, cmfEM);
        Assert.assertEquals(expected, actual);

        actual = ch.getDependencyCache(cmfEM).getOrderedServices(expected, cmfEM);
        Assert.assertEquals(expected, actual);

        // Using dependency cache
        actual = ch.getDependentServices(cmfEM, zk1, false, true);
        expected = ImmutableList.of(hdfs1, hbase1, mapreduce1);
        Assert.assertEquals(expected, actual);

        // Make multiple calls
        actual = ch.getDependentServices(cmfEM, zk1, false, true);
        expected = ImmutableList.of(hdfs1, hbase1, mapreduce1);
        Assert.assertEquals(expected, actual);

        // Only direct dependents
        actual = ch.getDependentServices(cmfEM, zk1, true, true);
        expected = ImmutableList.of(hdfs1, hbase1);
        Assert.assertEquals(expected, actual);

        // Make multiple calls
        actual = ch.getDependentServices(cmfEM, zk1, true, true);
        expected = ImmutableList.of(hdfs1, hbase1);
        Assert.assertEquals(expected, actual);

        // Only MAPREDUCE
        actual = ch.getDependentServicesOfType(cmfEM, zk1, "MAPREDUCE", false, false);
        Assert.assertEquals(ImmutableList.of(mapreduce1), actual);

        // Delete the mapreduce service
        om.deleteService(cmfEM, mapreduce1.getId());
        // Need to flush the transaction
        cmfEM.flush();
        actual = ch.getDependentServices(cmfEM, zk1, false, true);
        // mapreduce1 is still read from the cache although it was deleted in this transaction
        Assert.assertEquals(ImmutableList.of(hdfs1, hbase1, mapreduce1), actual);
        // The cache is disabled and the entity manager kept, so the next transaction can check
        // that nothing is left cached for it.
        ch.disableCache(cmfEM);
        previousTranx = cmfEM;
      }
    });
    // Test the caching across different transactions
    runInTransaction(new RunnableWithCmfEM() {
      @SuppressWarnings("deprecation")
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Both entity managers give null: the old one because its cache was disabled, and the new
        // one because enableCache has not yet run on it.
        Assert.assertEquals(null, ch.getDependencyOrdered(previousTranx));
        Assert.assertEquals(null, ch.getDependencyOrdered(cmfEM));
        ch.enableCache(cmfEM);
        final DbService zk1 = cmfEM.findServiceByName("zk1");
        final DbService hdfs1 = cmfEM.findServiceByName("hdfs1");
        final DbService hbase1 = cmfEM.findServiceByName("hbase1");
        List<DbService> expected = Lists.newArrayList(zk1, hdfs1, hbase1);
        // A new cache must order this subset, which leaves out the deleted mapreduce1, in
        // dependency order.
        List<DbService> actual = ch.getDependencyCache(cmfEM).getOrderedServices(expected, cmfEM);
        Assert.assertEquals(expected, actual);
        ch.disableCache(cmfEM);
      }
    });
    // Create a new mapreduce2 service
    runInTransaction(new RunnableWithCmfEM() {
      @SuppressWarnings("deprecation")
      @Override
      public void run(CmfEntityManager cmfEM) {
        ch.enableCache(cmfEM);
        DbService service = om.createService(cmfEM, cmfEM.findClusterByName("cluster1"), "mapreduce2", "MAPREDUCE");
        cmfEM.flush();
        // The hdfs_service config makes mapreduce2 depend on hdfs1. It is attached after the new
        // service is flushed.
        service.addConfig(new DbConfig(service, "hdfs_service", "hdfs1"));
        ch.disableCache(cmfEM);
      }

    });
    runInTransaction(new RunnableWithCmfEM() {

      @SuppressWarnings("deprecation")
      @Override
      public void run(CmfEntityManager cmfEM) {
        ch.enableCache(cmfEM);
        final DbService zk1 = cmfEM.findServiceByName("zk1");
        final DbService hdfs1 = cmfEM.findServiceByName("hdfs1");
        final DbService hbase1 = cmfEM.findServiceByName("hbase1");
        // The local named mapreduce1 holds mapreduce2 here. A cache built in this later
        // transaction must place it after hdfs1.
        final DbService mapreduce1 = cmfEM.findServiceByName("mapreduce2");
        List<DbService> expected = Lists.newArrayList(zk1, hdfs1, hbase1, mapreduce1);
        List<DbService> actual = ch.getDependencyCache(cmfEM).getOrderedServices(expected, cmfEM);
        Assert.assertEquals(expected, actual);
        // A second call on the same cache must give the same order.
        actual = ch.getDependencyCache(cmfEM).getOrderedServices(expected, cmfEM);
        Assert.assertEquals(expected, actual);
        ch.disableCache(cmfEM);
      }
    });
  }
}
