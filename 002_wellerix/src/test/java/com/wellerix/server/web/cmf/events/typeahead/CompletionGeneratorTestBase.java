package com.wellerix.server.web.cmf.events.typeahead;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;

import java.util.List;

import org.junit.BeforeClass;

/**
 * Basic test infrastructure for {@link CompletionGenerator} implementations.
 */
public abstract class CompletionGeneratorTestBase extends BaseTest {
  // Test values for the elements of the entity model
  private static final String NAMESERVICE_DIRS = "/foo/namedir";

  // Test names for entities
  final static String CLUSTER_NAME = "Cluster 1 - CDH4";
  /**
   * Each fixture value is unique, so a partial query for one should never match another entity.
   */
  final static String SERVICE_NAME = "HDFS-1";
  final static String SERVICE_TYPE = "HDFS";
  final static String SERVICE_DISPLAY_NAME = "Krazy kool storage";
  final static String HOST_ID = "foo1.bar.vendor.example";
  final static String HOST_NAME = "foo2.bar.vendor.example";
  final static String HOST_ADDR = "192.168.1.1";
  final static String HOST_RACK = "/default";
  final static String HOST_ID_2 = "foo3.baz.someother.example";
  final static String HOST_NAME_2 = "foo4.baz.someother.example";
  final static String HOST_ADDR_2 = "203.0.113.254";
  final static String ROLE_TYPE = HdfsServiceHandler.RoleNames.NAMENODE.name();
  /**
   * The role name is the service name, role type and a fixed suffix, so queries for any of these
   * parts can reach this role.
   */
  final static String ROLE_NAME = SERVICE_NAME + "-" + ROLE_TYPE + "-ebfa25acfe1cc5963f79748eceed8791";
  final static String ROLE_CONFIG_GROUP_NAME = "config_group_name";
  /**
   * Derived from the host name up to its first dot, e.g. "NameNode (foo2)".
   */
  final static String ROLE_DISPLAY_NAME = "NameNode (" + HOST_NAME.substring(0, HOST_NAME.indexOf('.')) + ")";
  final static String NONEXISTENT = "asdfasdfasdfasdfasdfasdf";
  final static String USER_NAME = "username";
  final static String USER_PASSWORD_HASH = "a1b2c3";

  // other values tested
  final static String NAMESERVICE = "nameservice";

  /**
   * Fixtures are written once per class and committed; each test then queries inside a rollback
   * transaction so the data stays unchanged.
   */
  @BeforeClass
  public static void setUp() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // cluster
        DbCluster cluster = new DbCluster(CLUSTER_NAME,
          CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        cmfEM.persistCluster(cluster);

        // service
        DbService service = new DbService(cluster, SERVICE_NAME, SERVICE_TYPE);
        service.setDisplayName(SERVICE_DISPLAY_NAME);
        cmfEM.persistService(service);

        // hosts
        DbHost host = new DbHost(HOST_ID, HOST_NAME, HOST_ADDR, HOST_RACK);
        cmfEM.persistHost(host);
        DbHost host2 = new DbHost(HOST_ID_2, HOST_NAME_2, HOST_ADDR_2, HOST_RACK);
        cmfEM.persistHost(host2);

        // user
        DbUser user = new DbUser(USER_NAME, USER_PASSWORD_HASH, 1L);
        cmfEM.persistUser(user);
        // A second user with the internal prefix lets user completion show it is left out, since
        // only USER_NAME may come back.
        DbUser internal = new DbUser("__cloudera_internal_user__" + USER_NAME,
            USER_PASSWORD_HASH, 1L);
        cmfEM.persistUser(internal);

        // role config group and role
        DbRoleConfigGroup group = new DbRoleConfigGroup(ROLE_TYPE, ROLE_CONFIG_GROUP_NAME);
        group.setService(service);
        cmfEM.persistRoleConfigGroup(group);
        DbRole role = new DbRole(ROLE_NAME, host, ROLE_TYPE);
        role.setService(service);
        role.setRoleConfigGroup(group);
        cmfEM.persistRole(role);

        // register the role and service with each other
        service.addRole(role);

        // config entries for the NN
        DbConfig config = new DbConfig(service,
            group, HdfsParams.DFS_NAME_DIR_LIST.getTemplateName(),
            NAMESERVICE_DIRS);
        config.setRole(role);
        config.setService(service);
        service.addConfig(config);

        // The nameservice config is what the nameservice completion test searches for.
        config = new DbConfig(service,
            group, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(),
            NAMESERVICE);
        config.setRole(role);
        config.setService(service);
        service.addConfig(config);
        // Flush so the entities are in the database before the transaction ends and later queries
        // see them.
        cmfEM.flush();
      }
    });
  }

  class QueryVariants {
    String prefix;
    String suffix;
    String middle;
  }

  /**
   * Subclasses of this abstract class will implement this abstract method which
   * takes the results of a completion generator query and verifies that they
   * are correct.
   *
   * @param completions
   *          the completions to check.
   */
  abstract void checkResults(List<String> completions);

  /**
   * Returns the generator under test.
   *
   * @return the generator to query.
   */
  abstract CompletionGenerator getGenerator();

  /**
   * Splits str into three overlapping pieces; for "HDFS-1" prefix is "HDF", suffix "S-1", middle
   * "DFS-". Needs at least two characters.
   */
  QueryVariants generateVariationsOnString(String str) {
    QueryVariants result = new QueryVariants();
    result.prefix = str.substring(0, str.length() / 2);
    result.middle = str.substring(1, str.length() - 1);
    result.suffix = str.substring(str.length() / 2);
    return result;
  }

  /**
   * Tests a prefix, a suffix and a middle part of a given string
   */
  void runTestWithString(final String query) {
    // Rollback keeps anything a generator writes from leaking into later tests.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        QueryVariants variants = generateVariationsOnString(query);
        CompletionGenerator generator = getGenerator();
        // query with some prefixes
        checkResults(generator.getCompletions(shr, cmfEM, variants.prefix));
        // with some suffixes
        checkResults(generator.getCompletions(shr, cmfEM, variants.suffix));
        // with some middles
        checkResults(generator.getCompletions(shr, cmfEM, variants.middle));

        // Query for something that doesn't exist
        assertEquals(
          0,
          generator.getCompletions(shr, cmfEM, NONEXISTENT).size());
      }
    });
  }
}
