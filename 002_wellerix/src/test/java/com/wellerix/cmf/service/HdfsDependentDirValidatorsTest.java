/*
 * Tests two HDFS dependent-directory validators against clusters built from CLI command lists.
 * Each test seeds the database with TestUtils.interpretCli, then inside runInRollbackTransaction
 * looks up the services, wraps one in a ValidationContext and alternates config changes through om
 * with validate calls, asserting the states returned. Every om.setConfig here follows a call to
 * om.beginConfigWork in the same transaction. The shared verifyValidation helper requires exactly
 * one result and checks whether that result carries a DbConfig.
 */
package com.wellerix.cmf.service;

import static com.google.common.collect.Iterables.getOnlyElement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HdfsDependentDirValidators.DependentDirFederationValidator;
import com.wellerix.cmf.service.HdfsDependentDirValidators.SharedDependentDirValidator;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.server.cmf.AbstractBaseTest.RunnableWithCmfEM;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Test;

public class HdfsDependentDirValidatorsTest extends BaseTest {

  /**
   * Runs after each test so the clusters, hosts and services created by interpretCli do not carry
   * over into the next test.
   */
  @After
  public void after() {
    cleanDatabase();
  }

  @Test
  public void testHbaseRootDirFederationValidator() {
    // Two namenodes on separate hosts form nameservices ns1 and ns2, with mountpoints /foo on nn1
    // and /bar on nn2; hbase is not yet linked to hdfs.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster testcluster 5",
        "createhost host1 host1 127.0.0.1 /default",
        "createhost host2 host2 127.0.0.1 /default",
        "createservice hbase HBASE testcluster",
        "createrole master hbase host1 MASTER",
        "createservice hdfs HDFS testcluster", "createrole nn1 hdfs host1 NAMENODE",
        "createrole nn2 hdfs host2 NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs nn2",
        "createconfig nameservice_mountpoints /foo hdfs nn1",
        "createconfig nameservice_mountpoints /bar hdfs nn2"));

    final URIParamSpec testPS = HbaseParams.HDFS_ROOTDIR;
    final DependentDirFederationValidator validator = new DependentDirFederationValidator(testPS);
    // Lookups, config changes and validations all run in this transaction, which is rolled back
    // when run returns.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        final DbService hbase = cmfEM.findServiceByName("hbase");
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        ValidationContext context = ValidationContext.of(hbase);

        // No checks are made when HDFS is not hooked up.
        assertTrue(validator.validate(shr, context).isEmpty());

        // These configs should produce errors.
        om.beginConfigWork(cmfEM, "Test config");
        // Linking hbase to hdfs through DFS_CONNECTOR is what makes the validator start checking
        // the HBase root directory.
        om.setConfig(cmfEM, HbaseParams.DFS_CONNECTOR, hdfs, hbase,
            null, null, null, null);
        assertFalse(validator.validate(shr, context).isEmpty());

        // Picking the default value will make the validator happy.
        om.setConfig(cmfEM, testPS, null, hbase, null, null, null, null);
        assertTrue(validator.validate(shr, context).isEmpty());

        // A sane value will make it sad again.
        om.setConfig(cmfEM, testPS, "/hbase", hbase, null, null, null, null);
        assertFalse(validator.validate(shr, context).isEmpty());
        // /hbase matches neither /foo nor /bar, so exactly one result comes back and it is ERROR.
        assertEquals(ValidationState.ERROR, getOnlyElement(
            validator.validate(shr, context)).getState());

        // As long this value is a known good federation mount point, it's okay.
        DbRole nn2 = cmfEM.findRoleByName("nn2");
        // Adding /hbase to nn2's mountpoint list, giving /bar and /hbase, turns the single result
        // from ERROR into CHECK.
        om.setConfig(cmfEM, HdfsParams.NAMESERVICE_MOUNTPOINTS, ImmutableList.of("/bar", "/hbase"),
                hdfs, nn2, null, null, null);
        assertEquals(ValidationState.CHECK, getOnlyElement(
            validator.validate(shr, context)).getState());

        // nn2 is moved into ns1 and its mountpoints are replaced by /foo, so /hbase no longer
        // appears in any mountpoint list; for this layout the expected result is an empty
        // collection rather than an ERROR.
        om.setConfig(cmfEM, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns1",
                hdfs, nn2, null, null, null);
        om.setConfig(cmfEM, HdfsParams.NAMESERVICE_MOUNTPOINTS, ImmutableList.of("/foo"),
                hdfs, nn2, null, null, null);
        assertTrue(validator.validate(shr, context).isEmpty());
      }
    });
  }

  /**
   * Test the case when multiple services are sharing the same dependent service
   * (without federation). Such case should generate validation on
   * SharedDependentDirValidator.
   */
  @Test
  public void testSharedDependentDirValidatorForService() {
    // Both HBase services point at the same hdfs and zk services and neither sets HDFS_ROOTDIR;
    // yarn1 is created but never linked to anything.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createcluster testcluster 5",
            "createservice hbase1 HBASE testcluster",
            "createservice hbase2 HBASE testcluster",
            "createservice hdfs HDFS testcluster",
            "createservice yarn1 YARN testcluster",
            "createservice zk ZOOKEEPER testcluster",
            "createconfig hdfs_service hdfs hbase1",
            "createconfig hdfs_service hdfs hbase2",
            "createconfig zookeeper_service zk hbase1",
            "createconfig zookeeper_service zk hbase2"));

    final URIParamSpec testPS = HbaseParams.HDFS_ROOTDIR;
    final SharedDependentDirValidator validator = new SharedDependentDirValidator(
        testPS);
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        final DbService hbase1 = cmfEM.findServiceByName("hbase1");
        final DbService hbase2 = cmfEM.findServiceByName("hbase2");
        ValidationContext context1 = ValidationContext.of(hbase1);
        ValidationContext context2 = ValidationContext.of(hbase2);

        // hbase services sharing the same HDFS directory generate errors.
        verifyValidation(validator, context1, ValidationState.ERROR, false);
        verifyValidation(validator, context2, ValidationState.ERROR, false);

        // Fix hbase2 only.
        om.beginConfigWork(cmfEM, "Test config");
        // Setting hbase2's root dir to null leaves hbase1 with a CHECK and gives hbase2 no result
        // at all.
        om.setConfig(cmfEM, testPS, null, hbase2, null, null, null, null);
        // hbase1 no longer conflicts.
        verifyValidation(validator, context1, ValidationState.CHECK, false);
        // hbase2 is fixed.
        assertTrue(validator.validate(shr, context2).isEmpty());

        // Give hbase2 its own directory; both pass and hbase2 reports its config.
        om.setConfig(cmfEM, testPS, "/hbase2", hbase2, null, null, null, null);
        verifyValidation(validator, context1, ValidationState.CHECK, false);
        // Only hbase2 has an explicit value, so only its CHECK carries a DbConfig, whose attr is
        // the root dir template name.
        verifyValidation(validator, context2, ValidationState.CHECK, true);
      }
    });
  }

  /**
   * Test the case when multiple dependent services are sharing the same
   * dependent service.
   */
  @Test
  public void testSharedDependentDirValidatorForRole() {
    // Only yarn is linked to hdfs here; both hive services stay unlinked until MAPREDUCE_YARN is
    // set below.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createcluster testcluster 5",
            "createhost host1 host1 127.0.0.1 /default",
            "createservice yarn YARN testcluster",
            "createservice hdfs HDFS testcluster",
            "createservice hive1 HIVE testcluster",
            "createservice hive2 HIVE testcluster",
            "createconfig hdfs_service hdfs yarn"
        ));

    final PathParamSpec testPS = HiveParams.HIVE_WAREHOUSE_DIRECTORY;
    final SharedDependentDirValidator validator = new SharedDependentDirValidator(
        testPS);
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        final DbService hive1 = cmfEM.findServiceByName("hive1");
        final DbService hive2 = cmfEM.findServiceByName("hive2");
        ValidationContext context1 = ValidationContext.of(hive1);
        ValidationContext context2 = ValidationContext.of(hive2);

        // No checks are made when yarn is not hooked up.
        assertTrue(validator.validate(shr, context1).isEmpty());
        assertTrue(validator.validate(shr, context1).isEmpty());

        DbService yarn = cmfEM.findServiceByName("yarn");
        om.beginConfigWork(cmfEM, "Test config");
        // Both hive services now point at the one yarn service, which is linked to hdfs at setup.
        om.setConfig(cmfEM, HiveParams.MAPREDUCE_YARN, yarn, hive1, null, null, null, null);
        om.setConfig(cmfEM, HiveParams.MAPREDUCE_YARN, yarn, hive2, null, null, null, null);

        // Both hive services now share the same warehouse directory.
        verifyValidation(validator, context1, ValidationState.ERROR, false);
        verifyValidation(validator, context2, ValidationState.ERROR, false);

        // Fix hive2 only.
        om.setConfig(cmfEM, testPS, "/foo", hive2, null, null, null, null);
        verifyValidation(validator, context1, ValidationState.CHECK, false);
        verifyValidation(validator, context2, ValidationState.CHECK, true);

        // Reset hive2's warehouse directory.
        om.setConfig(cmfEM, testPS, null, hive2, null, null, null, null);
        verifyValidation(validator, context1, ValidationState.CHECK, false);
        assertTrue(validator.validate(shr, context2).isEmpty());
      }
    });
  }

  /**
   * getOnlyElement fails the test on zero or several results. When dbConfigExpected is true the
   * result's context must hold a DbConfig whose attr equals the validator's template name;
   * otherwise the config must be null.
   */
  private void verifyValidation(SharedDependentDirValidator validator,
      ValidationContext context, ValidationState expectedState,
      boolean dbConfigExpected) {
    Validation v = getOnlyElement(validator.validate(shr, context));
    assertEquals(expectedState, v.getState());
    DbConfig config = v.getContext().getConfig();
    if (dbConfigExpected) {
      assertNotNull(config);
      assertEquals(validator.getParamSpec().getTemplateName(),
          config.getAttr());
    } else {
      assertNull(config);
    }
  }
}
