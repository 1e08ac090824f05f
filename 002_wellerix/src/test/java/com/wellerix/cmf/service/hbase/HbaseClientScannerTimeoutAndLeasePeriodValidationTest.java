/*
 * Tests the validator that compares the HBase client scanner timeout, set on a gateway, with the
 * RegionServer lease period. setupWithTimeouts builds a two-host cluster with HDFS, ZooKeeper and
 * HBase, optionally inserting config commands before the dependency links. validate then looks up
 * the validator with producer id "client_server_scanner_rpc_timeout_validator" among those of
 * gateway g1 and checks how many validations it returns. The cases expect a warning only when the
 * client timeout exceeds the lease: defaults, equal values and a larger lease give none.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * A test for the HBase client scanner timeout / RS lease expiration
 * interval validator.
 */
public class HbaseClientScannerTimeoutAndLeasePeriodValidationTest extends AbstractServiceTest {

  private static final ParamSpec<Long>  CLIENT_TIMEOUT =
      HbaseParams.HBASE_CLIENT_SCANNER_TIMEOUT_PERIOD_MS;
  private static final ParamSpec<Long>  RS_LEASE =
      HbaseParams.HBASE_REGIONSERVER_LEASE_PERIOD_MS;

  @Before
  public void beforeTest() {
    om.clearConfigUpdateListeners();
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testDefaultTimeouts() {
    setupWithTimeouts(null);
    validate(0);
  }

  @Test
  public void testEqualTimeouts() {
    setupWithTimeouts(configRoles(200000, 200000));
    validate(0);
  }

  @Test
  public void testBadTimeouts() {
    setupWithTimeouts(configRoles(60000, 70000));
    validate(1);
  }

  @Test
  public void testGoodTimeouts() {
    setupWithTimeouts(configRoles(70000, 60000));
    validate(0);
  }

  /**
   * numResults is the exact count of validations expected from the matching validator.
   */
  private void validate(final int numResults) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        // found makes the test fail rather than pass vacuously if no validator with that producer
        // id is registered for the gateway.
        boolean found = false;
        DbRole gw = cmfEM.findRoleByName("g1");
        for (Validator val : shr.getRoleHandler(gw).getValidators()) {
          if (val.getNotificationProducerId().equals("client_server_scanner_rpc_timeout_validator")) {
            found = true;
            Collection<Validation> vs = val.validate(shr, ValidationContext.of(gw));
            Assert.assertEquals(numResults, vs.size());
            // Each reported problem must be a WARNING attached to the client timeout parameter,
            // not the lease parameter.
            if (numResults > 0) {
              for (Validation v : vs) {
                Assert.assertEquals(Validation.ValidationState.WARNING, v.getState());
                Assert.assertEquals(CLIENT_TIMEOUT, v.getContext().getParamSpec());
              }
            }
          }
        }
        Assert.assertTrue("The desired validation to test was not found", found);
      }
    });
  }

  /**
   * The lease goes on RegionServer r1 and the client timeout on gateway g1; e.g.
   * configRoles(60000, 70000) sets a 60000 ms lease and a 70000 ms client timeout, which
   * testBadTimeouts expects to produce one warning.
   */
  private List<String> configRoles(int rsTimeout, int clientTimeout) {
    return Lists.newArrayList(
        String.format("createconfig %s %s hbase1 r1",
            RS_LEASE.getTemplateName(), rsTimeout),
        String.format("createconfig %s %s hbase1 g1",
            CLIENT_TIMEOUT.getTemplateName(), clientTimeout)
    );
  }

  private void setupWithTimeouts(List<String> configCmds) {
    List<String> cmds = Lists.newArrayList(
        "createhost air air 1.1.1.1 /default",
        "createhost water water 1.1.1.2 /default",
        "createservice hdfs1 HDFS",
        "createrole hdfs1_nn1 hdfs1 air NAMENODE",
        "createservice zk1 ZOOKEEPER",
        "createrole s1 zk1 air SERVER",
        "createrole s2 zk1 water SERVER",
        "createservice hbase1 HBASE",
        "createrole m1 hbase1 air MASTER",
        "createrole r1 hbase1 water REGIONSERVER",
        "createrole g1 hbase1 air GATEWAY"
    );

    // A null list means no overrides, so both parameters keep their defaults.
    if (configCmds != null) {
      cmds.addAll(configCmds);
    }
    cmds.addAll(
        Lists.newArrayList(
            "createconfig hdfs_service hdfs1 hbase1",
            "createconfig zookeeper_service zk1 hbase1"
        )
    );
    TestUtils.interpretCli(sdp, cmds);
  }
}
