/*
 * Tests HueServiceDependencyValidator against clusters stored in the database: a base cluster with
 * and without Hive, and compute clusters whose data context passes HDFS and Hive from a base
 * cluster. In the compute cases, Hue sits beside Impala, HBase or nothing else. Each test creates
 * its rows through TestUtils with emf and sdp. Then, inside a transaction callback, it finds the
 * Hue service by name, wraps it in a ValidationContext, runs the validator with shr, and asserts
 * only on whether the returned collection is empty.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class HueServiceDependencyValidatorTest extends AbstractServiceTest {

  /**
   * Several tests reuse the same cluster, data-context and service names, and clearing the
   * database after each test keeps one test's rows out of the next.
   */
  @After
  public void tearDown() {
    cleanDatabase();
  }

  @Test
  public void testHueMissingHiveInBase() {
    String baseClusterName = "baseCluster";
    // The base cluster has HDFS and Hue but no Hive, and the validator must report at least one
    // problem for Hue.
    TestUtils.createCluster(emf, sdp, baseClusterName, 6L);
    TestUtils.createService(emf, sdp, "hdfs", "HDFS", baseClusterName);
    TestUtils.createService(emf, sdp, "hue", "HUE", baseClusterName);

    // Hue is found by service name through the entity manager the callback receives; the assertion
    // checks emptiness, not which validation is returned.
    runInRollbackTransaction(cmfEM -> {
      DbService hue = cmfEM.findServiceByName("hue");
      ValidationContext context = ValidationContext.of(hue);
      HueServiceDependencyValidator validator = new HueServiceDependencyValidator();
      Collection<Validation> validations = validator.validate(shr, context);
      Assert.assertFalse(validations.isEmpty());
    });
  }

  @Test
  public void testHueBaseWithHive() {
    String baseClusterName = "baseCluster1";
    TestUtils.createCluster(emf, sdp, baseClusterName, 6L);
    TestUtils.createService(emf, sdp, "hdfs", "HDFS", baseClusterName);
    // Adding Hive to the same kind of base cluster leaves the validator nothing to report.
    TestUtils.createService(emf, sdp, "hive", "HIVE", baseClusterName);
    TestUtils.createService(emf, sdp, "hue", "HUE", baseClusterName);

    runInRollbackTransaction(cmfEM -> {
      DbService hue = cmfEM.findServiceByName("hue");
      ValidationContext context = ValidationContext.of(hue);
      HueServiceDependencyValidator validator = new HueServiceDependencyValidator();
      Collection<Validation> validations = validator.validate(shr, context);
      Assert.assertTrue(validations.isEmpty());
    });
  }

  @Test
  public void testHueComputeWithHiveImpala() {
    String baseClusterName = "baseCluster2";
    String dataContextName = "dataContext2";
    String computeClusterName = "computeCluster2";
    TestUtils.createCluster(emf, sdp, baseClusterName, 6L);
    TestUtils.createService(emf, sdp, "mgmt", "MGMT", baseClusterName);
    TestUtils.createService(emf, sdp, "hdfs", "HDFS", baseClusterName);
    TestUtils.createService(emf, sdp, "hive", "HIVE", baseClusterName);
    List<String> services = Lists.newArrayList();
    services.add("hdfs");
    services.add("hive");
    // The data context lists the base cluster's hdfs and hive, and the compute cluster created
    // next is tied to it; Impala and Hue then live in the compute cluster itself.
    TestUtils.createDataContext(emf, sdp, dataContextName, dataContextName, baseClusterName, "", services);
    TestUtils.createComputeCluster(emf, sdp, computeClusterName, 6L, dataContextName);
    TestUtils.createService(emf, sdp, "impala2", "IMPALA", computeClusterName);
    TestUtils.createService(emf, sdp, "hue2", "HUE", computeClusterName);

    runInRollbackTransaction(cmfEM -> {
      DbService hue = cmfEM.findServiceByName("hue2");
      ValidationContext context = ValidationContext.of(hue);
      HueServiceDependencyValidator validator = new HueServiceDependencyValidator();
      Collection<Validation> validations = validator.validate(shr, context);
      Assert.assertTrue(validations.isEmpty());
    });
  }

  @Test
  public void testHueComputeWithHiveHBase() {
    String baseClusterName = "baseCluster4";
    String dataContextName = "dataContext4";
    String computeClusterName = "computeCluster4";
    TestUtils.createCluster(emf, sdp, baseClusterName, 6L);
    TestUtils.createService(emf, sdp, "hdfs4", "HDFS", baseClusterName);
    TestUtils.createService(emf, sdp, "hive4", "HIVE", baseClusterName);
    List<String> services = Lists.newArrayList();
    services.add("hdfs4");
    services.add("hive4");
    TestUtils.createDataContext(emf, sdp, dataContextName, dataContextName, baseClusterName, "", services);
    TestUtils.createComputeCluster(emf, sdp, computeClusterName, 6L, dataContextName);
    TestUtils.createService(emf, sdp, "hue4", "HUE", computeClusterName);
    // Same layout as the Impala case, but HBase sits beside Hue in the compute cluster, and
    // exactly zero validations are expected.
    TestUtils.createService(emf, sdp, "hbase4", "HBASE", computeClusterName);

    runInRollbackTransaction(cmfEM -> {
      DbService hue = cmfEM.findServiceByName("hue4");
      ValidationContext context = ValidationContext.of(hue);
      HueServiceDependencyValidator validator = new HueServiceDependencyValidator();
      Collection<Validation> validations = validator.validate(shr, context);
      Assert.assertEquals(0, validations.size());
    });
  }

  @Test
  public void testHueComputeWithHiveWithoutAny() {
    // Reuses baseCluster2, dataContext2 and computeCluster2 from the Impala test. Here the compute
    // cluster holds only Hue, and Hive reaching it through the data context alone still draws at
    // least one validation.
    String baseClusterName = "baseCluster2";
    String dataContextName = "dataContext2";
    String computeClusterName = "computeCluster2";
    TestUtils.createCluster(emf, sdp, baseClusterName, 6L);
    TestUtils.createService(emf, sdp, "hdfs", "HDFS", baseClusterName);
    TestUtils.createService(emf, sdp, "hive2", "HIVE", baseClusterName);
    List<String> services = Lists.newArrayList();
    services.add("hdfs");
    services.add("hive2");
    TestUtils.createDataContext(emf, sdp, dataContextName, dataContextName, baseClusterName, "", services);
    TestUtils.createComputeCluster(emf, sdp, computeClusterName, 6L, dataContextName);
    TestUtils.createService(emf, sdp, "hue3", "HUE", computeClusterName);

    runInRollbackTransaction(cmfEM -> {
      DbService hue = cmfEM.findServiceByName("hue3");
      ValidationContext context = ValidationContext.of(hue);
      HueServiceDependencyValidator validator = new HueServiceDependencyValidator();
      Collection<Validation> validations = validator.validate(shr, context);
      Assert.assertFalse(validations.isEmpty());
    });
  }
}
