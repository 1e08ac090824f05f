/*
 * Checks that the version 18 replications resource runs a copy listing for an HDFS service and
 * refuses one for a Hive service. Before each test, a cluster c1 with hdfs1 and hive1 is persisted
 * and kept in static fields that getProxy uses to find the resources. The DAO factory singleton is
 * also reinitialized with a spied data provider that returns a real schedule manager. After each
 * test the database is wiped.
 */
package com.wellerix.api.v18.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHdfsReplicationArguments;
import com.wellerix.api.v18.ReplicationsResourceV18;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.scheduler.components.CmfSchedulerImpl;
import com.wellerix.cmf.scheduler.components.ScheduleManagerImpl;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class ReplicationsResourceV18Test extends ApiBaseTest {

  private static DbCluster cluster;
  private static DbService hdfs;
  private static DbService hive;

  @Before
  public void before() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        cluster = new DbCluster("c1", 5L);
        cmfEM.persistCluster(cluster);

        hdfs = new DbService(cluster, "hdfs1", "HDFS");
        cmfEM.persistService(hdfs);

        hive = new DbService(cluster, "hive1", "HIVE");
        cmfEM.persistService(hive);
      }
    });

    ScheduleManager schManager = new ScheduleManagerImpl(sdp.getOperationsManager(),
        sdp.getEntityManagerFactory(), new CmfSchedulerImpl());
    // The spy keeps every other provider method real and substitutes only the schedule manager.
    // Initializing the singleton with the spy makes the resources use that manager.
    ServiceDataProvider spy = Mockito.spy(sdp);
    Mockito.when(spy.getScheduleManager()).thenReturn(schManager);
    ScmDAOFactory.getSingleton()
        .initialize(spy);
  }

  @After
  public void after() {
    cleanDatabase();
  }

  private ReplicationsResourceV18 getProxy(DbService service) {
    return getRootProxy().getRootV18().getClustersResource()
        .getServicesResource(cluster.getName()).getReplicationsResource(service.getName());
  }

  private String getHdfsArgs() {
    // Builds the API arguments, wraps them in the distcp command argument type and serializes the
    // result to JSON, the string form that runCopyListing takes.
    ApiHdfsReplicationArguments apiArgs = new ApiHdfsReplicationArguments(null, null,
        "/b", "mr1", Integer.valueOf(5), "admin");
    apiArgs.setSkipTrash(false);
    apiArgs.setReplicationStrategy(ApiHdfsReplicationArguments.ReplicationStrategy.STATIC);
    apiArgs.setPreserveXAttrs(false);
    DistCpCommand.DistCpCommandArgs args = new DistCpCommand.DistCpCommandArgs(apiArgs);
    return JsonUtil2.valueAsString(args);
  }

  @Test
  public void testRunCopyListing() {
    final ApiCommand cmd = getProxy(hdfs).runCopyListing(getHdfsArgs());
    // The command has already finished by the time the call returns.
    Assert.assertFalse(cmd.isActive());

    // The lookup runs in a rollback transaction, so confirming the stored command leaves nothing
    // behind.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand dbCmd = cmfEM.findCommand(cmd.getId());
        Assert.assertNotNull(dbCmd);
        Assert.assertNotNull(dbCmd.getId());
      }
    });

    // Any exception counts as the expected refusal. If none is thrown, the AssertionError from
    // Assert.fail is not an Exception, so it escapes the catch and fails the test.
    try {
      getProxy(hive).runCopyListing(getHdfsArgs());
      Assert.fail("Run copy listing cannot be executed with Hive Service");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
