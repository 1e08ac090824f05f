/*
 * Tests that running ClearServiceVersionForDbCmdWork on a cluster leaves every service's database
 * version field null. Before each test a cluster with one HDFS service and three roles is built
 * from CLI commands, and the database is wiped afterwards. The single test first stores a release
 * string on all services in a committed transaction and confirms it. It then runs the work in a
 * second committed transaction. Each check runs inside a rollback transaction, so the checks
 * themselves persist nothing.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ClearServiceVersionForDbCmdWorkTest extends AbstractServiceTest {

  @Before
  public void createCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createcluster cluster1 7",
      "createhost h1 h1 1.1.1.1 /default",
      "createservice hdfs1 HDFS cluster1",
      "createrole nn1 hdfs1 h1 NAMENODE",
      "createrole dn1 hdfs1 h1 DATANODE",
      "createrole snn1 hdfs1 h1 SECONDARYNAMENODE"
    ));
  }

  @After
  public void tearDown() {
    cleanDatabase();
  }

  @Test
  public void testClearServiceVersionForDbCmdWork() {
    // The order matters: the clearing step proves something only if a non-null value has already
    // been committed and seen.
    withoutClearServiceVersionForDbCmdWork();
    withClearServiceVersionForDbCmdWork();
  }

  private void withoutClearServiceVersionForDbCmdWork() {
    runInTransaction(this::setServiceVersionForDb);
    runInRollbackTransaction(cmfEM -> {
      Collection<DbService> services = cmfEM.findAllServices();
      for (DbService service : services) {
        Assert.assertEquals(CdhReleases.CDH7_1_1.toString(), service.getServiceVersionForDb());
      }
    });
  }

  private void withClearServiceVersionForDbCmdWork() {
    runInTransaction(cmfEM -> {
      ClearServiceVersionForDbCmdWork command =
        new ClearServiceVersionForDbCmdWork(cmfEM.findClusterByName("cluster1").getId());
      // The context gets null as its first argument and the test's entity manager as its last, so
      // the work sees the same transaction as the lookup above.
      CmdWorkCtx context = CmdWorkCtx.of(null, sdp, cmfEM);
      command.doWork(context);
    });

    runInRollbackTransaction(cmfEM -> {
      Collection<DbService> services = cmfEM.findAllServices();
      for (DbService service : services) {
        Assert.assertNull(service.getServiceVersionForDb());
      }
    });
  }

  /**
   * Sets the value on the entities the entity manager returned and relies on the enclosing
   * runInTransaction to persist them; the caller ignores the returned collection.
   */
  private Collection<DbService> setServiceVersionForDb(CmfEntityManager cmfEM) {
    Collection<DbService> services = cmfEM.findAllServices();
    for (DbService service : services) {
      service.setServiceVersionForDb(CdhReleases.CDH7_1_1.toString());
    }
    return services;
  }
}
