package com.wellerix.cmf.service;

import static com.wellerix.cmf.service.MigrateRolesCommand.I18nKeys.DUPLICATE_ROLE_NAMES;
import static com.wellerix.cmf.service.MigrateRolesCommand.I18nKeys.NO_ROLES_TO_MIGRATE;
import static com.wellerix.cmf.service.MigrateRolesCommand.I18nKeys.NO_SUCH_ROLES_ON_HOST;
import static com.wellerix.cmf.service.MigrateRolesCommand.I18nKeys.ROLE_TYPES_ALREADY_ON_TARGET;
import static com.wellerix.cmf.service.MigrateRolesCommand.I18nKeys.ROLE_TYPES_UNSUPPORTED;
import static com.wellerix.cmf.service.MigrateRolesCommand.I18nKeys.SOURCE_AND_TARGET_HOSTS_IDENTICAL;
import static com.wellerix.cmf.service.MigrateRolesCommand.I18nKeys.TARGET_HOST_DECOMMISSIONED;
import static com.wellerix.cmf.service.MigrateRolesCommand.I18nKeys.TARGET_HOST_ID_NOT_FOUND;
import static com.wellerix.cmf.service.MigrateRolesCommand.I18nKeys.TARGET_HOST_UNHEALTHY;
import static com.wellerix.cmf.service.TestUtils.keysToMsgIds;
import static com.wellerix.cmf.service.TestUtils.msgsToMsgIds;
import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.HBMASTER_RT;
import static com.wellerix.server.cmf.MockTestCluster.HBTS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HMS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.HUESERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.JN_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.OOZIESERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static com.wellerix.server.cmf.MockTestCluster.RS_RT;
import static com.wellerix.server.cmf.MockTestCluster.SMON_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKFC_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKSERVER_RT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.MigrateRolesCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.MigrateRolesCommand.I18nKeys;
import com.wellerix.cmf.service.MigrateRolesCommand.Migration;
import com.wellerix.cmf.service.MigrateRolesCommand.MigrationPlan;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unit test for {@link MigrateRolesCommand}.
 */
public class MigrateRolesCommandTest extends MockBaseTest {

  /**
   * Shared by every test in this class; built once per class in setupMigrateRolesCommandTest and
   * cleared in teardownMigrateRolesCommandTest.
   */
  private static MigrateRolesCommand mrCmd;
  /**
   * Maps each role type to the fake handler that owns it. Roles of the same service can sit under
   * different handlers, which is what splits HDFS and HBASE roles into separate migration batches.
   */
  private static ImmutableMap<String, RoleMigrationHandler> testHandlers;

  /**
   * A fake {@link RoleMigrationHandler} that returns null validations and
   * steps. The purpose of this class is to allow us to control how the
   * different role types are sorted and migrated, and is not meant to provide
   * validation of the migration code.
   */
  private static class TestMigrationHandler extends
      AbstractRoleMigrationHandler {
    /**
     * Private, so it is only built here; the service type and role types go straight to the base
     * handler, which the ordering code reads.
     */
    private TestMigrationHandler(String serviceType, Set<String> roleTypes,
        ServiceDataProvider sdp) {
      super(sdp, serviceType, roleTypes);
    }

    @Override
    public List<MessageWithArgs> validateMigration(CmfEntityManager em,
        Collection<DbRole> roles, DbHost sourceHost, DbHost targetHost,
        boolean clearStaleRoleData) {
      // Returning null makes validation a no-op, so these tests only exercise argument checks and
      // batch ordering.
      return null;
    }

    @Override
    public List<CmdStep> getMigrationSteps(CmfEntityManager em,
        Collection<DbRole> roles, DbHost sourceHost, DbHost targetHost,
        boolean clearStaleRoleData) {
      // No steps are produced; the ordering tests only look at which roles land in which batch.
      return null;
    }
  }

  @BeforeClass
  public static void setupMigrateRolesCommandTest() {
    // The command gets its host handler and service data from the shared mock registry, so the
    // handlers that command uses come from there rather than from testHandlers.
    mrCmd = new MigrateRolesCommand(shr.getHostHandler(), sdp);

    // create the test handlers for a bunch of service/role types.
    TestMigrationHandler hdfsHA = new TestMigrationHandler("HDFS", ImmutableSet
        .of(NN_RT, ZKFC_RT), sdp);

    // A second HDFS handler with a different role set; handlers sharing a service type still get
    // their own batch, as the DataNode batch shows.
    TestMigrationHandler hdfsNoHA = new TestMigrationHandler("HDFS", ImmutableSet
        .of(DN_RT), sdp);

    TestMigrationHandler zookeeper = new TestMigrationHandler("ZOOKEEPER",
        ImmutableSet.of(ZKSERVER_RT), sdp);

    TestMigrationHandler yarn = new TestMigrationHandler("YARN", ImmutableSet
        .of(RM_RT, JHS_RT), sdp);

    TestMigrationHandler hbaseHA = new TestMigrationHandler("HBASE", ImmutableSet
        .of(HBMASTER_RT, HBTS_RT), sdp);

    // Like HDFS, HBASE has two handlers so that RegionServers and the master/thrift roles form
    // separate groups.
    TestMigrationHandler hbaseNoHA = new TestMigrationHandler("HBASE",
        ImmutableSet.of(RS_RT), sdp);

    TestMigrationHandler hive = new TestMigrationHandler("HIVE", ImmutableSet
        .of(HMS_RT), sdp);

    TestMigrationHandler mgmt = new TestMigrationHandler("MGMT", ImmutableSet
        .of(SMON_RT), sdp);

    // assign the roles to handlers
    testHandlers = ImmutableMap.<String, RoleMigrationHandler> builder()
        .put(NN_RT, hdfsHA)
        .put(ZKFC_RT, hdfsHA)
        .put(DN_RT, hdfsNoHA)
        .put(ZKSERVER_RT, zookeeper)
        .put(RM_RT, yarn)
        .put(JHS_RT, yarn)
        .put(HBMASTER_RT, hbaseHA)
        .put(HBTS_RT, hbaseHA)
        .put(RS_RT, hbaseNoHA)
        .put(HMS_RT, hive)
        .put(SMON_RT, mgmt)
        .build();
  }

  @AfterClass
  public static void teardownMigrateRolesCommandTest() {
    // Clears the statics so that state built for this class is not held across test classes.
    mrCmd = null;
    testHandlers = null;
  }

  @Test
  public void testGetOrderedMigrations() {
    // The migrations are expected in batches of role types that must be done
    // in a certain order, but there are no such constraints *within* a batch.
    // So we just need to verify that all migrations of one batch happen
    // before the next.

    // Set up the test cluster.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(2)
        .services(ImmutableList.of(
            "MGMT", "YARN", "ZOOKEEPER", "HBASE", "HBASE", "HIVE", "HDFS"))
        .roles("mgmt1", "host1", SMON_RT)
        .roles("hdfs1", "host1",
            NN_RT, ZKFC_RT, DN_RT)
        .roles("yarn1", "host1",
            ImmutableList.of(RM_RT))
        .roles("zookeeper1", "host1",
            ImmutableList.of(ZKSERVER_RT))
        .roles("hbase1", "host1",
            ImmutableList.of(HBMASTER_RT))
        .roles("hbase2", "host1",
            ImmutableList.of(HBTS_RT))
        .roles("hive1", "host1",
            ImmutableList.of(HMS_RT))
        .build();

    // Define the batches in correct order.
    List<Set<String>> expectedRoleKeySets = ImmutableList.of(
        ImmutableSet.of("zookeeper1-host1-server"),
        ImmutableSet.of("hdfs1-host1-datanode"),
        ImmutableSet.of("hdfs1-host1-namenode", "hdfs1-host1-failovercontroller"),
        ImmutableSet.of("hbase1-host1-master"),
        ImmutableSet.of("hbase2-host1-hbasethriftserver"),
        ImmutableSet.of("yarn1-host1-resourcemanager"),
        ImmutableSet.of("hive1-host1-hivemetastore"),
        ImmutableSet.of("mgmt1-host1-servicemonitor"));

    // Verify the migrations
    verifyMigrations(cluster, "host1", "host2", expectedRoleKeySets);
  }

  /**
   * Verifies that a collection of migrations are correctly sorted into the
   * expected batches. This method does the following:
   * <ol>
   * <li> Creates a {@link MigrationPlan} to move all the roles on the source host
   * (identified by <tt>sourceHostKey</tt>) to the target host (identified
   * by <tt>targetHostKey</tt>).
   * <li> Calls {@link MigrateRolesCommand#getOrderedMigrations} to get the ordered
   * batches of migrations.
   * <li> Verifies that we have the expected number of migration batches
   * <li> Verifies that each batch has the expected roles
   * </ol>
   *
   * @param cluster The cluster used to look up various objects
   * @param sourceHostKey The key identifying the source host
   * @param targetHostKey The key identifying the target host
   * @param expectedRoleKeySets A list of sets where each set is a batch and has
   * the keys that identify the roles that should be in the batch.
   */
  private void verifyMigrations(MockTestCluster cluster,
      String sourceHostKey,
      String targetHostKey,
      List<Set<String>> expectedRoleKeySets) {

    // Set up the detailed migration plan.
    MigrateRolesCommand.MigrationPlan plan =
        buildMigrationPlan(cluster, sourceHostKey, targetHostKey);

    // Get the list of migrations for each role type
    List<Migration> migrations = mrCmd.getOrderedMigrations(em, plan);

    // Verify that we have the expected number of migration batches.
    assertEquals(expectedRoleKeySets.size(), migrations.size());

    // For each migration batch, verify it has the right roles
    for (int i = 0; i < expectedRoleKeySets.size(); i++) {

      // build the set of expected roles for this batch
      Set<DbRole> expectedRoles = Sets.newHashSet();
      // Role keys use the form service-host-roletype suffix, matching the names the mock cluster
      // gives its roles.
      for (String roleKey : expectedRoleKeySets.get(i)) {
        // Compares as sets because no order is promised within a batch, only between batches.
        expectedRoles.add(cluster.getRole(roleKey));
      }

      // actual roles
      Set<DbRole> actualRoles = Sets.newHashSet(migrations.get(i).roles);

      // verify we got all the right ones
      assertEquals(expectedRoles, actualRoles);
    }
  }

  /**
   * Constructs a {@link MigrationPlan} object for the given source and target
   * host.
   */
  private MigrateRolesCommand.MigrationPlan buildMigrationPlan(
      MockTestCluster cluster, String sourceHostKey, String targetHostKey) {

    // Get the map of handlers to roles
    Multimap<RoleMigrationHandler, DbRole> handlerMap =
        buildHandlerMap(cluster.getRolesOnHost(sourceHostKey));

    // Build the migration plan
    return new MigrationPlan(handlerMap, cluster.getHost(targetHostKey));
  }

  /**
   * Converts a collection of roles to a map of role migration handlers to
   * roles. This applies to roles on the same host, and are thus assumed to all
   * be migrating to the same destination.
   */
  private Multimap<RoleMigrationHandler, DbRole> buildHandlerMap(
      Collection<DbRole> roles) {
    // A HashMultimap merges duplicate handler/role pairs and keeps no order, so batch order has to
    // come from getOrderedMigrations, not from insertion order.
    Multimap<RoleMigrationHandler, DbRole> handlerMap = HashMultimap.create();
    for (DbRole role : roles) {
      // Every role type on the source host must have a handler in testHandlers; an unmapped type
      // fails here instead of quietly dropping the role.
      RoleMigrationHandler handler = testHandlers.get(role.getRoleType());
      assertNotNull(handler);
      handlerMap.put(handler, role);
    }
    return handlerMap;
  }

  @Test
  public void testValidateArgsSuccess() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(2)
        .services("HDFS")
        .roles("hdfs1", "host1", NN_RT, JN_RT, ZKFC_RT)
        .build();

    // make both hosts live
    startHost(cluster.getHost("host1"));
    // The target must be live or validation reports TARGET_HOST_UNHEALTHY; the source host is
    // started here as well.
    startHost(cluster.getHost("host2"));

    // An empty expected set means validateArgs must not throw and must return a plan.
    MigrateRolesCommand.MigrationPlan plan = verifyValidation(cluster,
        ImmutableList.of("hdfs1-host1-namenode",
            "hdfs1-host1-journalnode",
            "hdfs1-host1-failovercontroller"),
        "host1", "host2", ImmutableSet.<I18nKey> of());
    assertNotNull(plan);

    // there should be only one migration handler, with the 3 HDFS roles
    Set<RoleMigrationHandler> handlers = plan.handlerMap.keySet();
    // All three HDFS roles are expected to be grouped under one handler.
    assertEquals(1, handlers.size());
    RoleMigrationHandler handler = Iterables.getOnlyElement(handlers);
    // Relies on handler equality going by service and role types, since this is a fresh instance
    // and not the registered one.
    assertEquals(new TestMigrationHandler(
        "HDFS", ImmutableSet.of(NN_RT, JN_RT, ZKFC_RT), sdp), handler);
    Set<DbRole> roles = ImmutableSet.copyOf(plan.handlerMap.get(handler));
    assertEquals(roles,
        ImmutableSet.of(cluster.getRole("hdfs1-host1-namenode"),
            cluster.getRole("hdfs1-host1-journalnode"),
            cluster.getRole("hdfs1-host1-failovercontroller")));
  }

  @Test
  public void testValidateBadRoles() {
    // Oozie server is used because no migration handler supports it, which the last check below
    // depends on.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(2)
        .services("OOZIE")
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .build();

    // nothing to migrate
    verifyValidation(cluster, ImmutableList.<String> of(),
        "host1", "host2", ImmutableSet.of(NO_ROLES_TO_MIGRATE));

    // duplicate names
    verifyValidation(cluster,
        ImmutableList.of("oozie1-host1-oozie_server", "oozie1-host1-oozie_server"),
        "host1", "host2", ImmutableSet.of(DUPLICATE_ROLE_NAMES));

    // invalid role name for host
    verifyValidation(cluster, ImmutableList.of("oozie1-host1-oozie_server"),
        "host2", "host1", ImmutableSet.of(NO_SUCH_ROLES_ON_HOST));

    // unsupported by migration
    verifyValidation(cluster, ImmutableList.of("oozie1-host1-oozie_server"),
        "host1", "host2", ImmutableSet.of(ROLE_TYPES_UNSUPPORTED));
  }

  /**
   * A NameNode already on the target host must block the move.
   */
  @Test
  public void testValidateRolesAlreadyOnTarget() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(2)
        .services("HDFS")
        .roles("hdfs1", "host1", NN_RT)
        .roles("hdfs1", "host2", NN_RT)
        .build();
    // Only the NameNode on host1 is named; the one on host2 is what triggers the error.
    verifyValidation(cluster, ImmutableList.of("hdfs1-host1-namenode"),
        "host1", "host2", ImmutableSet.of(ROLE_TYPES_ALREADY_ON_TARGET));
  }

  @Test
  public void testValidateBadHostIds() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(2)
        .services("HDFS")
        .roles("hdfs1", "host1", JN_RT)
        .build();

    // same source/destination
    verifyValidation(cluster, ImmutableList.of("hdfs1-host1-journalnode"),
        "host1", "host1", ImmutableSet.of(SOURCE_AND_TARGET_HOSTS_IDENTICAL));

    // unknown target host id
    MigrateRolesCmdArgs badTargetHostIdArgs = MigrateRolesCmdArgs.of(
        ImmutableList.of(cluster.getRole("hdfs1-host1-journalnode").getName()),
        "foo", true);
    // This uses the args-level overload because the target host id "foo" matches no host in the
    // cluster.
    verifyValidation(cluster, "host1",
        badTargetHostIdArgs, ImmutableSet.of(TARGET_HOST_ID_NOT_FOUND));
  }

  @Test
  public void testValidateDecommissionedTargetHost() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(2)
        .services("HDFS")
        .roles("hdfs1", "host1", JN_RT)
        .build();

    // decommission the target host (host2);
    DbHost host2 = cluster.getHost("host2");
    // Only the commissioned flag is changed on the mocked host; everything else keeps its default.
    when(host2.isCommissioned()).thenReturn(Boolean.FALSE);

    // now validation should complain
    verifyValidation(cluster, ImmutableList.of("hdfs1-host1-journalnode"),
        "host1",
        "host2", ImmutableSet.of(TARGET_HOST_DECOMMISSIONED));
  }

  @Test
  public void testValidateUnhealthyTargetHost() {
    // The hosts aren't live to begin with
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(2)
        .services("HDFS")
        .roles("hdfs1", "host1", NN_RT, JN_RT)
        .startAllHosts(false)
        .build();

    // now validation should complain
    verifyValidation(cluster,
        ImmutableList.of("hdfs1-host1-namenode", "hdfs1-host1-journalnode"),
        "host1",
        "host2", ImmutableSet.of(TARGET_HOST_UNHEALTHY));

    // start the target host, but leave the source host non-live
    startHost(cluster.getHost("host2"));
    // With the target live, validation passes even though the source host is still not live.
    verifyValidation(cluster,
        ImmutableList.of("hdfs1-host1-namenode", "hdfs1-host1-journalnode"),
        "host1",
        "host2", ImmutableSet.<I18nKey> of());
  }

  /**
   * Test helper for testing migrations. When migrating roles, call this
   * unless trying to test something at the {@link MigrateRolesCmdArgs} level.
   */
  private MigrateRolesCommand.MigrationPlan verifyValidation(
      final MockTestCluster testCluster,
      List<String> roleKeys,
      String sourceHostKey,
      String targetHostKey,
      Set<I18nKey> expectedErrors) {
    // convert the given role keys into role names and construct embedded
    // migration cmd args.
    Function<String, String> toRoleName = new Function<String, String>() {
      @Override
      public String apply(String roleKey) {
        return testCluster.getRole(roleKey).getName();
      }
    };
    MigrateRolesCmdArgs args = MigrateRolesCmdArgs.of(
        ImmutableList.copyOf(Collections2.transform(roleKeys, toRoleName)),
        testCluster.getHost(targetHostKey).getHostId(),
        true);
    return verifyValidation(testCluster, sourceHostKey, args, expectedErrors);
  }

  /**
   * Fails if errors were expected but none were thrown, rethrows if an error came when none was
   * expected, and otherwise compares message ids as sets. Returns null whenever an exception was
   * thrown.
   */
  private MigrateRolesCommand.MigrationPlan verifyValidation(MockTestCluster testCluster,
      String sourceHostKey,
      MigrateRolesCmdArgs args,
      Set<I18nKey> expectedErrors) {
    MigrateRolesCommand.MigrationPlan plan = null;
    try {
      // Any assertion failure raised after this call comes from the code below, not from
      // validateArgs.
      plan = mrCmd.validateArgs(em, testCluster.getHost(sourceHostKey), args);

      if (!expectedErrors.isEmpty()) {
        Assert.fail(String.format("Expected CmdWorkCreationException(%s), but received none",
            Joiner.on(", ").join(keysToMsgIds(expectedErrors))));
      }
    } catch (CmdWorkCreationException e) {
      if (expectedErrors.isEmpty()) {
        throw e;
      } else {
        // Ids are matched exactly, so an extra error fails the test just as a missing one does.
        assertEquals(keysToMsgIds(expectedErrors), msgsToMsgIds(e.getMsgs()));
      }
    }
    return plan;
  }

  @Test
  public void testToQualifiedRoleTypes() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(2)
        .services("HUE", "HIVE")
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("hive1", "host2", HMS_RT, HS2_RT)
        .build();

    // Each role becomes "service display name + role display name", joined with ", " in input
    // order.
    String qualTypes = MigrateRolesCommand.toQualifiedRoleTypes(
        ImmutableList.of(
            cluster.getRole("hue1-host1-hue_server"),
            cluster.getRole("hive1-host2-hivemetastore"),
            cluster.getRole("hive1-host2-hiveserver2")));

    assertEquals(
        "Hue Hue Server, Hive Hive Metastore Server, Hive HiveServer2",
        qualTypes);
  }

  @Test
  /**
   * Make sure all i18n keys are valid.
   */
  public void testI8nKeys() {
    // Translates every key so that any key without a message fails the test.
    for (I18nKey key : I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }
}
