package com.wellerix.cmf.service;

import static com.wellerix.cmf.version.CdhReleases.CDH5_0_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_4_0;
import static com.wellerix.cmf.version.CdhReleases.CDH6_0_0;
import static com.google.common.collect.Range.atLeast;
import static com.google.common.collect.Range.closed;
import static com.google.common.collect.Range.closedOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.ProductState.Feature;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.externalAccounts.AwsAccessKeyAuthorizationHandler;
import com.wellerix.cmf.externalAccounts.AwsIamRolesAuthorizationHandler;
import com.wellerix.cmf.externalAccounts.ExternalAccountTypeHandler;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.ServiceHandlerRegistry.Listener;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.NotificationSuppressionParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.RoleCountValidation;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests for the service handler registry.
 */
public class ServiceHandlerRegistryTest extends MockBaseTest {
  private static final Logger LOG =
      LoggerFactory.getLogger(ServiceHandlerRegistryTest.class);

  // Service types that are not required to have start/stop commands.
  private static final List<String> EXCLUDED_START_STOP_HANDLERS =
      ImmutableList.of("AWS_S3", "ADLS_CONNECTOR", "DATA_CONTEXT_CONNECTOR",
          "CORE_SETTINGS");

  /**
   * Slave role handlers <=> satisfies DECOMMISSION ServiceCommandHandler().
   */
  @Test
  public void testDecommissionableServicesHaveSlaves() {
    for (ServiceHandler sh : shr.getAll()) {
      List<RoleHandler> slaveRH = Lists.newArrayList();
      for (RoleHandler rh : sh.getRoleHandlers()) {
        if (rh.isSlave()) {
          slaveRH.add(rh);
        }
      }

      // DECOMMISSION on a service requires exactly one slave role, and without it no role may be a
      // slave. IMPALA is the only exception, and for it the slave count is not checked.
      if (sh.getServiceCommand(CommandPurpose.DECOMMISSION) != null) {
        // Services that expose the decommission command must have exactly
        // one slave role.
        assertEquals(1, slaveRH.size());
      } else if (!"IMPALA".equals(sh.getServiceType())) {
        // Check for all handlers that do not support manual decommissioning
        // (other than IMPALA, which is exempt). Make sure no role is a slave.
        assertTrue(slaveRH.isEmpty());
      }
    }
  }

  /**
   * We should have start and stop commands for every service. Restart purpose
   * does not need to be present.
   */
  @Test
  public void testServicesHaveStartStopCommands() {
    for (ServiceHandler sh : shr.getAll()) {
      if (!EXCLUDED_START_STOP_HANDLERS.contains(sh.getServiceType())) {
        assertNotNull(sh.toString(), sh.getServiceCommand(CommandPurpose.START));
        assertNotNull(sh.toString(), sh.getServiceCommand(CommandPurpose.STOP));
      }
    }
  }

  /*
   * Every service should have: 3 commands for any of: Start | Stop | Restart
   * or none of these commands.
   */
  @Test
  public void testRestartAndStartStopConsistencyByPurpose() {
    for (ServiceHandler sh : shr.getAll()) {
      boolean restart = sh.getServiceCommand(CommandPurpose.RESTART) != null;
      boolean start = sh.getServiceCommand(CommandPurpose.START) != null;
      boolean stop = sh.getServiceCommand(CommandPurpose.STOP) != null;
      assertEquals(restart, start);
      assertEquals(restart, stop);

      for (RoleHandler rh : sh.getRoleHandlers()) {
        // The HDFS Balancer is exempt from this check.
        if (sh.getServiceType().equals("HDFS") && rh.getRoleName()
            .equals(HdfsServiceHandler.RoleNames.BALANCER.name())) {
          continue;
        }
        restart = rh.getRoleCommand(CommandPurpose.RESTART) != null;
        start = rh.getRoleCommand(CommandPurpose.START) != null;
        stop = rh.getRoleCommand(CommandPurpose.STOP) != null;
        assertEquals(restart, start);
        assertEquals(restart, stop);
      }
    }
  }

  /**
   * Every service should have: 3 commands for any of: Start | Stop | Restart or
   * none of these commands.
   * This time, we test the consistency by name.
   */
  @Test
  public void testRestartAndStartStopConsistencyByName() {
    for (ServiceHandler sh : shr.getAll()) {
      boolean restart = sh.getServiceCommand("Restart") != null;
      boolean start = sh.getServiceCommand("Start") != null;
      boolean stop = sh.getServiceCommand("Stop") != null;
      assertEquals(restart, start);
      assertEquals(restart, stop);

      for (RoleHandler rh : sh.getRoleHandlers()) {
        restart = rh.getRoleCommand("Restart") != null;
        start = rh.getRoleCommand("Start") != null;
        stop = rh.getRoleCommand("Stop") != null;
        assertEquals(restart, start);
        assertEquals(restart, stop);
      }
    }
  }

  @Test
  public void testGetClusterCommandsForVersionCheckUpgradeCommand() {
    DbCluster cluster1 = mock(DbCluster.class);
    DbCluster cluster2 = mock(DbCluster.class);

    // Cluster versions are plain longs; both a version-5 and a version-6 cluster must offer
    // UpgradeCluster.
    when(cluster1.getVersion()).thenReturn(5L);
    when(cluster2.getVersion()).thenReturn(6L);

    ClusterHandler cluster1Handler = shr.get(cluster1);
    ClusterHandler cluster2Handler = shr.get(cluster2);

    Collection<ClusterCommandHandler<? extends CmdArgs>> cdh4Cmds =
        cluster2Handler.getClusterCommands();
    assertTrue(cdh4Cmds.contains(cluster2Handler
        .getClusterCommand("UpgradeCluster")));

    Collection<ClusterCommandHandler<? extends CmdArgs>> cdh3Cmds =
        cluster1Handler.getClusterCommands();
    assertTrue(cdh3Cmds.contains(cluster1Handler
        .getClusterCommand("UpgradeCluster")));

    DbCommand command =
        CommandUtils
            .createCommand(cluster2, "UpgradeCluster");
    // The command created for cluster2 has to resolve back to a handler through the registry.
    CommandHandler uch2 = shr.getCommandHandler(command);
    assertNotNull(uch2);
  }

  @Test
  public void testMakeSureAllClusterHandlersHaveTheSameCommandHandlers() {
    Collection<ClusterHandler> allHandlers = shr.getAllClusterHandlers();
    // The first handler serves as the reference, so all cluster handlers must expose the same
    // command names regardless of version. This assumes at least one cluster handler exists,
    // otherwise next() throws.
    Set<String> reference =
      extractCommandNames(allHandlers.iterator().next().
           getClusterCommandsForAnyVersion());
    for (ClusterHandler handler : allHandlers) {
      Set<String> commandNames = extractCommandNames(
          handler.getClusterCommandsForAnyVersion());
      assertEquals(reference, commandNames);
    }
  }

  /**
   * Make sure that ClusterHandler.getClusterCommand(String) handles missing
   * commands.
   */
  @Test
  public void testClusterHandlerReturnsNullWhenNoCommandIsFound() {
    DbCluster c = mock(DbCluster.class);
    // Version 4 is used only to obtain some cluster handler; an unknown command name must give
    // null rather than an exception.
    when(c.getVersion()).thenReturn(4L);
    assertNull(shr.get(c).getClusterCommand("bogus command"));
  }

  private Set<String> extractCommandNames(
      Collection<ClusterCommandHandler<? extends CmdArgs>> handler) {
    // Use a Set for order-independent comparison
    return new HashSet<String>(Collections2.transform(handler,
        new Function<CommandHandler, String>() {
          @Override
          public String apply(CommandHandler input) {
            return input.getName();
          }
        }));
  }

  /**
   * Test that roles have a default state that corresponds to default command
   * availability.
   */
  @Test
  public void testRoleStateAndCommandConsistency() {
    for (ServiceHandler sh : shr.getAll()) {
      for (RoleHandler rh : sh.getRoleHandlers()) {
        // The default state of a role is either STOPPED or NOT_APPLICABLE (for
        // non daemon roles).
        assertTrue(rh.getDefaultState() == RoleState.STOPPED
            || rh.getDefaultState() == RoleState.NA);

        // If the default state of a role is STOPPED then the role is a daemon.
        assertEquals(rh.getDefaultState() == RoleState.STOPPED, rh.isDaemon());

        // Therefore: rh is a daemon <==> (rh has Start cmd && rh has Stop
        // cmd)
        assertEquals(rh.isDaemon(),
            (rh.getRoleCommand("Start") != null));
        assertEquals(rh.isDaemon(),
            (rh.getRoleCommand("Stop") != null));
      }
    }
  }

  /**
   * Asserts that the process info logDir is present on each daemon role
   * handler.
   */
  @Test
  public void testDaemonsHaveOneParamSpecForLogDir() {
    for (ServiceHandler sh : shr.getAll()) {
      for (DaemonRoleHandler rh : sh.getDaemonRoleHandlers()) {
        int logDirCount = 0;
        for (ParamSpec<?> ps : rh.getConfigSpec().getParams()) {
          if (ps instanceof PathParamSpec) {
            PathParamSpec pps = (PathParamSpec) ps;
            if (pps.getPathType() == PathParamSpec.PathType.LOG_DIR) {
              logDirCount++;
            }
          }
        }
        // Exactly one LOG_DIR path param is required, neither zero nor two, across each daemon's
        // config spec.
        assertEquals(1, logDirCount);
      }
    }
  }

  /**
   * Asserts that the each service handler has a role count validator for all
   * (and only) its roles.
   */
  @Test
  public void testRoleCountValidators() {
    for (ServiceHandler sh : shr.getAll()) {
      // Set of roles that have role count validators.
      Set<String> rolesWithRoleCountValidators = Sets.newHashSet();
      for (Validator v : sh.getValidators()) {
        if (v instanceof RoleCountValidation) {
          rolesWithRoleCountValidators.add(((RoleCountValidation) v).roleType);
        }
      }

      // The set of all roles this service supports
      Set<String> allRoles = Sets.newHashSet();
      for (RoleHandler rh : sh.getRoleHandlers()) {
        allRoles.add(rh.getRoleName());
      }
      // Validators and roles must match as sets in both directions, so a validator for a role the
      // service lacks also fails.
      assertEquals(allRoles, rolesWithRoleCountValidators);
    }
  }

  /**
   * Tests adding a ServiceHandler to the ServiceHandlerRegistry.
   */
  @Test
  public void testAddServiceHandler() {
    // Create two service handlers with different version ranges.
    ServiceHandler sh1 = mockServiceHandler("foo",
      closedOpen(Release.of("boo", 1, 0, 0), Release.of("boo", 2, 0, 0)));
    ServiceHandler sh2 = mockServiceHandler("foo",
      closedOpen(Release.of("boo", 1, 1, 0), Release.of("boo", 2, 0, 0)));
    try {
      shr.add(sh1);
      shr.add(sh2);

      // Test that all expected service handlers exist (see
      // ServiceHandlerRegistry).
      assertEquals(sh1, shr.get("foo", Release.of("boo", 1, 0, 0)));
      assertEquals(sh1, shr.get("foo", Release.of("boo", 1, 0, 5)));
      assertEquals(sh2, shr.get("foo", Release.of("boo", 1, 1, 0)));
      assertEquals(sh2, shr.get("foo", Release.of("boo", 1, 9, 9)));
      // Both ranges are closed-open, so the shared upper endpoint 2.0.0 matches neither handler
      // and the lookup yields null.
      assertEquals(null, shr.get("foo", Release.of("boo", 2, 0, 0)));

    } finally {
      // Handlers are removed in finally because shr is shared with the other tests; leaving "foo"
      // registered would change later getAll() results.
      shr.remove(sh1);
      shr.remove(sh2);
    }
  }

  @Test
  public void testGetFeaturedServiceHandler() {
    Release relBegin = Release.of("CDH", 5, 0, 0);
    Release relEnd = Release.of("CDH", 6, 0, 0);

    ServiceHandler sh1 = mockServiceHandler("foo1", closedOpen(relBegin, relEnd));
    ServiceHandler sh2 = mockServiceHandler("foo2", closedOpen(relBegin, relEnd));

    // Only KEYTRUSTEE is switched off in the feature manager. sh2 can still be fetched directly by
    // type and release, but it must not appear in getAll() or getAllByVersion().
    when(sh1.getFeature()).thenReturn(Feature.ENTERPRISE_SUPPORT);
    when(sh2.getFeature()).thenReturn(Feature.KEYTRUSTEE);
    when(sdp.getFeatureManager().hasFeature(Feature.KEYTRUSTEE))
        .thenReturn(false);

    try {
      shr.add(sh1);
      shr.add(sh2);

      assertEquals(sh1, shr.get("foo1", relBegin));
      assertEquals(sh2, shr.get("foo2", relBegin));

      boolean found1 = false;
      for (ServiceHandler h : shr.getAll()) {
        if (h == sh1) {
          found1 = true;
        }
        // Identity comparison, since the mocks have no meaningful equals; every registered handler
        // is checked so sh2 can never slip through.
        assertNotSame(sh2, h);
      }
      assertTrue("sh1 missing", found1);

      found1 = false;
      for (ServiceHandler h : shr.getAllByVersion(relBegin)) {
        if (h == sh1) {
          found1 = true;
        }
        assertNotSame(sh2, h);
      }
      assertTrue("sh1 missing", found1);
    } finally {
      shr.remove(sh1);
      shr.remove(sh2);
    }
  }

  /**
   * Tests adding ServiceHandlers to the ServiceHandlerRegistry when they are
   * added in the incorrect order of min supported release.
   */
  @Test
  public void testAddServiceHandlerOutOfOrder() {
    ServiceHandler sh1 = mockServiceHandler("foo",
      closedOpen(Release.of("boo", 1, 0, 0), Release.of("boo", 2, 0, 0)));
    ServiceHandler sh2 = mockServiceHandler("foo",
      closedOpen(Release.of("boo", 1, 1, 0), Release.of("boo", 2, 0, 0)));
    try {
      // Register the handlers out of order since the ServiceHandlerRegistry
      // should keep them properly sorted.
      shr.add(sh2);
      shr.add(sh1);

      // Test that all expected service handlers exist (see
      // ServiceHandlerRegistry).
      assertEquals(sh1, shr.get("foo", Release.of("boo", 1, 0, 0)));
      assertEquals(sh1, shr.get("foo", Release.of("boo", 1, 0, 5)));
      assertEquals(sh2, shr.get("foo", Release.of("boo", 1, 1, 0)));
      assertEquals(sh2, shr.get("foo", Release.of("boo", 1, 9, 9)));
      assertEquals(null, shr.get("foo", Release.of("boo", 2, 0, 0)));

    } finally {
      shr.remove(sh1);
      shr.remove(sh2);
    }
  }

  /**
   * Tests removing a ServiceHandler from the ServiceHandlerRegistry.
   */
  @Test
  public void testRemoveServiceHandler() {
    ServiceHandler svc = shr.get("HDFS", 5L);
    assertNotNull(svc);
    shr.remove(svc);
    ServiceHandler missingSvc = shr.get("HDFS", 5L);
    assertNull(missingSvc);
    // The registry is shared by the whole test class, so the handler has to be re-added or later
    // tests would find no HDFS handler.
    shr.add(svc); // add the service again so the test environment isn't broken
    svc = shr.get("HDFS", 5L);
    assertNotNull(svc);
  }

  /**
   * Tests removing a ServiceHandler whose range a later handler split in two.
   */
  @Test
  public void testRemoveSplitServiceHandler() {
    // Create a separate registry so other tests are not affected.
    ServiceHandlerRegistry shr = new ServiceHandlerRegistry();
    ServiceHandler sh1 = mockServiceHandler("foo",
      closedOpen(Release.of("boo", 1, 0, 0), Release.of("boo", 3, 0, 0)));
    ServiceHandler sh2 = mockServiceHandler("foo",
      closedOpen(Release.of("boo", 2, 0, 0), Release.of("boo", 2, 5, 0)));
    shr.add(sh1);
    shr.add(sh2);

    shr.remove(sh1);
    assertNull(shr.get("foo", Release.of("boo", 1, 0, 0)));
    assertNull(shr.get("foo", Release.of("boo", 2, 6, 0)));
    assertEquals(sh2, shr.get("foo", Release.of("boo", 2, 1, 0)));
  }

  /**
   * Tests getting a list of unique ServiceHandlers: adding handlers for the
   * same service type must grow getAll() by exactly the number of handlers
   * added, without duplicates.
   */
  @Test
  public void testGetAllUnique() {
    // Create a separate registry so other tests are not affected.
    ServiceHandlerRegistry shr = new ServiceHandlerRegistry();

    // The baseline is taken from a fresh registry before adding, so the count check holds whatever
    // that registry starts with.
    Collection<ServiceHandler> baseline = shr.getAll();

    ServiceHandler sh1 =
        mockServiceHandler("foo", closed(CDH5_0_0, CDH5_4_0));
    ServiceHandler sh2 =
        mockServiceHandler("foo", closed(CDH5_4_0, CDH6_0_0));

    shr.add(sh1);
    shr.add(sh2);

    // Check that we just increase by the number added
    assertEquals(2, shr.getAll().size()-baseline.size());
  }

  /**
   * Mocks a service handler for the given type, with the given range, which
   * must have a lower bound.
   */
  private ServiceHandler mockServiceHandler(String type,
      Range<Release> range) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(range);
    // range.hasLowerBound() returns a primitive boolean that is autoboxed, so this check never
    // fails; the real requirement is enforced by lowerEndpoint() below, which throws for a range
    // without a lower bound.
    Preconditions.checkNotNull(range.hasLowerBound());

    ServiceHandler sh = mock(ServiceHandler.class);
    when(sh.getServiceType()).thenReturn(type);
    // The handler's version is the lower endpoint of its range, and the registry tests rely on it
    // to order handlers of the same type by minimum supported release.
    when(sh.getVersion()).thenReturn(range.lowerEndpoint());
    when(sh.getSupportedReleaseRange()).thenReturn(range);
    return sh;
  }

  /**
   * Tests getting a ServiceHandler from a DbCluster.
   */
  @Test
  public void testGetServiceHandlerFromCluster() {
    DbCluster cluster1 = mock(DbCluster.class);
    when(cluster1.getCdhVersion()).thenReturn(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);

    // Check an actual service that requires a cluster.
    ServiceHandler sh = shr.get("MAPREDUCE", cluster1);
    assertNotNull(sh);

    // Check a service that doesn't require a cluster. Pass in null to make
    // sure it doesn't require a cluster value.
    ServiceHandler mgmtSh = shr.get("MGMT", (DbCluster) null);
    assertNotNull(mgmtSh);
  }

  /**
   * Tests that a handler disabled before being removed is enabled again after
   * being re-added.
   */
  @Test
  public void testRemoveServiceHandlerAndWasDisabled() {
    // Existing handler
    ServiceHandler svc = shr.get("HDFS", 5L);

    // disable before we remove
    shr.disable(svc);

    // remove and then re-add
    shr.remove(svc);
    shr.add(svc);

    // registry correctly reset its state after
    assertEnabled(svc);
  }

  /**
   * Testing removing a ServiceHandler that is missing.
   */
  @Test(expected = RuntimeException.class)
  public void testRemoveMissingServiceHandler() {
    // Get an existing one.
    ServiceHandler mr = shr.get("MAPREDUCE", 5L);
    try {
      assertNotNull(mr);
      shr.remove(mr);
      // They don't exist anymore!
      ServiceHandler missingMr = shr.get("MAPREDUCE", 5L);
      assertNull(missingMr);

      // A second remove of the same handler must throw, which satisfies the expected
      // RuntimeException. The finally block then re-adds it so the shared registry is restored
      // even though the test ends with an exception.
      shr.remove(mr); // now we get the exception
    } finally {
      // make sure we leave the test runtime env as we found it
      shr.add(mr);
    }
  }

  /**
   * Tests that a disabled handler can still be looked up but is hidden from
   * getAll() until it is enabled again.
   */
  @Test
  public void testDisableHandler() {
    // Get an existing one.
    ServiceHandler mr = shr.get("MAPREDUCE", 5L);
    assertNotNull(mr);

    assertEnabled(mr);

    shr.disable(mr);

    // it still exists
    assertNotNull(shr.get("MAPREDUCE", 5L));
    // but is hidden from queries
    for (ServiceHandler handler : shr.getAll()) {
      assertTrue(handler != mr);
    }

    // once enabled again it is visible to queries
    shr.enable(mr);
    assertEnabled(mr);
  }

  @Test
  public void testListener() {
    Listener listener = mock(Listener.class);
    ServiceHandler sh = mockServiceHandler("foo", atLeast(CdhReleases.of(1L)));
    ConfigSpec configSpec = mock(ConfigSpec.class);
    // An empty param set is stubbed because registration reads the handler's config spec, and an
    // unstubbed mock would return null there.
    when(configSpec.getParams()).thenReturn(Sets.<ParamSpec<?>> newHashSet());
    when(sh.getConfigSpec()).thenReturn(configSpec);
    try {
      shr.addListener(listener);
      shr.add(sh);
      // The listener gets added before the handler is registered, so it must be told about both
      // add and remove. It is detached in finally so it does not see other tests' changes.
      verify(listener).added(sh);
      shr.remove(sh);
      verify(listener).removed(sh);
    } finally {
      shr.removeListener(listener);
    }
  }

  private void assertEnabled(ServiceHandler testHandler) {
    ServiceHandler foundMr = null;
    for (ServiceHandler handler : shr.getAll()) {
      if (handler == testHandler) {
        foundMr = handler;
      }
    }
    assertNotNull(foundMr);
  }

  @Test
  public void testProcessUserAndGroupParamSpecs() {
    for (ServiceHandler sh : shr.getAll()) {
      for (DaemonRoleHandler rh : sh.getDaemonRoleHandlers()) {
        assertNotNull(rh.getProcessUserParamSpec());
        assertNotNull(rh.getProcessGroupParamSpec());
      }
    }
  }

  @Test
  public void testLogDirectoriesDefinedForMonitoredRoles() {
    for (ServiceHandler sh : shr.getAll()) {
      for (RoleHandler rh : sh.getRoleHandlers()) {
        // Only roles that the monitoring subject types treat as monitored need a log directory.
        if (!SubjectType.isMonitoredRoleType(sh.getServiceType(),
            rh.getRoleName())) {
          continue; // We only care about monitored roles.
        }

        // Create a role instance.
        DbRole role = new DbRole("role-name", rh.getRoleName());

        // Create a service. If the service belongs in a cluster, create the
        // cluster and set it on the service.
        DbService service = new DbService("service-name", sh.getServiceType());
        if (sh.isClusterMember()) {
          // Cluster-member services need a cluster with a version, because resolving the log
          // directory may depend on the cluster version.
          DbCluster cluster = new DbCluster("cluster-name", (long) sh.getServiceVersion());
          service.setCluster(cluster);
        }
        service.addRole(role);

        // Make sure that the role has a log directory defined.
        assertNotNull(sh.getServiceType() + ":" + rh.getRoleName() + " does not define a log directory", rh.getLogDirectory(role));
      }
    }
  }

  /** Verifies that every non-internal command has a purpose. */
  @Test
  public void testCommandPurpose() {
    for (ClusterHandler ch : shr.getAllClusterHandlers()) {
      for (ClusterCommandHandler<?> cch : ch.getClusterCommands()) {
        // Internal commands are skipped
        if (!cch.isInternal()) {
          assertNotNull(cch.getName() + " has no purpose", cch.getPurpose());
        }
      }
    }
    for (ServiceHandler sh : shr.getAll()) {
      for (ServiceCommandHandler<? extends SvcCmdArgs> sch : sh.getServiceCommands()) {
        // Internal commands are skipped
        if (!sch.isInternal()) {
          assertNotNull(sch.getName() + " has no purpose", sch.getPurpose());
        }
      }
      for (RoleHandler rh : sh.getRoleHandlers()) {
        for (RoleCommandHandler<?> rch : rh.getRoleCommands()) {
          // Internal commands are skipped
          if (!rch.isInternal()) {
            assertNotNull(rch.getName() + " has no purpose", rch.getPurpose());
          }
        }
      }
    }
  }

  @Test
  public void testAllRoleHandlersShouldBePublic() {
    for (ServiceHandler sh : shr.getAll()) {
      for (RoleHandler rh : sh.getRoleHandlers()) {
        String msg = String.format(
          "RoleHandler %s for ServiceHandler %s,%s is not public",
          rh.getRoleName(), sh.getServiceType(), sh.getServiceVersion());
        // The role handler's class itself must be declared public; the check uses its runtime
        // class.
        assertTrue(msg, Modifier.isPublic(rh.getClass().getModifiers()));
      }
    }
  }

  @Test
  public void testIsWebUISSLEnabledDoesntThrow() {
    // Each supported release gets its own mock cluster, and every handler valid for that release
    // is instantiated there. The call only has to complete without throwing.
    for (Release release : CdhReleases.SUPPORTED) {
      MockTestCluster cluster = MockTestCluster.builder(this)
          .cdhVersion(release)
          .build();
      for (ServiceHandler sh : shr.getAllByVersion(release)) {
        DbService service = cluster.addService(sh.getServiceType());
        String serviceKey = cluster.getServiceKey(service);
        for (DaemonRoleHandler rh : sh.getDaemonRoleHandlers()) {
          DbRole role = cluster.addRole(serviceKey, "host1", rh.getRoleName());
          rh.isWebUISSLEnabled(role);
        }
      }
    }
  }

  @Test
  public void testGetServiceHandlersSupportingConnectorTypesAllTypes() {
    ServiceConnectorType<? extends ServiceConnector> dfs = DfsConnector.TYPE;
    ServiceConnectorType<? extends ServiceConnector> hdfs = HdfsConnector.TYPE;
    Set<ServiceConnectorType<? extends ServiceConnector>> types = Sets.newHashSet();
    types.add(dfs);
    types.add(hdfs);

    ServiceHandler sh = mock(ServiceHandler.class, "all");
    DbService service = mock(DbService.class);
    when(sh.getVersion()).thenReturn(CDH5_0_0);
    when(sh.supportsConnectorType(dfs, ConnectorContext.of(service))).thenReturn(true);
    when(sh.supportsConnectorType(hdfs, ConnectorContext.of(service))).thenReturn(true);

    ServiceHandler sh1 = mock(ServiceHandler.class, "onlydfs");
    when(sh.getVersion()).thenReturn(CDH5_0_0);
    when(sh.supportsConnectorType(dfs, ConnectorContext.of(service))).thenReturn(true);

    // Both handlers are stubbed on the registry via doReturn, which implies shr is a spy; getAll()
    // is replaced only for this test's registry calls. The second group of stubs also targets sh,
    // not sh1, so sh1 answers false for every connector type and only sh qualifies.
    doReturn(ImmutableSet.of(sh, sh1)).when(shr).getAll();

    Set<ServiceHandler> handlers =
        shr.getServiceHandlersSupportingConnectorTypes(types, ConnectorContext.of(service));
    // A handler must support every requested type to be returned: sh supports both dfs and hdfs,
    // so exactly one handler comes back.
    assertEquals(1, handlers.size());
    assertEquals(sh, Iterables.getOnlyElement(handlers));
  }

  @Test
  public void testGetServiceHandlerSupportingConnectorTypesOnlyOne() {
    ServiceConnectorType<? extends ServiceConnector> dfs = DfsConnector.TYPE;
    ServiceConnectorType<? extends ServiceConnector> hdfs = HdfsConnector.TYPE;
    Set<ServiceConnectorType<? extends ServiceConnector>> types = Sets.newHashSet();
    types.add(dfs);
    types.add(hdfs);

    ServiceHandler sh = mock(ServiceHandler.class, "all");
    DbService service = mock(DbService.class);
    when(sh.getVersion()).thenReturn(CDH5_0_0);
    when(sh.supportsConnectorType(dfs, ConnectorContext.of(service))).thenReturn(true);
    when(sh.supportsConnectorType(hdfs, ConnectorContext.of(service))).thenReturn(false);

    // Only sh is visible here, and it supports dfs but not hdfs, so requiring all types yields an
    // empty result.
    doReturn(ImmutableSet.of(sh)).when(shr).getAll();

    Set<ServiceHandler> handlers =
        shr.getServiceHandlersSupportingConnectorTypes(types, ConnectorContext.of(service));
    // Partial support is not enough; supporting one of two requested types counts as no match.
    assertEquals(0, handlers.size());
  }

  @Test
  public void testClientConfigMetadata() {
    Set<String> nullCchs = Sets.newLinkedHashSet();
    Set<String> nonNullCchs = Sets.newLinkedHashSet();

    for (ServiceHandler sh : shr.getAll()) {
      // DATA_CONTEXT_CONNECTOR is skipped entirely and counted in neither set. Results are only
      // logged, and the only assertion is that non-null handlers return metadata.
      if (sh.getServiceType().equals("DATA_CONTEXT_CONNECTOR")) {
        continue;
      }
      ClientConfigHandler cch = sh.getClientConfigHandler();
      if (cch == null) {
        nullCchs.add(sh.getServiceType());
      } else {
        nonNullCchs.add(sh.getServiceType());
        DbService service = mock(DbService.class);
        ClientConfigMetadata md = cch.getClientConfigMetadata(service, null);
        assertNotNull(md);
        LOG.info(md.altName);
      }
    }

    LOG.info("No client config metadata: " + nullCchs.toString());
    LOG.info("Has client config metadata: " + nonNullCchs.toString());
  }

  @Test
  public void testCommonParamNames() {
    // These are param names that are expected to repeat between service and
    // role config specs; they are excluded from the overlap check.
    Set<String> whitelist = ImmutableSet.of("enable_config_alerts_include_list",
        "enable_alerts", "enable_config_alerts_exclude_list",
        "enable_config_alerts", "catch_events", "process_groupname",
        "process_username");
    for (ServiceHandler sh : shr.getAll()) {
      Set<String> servicePS = Sets.newHashSet();
      for (ParamSpec<?> ps : sh.getConfigSpec().getParams()) {
        // Service params that are role_-prefixed notification suppression params are excluded,
        // because they intentionally mirror role-level names.
        if (!whitelist.contains(ps.getTemplateName())
            // Skip role-level notification suppression params on the service.
            && !(ps instanceof NotificationSuppressionParamSpec
                && ps.getTemplateName().startsWith("role_"))) {
          servicePS.add(ps.getTemplateName());
        }
      }
      for (RoleHandler rh : sh.getRoleHandlers()) {
        Set<String> rolePS = Sets.newHashSet();
        for (ParamSpec<?> ps : rh.getConfigSpec().getParams()) {
          if (whitelist.contains(ps.getTemplateName())) {
            continue;
          }
          rolePS.add(ps.getTemplateName());
        }
        // Apart from the listed exceptions, a param template name may not be defined at both
        // service and role level.
        assertTrue(Sets.intersection(servicePS, rolePS).isEmpty());
      }
    }
  }

  @Test
  public void testExternalAccountHandlerByType() {
    ExternalAccountTypeHandler handler =
        shr.getExternalAccountTypeHandler(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    // Each external account type has to map to the handler whose config params are exactly that
    // handler's declared PARAMS.
    assertEquals(handler.getConfigSpec().getParams(),
        AwsAccessKeyAuthorizationHandler.PARAMS);

    handler = shr.getExternalAccountTypeHandler(DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    assertEquals(handler.getConfigSpec().getParams(),
        AwsIamRolesAuthorizationHandler.PARAMS);
  }
}
