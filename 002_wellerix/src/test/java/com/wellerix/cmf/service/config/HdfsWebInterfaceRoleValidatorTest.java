/*
 * Exercises HdfsWebInterfaceRoleValidator for Hue's WEBHDFS param over plain, HA, federated, and
 * HA plus federated HDFS layouts. Each test builds its layout with setupCluster, and tearDown
 * clears the database afterwards. checkValidator then points WEBHDFS at the NameNode, the HttpFS
 * role and optionally a load balancer address, expecting exactly one validation each time. A
 * NameNode target is CHECK only for plain HDFS and WARNING in the other layouts, while HttpFS is
 * CHECK in every layout.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@code HdfsWebInterfaceRoleValidator}.
 */
public class HdfsWebInterfaceRoleValidatorTest extends BaseTest {

  /**
   * The base layout has NameNode nn1 in nameservice ns1, an HttpFS role, and a chain of config
   * links from Hue through Oozie and MapReduce to HDFS.
   */
  private void setupCluster(boolean isHA, boolean isFederated) {
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createcluster testcluster 5",
            "createhost host1 host1 127.0.0.1 /default",
            "createservice hdfs1 HDFS testcluster",
            "createservice mr1 MAPREDUCE testcluster",
            "createservice oozie1 OOZIE testcluster",
            "createservice hue1 HUE testcluster",
            "createrole nn1 hdfs1 host1 NAMENODE",
            "createrole httpfs hdfs1 host1 HTTPFS",
            "createconfig hdfs_service hdfs1 mr1",
            "createconfig mapreduce_yarn_service mr1 oozie1",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn1",
            "createconfig oozie_service oozie1 hue1"
        )
    );

    // HA adds a second NameNode nn2 to the same nameservice ns1 and gives the httpfs role a load
    // balancer address.
    if (isHA) {
      TestUtils.interpretCli(sdp,
          Lists.newArrayList("createhost host2 host2 127.0.0.1 /default",
            "createrole nn2 hdfs1 host2 NAMENODE",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn2",
            "createconfig httpfs_load_balancer 127.0.0.1:31250 hdfs1 httpfs"
          )
      );
    }

    // Federation adds nn3 under a separate nameservice ns2.
    if (isFederated) {
      TestUtils.interpretCli(sdp,
          Lists.newArrayList(
              "createhost host3 host3 127.0.0.1 /default",
              "createrole nn3 hdfs1 host3 NAMENODE",
              "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn3"
          )
      );

    }
  }

  @After
  public void tearDown() {
    // Runs after every test because each test builds its own cluster from scratch.
    cleanDatabase();
  }

  @Test
  public void testWithSimpleHdfs() {
    setupCluster(false, false);
    checkValidator(true, false);
  }

  @Test
  public void testWithHAHdfs() {
    setupCluster(true, false);
    checkValidator(false, false);
  }

  @Test
  public void testWithHAHdfsAndLBhttpfs() {
    setupCluster(true, false);
    checkValidator(false, true);
  }

  @Test
  public void testWithFederatedHdfs() {
    setupCluster(false, true);
    checkValidator(false, false);
  }

  @Test
  public void testWithHAAndFederatedHdfs() {
    setupCluster(true, true);
    checkValidator(false, false);
  }

  /**
   * isNNOK is the expected outcome when WEBHDFS names nn1; isLB adds a third check using the load
   * balancer address set in the HA layout.
   */
  private void checkValidator(final boolean isNNOK, final boolean isLB) {
    final HdfsWebInterfaceRoleValidator validator
      = new HdfsWebInterfaceRoleValidator(HueParams.WEBHDFS);

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        Validation v;
        // The setConfig calls below run after beginConfigWork in the same transaction, and the
        // rollback discards them all.
        om.beginConfigWork(cmfEM, "Test config");
        DbService hue = cmfEM.findServiceByName("hue1");
        ValidationContext context = ValidationContext.of(hue);

        // WEBHDFS is set by role name, so "nn1" and "httpfs" refer to roles created in
        // setupCluster.
        om.setConfig(cmfEM, HueParams.WEBHDFS, "nn1", hue, null, null, null, null);
        v = Iterables.getOnlyElement(validator.validate(shr, context));
        Assert.assertEquals(isNNOK ? Validation.ValidationState.CHECK : Validation.ValidationState.WARNING, v.getState());
        Assert.assertEquals(HueParams.WEBHDFS, v.getContext().getParamSpec());

        om.setConfig(cmfEM, HueParams.WEBHDFS, "httpfs", hue, null, null, null, null);
        v = Iterables.getOnlyElement(validator.validate(shr, context));
        Assert.assertEquals(Validation.ValidationState.CHECK, v.getState());
        Assert.assertEquals(HueParams.WEBHDFS, v.getContext().getParamSpec());

        if (isLB) {
          // This must match the httpfs_load_balancer value written in setupCluster, a host:port
          // string rather than a role name.
          om.setConfig(cmfEM, HueParams.WEBHDFS, "127.0.0.1:31250", hue, null, null, null, null);
          v = Iterables.getOnlyElement(validator.validate(shr, context));
          Assert.assertEquals(Validation.ValidationState.CHECK, v.getState());
          Assert.assertEquals(HueParams.WEBHDFS, v.getContext().getParamSpec());
        }
      }
    });
  }

}
