/*
 * Checks that the global collect-host-statistics commands accept correct arguments and report the
 * right authorization scope and context. The commands are started by name with
 * GlobalCollectHostStatCmdArgs. The positive tests persist a host, and where needed a cluster,
 * inside runInRollbackTransaction. Each then executes the command and asks the command handler for
 * the created DbCommand what scope and context it reports. With no cluster name set, the result is
 * global scope with an empty context. With a cluster name set, the result is that cluster's scope
 * with the cluster as the only context entry. The wrong-argument tests pass plain BasicCmdArgs and
 * expect a ClassCastException for both the plain and the -api command names.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalCollectHostStatisticsCommandTest extends BaseTest {

  private final static Logger LOG =
      LoggerFactory.getLogger(GlobalCollectHostStatisticsCommandTest.class);

  @Test
  public void testExecuteRightArgs() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        cmfEM.persistHost(new DbHost("hostId", "name", "0.0.0.0", "/default"));
        final GlobalCollectHostStatCmdArgs args = new GlobalCollectHostStatCmdArgs();
        args.setComments("blah");
        // 10 * 1024 * 1024 = 10,485,760 bytes, a 10 MiB bundle limit, and the product fits easily
        // in an int.
        args.setBundleSizeBytes(1024 * 1024 * 10);
        args.setEndTime(new Instant());
        args.setLicenseKey("abcedf");
        args.setPhoneHome(false);
        final DbCommand cmd =
            om.executeGlobalCmd(cmfEM, "global-collect-host-statistics",
                args);
        final CommandHandler ch = shr.getCommandHandler(cmd);
        Assert.assertEquals(AuthScope.global(), ch.getAuthScope(cmd));
        // A Java assert runs only when the JVM has assertions enabled with -ea, so without that
        // flag this emptiness check is skipped, unlike the Assert call above.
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
        // The cluster must exist before the command runs, because the context is later checked
        // against findClusterByName for the same name.
        cmfEM.persistCluster(new DbCluster(clusterName, CdhReleases.LATEST_CDH_RELEASE));
        final GlobalCollectHostStatCmdArgs args = new GlobalCollectHostStatCmdArgs();
        args.setComments("blah");
        args.setBundleSizeBytes(1024 * 1024 * 10);
        args.setEndTime(new Instant());
        args.setLicenseKey("abcedf");
        args.setPhoneHome(false);
        args.setClusterName(clusterName);
        final DbCommand cmd =
            om.executeGlobalCmd(cmfEM, "global-collect-host-statistics",
                args);
        final CommandHandler ch = shr.getCommandHandler(cmd);
        Assert.assertEquals(AuthScope.cluster(clusterName), ch.getAuthScope(cmd));
        final List<? extends TypedDbBase> context = ch.getContext(cmfEM, cmd);
        // A size of one that contains the cluster means the cluster is the only entry, and the
        // persisted host is not part of the context.
        Assert.assertEquals(1, context.size());
        assert context.contains(cmfEM.findClusterByName(clusterName));
      }
    });
  }

  /**
   * Passes only if the ClassCastException escapes runInRollbackTransaction; if the command
   * accepted BasicCmdArgs or caught the exception, this test would fail.
   */
  @Test(expected = ClassCastException.class)
  public void testExecuteWrongArgs() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        om.executeGlobalCmd(cmfEM, "global-collect-host-statistics",
            new BasicCmdArgs());
      }
    });
  }

  @Test
  public void testExecuteRightArgsApi() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        cmfEM.persistHost(new DbHost("hostId", "name", "0.0.0.0", "/default"));
        final GlobalCollectHostStatCmdArgs args = new GlobalCollectHostStatCmdArgs();
        args.setComments("blah");
        args.setBundleSizeBytes(1024 * 1024 * 10);
        args.setEndTime(new Instant());
        args.setLicenseKey("abcedf");
        args.setPhoneHome(false);
        // Only checks that the -api variant runs without throwing; its scope and context are not
        // examined.
        om.executeGlobalCmd(cmfEM,
            "global-collect-host-statistics-api", args);
      }
    });
  }

  @Test(expected = ClassCastException.class)
  public void testExecuteWrongArgsApi() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        om.executeGlobalCmd(cmfEM,
            "global-collect-host-statistics-api", new BasicCmdArgs());
      }
    });
  }
}
