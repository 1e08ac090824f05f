/*
 * Checks three static or instance decisions of GenericRollingRestartCommand: which roles a rolling
 * restart picks, whether any role of a type is running, and whether the command is available for a
 * service. The first test builds real persisted HDFS roles and then changes their decommission,
 * config-staleness and parcel state, so each filter call sees the updated objects. The other two
 * tests use Mockito mocks or a spy to fix role states without a database.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.PersistTestUtils;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class GenericRollingRestartCommandTest extends BaseTest {

  @Test
  public void testFilterRolesForRollingRestart() {
    // All persistence for this test goes through the CmfEntityManager handed to run, so the
    // release, hosts, cluster and service share one transaction.
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Test that filtering works with the upgrade parameter.
        DbRelease cdh570 =
            new DbRelease("CDH", "5.7.0");
        // The release is persisted first because it is later given to a role process as its parcel
        // set.
        em.persistRelease(cdh570);

        DbHost h0 = PersistTestUtils.makeHost(em, "host0", "redhat", "6.2");
        DbHost h1 = PersistTestUtils.makeHost(em, "host1", "redhat", "6.2");
        DbHost h2 = PersistTestUtils.makeHost(em, "host2", "redhat", "6.2");

        DbCluster c0 = new DbCluster("c0", 4L); // CDH 4.
        em.persistCluster(c0);
        DbService s0 = new DbService(c0, "hdfs0", "HDFS");
        DbRole r1 = new DbRole("datanode0", h0,
            HdfsServiceHandler.RoleNames.DATANODE.name());
        s0.addRole(r1);
        DbRole r2 = new DbRole("datanode1", h1,
            HdfsServiceHandler.RoleNames.DATANODE.name());
        s0.addRole(r2);
        DbRole r3 = new DbRole("datanode2", h2,
            HdfsServiceHandler.RoleNames.DATANODE.name());
        s0.addRole(r3);

        em.persistService(s0);

        // The set holds the same role objects that are changed below, so each filter call reflects
        // their latest state without rebuilding the input.
        Set<DbRole> input = ImmutableSet.of(r1, r2, r3);
        // Set up the parts of rollingArgs pertinent for the test. The
        // relevant parameters will change throughout the test.
        RollingRestartCmdArgs rollingArgs = new RollingRestartCmdArgs();
        // Look at all roles.
        Assert.assertEquals(ImmutableSet.of(r1, r2, r3),
            GenericRollingRestartCommand.filterRolesForRollingRestart(
                input, false, false));
        // Mark the datanode as decommissioning.
        r1.startDecommissioning();
        // A decommissioning role is left out of the result, and r1 stays out of every later call.
        Assert.assertEquals(
            ImmutableSet.of(r2, r3),
            GenericRollingRestartCommand.filterRolesForRollingRestart(
                input, false, false));

        // Mark one of the roles as needing restart, and request that we restart
        // only stale configs.
        r2.setConfiguredStatusEnum(RoleState.RUNNING);
        r2.setConfigStalenessStatus(ConfigStalenessStatus.STALE);

        // With both flags false, config staleness alone does not narrow the result, so stale r2
        // and non-stale r3 are both still returned.
        Assert.assertEquals(
            ImmutableSet.of(r2, r3),
            GenericRollingRestartCommand.filterRolesForRollingRestart(
                input, false, false));
        rollingArgs.setStaleConfigsOnly(true);
        // With the first flag true, only roles with stale configs pass: r2 is STALE, r3 is not,
        // and r1 is still decommissioning.
        Assert.assertEquals(
            ImmutableSet.of(r2),
            GenericRollingRestartCommand.filterRolesForRollingRestart(
                input, true, false));

        TestUtils.addProcessToRole(em, r3.getName(), "p3",
            ImmutableSet.of(cdh570), true);
        // Attaching a process with the 5.7.0 parcel to r3 makes the parcel helper report r3 as
        // running a stale parcel.
        Assert.assertTrue(ParcelHelpers.isRoleRunningStaleParcel(r3));
        // Now r3 has a parcel mismatch, request that restart should be ignored
        // on r3.
        rollingArgs.setUnUpgradedOnly(true);
        // With both flags true the filters must both hold: r2 has stale configs but no parcel
        // mismatch, and r3 has a parcel mismatch but no stale configs, so nothing is left.
        Assert.assertTrue(GenericRollingRestartCommand.filterRolesForRollingRestart(
            input, true, true).isEmpty());

        rollingArgs.setStaleConfigsOnly(false);
        // With only the second flag set, the parcel mismatch alone decides, so only r3 is kept.
        Assert.assertEquals(ImmutableSet.of(r3),
            GenericRollingRestartCommand.filterRolesForRollingRestart(
                input, false, true));
      }
    });
  }

  @Test
  public void testCheckRoleTypeRunning() {
    // The service mock only has to answer getRolesWithType, since that is the only service call
    // the check is stubbed for.
    final DbService service =
        Mockito.mock(DbService.class);
    final DbRole role = Mockito.mock(DbRole.class);
    Mockito.when(role.getRoleType()).thenReturn("fooType");
    Mockito.when(role.getConfiguredStatusEnum()).thenReturn(
        RoleState.STOPPED);

    final DbRole role2 = Mockito.mock(DbRole.class);
    Mockito.when(role2.getRoleType()).thenReturn("fooType");
    Mockito.when(role2.getConfiguredStatusEnum()).thenReturn(
        RoleState.STOPPED);

    Mockito.when(service.getRolesWithType("fooType"))
        .thenReturn(ImmutableSet.of(role, role2));

    // Both roles of the type report STOPPED, so the check returns false.
    Assert.assertFalse(GenericRollingRestartCommand.checkRoleTypeRunning(
        service, "fooType"));
    // Now one of the roles is running.
    Mockito.when(role.getConfiguredStatusEnum()).thenReturn(
        RoleState.RUNNING);
    // Re-stubbing one role to RUNNING flips the result to true.
    Assert.assertTrue(GenericRollingRestartCommand.checkRoleTypeRunning(
        service, "fooType"));
    // The second role stays stopped; one running role is enough.
    Mockito.when(role2.getConfiguredStatusEnum()).thenReturn(
        RoleState.STOPPED);
    Assert.assertTrue(GenericRollingRestartCommand.checkRoleTypeRunning(
        service, "fooType"));
  }

  @Test
  public void notAvailableWhenNothingIsRunning() {
    DbCluster cluster = new DbCluster("cluster", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    // A spy keeps the real DbService behaviour but lets getRoles be stubbed with mock roles, each
    // pointing back to this same service.
    DbService hdfs = Mockito.spy(new DbService(cluster, "foo", "HDFS"));

    DbRole stoppedRole = Mockito.mock(DbRole.class);
    Mockito.when(stoppedRole.getConfiguredStatusEnum())
        .thenReturn(RoleState.STOPPED);
    Mockito.when(stoppedRole.getService())
        .thenReturn(hdfs);

    DbRole runningRole = Mockito.mock(DbRole.class);
    Mockito.when(runningRole.getConfiguredStatusEnum())
        .thenReturn(RoleState.RUNNING);
    Mockito.when(runningRole.getService())
        .thenReturn(hdfs);

    Mockito.when(hdfs.getRoles())
        .thenReturn(ImmutableSet.of(stoppedRole, runningRole));

    GenericRollingRestartCommand cmd = new GenericRollingRestartCommand(
        sdp.getServiceHandlerRegistry().get(hdfs), sdp);

    // The command is built from the handler the registry returns for this service, and for this
    // mix of one stopped and one running role it reports itself unavailable.
    Assert.assertFalse(cmd.isAvailable(hdfs));
  }
}
