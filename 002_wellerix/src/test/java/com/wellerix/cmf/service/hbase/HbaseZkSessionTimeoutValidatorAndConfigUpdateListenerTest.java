/*
 * Checks ZkMaxSessionTimeoutValidator, which compares HBase's ZooKeeper session timeout with each
 * ZooKeeper server's max session timeout, both without and with an HBaseZkConfigUpdateListener.
 * Each test builds a cluster from CLI commands, optionally adding timeout configs, validates
 * hbase1 and, when the listener is present, checks which overrides it wrote on zk1. Listeners are
 * cleared before each test and the database is cleaned after, so no test sees another's listener
 * or cluster.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hbase.components.HBaseZkConfigUpdateListener;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HbaseZkSessionTimeoutValidatorAndConfigUpdateListenerTest extends AbstractServiceTest {

  private static final ParamSpec<Long> HB_TIMEOUT = HbaseParams.ZOOKEEPER_SESSION_TIMEOUT;
  /**
   * The ZooKeeper param is cast through the raw ParamSpec type so it can be held as
   * ParamSpec<Long>.
   */
  private static final ParamSpec<Long> ZK_TIMEOUT = (ParamSpec) ZooKeeperParams.MAX_SESSION_TIMEOUT;

  @Before
  public void beforeTest() {
    om.clearConfigUpdateListeners();
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  /**
   * Nothing is configured, so the default timeouts of ZooKeeper and HBase
   * are used.
   */
  @Test
  public void testDefaultTimeouts() {
    setupWithTimeouts(null);
    // The default values produce one warning for each of the two zk1 servers.
    validate(2, Validation.ValidationState.WARNING);
  }

  @Test
  public void testGoodTimeouts() {
    setupWithTimeouts(configRoles(200000, 200000, 200000));
    // Both servers allow 200000, equal to the HBase timeout, so a single CHECK is returned.
    validate(1, Validation.ValidationState.CHECK);
  }

  @Test
  public void testBothBadTimeouts() {
    setupWithTimeouts(configRoles(60000, 70000, 180000));
    // 60000 and 70000 are each below the HBase timeout of 180000, so both servers warn.
    validate(2, Validation.ValidationState.WARNING);
  }

  @Test
  public void testOneBadTimeout() {
    setupWithTimeouts(configRoles(30000, 200000, 180000));
    // Only s1 (30000) is below 180000; s2 (200000) is not, so one warning.
    validate(1, Validation.ValidationState.WARNING);
  }

  private void addAutoConfigUpdateListener() {
    // The new instance is not stored; the tests rely on its construction alone for it to act on
    // the configs created afterwards.
    new HBaseZkConfigUpdateListener(sdp, om);
  }

  @Test
  public void testDefaultTimeoutsWithAutoConfigUpdate() {
    addAutoConfigUpdateListener();
    setupWithTimeouts(null);
    validate(1, Validation.ValidationState.CHECK);
    // With defaults, the listener writes a SERVER role config group value and no role-level value
    // is expected.
    checkConfigOverrides(true);
  }

  @Test
  public void testGoodTimeoutsWithAutoConfigUpdate() {
    addAutoConfigUpdateListener();
    setupWithTimeouts(configRoles(200000, 200000, 200000));
    validate(1, Validation.ValidationState.CHECK);
    checkConfigOverrides(false, 200000L, 200000L);
  }

  @Test
  public void testBothBadTimeoutsWithAutoConfigUpdate() {
    addAutoConfigUpdateListener();
    setupWithTimeouts(configRoles(60000, 70000, 180000));
    validate(1, Validation.ValidationState.CHECK);
    // The listener raises both s1 and s2 to 180000, the HBase timeout, so validation passes.
    checkConfigOverrides(false, 180000L, 180000L);
  }

  @Test
  public void testOneBadTimeoutWithAutoConfigUpdate() {
    addAutoConfigUpdateListener();
    setupWithTimeouts(configRoles(30000, 200000, 180000));
    validate(1, Validation.ValidationState.CHECK);
    // s1 is raised from 30000 to 180000 while s2 keeps its 200000.
    checkConfigOverrides(false, 180000L, 200000L);
  }

  /**
   * Passes when every expected value appears as a ROLE-scoped max session timeout on some zk1
   * role; extra role values are ignored, and when hasRoleTypeCfg is false the group config is not
   * checked.
   */
  private void checkConfigOverrides(
      final boolean hasRoleTypeCfg, final Long... values) {
    final List<String> roleCfgs = Lists.newArrayList();
    for (Long val : values) {
      // Values become strings to match DbConfig.getValue(); remove(Object) drops one match per
      // role, so two expected 200000 entries need two roles holding 200000.
      roleCfgs.add(val.toString());
    }
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService zk = em.findServiceByName("zk1");
        if (hasRoleTypeCfg) {
          Assert.assertNotNull(zk.getServiceConfig(
              zk.getSingleRoleConfigGroup(
                  ZooKeeperServiceHandler.RoleNames.SERVER.name()),
              ZK_TIMEOUT.getTemplateName()));
        }

        for (DbRole r : zk.getRoles()) {
          DbConfig rCfg = r.getConfig(ZK_TIMEOUT.getTemplateName());
          // Values inherited from a group or service scope are skipped; only role-level overrides
          // count.
          if (rCfg != null && rCfg.getConfigScope() == Enums.ConfigScope.ROLE) {
            roleCfgs.remove(rCfg.getValue());
          }
        }

        Assert.assertTrue(roleCfgs.isEmpty());
      }
    });
  }

  /**
   * Construct CLI commands for configuring the timeouts on servers and HBase.
   */
  private List<String> configRoles(
      int zkTimeout1, int zkTimeout2, int hbTimeout) {
    // For example configRoles(30000, 200000, 180000) sets s1 to 30000, s2 to 200000 and hbase1's
    // service-wide timeout to 180000.
    return Lists.newArrayList(
        String.format("createconfig %s %s zk1 s1",
            ZK_TIMEOUT.getTemplateName(), zkTimeout1),

        String.format("createconfig %s %s zk1 s2",
            ZK_TIMEOUT.getTemplateName(), zkTimeout2),

        String.format("createconfig %s %s hbase1",
            HB_TIMEOUT.getTemplateName(), hbTimeout)
    );
  }

  private void validate(final int numVals, final Validation.ValidationState expected) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hs1 = cmfEM.findServiceByName("hbase1");
        Validator val = new ZkMaxSessionTimeoutValidator();
        // The validator is run on the HBase service itself, not on a role.
        Collection<Validation> vs = val.validate(shr, ValidationContext.of(hs1));
        Assert.assertEquals(numVals, vs.size());

        for (Validation v : vs) {
          Assert.assertEquals(expected, v.getState());
          // Every validation must concern HBase's timeout param, even when the cause is a
          // ZooKeeper server's limit.
          Assert.assertEquals(HB_TIMEOUT, v.getContext().getParamSpec());
        }
      }
    });
  }

  private void setupWithTimeouts(List<String> configCmds) {
    List<String> cmds = Lists.newArrayList("createhost air air 1.1.1.1 /default",

        "createhost water water 1.1.1.2 /default",
        "createservice hdfs1 HDFS",

        "createrole hdfs1_nn1 hdfs1 air NAMENODE",

        "createservice zk1 ZOOKEEPER",

        "createrole s1 zk1 air SERVER",

        "createrole s2 zk1 water SERVER",

        "createservice hbase1 HBASE",

        "createrole m1 hbase1 air MASTER");

    // A null list leaves every timeout at its default.
    if (configCmds != null) {
      cmds.addAll(configCmds);
    }

    // Timeout configs are added after the roles they name exist, and before HBase is linked to
    // HDFS and ZooKeeper.
    cmds.addAll(Lists.newArrayList(
        "createconfig hdfs_service hdfs1 hbase1",

        "createconfig zookeeper_service zk1 hbase1"
    ));

    TestUtils.interpretCli(sdp, cmds);
  }
}
