/*
 * Sets up a two-host cluster whose MAPREDUCE service has a JobTracker and a failover controller on
 * each host, with its ZooKeeper and HDFS dependencies configured, then runs
 * JTHAFailoverControllerValidator over service mr1. Some tests first remove roles in a committed
 * transaction so the change is visible to the validation. The validation runs in a rollback
 * transaction and compares its error and check messages against expected lists. cleanDatabase
 * after each test discards the committed deletions along with the cluster.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JTHAFailoverControllerValidatorTest extends
    AbstractServiceTest {
  @Before
  public void setupCluster() {
    TestUtils
        .interpretCli(
            sdp,
            Lists.newArrayList(
                "createhost hostid1 host1 1.1.1.1 /default",
                "createhost hostid2 host2 2.2.2.2 /default",
                "createcluster cluster1 5",
                "createservice zookeeper1 ZOOKEEPER cluster1",
                "createrole zs1 zookeeper1 hostid1 SERVER",
                "createservice hdfs1 HDFS cluster1",
                "createrole nn1 hdfs1 hostid1 NAMENODE",
                "createrole snn1 hdfs1 hostid2 SECONDARYNAMENODE",
                "createservice mr1 MAPREDUCE cluster1",
                "createconfig hdfs_service hdfs1 mr1",
                "createconfig zookeeper_service zookeeper1 mr1", "createrole jt1 mr1 hostid1 JOBTRACKER",
                "createrole fc1 mr1 hostid1 FAILOVERCONTROLLER",
                "createrole jt2 mr1 hostid2 JOBTRACKER",
                "createrole fc2 mr1 hostid2 FAILOVERCONTROLLER",
                "createconfig jobtracker_mapred_local_dir_list /foo mr1 jt1",
                "createconfig mapred_job_tracker_http_port 1234 mr1 jt1",
                "createconfig jobtracker_mapred_local_dir_list /foo mr1 jt2",
                "createconfig mapred_job_tracker_http_port 1234 mr1 jt2"));
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  /**
   * Wraps testServiceValidations for mr1 in the CONFIGURATION category; the middle expected list
   * is always passed empty, so only the errors and checks vary between tests.
   */
  private void testJTHAFailoverControllerValidation(
      final List<MessageWithArgs> errorValidations,
      final List<MessageWithArgs> checkValidations) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        testServiceValidations(em, "mr1", new JTHAFailoverControllerValidator(
            sdp), ValidationContext.Category.CONFIGURATION, errorValidations,
            Collections.<MessageWithArgs> emptyList(), checkValidations);
      }
    });
  }

  @Test
  public void testNonHASuccess() {
    // The deletion uses its own entity manager and commits before validating; closing it in
    // finally releases it even if the lookup or delete throws.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      DbRole jt2 = em.findRoleByName("jt2");
      // With jt2 gone only one JobTracker remains, and the expected result is no messages at all,
      // neither errors nor checks.
      om.deleteRole(em, jt2.getId());
      em.commit();
    } finally {
      em.close();
    }
    testJTHAFailoverControllerValidation(
        Collections.<MessageWithArgs> emptyList(),
        Collections.<MessageWithArgs> emptyList());
  }

  @Test
  public void testHASuccess() {
    // With both JobTrackers and both failover controllers present, one success check is expected
    // per JobTracker, labelled by its host.
    testJTHAFailoverControllerValidation(
        Collections.<MessageWithArgs> emptyList(),
        Lists.newArrayList(
            MessageWithArgs.of(
                "message.jtFailoverControllerValidator.validationSuccess",
                "JobTracker (host1)"),
            MessageWithArgs.of(
                "message.jtFailoverControllerValidator.validationSuccess",
                "JobTracker (host2)")));
  }

  @Test
  public void testHAFailure() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      DbRole fc1 = em.findRoleByName("fc1");
      DbRole fc2 = em.findRoleByName("fc2");
      // Removing both failover controllers while two JobTrackers remain yields one failure error
      // per JobTracker and no checks.
      om.deleteRole(em, fc1.getId());
      om.deleteRole(em, fc2.getId());
      em.commit();
    } finally {
      em.close();
    }
    testJTHAFailoverControllerValidation(
        Lists.newArrayList(
            MessageWithArgs.of(
                "message.jtFailoverControllerValidator.validationFailure",
                "JobTracker (host1)"),
            MessageWithArgs.of(
                "message.jtFailoverControllerValidator.validationFailure",
                "JobTracker (host2)")),
        Collections.<MessageWithArgs> emptyList());
  }

}
