/*
 * Tests HBaseEnableIndexingValidator for a key-value store indexer service that depends on an
 * HBase service. A CDH4 cluster is created once for the whole class, with ind1 pointing at hbase1.
 * The test then changes the configuration step by step inside one transaction and checks the
 * single validation result after each step.
 */
package com.wellerix.cmf.service.keystoreindexer;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class HBaseEnableIndexingValidatorTest extends BaseTest {

  @BeforeClass
  public static void setupTest() {
    // Runs once per class through CLI commands; the last command sets ind1's hbase_service to
    // hbase1, which is what the validator inspects.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cdh4 5",
        "createhost h1 h1 1.1.1.1 /default",
        "createservice hbase1 HBASE cdh4",
        "createservice ind1 KS_INDEXER cdh4",
        "createconfig hbase_service hbase1 ind1"));
  }

  @Test
  public void test() {
    final HBaseEnableIndexingValidator val = new HBaseEnableIndexingValidator();
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        ValidationContext vc = ValidationContext.of(cmfEM.findServiceByName("ind1"));
        // With indexing not yet enabled on hbase1, exactly one ERROR is expected; getOnlyElement
        // also fails if the validator returns zero or several results.
        Validation v = Iterables.getOnlyElement(val.validate(shr, vc));
        Assert.assertEquals(Validation.ValidationState.ERROR, v.getState());

        // The ValidationContext is reused across steps, so each later validate call has to see the
        // config changes made in this same transaction.
        om.beginConfigWork(cmfEM, "test validation");
        om.setConfig(cmfEM, HbaseParams.HBASE_ENABLE_INDEXING, true,
            cmfEM.findServiceByName("hbase1"), null, null, null, null);
        v = Iterables.getOnlyElement(val.validate(shr, vc));
        Assert.assertEquals(Validation.ValidationState.CHECK, v.getState());

        // Removing ind1's HBase dependency leaves nothing to check, so the validator must return
        // an empty collection.
        om.deleteConfig(cmfEM, KeystoreIndexerParams.HBASE, cmfEM.findServiceByName("ind1"), null, null, null, null);
        Assert.assertTrue(val.validate(shr, vc).isEmpty());
      }
    });
  }
}
