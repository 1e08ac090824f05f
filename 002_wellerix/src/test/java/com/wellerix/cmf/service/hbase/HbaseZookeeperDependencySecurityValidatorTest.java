/*
 * Tests a validator that checks a region server role's HBase security setting against the
 * ZooKeeper service HBase depends on. Each test builds hosts, services and roles from CLI-style
 * commands. Inside a rolled-back transaction it then validates the same role before and after
 * turning on Kerberos authentication. With nothing secure there is no validation at all. Secure
 * HBase gives a single ERROR when ZooKeeper is insecure or when no ZooKeeper dependency is set,
 * and a single CHECK once ZooKeeper security is also on.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.security.HbaseZookeeperDependencySecurityValidator;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

public class HbaseZookeeperDependencySecurityValidatorTest extends BaseTest {

  @Test
  public void testSecurityValidator() {
    // The zookeeper_service config on sec_hbase is what links it to sec_zk, and sec_rs is the
    // region server role that gets validated.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createhost test_host test_host 1.1.1.1 /default",
        "createcluster cluster1 5",
        "createservice sec_zk ZOOKEEPER cluster1",
        "createservice sec_hbase HBASE",
        "createconfig zookeeper_service sec_zk sec_hbase",
        "createrole sec_rs sec_hbase test_host REGIONSERVER"));

    final HbaseZookeeperDependencySecurityValidator validator = new HbaseZookeeperDependencySecurityValidator();

    // Every config change below is rolled back at the end, so it cannot leak into the other test.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // All setConfig calls in this test happen inside this config work.
        om.beginConfigWork(cmfEM, "Test config");

        // ZooKeeper and HBase are not secure, so the validation is OK.
        DbRole role = cmfEM.findRoleByName("sec_rs");
        // The same context is reused after each config change, and the changing results show that
        // validate reads the current configs on every call.
        ValidationContext context = ValidationContext.of(role);
        // An empty collection means the validator reported nothing, not even a warning.
        Assert.assertTrue(validator.validate(shr, context).isEmpty());

        // Enable security on HBase but not on ZooKeeper.
        om.setConfig(cmfEM, HbaseParams.HBASE_SECURE_AUTHENTICATION, "kerberos",
            cmfEM.findServiceByName("sec_hbase"), null, null, null, null);

        // Now the validation fails since HBase is secure but ZooKeeper is not.
        assertState(Validation.ValidationState.ERROR, validator.validate(shr, context));

        // Enable security on ZooKeeper.
        om.setConfig(cmfEM, ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, true,
            cmfEM.findServiceByName("sec_zk"), null, null, null, null);

        // This causes the validator to return a warning.
        assertState(Validation.ValidationState.CHECK, validator.validate(shr, context));
      }
    });
  }

  @Test
  public void testValidatorWorksWithoutDependency() {
    // There is no cluster, no ZooKeeper service and no zookeeper_service config here, so hbase1
    // has no ZooKeeper dependency.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createhost h1 h1 1.1.1.1 /default",
        "createservice hbase1 HBASE",
        "createrole rs1 hbase1 h1 REGIONSERVER"));

    final HbaseZookeeperDependencySecurityValidator validator = new HbaseZookeeperDependencySecurityValidator();

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Test config");

        // HBase is not secure, so the validation is OK.
        DbRole role = cmfEM.findRoleByName("rs1");
        ValidationContext context = ValidationContext.of(role);
        Assert.assertTrue(validator.validate(shr, context).isEmpty());

        // HBase is not dependent on ZooKeeper, so setting security makes it fail.
        DbService service = cmfEM.findServiceByName("hbase1");
        // Confirms the dependency is really unset before security is enabled.
        Assert.assertNull(om.getConfig(cmfEM, HbaseParams.ZOOKEEPER, service, null, null,
          null, null));
        om.setConfig(cmfEM, HbaseParams.HBASE_SECURE_AUTHENTICATION, "kerberos", service,
          null, null, null, null);
        assertState(Validation.ValidationState.ERROR, validator.validate(shr, context));
      }
    });
  }

  /**
   * getOnlyElement throws unless the collection holds exactly one element, so this also asserts
   * that a single validation was returned.
   */
  private void assertState(Validation.ValidationState expected, Collection<Validation> actual) {
    Assert.assertEquals(expected, Iterables.getOnlyElement(actual).getState());
  }
}
