/*
 * Checks the validator that links YARN's capacity scheduler to a queue manager service. A queue
 * manager bundle is loaded once for the class. Each test builds a one-host cluster with HDFS, YARN
 * and ZooKeeper at the release where queue manager params start, then sets the scheduler class on
 * the ResourceManager's role config group. The cases map out the validator's results: the fair
 * scheduler gives nothing, and the capacity scheduler with no queue manager service gives a
 * warning. A queue manager that YARN does not point to gives an error, a missing ResourceManager
 * gives nothing, and a queue manager set on YARN's queue manager param gives nothing.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.ValidationMatchers;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueueManagerValidatorTest extends MockBaseTest {

  @BeforeClass
  public static void setup() throws Exception {
    // Registering the queue manager bundle for the whole class is what makes the QUEUEMANAGER
    // service type available to the tests that add it.
    AbstractMockBaseTest.setup(ImmutableList.of(
                 CsdTestUtils.getQueueManagerC70Bundle()));
  }

  private MockTestCluster cluster;
  private DbService yarn;

  /**
   * Use the YarnParams.QM_SINCE cdh version so all params are available.
   */
  @Before
  public void createCluster() {
    cluster = MockTestCluster.builder(this)
        .cdhVersion(YarnParams.QM_SINCE)
        .hostCount(1)
        .services("HDFS", "YARN", "ZOOKEEPER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT,
            MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
        .build();
    yarn = cluster.getService("yarn1");
  }

  /**
   * The scheduler class is written on the ResourceManager's role config group, not on the role,
   * and is the only input each test varies before validating.
   */
  private void setScheduler(String schedClass) {
    DbRole rm = cluster.getRole("yarn1", "host1", MockTestCluster.RM_RT);
    createConfig(rm.getRoleConfigGroup(), (ParamSpec) YarnParams.RM_SCHEDULER_CLASS,
                 schedClass);
  }

  @Test
  public void testCSNotActive() {
    // Not using capacity scheduler, so no validation is done.
    setScheduler("org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FairScheduler");
    Collection<Validation> results =
        new QueueManagerValidator().validate(shr, ValidationContext.of(yarn));
    Assert.assertEquals(ImmutableList.of(), results);
  }

  @Test
  public void testQMNotInstalled() {
    // With capacity scheduler, missing optional QM service is a warning.
    setScheduler("org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler");
    Collection<Validation> results =
        new QueueManagerValidator().validate(shr, ValidationContext.of(yarn));
    Assert.assertThat(results,
        ValidationMatchers.hasWarning(QueueManagerValidator.I18nKeys.NOT_INSTALLED));
  }

  @Test
  public void testDependencyMissing() {
    // With capacity scheduler, a QM service that YARN does not depend on is an error.
    setScheduler("org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler");
    // AutoDependencyLevel.NONE leaves YARN without a link to the new service, which is the state
    // that produces the missing-dependency error.
    cluster.addService("QUEUEMANAGER", true,
                       MockTestCluster.AutoDependencyLevel.NONE, false);
    Collection<Validation> results =
        new QueueManagerValidator().validate(shr, ValidationContext.of(yarn));
    Assert.assertThat(results,
        ValidationMatchers.hasError(QueueManagerValidator.I18nKeys.MISSING_DEPENDENCY));
  }

  @Test
  public void testRMRoleMissing() {
    // With capacity scheduler, missing RM role is taken care of elsewhere
    setScheduler("org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler");
    cluster.addService("QUEUEMANAGER", true,
                       MockTestCluster.AutoDependencyLevel.NONE, false);
    // With the ResourceManager deleted, the expected empty result shows the validator reports
    // nothing, even though the queue manager is still not linked.
    deleteRole(cluster.getRole("yarn1", "host1", MockTestCluster.RM_RT));
    Collection<Validation> results =
        new QueueManagerValidator().validate(shr, ValidationContext.of(yarn));
    Assert.assertEquals(ImmutableList.of(), results);
  }

  @Test
  public void testQMConfigurationCorrect() {
    // Scheduler type and QM service dependency are set
    // correctly, so there are no warnings.
    setScheduler("org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler");
    DbService qm = cluster.addService("QUEUEMANAGER", true,
                       MockTestCluster.AutoDependencyLevel.NONE, false);
    // Pointing YARN's queue manager param at the added service supplies the link whose absence
    // causes the error in testDependencyMissing.
    createConfig(yarn, (ParamSpec) YarnParams.QUEUEMANAGER,
                      qm);
    Collection<Validation> results =
        new QueueManagerValidator().validate(shr, ValidationContext.of(yarn));
    Assert.assertEquals(ImmutableList.of(), results);
  }
}
