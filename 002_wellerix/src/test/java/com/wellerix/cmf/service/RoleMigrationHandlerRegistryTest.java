/*
 * Exercises RoleMigrationHandlerRegistry.assignHandlers. On success it groups the given roles into
 * a multimap keyed by the migration handler that covers each role's type; otherwise it throws
 * HandlerNotFoundException listing the roles that have no handler. A registry and a NameNode
 * handler are built once per class from the inherited sdp. Each test gets a fresh cluster with two
 * hosts, an HDFS service, a YARN service and six roles. Every test ends in the four-argument
 * testAssignHandlers, which expects exactly one outcome: either a handler multimap or a list of
 * unhandled roles. The equality checks need the registry's handler for NameNode-related roles to
 * compare equal to the separately built nnHandler.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameNodeMigrationHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests covering that the RoleMigrationHandlerRegistry returns a map of RoleMigrationHandler
 * instances to their registered roles.
 */
public class RoleMigrationHandlerRegistryTest extends MockBaseTest {

  /**
   * Service type strings passed to createService; the YARN one also forms the key of the handler
   * injected in testMultipleHandlersNeeded.
   */
  private static final String HDFS_ST = "HDFS";
  private static final String YARN_ST = "YARN";
  /**
   * Role type names come from the handlers' own enums, so they match the role types the registry
   * resolves handlers by.
   */
  private static final String NN_RT = HdfsServiceHandler.RoleNames.NAMENODE.name();
  private static final String JN_RT = HdfsServiceHandler.RoleNames.JOURNALNODE.name();
  private static final String ZKFC_RT = HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.name();
  private static final String DN_RT = HdfsServiceHandler.RoleNames.DATANODE.name();
  private static final String NM_RT = YarnServiceHandler.RoleNames.NODEMANAGER.name();

  private static RoleMigrationHandlerRegistry rmhRegistry;
  private static NameNodeMigrationHandler nnHandler;

  /**
   * Recreated before each test by setupCluster. jn1 and jn2 share a type on different hosts, and
   * dn and nm are the roles the default registry has no handler for.
   */
  private DbRole nn;
  private DbRole jn1;
  private DbRole jn2;
  private DbRole zkfc;
  private DbRole dn;
  private DbRole nm;

  /**
   * A single registry is used for all of the tests.
   */
  @BeforeClass
  public static void setupRoleMigrationHandlerRegistryTest() {
    // sdp is inherited from MockBaseTest, so both objects are built against the same mocked
    // environment.
    rmhRegistry = new RoleMigrationHandlerRegistry(sdp);
    nnHandler = new NameNodeMigrationHandler(sdp);
  }

  /**
   * Reset and clear the static entities.
   */
  @AfterClass
  public static void teardownRoleMigrationHandlerRegistryTest() {
    // Static fields outlive the test class in the same JVM, so they are cleared here.
    rmhRegistry = null;
    nnHandler = null;
  }

  /**
   * Setup a basic cluster for consistency across all the tests.
   */
  @Before
  public void setupCluster() {
    // One counter hands out distinct ids in order: cluster 1, hosts 2 and 3, hdfs 4, yarn 5, then
    // roles 6 through 11 (nn, jn1, jn2, zkfc, dn, nm).
    Long id = 1L;
    Long clusterId = id++;
    DbCluster cluster = createCluster(clusterId, "cluster1", CdhReleases.CDH5_4_0);
    Long host1Id = id++;
    DbHost host1 = createHost(host1Id, "h1", "h1", cluster);
    Long host2Id = id++;
    DbHost host2 = createHost(host2Id, "h2", "h2", cluster);
    Long hdfsId = id++;
    DbService hdfs = createService(hdfsId, "hdfs1", HDFS_ST, cluster);
    Long yarnId = id++;
    DbService yarn = createService(yarnId, "yarn1", YARN_ST, cluster);
    Long nnId = id++;
    nn = createRole(nnId, NN_RT, host1, hdfs);
    Long jn1Id = id++;
    jn1 = createRole(jn1Id, JN_RT, host1, hdfs);
    Long jn2Id = id++;
    jn2 = createRole(jn2Id, JN_RT, host2, hdfs);
    Long zkfcId = id++;
    zkfc = createRole(zkfcId, ZKFC_RT, host1, hdfs);
    Long dnId = id++;
    dn = createRole(dnId, DN_RT, host1, hdfs);
    Long nmId = id++;
    nm = createRole(nmId, NM_RT, host1, yarn);
  }

  @Test
  public void testEmptyRoleList() throws Exception {
    // An empty input must yield an empty multimap rather than an exception.
    testAssignHandlers(ImmutableList.<DbRole>of(),
                       ImmutableListMultimap.<RoleMigrationHandler, DbRole>of(), null);
  }

  @Test
  public void testAllRolesSupported() throws Exception {
    // NameNode, JournalNode and failover controller roles all resolve to the single NameNode
    // handler.
    testAssignHandlers(ImmutableList.of(nn, jn1, zkfc),
                       ImmutableListMultimap.<RoleMigrationHandler, DbRole>of(nnHandler, nn,
                                                                    nnHandler, jn1,
                                                                    nnHandler, zkfc), null);
  }

  @Test
  public void testMultipleHandlersNeeded() throws Exception {
    // Stand-alone NodeManager handler whose validation and step methods return null, because only
    // handler assignment is checked.
    AbstractRoleMigrationHandler nmHandler = new AbstractRoleMigrationHandler(sdp, "YARN", ImmutableSet.of(NM_RT)) {
      @Override
      public List<MessageWithArgs> validateMigration(CmfEntityManager em, Collection<DbRole> roles, DbHost sourceHost, DbHost targetHost, boolean clearStaleRoleData) {
        return null;
      }

      @Override
      public List<CmdStep> getMigrationSteps(CmfEntityManager em, Collection<DbRole> roles, DbHost sourceHost, DbHost targetHost, boolean clearStaleRoleData) {
        return null;
      }
    };
    RoleMigrationHandlerRegistry reg = new RoleMigrationHandlerRegistry(sdp);
    // Copies the registry's private handler map into a mutable HashMap, adds the NodeManager entry
    // keyed by (YARN, NODEMANAGER), and writes it back by reflection. Only the local reg changes,
    // so the shared rmhRegistry stays untouched for other tests.
    Map<ConfigLocator, RoleMigrationHandler> handlers =
      Maps.newHashMap((Map<ConfigLocator, AbstractRoleMigrationHandler>) TestUtils.getPrivateFieldValue("handlers", reg, RoleMigrationHandlerRegistry.class));
    handlers.put(ConfigLocator.getConfigLocator("YARN", NM_RT), nmHandler);
    TestUtils.setPrivateField("handlers", handlers, reg, RoleMigrationHandlerRegistry.class);
    // The expected multimap has two keys: nm goes to nmHandler and the HDFS roles to nnHandler.
    testAssignHandlers(reg, ImmutableList.of(nn, nm, jn1, zkfc),
                       ImmutableListMultimap.<RoleMigrationHandler, DbRole>of(nnHandler, nn,
                                                                    nmHandler, nm,
                                                                    nnHandler, jn1,
                                                                    nnHandler, zkfc), null);
  }

  @Test
  public void testSomeRolesSupported() throws Exception {
    // dn and nm have no handler, so the exception must list exactly those two, in this order.
    testAssignHandlers(ImmutableList.of(nn, jn1, zkfc, dn, nm), null,
                                        ImmutableList.of(dn, nm));
  }

  @Test
  public void testNoRolesSupported() throws Exception {
    testAssignHandlers(ImmutableList.of(dn, nm), null,
                                        ImmutableList.of(dn, nm));
  }

  @Test
  public void testMultipleRolesOfSameType() throws Exception {
    // Two roles of the same type must both appear under the one handler; neither is dropped as a
    // duplicate.
    testAssignHandlers(ImmutableList.of(nn, jn1, jn2, zkfc),
                       ImmutableListMultimap.<RoleMigrationHandler, DbRole>of(nnHandler, nn,
                                                                    nnHandler, jn1,
                                                                    nnHandler, jn2,
                                                                    nnHandler, zkfc), null);
  }

  /*
   * Test assign handlers using the default migration handler registry.
   */
  private void testAssignHandlers(List<DbRole> roles,
      Multimap<RoleMigrationHandler, DbRole> expectedHandlers,
      List<DbRole> expectedRolesWithoutHandlers) throws Exception {
    // Delegates with the shared default registry.
    testAssignHandlers(rmhRegistry, roles, expectedHandlers, expectedRolesWithoutHandlers);
  }

  /*
   * The helper method to check the output of assignHandlers is expected.
   */
  private void testAssignHandlers(RoleMigrationHandlerRegistry testRegistry, List<DbRole> roles,
      Multimap<RoleMigrationHandler, DbRole> expectedHandlers,
      List<DbRole> expectedRolesWithoutHandlers) throws Exception {
    try {
      Multimap<RoleMigrationHandler, DbRole> handlers = testRegistry.assignHandlers(roles);
      // A null expectedHandlers means an exception was expected. Reaching here means none was
      // thrown, so the test fails, naming the roles that should have been reported.
      if (expectedHandlers == null) {
        List<String> roleNames = Lists.newArrayList();
        for (DbRole role : expectedRolesWithoutHandlers) {
          roleNames.add(role.getName());
        }
        // Assert.fail throws AssertionError, which the catch below does not intercept.
        Assert.fail(String.format("Expected HandlerNotFoundException(%s), but received none",
                           Joiner.on(", ").join(roleNames)));
      }
      Assert.assertEquals(expectedHandlers, handlers);
    } catch (RoleMigrationHandlerRegistry.HandlerNotFoundException e) {
      // If no unhandled roles were expected, the exception is a real failure and is rethrown.
      if (expectedRolesWithoutHandlers == null) {
        throw e;
      }
      // List equality is order-sensitive, so the roles must be reported in the order they were
      // passed.
      Assert.assertEquals(expectedRolesWithoutHandlers, e.getRolesWithoutHandlers());
    }
  }
}
