/*
 * Checks the global estimate-host-statistics command in the same way as the collect command, using
 * the same GlobalCollectHostStatCmdArgs. When no cluster name is set, its handler must report
 * global scope with an empty context. When a cluster name is set, it must report that cluster's
 * scope with the cluster as the only context entry. The positive tests persist a host and a
 * cluster first, inside runInRollbackTransaction. A plain BasicCmdArgs must make execution end in
 * a ClassCastException.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.cmf.AuthScope;

import java.util.List;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link GlobalEstimateHostStatisticsCommand}.
 */
public class GlobalEstimateHostStatisticsCommandTest extends BaseTest {

  @Test
  public void testExecuteRightArgs() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        cmfEM.persistHost(new DbHost("hostId", "name", "0.0.0.0", "/default"));

        final String clusterName = "cluster1";
        cmfEM.persistCluster(new DbCluster(clusterName, CdhReleases.LATEST_CDH_RELEASE));

        // Unlike the collect tests, only a time window and a bundle size are set here, with no
        // comments, license key or phone-home flag.
        final GlobalCollectHostStatCmdArgs args = new GlobalCollectHostStatCmdArgs();
        final long startTime = System.currentTimeMillis();
        args.setStartTime(new Instant(startTime));
        // Instant counts milliseconds, so the window is 60 ms long; for example, a start of
        // 1,000,000 gives an end of 1,000,060.
        args.setEndTime(new Instant(startTime + 60));
        args.setBundleSizeBytes(1024 * 1024 * 10);
        final DbCommand cmd =
            om.executeGlobalCmd(cmfEM,
                "global-estimate-host-statistics", args);
        final CommandHandler ch = shr.getCommandHandler(cmd);
        // The cluster persisted above is not named in args, so its existence alone does not narrow
        // the scope to it.
        Assert.assertEquals(AuthScope.global(), ch.getAuthScope(cmd));
        assert ch.getContext(cmfEM, cmd).isEmpty();
      }
    });
  }

  @Test
  public void testExecuteForCluster() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        cmfEM.persistHost(new DbHost("hostId", "name", "0.0.0.0", "/default"));

        final String clusterName = "cluster1";
        cmfEM.persistCluster(new DbCluster(clusterName, CdhReleases.LATEST_CDH_RELEASE));

        final GlobalCollectHostStatCmdArgs args = new GlobalCollectHostStatCmdArgs();
        final long startTime = System.currentTimeMillis();
        args.setStartTime(new Instant(startTime));
        args.setEndTime(new Instant(startTime + 60));
        args.setBundleSizeBytes(1024 * 1024 * 10);
        args.setClusterName(clusterName);
        final DbCommand cmd =
            om.executeGlobalCmd(cmfEM,
                "global-estimate-host-statistics", args);
        final CommandHandler ch = shr.getCommandHandler(cmd);
        Assert.assertEquals(AuthScope.cluster(clusterName), ch.getAuthScope(cmd));
        final List<? extends TypedDbBase> context = ch.getContext(cmfEM, cmd);
        Assert.assertEquals(1, context.size());
        // This is a plain assert, so it is checked only when the JVM runs with -ea.
        assert context.contains(cmfEM.findClusterByName(clusterName));
      }
    });
  }

  /**
   * The test passes only if executing with BasicCmdArgs ends in this exception reaching the test
   * method.
   */
  @Test(expected = ClassCastException.class)
  public void testExecuteWrongArgs() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        om.executeGlobalCmd(cmfEM,
            "global-estimate-host-statistics", new BasicCmdArgs());
      }
    });
  }

}
