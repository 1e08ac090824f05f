/*
 * Checks ShortCircuitReadValidator on an HBase service that depends on an HDFS service. Each test
 * starts from the same CLI-built cluster and may override the client short-circuit flag on hbase
 * and the datanode flag on hdfs. It then validates hbase inside a rolled-back transaction. When
 * the client flag is off, no validation is expected; when it is on, one validation is expected,
 * whose state and message depend on the datanode flag.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ShortCircuitReadValidatorTest extends BaseTest {

  /**
   * The validator is built around the HBase client short-circuit parameter, which is the setting
   * it inspects on the service being validated.
   */
  private final ShortCircuitReadValidator validator =
    new ShortCircuitReadValidator(
      (ParamSpec) HbaseParams.HBASE_DFS_CLIENT_READ_SHORTCIRCUIT);

  @Before
  public void before() {
    // Builds two hosts, an HDFS service and an HBase service in one cluster, and sets hbase's
    // hdfs_service config to point at hdfs. The validator needs that link to find the datanode
    // setting.
    TestUtils.interpretCli(
      sdp,
      Lists.newArrayList(
        "createcluster testcluster 5",
        "createhost host1 host1 127.0.0.1 /default",
        "createhost host2 host2 127.0.0.1 /default",
        "createservice hdfs HDFS testcluster",
        "createservice hbase HBASE testcluster",
        "createconfig hdfs_service hdfs hbase"));
  }

  @After
  public void after() {
    // Clears the database so that the cluster and services from before can be created fresh for
    // the next test.
    cleanDatabase();
  }

  @Test
  public void testClientOffDnOn() {
    TestUtils.interpretCli(sdp,
                           Lists.newArrayList("createconfig dfs_client_read_shortcircuit false hbase"));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hbase = cmfEM.findServiceByName("hbase");
        ValidationContext context = ValidationContext.of(hbase);
        // With the client flag false, the result is empty whether the datanode flag is left alone
        // here or set false in the next test.
        Assert.assertTrue(validator.validate(shr, context).isEmpty());
      }
    });
  }

  @Test
  public void testClientOffDnOff() {
    TestUtils.interpretCli(sdp,
                           Lists.newArrayList(
                             "createconfig dfs_client_read_shortcircuit false hbase",
                             "createconfig dfs_datanode_read_shortcircuit false hdfs"));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hbase = cmfEM.findServiceByName("hbase");
        ValidationContext context = ValidationContext.of(hbase);
        Assert.assertTrue(validator.validate(shr, context).isEmpty());
      }
    });
  }

  @Test
  public void testClientOnDnOn() {
    // Neither flag is set, so this case relies on both defaults to produce the success result.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hbase = cmfEM.findServiceByName("hbase");
        ValidationContext context = ValidationContext.of(hbase);
        Validation v =
          Iterables.getOnlyElement(validator.validate(shr, context));
        Assert.assertEquals(Validation.ValidationState.CHECK, v.getState());
        Assert.assertEquals(I18n.t("message.hdfs.short_circuit_reads_validation.success"), v.getMessage());
      }
    });
  }

  @Test
  public void testClientOnDnOff() {
    TestUtils.interpretCli(sdp,
                           Lists.newArrayList("createconfig dfs_datanode_read_shortcircuit" +
                                              " false hdfs"));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hbase = cmfEM.findServiceByName("hbase");
        ValidationContext context = ValidationContext.of(hbase);
        Validation v = Iterables.getOnlyElement(validator.validate(shr, context));
        Assert.assertEquals(Validation.ValidationState.WARNING, v.getState());
        // The warning names the datanode property, resolved for hbase's service version, and the
        // HDFS service "hdfs" where it must be turned on.
        Assert.assertEquals(I18n.t("message.hdfs.short_circuit_reads_validation.failure",
          HdfsParams.DFS_DATANODE_READ_SHORTCIRCUIT.getPropertyName(hbase.getServiceVersion()), "hdfs"), v.getMessage());
      }
    });
  }


}
