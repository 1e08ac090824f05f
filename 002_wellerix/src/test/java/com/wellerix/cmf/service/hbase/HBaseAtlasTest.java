/*
 * Tests the HBase Atlas hook in a mocked SDX setup: the hook validator, and whether
 * atlas-application.properties is generated for the HBase Master. The validator test walks every
 * combination of the Atlas dependency and the hook-enable flag. The generation tests change one
 * config and then read the master's config files. The compute test builds a second cluster on the
 * SDX's base services and compares its Atlas properties with the SDX's.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHookValidator;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.sdx.AbstractMockSdxTest;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

public class HBaseAtlasTest extends AbstractMockSdxTest {

  @Test
  public void testAtlasValidator() {
    MockTestCluster sdx = createSdx(CdhReleases.LATEST_CDH7_RELEASE);
    DbService hbase = sdx.getService("hbase1");
    DbService atlas = sdx.getService("atlas1");

    // The validator is built once and rerun after each config change, so each verifyValidations
    // call sees the pair of configs set just before it.
    ValidationContext vc = ValidationContext.of(hbase);
    String messageKey = "message.atlas.hook.validationError";
    Validator validator = new ServiceHookValidator(
        HbaseParams.HBASE_ATLAS_HOOK_ENABLE, HbaseParams.ATLAS, messageKey, "atlas_hook_validator");

    // Of the four combinations, only an Atlas service set together with the hook enabled yields a
    // message. That message goes in the third expected set, with the service display name as its
    // argument; the other three combinations expect all sets empty.
    createConfig(hbase, HbaseParams.ATLAS, null);
    createConfig(hbase, HbaseParams.HBASE_ATLAS_HOOK_ENABLE, false);
    TestUtils.verifyValidations(vc, validator, shr, Collections.EMPTY_SET, Collections.EMPTY_SET,
        Collections.EMPTY_SET);

    createConfig(hbase, HbaseParams.ATLAS, null);
    createConfig(hbase, HbaseParams.HBASE_ATLAS_HOOK_ENABLE, true);
    TestUtils.verifyValidations(vc, validator, shr, Collections.EMPTY_SET, Collections.EMPTY_SET,
        Collections.EMPTY_SET);

    createConfig(hbase, HbaseParams.ATLAS, atlas);
    createConfig(hbase, HbaseParams.HBASE_ATLAS_HOOK_ENABLE, false);
    TestUtils.verifyValidations(vc, validator, shr, Collections.EMPTY_SET, Collections.EMPTY_SET,
        Collections.EMPTY_SET);

    createConfig(hbase, HbaseParams.ATLAS, atlas);
    createConfig(hbase, HbaseParams.HBASE_ATLAS_HOOK_ENABLE, true);
    TestUtils.verifyValidations(vc, validator, shr, Collections.EMPTY_SET, Collections.EMPTY_SET,
        ImmutableSet.of(MessageWithArgs.of(messageKey, new String[] {hbase.getDisplayName()})));
  }

  @Test
  public void testPropertiesGenerationBase() {
    MockTestCluster sdx = createSdx(CdhReleases.LATEST_CDH7_RELEASE);
    DbService hbaseSdx = sdx.getService("hbase1");
    DbRole masterSdx = hbaseSdx.getRolesWithType(MockTestCluster.HBMASTER_RT).stream().findFirst().get();

    // Base
    createConfig(hbaseSdx, HbaseParams.HBASE_ATLAS_HOOK_ENABLE, false);
    // The master gets the properties file only while the hook enable flag is true, checked both
    // ways.
    Assert.assertFalse(getConfigFiles(masterSdx).containsKey("atlas-application.properties"));
    createConfig(hbaseSdx, HbaseParams.HBASE_ATLAS_HOOK_ENABLE, true);
    Assert.assertTrue(getConfigFiles(masterSdx).containsKey("atlas-application.properties"));
  }

  @Test
  public void testPropertiesGenerationCompute() {
    MockTestCluster sdx = createSdx(CdhReleases.LATEST_CDH7_RELEASE);
    DbService hbaseSdx = sdx.getService("hbase1");
    DbRole masterSdx = hbaseSdx.getRolesWithType(MockTestCluster.HBMASTER_RT).stream().findFirst().get();

    // Compute
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(sdx.getCluster().getCdhVersion())
        .services("CORE_SETTINGS",
            "HBASE",
            "ZOOKEEPER")
        .roles("hbase1", "host1", MockTestCluster.HBMASTER_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .baseServices(sdx.getService("hdfs1"), sdx.getService("atlas1"), sdx.getService("ranger1"))
        .build();
    DbService hbaseWlc = cluster.getService("hbase1");
    DbRole masterWlc = hbaseWlc.getRolesWithType(MockTestCluster.HBMASTER_RT).stream().findFirst().get();
    // The workload HBase's Atlas dependency is pointed at this cluster's DATA_CONTEXT_CONNECTOR
    // service, not at the SDX Atlas service; get() throws and fails the test if no such service
    // exists.
    DbService dc = cluster.getAllServices().stream().filter(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR")).findFirst().get();
    createConfig(hbaseWlc, HbaseParams.ATLAS, null);
    Assert.assertFalse(getConfigFiles(masterWlc).containsKey("atlas-application.properties"));
    createConfig(hbaseWlc, HbaseParams.ATLAS, dc);
    Assert.assertTrue(getConfigFiles(masterWlc).containsKey("atlas-application.properties"));
    // Besides the file appearing, its properties must equal the ones generated for the SDX master.
    Assert.assertEquals(getConfigFiles(masterWlc).get("atlas-application.properties").getConfigs(),
        getConfigFiles(masterSdx).get("atlas-application.properties").getConfigs());
  }
}
