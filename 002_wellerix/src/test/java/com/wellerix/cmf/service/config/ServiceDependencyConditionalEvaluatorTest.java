/*
 * Checks that a conditional evaluator wrapping a hardcoded config emits that config only when the
 * MapReduce service has an HDFS dependency set. Before each test, a cluster is built with one
 * host, an HDFS service with a NameNode and a DataNode, and a MapReduce service with a JobTracker
 * and a TaskTracker. After each test, the database is wiped.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.CmfEmBaseTest;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for {@link ServiceDependencyConditionalEvaluator}
 */
public class ServiceDependencyConditionalEvaluatorTest extends CmfEmBaseTest {

  /**
   * Shared by both tests: the evaluator depends on "HDFS", and its single inner evaluator yields
   * dfs.namenode.http-address with value foo.
   */
  private static final ServiceDependencyConditionalEvaluator evaluator =
      new ServiceDependencyConditionalEvaluator("HDFS",
          ImmutableList.of(
              new HardcodedConfigEvaluator(
                  "dfs.namenode.http-address", "foo")));

  @Before
  public void createCluster() {
    TestUtils.createCluster(emf, sdp, "cluster", 5L);
    TestUtils.createHost(emf, sdp, "host1", "host1", "1.1.1.1");
    TestUtils.createService(emf, sdp, "hdfs", "HDFS", "cluster");
    TestUtils.createRole(emf, sdp, "nn1", "hdfs", "host1",
        HdfsServiceHandler.RoleNames.NAMENODE.name());
    TestUtils.createRole(emf, sdp, "dn1", "hdfs", "host1",
        HdfsServiceHandler.RoleNames.DATANODE.name());
    TestUtils.createService(emf, sdp, "mr1", "MAPREDUCE", "cluster");
    TestUtils.createRole(emf, sdp, "jt1", "mr1", "host1",
        MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
    TestUtils.createRole(emf, sdp, "tt1", "mr1", "host1",
        MapReduceServiceHandler.RoleNames.TASKTRACKER.name());
  }

  @After
  public void teardownCluster() {
    // Removes everything created in setup so that the next test starts from an empty database.
    cleanDatabase();
  }

  @Test
  public void testYesDependency() {
    // Sets hdfs_service on mr1 to the hdfs service, creating the dependency the evaluator looks
    // for.
    TestUtils.createConfig(emf, sdp, "hdfs_service", "hdfs", "mr1", "");

    // Runs inside a transaction that is rolled back, so lookups made during evaluation leave the
    // database unchanged.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService mr = om.getService(cmfEM, "mr1");
          DbRole jt = om.getRole(cmfEM, "jt1");
          RoleHandler rh = shr.getRoleHandler(jt);
          // The configs map is passed as null. The result must be the single config produced by
          // the wrapped hardcoded evaluator.
          List<EvaluatedConfig> ecs = evaluator.evaluateConfig(sdp, mr, jt, rh, null);
          Assert.assertEquals(1, ecs.size());
          Assert.assertEquals("dfs.namenode.http-address", ecs.get(0).getName());
        } catch (Exception ex) {
          // Any exception is rethrown unchecked so that it fails the test instead of being lost.
          throw new RuntimeException(ex);
        }
      }
    });
  }

  @Test
  public void testNoDependency() {

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService mr = om.getService(cmfEM, "mr1");
          DbRole jt = om.getRole(cmfEM, "jt1");
          RoleHandler rh = shr.getRoleHandler(jt);
          List<EvaluatedConfig> ecs = evaluator.evaluateConfig(sdp, mr, jt, rh, null);
          // Without the hdfs_service setting, the condition is not met and the wrapped evaluator's
          // output is dropped entirely.
          Assert.assertEquals(0, ecs.size());
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }
    });
  }

}
