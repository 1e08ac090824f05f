package com.wellerix.cmf.service;

import static com.wellerix.server.cmf.MockTestCluster.ALERT_RT;
import static com.wellerix.server.cmf.MockTestCluster.AMON_RT;
import static com.wellerix.server.cmf.MockTestCluster.DEFAULT_CDH_VERSION;
import static com.wellerix.server.cmf.MockTestCluster.EVENT_RT;
import static com.wellerix.server.cmf.MockTestCluster.NAV_RT;
import static com.wellerix.server.cmf.MockTestCluster.SMON_RT;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler.RoleNames;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Verify correct operation of mgmt colocation validator.
 */
public class MgmtColocationValidatorTest extends MockBaseTest {

  /**
   * Shared as the expected set for every message category that should stay empty.
   */
  private static final Set<MessageWithArgs> EMPTY_SET =
      ImmutableSet.<MessageWithArgs>of();

  private MgmtColocationValidator validator;
  private MockTestCluster cluster;
  /**
   * Installed as the current entity manager before each test so the validator's host count comes
   * from this mock.
   */
  private CmfEntityManager cmfEm;
  // Useful to track this separately since we modify the host count based on
  // which scenario we're in.
  private long totalHosts;

  @Before
  public void setupInit() {
    validator = new MgmtColocationValidator();
    cmfEm = Mockito.mock(CmfEntityManager.class);
    CmfEntityManager.setCurrentCmfEntityManager(cmfEm);
  }

  @After
  public void teardown() {
    // The current entity manager is cleared so the mock does not leak into other tests.
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  @Test
  public void testSmallWithSuccess() {
    mockGoodCluster(15);

    verifyValidation(cluster, "mgmt1", EMPTY_SET);
  }

  @Test
  public void testLargeWithSuccess() {
    mockGoodCluster(90);

    verifyValidation(cluster, "mgmt1", EMPTY_SET);
  }

  @Test
  public void testSmallSameHostWithSuccess() {
    mockSameHostCluster(15);

    verifyValidation(cluster, "mgmt1", EMPTY_SET);
    // The same single-host layout has no warning at 15 hosts but warns once the cluster grows to
    // 95, so the warning depends on cluster size.
    increaseNumberOfHosts(cluster, 80);
    verifyValidation(cluster, "mgmt1", getExpectedWarning());
  }

  @Test
  public void testLargeSameHost() {
    mockSameHostCluster(90);

    // At 90 hosts, putting every management role on one host triggers the too-many warning.
    verifyValidation(cluster, "mgmt1", getExpectedWarning());
  }

  @Test
  public void testLargeDiverse1Host() {
    mockDiverse1HostCluster(90);

    // At 90 hosts, sharing one host between only EVENT and ALERT passes.
    verifyValidation(cluster, "mgmt1", EMPTY_SET);
  }

  @Test
  public void testLargeDiverse2Host() {
    mockDiverse2HostCluster(90);

    // Three roles together on host2 warn even though EVENT and ALERT sit on another host.
    verifyValidation(cluster, "mgmt1", getExpectedWarning());
  }

  @Test
  public void testLargeDiverse3Host() {
    mockDiverse3HostCluster(90);

    // NAV joining EVENT and ALERT on host2 makes three colocated roles, which warns.
    verifyValidation(cluster, "mgmt1", getExpectedWarning());
  }

  private Set<MessageWithArgs> getExpectedWarning() {
    Set<MessageWithArgs> expectedWarnings = Sets.newHashSet();
    expectedWarnings.add(MessageWithArgs.of("message.mgmtColocationValidator.tooMany"));
    return expectedWarnings;
  }

  private void increaseNumberOfHosts(MockTestCluster cluster, int increase) {
    cluster.addHosts(increase);
    totalHosts += (long)increase;
    // The count stub is replaced so the validator sees the new total.
    Mockito.when(cmfEm.countHosts()).thenReturn(totalHosts);
  }
  /*
     Mocks service-scoped management services distributed well across the
     cluster.

     This assumes enough hosts to spread AMON, SMON, NAV, and EVENT/ALERT.
   */
  private void mockGoodCluster(int numHosts) {
    // The host total is reset here because increaseNumberOfHosts adds to it.
    totalHosts = numHosts;
    cluster = MockTestCluster.builder(this)
        // Create hosts and services used in the other runtimes
        .hostCount(numHosts)
        .cdhVersion(DEFAULT_CDH_VERSION)
        .services("MGMT")

        // EVENT and ALERT are co-located
        .roles("mgmt1", "host4", EVENT_RT)
        .roles("mgmt1", "host4", ALERT_RT)

        // NAV on own separate host
        .roles("mgmt1", "host1", NAV_RT)

        // SMON on own separate host
        .roles("mgmt1", "host2", SMON_RT)

        // AMON and telemetry publisher are co-located
        .roles("mgmt1", "host3", AMON_RT)
        .roles("mgmt1", "host3", RoleNames.TELEMETRYPUBLISHER.name())

        // Build it
        .build();

    // Each mock helper stubs the host count to match hostCount, since the validator reads the
    // count from the entity manager rather than from the cluster.
    when(cmfEm.countHosts()).thenReturn((long)numHosts);
  }

  private void mockSameHostCluster(int numHosts) {
    totalHosts = numHosts;
    cluster = MockTestCluster.builder(this)
        // Create hosts and services used in the other runtimes
        .hostCount(numHosts)
        .services("MGMT")

        // EVENT and ALERT are co-located
        .roles("mgmt1", "host1", EVENT_RT)
        .roles("mgmt1", "host1", ALERT_RT)

        // NAV on host1
        .roles("mgmt1", "host1", NAV_RT)

        // SMON on host1
        .roles("mgmt1", "host1", SMON_RT)

        // AMON on host1
        .roles("mgmt1", "host1", AMON_RT)

        // Build it
        .build();

    when(cmfEm.countHosts()).thenReturn((long)numHosts);
  }

  /*
    Cluster that is not all on the "same host".
    In this case, two roles are colocated and the rest are each on their own host.
   */
  private void mockDiverse1HostCluster(int numHosts) {
    totalHosts = numHosts;
    cluster = MockTestCluster.builder(this)
        // Create hosts and services used in the other runtimes
        .hostCount(numHosts)
        .services("MGMT")

        // EVENT and ALERT are co-located
        .roles("mgmt1", "host1", EVENT_RT)
        .roles("mgmt1", "host1", ALERT_RT)

        // NAV on own separate host
        .roles("mgmt1", "host2", NAV_RT)

        // SMON on own separate host
        .roles("mgmt1", "host3", SMON_RT)

        // AMON on own separate host
        .roles("mgmt1", "host4", AMON_RT)

        // Build it
        .build();

    when(cmfEm.countHosts()).thenReturn((long)numHosts);
  }

  /*
    Bad cluster.
    In this case, three roles are colocated on host2 and two are on their own hosts.
   */
  private void mockDiverse3HostCluster(int numHosts) {
    totalHosts = numHosts;
    cluster = MockTestCluster.builder(this)
        // Create hosts and services used in the other runtimes
        .hostCount(numHosts)
        .services("MGMT")

        // EVENT and ALERT are co-located
        .roles("mgmt1", "host2", EVENT_RT)
        .roles("mgmt1", "host2", ALERT_RT)

        // NAV on host2
        .roles("mgmt1", "host2", NAV_RT)

        // SMON on own separate host
        .roles("mgmt1", "host3", SMON_RT)

        // AMON on own separate host
        .roles("mgmt1", "host4", AMON_RT)

        // Build it
        .build();

    when(cmfEm.countHosts()).thenReturn((long)numHosts);
  }


  /*
    Bad cluster.
    In this case, two roles are colocated on host1 and three on host2.
   */
  private void mockDiverse2HostCluster(int numHosts) {
    totalHosts = numHosts;
    cluster = MockTestCluster.builder(this)
        // Create hosts and services used in the other runtimes
        .hostCount(numHosts)
        .services("MGMT")

        // EVENT and ALERT are co-located
        .roles("mgmt1", "host1", EVENT_RT)
        .roles("mgmt1", "host1", ALERT_RT)

        // NAV on host2
        .roles("mgmt1", "host2", NAV_RT)

        // SMON on host2
        .roles("mgmt1", "host2", SMON_RT)

        // AMON on host2
        .roles("mgmt1", "host2", AMON_RT)

        // Build it
        .build();

    when(cmfEm.countHosts()).thenReturn((long)numHosts);
  }

  private void verifyValidation(MockTestCluster cluster, String serviceKey,
      Set<MessageWithArgs> expectedWarnings) {
    ValidationContext context =
        ValidationContext.of(cluster.getService(serviceKey));

    // Expects no errors and no other messages, so only the warning set differs between scenarios.
    TestUtils.verifyValidations(context, validator, shr,
        EMPTY_SET, expectedWarnings, EMPTY_SET);
  }
}
