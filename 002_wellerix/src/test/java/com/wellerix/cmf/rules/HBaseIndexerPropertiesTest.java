/*
 * Checks which HBase properties the CONFIGURATION rules set when an HBase service and a KS_INDEXER
 * service share a cluster. The shared helper inserts both services but attaches a
 * ServiceConfiguration to only one of them. When the indexer is the configured service, the named
 * HBase property must be emitted once on the HBase service with the given value. When HBase itself
 * is configured, that property must not appear at all.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class HBaseIndexerPropertiesTest extends BaseTest {

  @Test
  public void testHBaseIndexerUpdatesHBaseIndexing() {
    testHBaseProperty(HbaseParams.HBASE_ENABLE_INDEXING.getTemplateName(),
        "true", true);
  }

  @Test
  public void testHBaseIndexerUpdatesHBaseReplication() {
    testHBaseProperty(HbaseParams.HBASE_ENABLE_REPLICATION.getTemplateName(),
        "true", true);
  }

  @Test
  public void testHbaseConfigsNotEmittedForNonKsIndexer() {
    testHBaseProperty(HbaseParams.HBASE_ENABLE_INDEXING.getTemplateName(),
        "true", false);
  }

  /**
   * configuringKsIndexer picks which service receives the ServiceConfiguration fact, and so
   * whether the HBase property is expected.
   */
  private void testHBaseProperty(String propName, String propValue,
      boolean configuringKsIndexer) {
    RulesEngine re = sdp.getRulesEngine();
    RulesEngine.RulesSession session = re.begin();
    try {
      session.enableLogging(RulesTestUtils.constructLogFileName(
          getClass(), testName.getMethodName()));
      session.setGlobal("shr", shr);
      DbCluster cluster = new DbCluster("default", 4L);

      Set<DbService> expectedServices = Sets.newHashSet();
      DbService hbase = new DbService(cluster, "hbase1", "HBASE");
      // The expected set holds HBase only in the indexer case; otherwise it stays empty, and any
      // matching config fails the remove below.
      if (configuringKsIndexer) {
        expectedServices.add(hbase);
      }
      session.insert(hbase);
      DbService ks =  new DbService(cluster, "ks1", "KS_INDEXER");
      session.insert(ks);
      session.insert(new ServiceConfiguration(
          configuringKsIndexer ? ks : hbase));
      session.fireRules(RulesEngine.AgendaGroup.CONFIGURATION);
      Collection<DbConfig> allConfigs = session.findAllConfigs();
      for (DbConfig c : allConfigs) {
        if (!propName.equals(c.getAttr())) {
          continue;
        }
        // Set.remove returns true only the first time, so a second matching config for the same
        // service fails here as well.
        Assert.assertTrue(expectedServices.remove(c.getService()));
        Assert.assertEquals(propValue, c.getValue());
      }
      // An HBase entry still left means the property was never emitted.
      Assert.assertTrue(expectedServices.isEmpty());
    } finally {
      session.dispose();
    }
  }
}
