/*
 * Checks that the CDH 6.2 Sqoop upgrade step sets three configs on a SQOOP_CLIENT service that has
 * a single gateway role: two are set to false and one is set to "kite". The setConfig calls are
 * captured through the shared operations manager mock, and their parameter ids are checked in
 * order.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class Sqoop62Test extends MockBaseTest {

  @BeforeClass
  public static void setup() throws Exception {
    // Loads the internal CSD bundles from target/classes/csd once, before any test runs.
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  private MockTestCluster createCluster() {
    MockTestCluster.Builder builder = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_2_0)
        .services("SQOOP_CLIENT")
        .roles("sqoop_client1", "host1", "GATEWAY");
    return builder.build();
  }

  @Test
  public void testSqoopConfigGenerated() {
    MockTestCluster cluster = createCluster();
    DbService sqoopService = cluster.getService("sqoop_client1");
    Sqoop62 upgradeHandler = new Sqoop62(sdp);
    upgradeHandler.convertPostVersionChange(em, sqoopService);
    verifyParam(sqoopService);
  }

  private void verifyParam(DbService sqoopService) {
    ArgumentCaptor<ParamSpec> captor = ArgumentCaptor.forClass(ParamSpec.class);
    // One captor serves both verifications, so its values accumulate: first the two false-valued
    // params, then the "kite" one. The casts give each null matcher the type that setConfig
    // declares at that position.
    Mockito.verify(operationsManager, Mockito.times(2)).setConfig(Matchers.eq(em), captor.capture(),
        Matchers.eq(false), Matchers.eq(sqoopService), (DbRole) Matchers.eq(null),
        (DbRoleConfigGroup) Matchers.eq(null), (DbConfigContainer) Matchers.eq(null), (DbHost) Matchers.eq(null));
    Mockito.verify(operationsManager, Mockito.times(1)).setConfig(Matchers.eq(em), captor.capture(),
        Matchers.eq("kite"), Matchers.eq(sqoopService), (DbRole) Matchers.eq(null),
        (DbRoleConfigGroup) Matchers.eq(null), (DbConfigContainer) Matchers.eq(null), (DbHost) Matchers.eq(null));
    List<ParamSpec> actualParamSpecs = captor.getAllValues();
    // Indexes 0 and 1 are the false-valued params in call order, and index 2 is the param set to
    // "kite".
    Assert.assertEquals(FirstPartyCsdServiceTypes.SQOOP_PARQUET_LOGICAL_TYPE_ENABLE,
        actualParamSpecs.get(0).getId());
    Assert.assertEquals(FirstPartyCsdServiceTypes.SQOOP_AVRO_LOGICAL_TYPE_ENABLE,
        actualParamSpecs.get(1).getId());
    Assert.assertEquals(FirstPartyCsdServiceTypes.SQOOP_PARQUETJOB_CONFIGURATOR_IMPLEMENTATION,
        actualParamSpecs.get(2).getId());
  }
}
