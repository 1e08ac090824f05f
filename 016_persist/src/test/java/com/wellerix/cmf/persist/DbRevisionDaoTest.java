/*
 * Tests how DbRevisionDao records and reports revision history for services and config containers.
 * Each scenario first changes the database in its own committed transaction: createEntities adds
 * entities, setConfig adds, modifies or deletes configs, and the revision message is set through
 * DbRevisionListener before the commit. The test then checks the results inside runWithDao, a
 * rolled-back read-only transaction that queries current revisions, revision lists, changes, full
 * config snapshots and parcel activation history. All helpers share the database reached through
 * getEntityManagerFactory and find entities by fixed names, so setup order matters: the service
 * must exist before its group, and the group and host before the role. Timestamp tests pin the
 * Joda clock and restore the system clock in finally.
 */
package com.wellerix.cmf.persist;

import static com.wellerix.cmf.version.CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRevision;
import com.wellerix.cmf.model.DbRevision.InternalRevisions;
import com.wellerix.cmf.model.DbRevisionListener;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigContainerType;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.persist.DbRevisionDao.Change;
import com.wellerix.cmf.persist.DbRevisionDao.ChangeClass;
import com.wellerix.cmf.persist.DbRevisionDao.ChangeType;
import com.wellerix.cmf.persist.DbRevisionDao.RevisionDetail;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTimeUtils;
import org.junit.Test;

/**
 * Extends DbBaseTest, which supplies getEntityManagerFactory; every helper here opens its own
 * CmfEntityManager from it and closes it before returning.
 */
public class DbRevisionDaoTest extends DbBaseTest {

  /**
   * Revision messages set just before each entity-creating commit; tests compare them with
   * DbRevision.getMessage, and testGetChangesNotConfigs searches for the literal text of
   * CREATED_GROUP.
   */
  private static final String CREATED_SERVICE = "created service";
  private static final String CREATED_CONTAINER = "created container";
  private static final String CREATED_HOST = "created host";
  private static final String CREATED_GROUP = "created group";
  private static final String CREATED_ROLE = "created role";

  /**
   * Builds an unpersisted service with a fixed name; getService reuses that name for lookups, so
   * each test database can hold only one such service.
   */
  private DbService newService() {
    return new DbService("s", "stype");
  }

  private DbRoleConfigGroup newGroup() {
    return new DbRoleConfigGroup("rtype", "rcg");
  }

  private DbRole newRole() {
    return new DbRole("r", "rtype");
  }

  private DbHost newHost() {
    return new DbHost("h", "hostname", "1.1.1.1", "/default");
  }

  private DbConfig newServiceConfig(DbService service, String key, String value) {
    return new DbConfig(service, key, value);
  }

  private DbConfig newGroupConfig(DbRoleConfigGroup group, String key, String value) {
    return new DbConfig(group.getService(), group, key, value);
  }

  private DbConfig newRoleConfig(DbRole role, String key, String value) {
    return new DbConfig(role, key, value);
  }

  private DbConfig newContainerConfig(DbConfigContainer container, String key,
      String value) {
    return new DbConfig(container, key, value);
  }

  private DbConfig newHostConfig(DbHost host, String key, String value) {
    return new DbConfig(host, key, value);
  }

  /**
   * Creates a throwaway DbService only to read its name, which keeps the lookup key in step with
   * newService.
   */
  private DbService getService(CmfEntityManager cmfEM) {
    return cmfEM.findServiceByName(newService().getName());
  }

  private DbRoleConfigGroup getGroup(CmfEntityManager cmfEM) {
    return cmfEM.findRoleConfigGroupByName(newGroup().getName());
  }

  private DbRole getRole(CmfEntityManager cmfEM) {
    return cmfEM.findRoleByName(newRole().getName());
  }

  /**
   * Never creates a container: it only finds the existing one of type ALL_HOSTS, and both branches
   * of createEntities use this lookup.
   */
  private DbConfigContainer getContainer(CmfEntityManager cmfEM) {
    return cmfEM.findConfigContainerByType(ConfigContainerType.ALL_HOSTS);
  }

  private DbHost getHost(CmfEntityManager cmfEM) {
    return cmfEM.findHostByHostId(newHost().getHostId());
  }

  /**
   * Callback that receives an open CmfEntityManager and that manager's revision DAO, so checks run
   * inside the transaction the helper manages.
   */
  private interface RunnableWithDao {
    public void run(CmfEntityManager cmfEM, DbRevisionDao dao);
  }

  /**
   * Starts a transaction marked for rollback and read-only, so assertions can query the DAO
   * without changing state seen by later steps; close runs even when an assertion fails.
   */
  private void runWithDao(RunnableWithDao runnable) {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.beginForRollbackAndReadonly();
      runnable.run(cmfEM, cmfEM.getRevisionDao());
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Commits only when run returns normally; a RuntimeException triggers a rollback and is
   * rethrown, so the test fails with the original error.
   */
  private void runAndCommitWithDao(RunnableWithDao runnable) {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      runnable.run(cmfEM, cmfEM.getRevisionDao());
      cmfEM.commit();
    } catch (RuntimeException re) {
      cmfEM.rollback();
      throw re;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Joins the change type and the config's string form with a space, for example ADD followed by
   * the config text; setConfig uses the same string as both the revision message and its return
   * value, so checks can match it exactly.
   */
  private String createConfigMessage(DbConfig config, ChangeType type) {
    return type + " " + config;
  }

  // Create the entity of the given scope with its revision message, looking
  // up the entities of the other scopes.
  private void createEntities(ConfigScope scope) {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();

      // Scopes are handled in a fixed order (service, container, host, group, role), and every
      // scope not being created is looked up instead, so a role needs the service, group and host
      // to be created by earlier calls.
      DbService service;
      if (scope == ConfigScope.SERVICE) {
        service = newService();
        // The message is set before persisting so the revision written at commit carries it; only
        // one branch matches per call, so only one message is set.
        DbRevisionListener.setMessage(CREATED_SERVICE);
        cmfEM.persistService(service);
      } else {
        service = getService(cmfEM);
      }

      DbConfigContainer container;
      // The container branch persists the already-found container again instead of creating one;
      // testNoRevisions expects this to leave the container with no revision.
      if (scope == ConfigScope.CONFIG_CONTAINER) {
        container = getContainer(cmfEM);
        DbRevisionListener.setMessage(CREATED_CONTAINER);
        cmfEM.persistConfigContainer(container);
      } else {
        container = getContainer(cmfEM);
      }

      DbHost host;
      if (scope == ConfigScope.HOST) {
        host = newHost();
        // The host is added to the container's scope before being persisted;
        // testContainerHostConfig shows this adds no container revision.
        container.addScope(host);
        DbRevisionListener.setMessage(CREATED_HOST);
        cmfEM.persistHost(host);
      } else {
        host = getHost(cmfEM);
      }

      DbRoleConfigGroup group;
      if (scope == ConfigScope.ROLE_CONFIG_GROUP) {
        group = newGroup();
        DbRevisionListener.setMessage(CREATED_GROUP);
        // The group is never persisted directly; it is attached to the service, and the commit
        // yields a service revision carrying CREATED_GROUP, as testServiceGroupConfig checks.
        service.addRoleConfigGroup(group);
      } else {
        group = getGroup(cmfEM);
      }

      if (scope == ConfigScope.ROLE) {
        DbRole role = newRole();
        DbRevisionListener.setMessage(CREATED_ROLE);
        // The role is linked to both its group and its host; the tests expect only the service's
        // revision count to grow, never the container's.
        group.addRole(role);
        host.addRole(role);
      } else {
        getRole(cmfEM);
      }

      // Committing here is what produces the revision, if any, with the message set above.
      cmfEM.commit();
    } catch (RuntimeException re) {
      cmfEM.rollback();
      throw re;
    } finally {
      cmfEM.close();
    }
  }

  // Apply a config change of the given type (ADD, MOD, DEL) of the given scope
  // (where SERVICE is the service, ROLE_CONFIG_GROUP is the role config group,
  // and ROLE is the role) and with the given key and value. Returns the revision
  // message generated by this change.
  private String setConfig(ChangeType type, ConfigScope scope, String key,
      String value) {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();

      DbService service = getService(cmfEM);
      DbConfigContainer container = getContainer(cmfEM);
      DbConfigProvider provider;
      DbConfig config;

      // The provider is the owner whose config list is changed: the service for service, group and
      // role configs, and the container for container and host configs. This is why group and role
      // config changes show up as service revisions and host config changes as container
      // revisions.
      switch (scope) {
        case SERVICE:
          provider = service;
          config = newServiceConfig(service, key, value);
          break;

        case ROLE_CONFIG_GROUP:
          provider = service;
          DbRoleConfigGroup group = getGroup(cmfEM);
          config = newGroupConfig(group, key, value);
          break;

        case ROLE:
          provider = service;
          DbRole role = getRole(cmfEM);
          config = newRoleConfig(role, key, value);
          break;

        case CONFIG_CONTAINER:
          provider = container;
          config = newContainerConfig(container, key, value);
          break;

        case HOST:
          provider = container;
          DbHost host = getHost(cmfEM);
          config = newHostConfig(host, key, value);
          break;

        default:
          throw new IllegalStateException();
      }

      boolean status;
      switch (type) {
        // addConfig must return true, so adding a config equal to one already present fails the
        // test.
        case ADD:
          assertTrue(provider.addConfig(config));
          break;
        // MOD finds the stored config by equals against a new config that carries the new value.
        // This only works if equality does not depend on the value, since the stored config still
        // holds the old one; the managed entity is then changed in place and flushed at commit.
        case MOD:
          status = false;
          for (DbConfig c : provider.getImmutableConfigs()) {
            if (c.equals(config)) {
              c.setValue(config.getValue());
              status = true;
              break;
            }
          }
          assertTrue(status);
          break;
        // DEL removes the matching config from the owner's list and deletes its row, and the loop
        // stops at the first match.
        case DEL:
          status = false;
          for (DbConfig c : provider.getImmutableConfigs()) {
            if (c.equals(config)) {
              assertNotNull(provider.removeConfig(c));
              cmfEM.deleteConfig(c);
              status = true;
              break;
            }
          }
          assertTrue(status);
          break;
      }

      // The message is built from the requested config, not the stored one, so a DEL message shows
      // the value passed in, which by default is val.
      String message = createConfigMessage(config, type);
      DbRevisionListener.setMessage(message);
      cmfEM.commit();
      return message;

    } catch (RuntimeException re) {
      cmfEM.rollback();
      throw re;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * The defaults make createConfig, modifyConfig and deleteConfig on one scope all target key.
   * Deleting with val after a change to new_val still matches because the lookup compares by
   * equals.
   */
  private String createConfig(ConfigScope scope) {
    return createConfig(scope, "key", "val");
  }

  private String createConfig(ConfigScope scope, String key, String val) {
    return setConfig(ChangeType.ADD, scope, key, val);
  }

  private String modifyConfig(ConfigScope scope) {
    return modifyConfig(scope, "key", "new_val");
  }

  private String modifyConfig(ConfigScope scope, String key, String val) {
    return setConfig(ChangeType.MOD, scope, key, val);
  }

  private String deleteConfig(ConfigScope scope) {
    return deleteConfig(scope, "key", "val");
  }

  private String deleteConfig(ConfigScope scope, String key, String val) {
    return setConfig(ChangeType.DEL, scope, key, val);
  }

  /**
   * Expects exactly the given service and container on the detail, a creation instant and no user
   * id. A null expectedMessage only requires that some message exists, which is how assertRevs
   * uses it.
   */
  private void assertRev(RevisionDetail rd, DbService service,
      DbConfigContainer container, String expectedMessage) {
    assertNotNull(rd);
    assertEquals(service, rd.getService());
    assertEquals(container, rd.getContainer());
    DbRevision rev = rd.getRev();
    assertNotNull(rev);
    assertNotNull(rev.getCreatedInstant());
    assertNull(rev.getUserId());
    if (expectedMessage != null) {
      assertEquals(expectedMessage, rev.getMessage());
    } else {
      assertNotNull(rev.getMessage());
    }
  }

  /**
   * A null expectedMessage means the service must have no current revision at all, not a revision
   * without a message.
   */
  private void assertServiceRevExists(DbRevisionDao dao, DbService service,
      String expectedMessage) {
    RevisionDetail rd = dao.getCurrentRevision(service);
    if (expectedMessage != null) {
      assertRev(rd, service, null, expectedMessage);
    } else {
      assertNull(rd);
    }
  }

  private void assertContainerRevExists(DbRevisionDao dao, DbConfigContainer container,
      String expectedMessage) {
    RevisionDetail rd = dao.getCurrentRevision(container);
    if (expectedMessage != null) {
      assertRev(rd, null, container, expectedMessage);
    } else {
      assertNull(rd);
    }
  }

  /**
   * Passing -1 for both bounds asks for every revision, as testGetRevisionsTimestamps shows. Ids
   * must not increase from entry to entry, so the list is newest first; since the loop starts at
   * 1, a single revision is counted but not checked by assertRev.
   */
  private void assertRevs(DbRevisionDao dao, DbService service,
      DbConfigContainer container, int expectedNumRevs) {
    List<RevisionDetail> rds;
    if (service != null) {
      rds = dao.getRevisions(service, -1, -1);
    } else {
      rds = dao.getRevisions(container, -1, -1);
    }
    assertEquals(expectedNumRevs, rds.size());
    for (int i = 1; i < rds.size(); i++) {
      RevisionDetail rdCur = rds.get(i);
      RevisionDetail rdPrev = rds.get(i - 1);
      assertRev(rdCur, service, container, null);
      assertRev(rdPrev, service, container, null);
      assertTrue(rdCur.getRev().getId() <= rdPrev.getRev().getId());
    }
  }

  /**
   * Walks the entries in multimap order, removing expected changes from the front, so callers must
   * pass a mutable list in newest-first order. Revision ids must strictly decrease from entry to
   * entry, so each revision may contribute only one change here, and details from getChanges
   * without an owner carry no service or container.
   */
  private void assertChanges(List<Change<DbConfig>> expectedChanges,
      Multimap<RevisionDetail, Change<DbConfig>> changes) {
    DbRevision prevRev = null;
    for (Map.Entry<RevisionDetail, Change<DbConfig>> e : changes.entries()) {
      RevisionDetail rd = e.getKey();
      Change<DbConfig> change = e.getValue();
      assertNull(rd.getService());
      assertNull(rd.getContainer());
      if (prevRev != null) {
        assertTrue(rd.getRev().getId() < prevRev.getId());
      }
      prevRev = rd.getRev();
      assertEquals(expectedChanges.remove(0), change);
    }
    assertTrue(expectedChanges.isEmpty());
  }

  // This will be used with getChanges() when specifying a revision Id so that
  // only one RevisionDetail is returned and the Changes are easily extracted:
  // only the single value from the map is interesting.
  @SuppressWarnings("unchecked")
  private <T extends DbBase> Set<Change<T>> getChangesForSingleRevision(
      Multimap<RevisionDetail, Change<T>> changes) {
    // Asserts that exactly one revision key is present, then copies its changes into a HashSet so
    // the comparison ignores their order.
    Map<RevisionDetail, Collection<Change<T>>> asMap = changes.asMap();
    assertEquals(1, asMap.size());
    return Sets.newHashSet(Iterables.<Collection<Change<T>>> getOnlyElement(changes.asMap()
        .values()));
  }

  /**
   * Checks both the current service revision and the full revision count in one rolled-back
   * transaction.
   */
  private void checkService(final int expectedNumRevs, final String expectedMessage) {
    runWithDao(new RunnableWithDao() {
      @Override public void run(CmfEntityManager cmfEM, DbRevisionDao dao) {
        DbService service = getService(cmfEM);
        assertServiceRevExists(dao, service, expectedMessage);
        assertRevs(dao, service, null, expectedNumRevs);
      }
    });
  }

  private void checkContainer(final int expectedNumRevs, final String expectedMessage) {
    runWithDao(new RunnableWithDao() {
      @Override public void run(CmfEntityManager cmfEM, DbRevisionDao dao) {
        DbConfigContainer container = getContainer(cmfEM);
        assertContainerRevExists(dao, container, expectedMessage);
        assertRevs(dao, null, container, expectedNumRevs);
      }
    });
  }

  /**
   * Creating the service and persisting the container again make no revision for either owner.
   */
  @Test
  public void testNoRevisions() {
    createEntities(ConfigScope.SERVICE);
    createEntities(ConfigScope.CONFIG_CONTAINER);
    checkService(0, null);
    checkContainer(0, null);
  }

  /**
   * Each config add or delete on the container makes exactly one container revision, and the
   * newest one carries that change's message.
   */
  @Test
  public void testContainerContainerConfig() {
    createEntities(ConfigScope.CONFIG_CONTAINER);
    checkContainer(0, null);

    String message = createConfig(ConfigScope.CONFIG_CONTAINER);
    checkContainer(1, message);

    message = deleteConfig(ConfigScope.CONFIG_CONTAINER);
    checkContainer(2, message);
  }

  /**
   * Creating the host makes no container revision, but a host config change is recorded as a
   * container revision.
   */
  @Test
  public void testContainerHostConfig() {
    createEntities(ConfigScope.CONFIG_CONTAINER);
    checkContainer(0, null);

    createEntities(ConfigScope.HOST);
    checkContainer(0, null);

    String message = createConfig(ConfigScope.HOST);
    checkContainer(1, message);

    message = deleteConfig(ConfigScope.HOST);
    checkContainer(2, message);
  }

  @Test
  public void testServiceServiceConfig() {
    createEntities(ConfigScope.SERVICE);
    checkService(0, null);

    String message = createConfig(ConfigScope.SERVICE);
    checkService(1, message);

    message = modifyConfig(ConfigScope.SERVICE);
    checkService(2, message);

    message = deleteConfig(ConfigScope.SERVICE);
    checkService(3, message);
  }

  /**
   * Adding a role config group counts as a service revision, unlike creating the service itself.
   */
  @Test
  public void testServiceGroupConfig() {
    createEntities(ConfigScope.SERVICE);
    checkService(0, null);

    createEntities(ConfigScope.ROLE_CONFIG_GROUP);
    checkService(1, CREATED_GROUP);

    String message = createConfig(ConfigScope.ROLE_CONFIG_GROUP);
    checkService(2, message);

    message = deleteConfig(ConfigScope.ROLE_CONFIG_GROUP);
    checkService(3, message);
  }

  /**
   * Creating the container and the host leaves the service count at 1; creating the role and
   * changing its config each add a service revision, and the container never gets one.
   */
  @Test
  public void testServiceRoleConfig() {
    createEntities(ConfigScope.SERVICE);
    checkService(0, null);

    createEntities(ConfigScope.ROLE_CONFIG_GROUP);
    checkService(1, CREATED_GROUP);

    createEntities(ConfigScope.CONFIG_CONTAINER);
    checkService(1, CREATED_GROUP);
    checkContainer(0, null);

    createEntities(ConfigScope.HOST);
    checkService(1, CREATED_GROUP);
    checkContainer(0, null);

    createEntities(ConfigScope.ROLE);
    checkService(2, CREATED_ROLE);
    checkContainer(0, null);

    String message = createConfig(ConfigScope.ROLE);
    checkService(3, message);
    checkContainer(0, null);

    message = deleteConfig(ConfigScope.ROLE);
    checkService(4, message);
    checkContainer(0, null);
  }

  /**
   * An end of 0 before a start of 1 must raise IllegalArgumentException; the service is never
   * persisted, so only the argument check is exercised.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testGetRevisionsTimestampsEndLessThanStart() {
    runWithDao(new RunnableWithDao() {
      @Override public void run(CmfEntityManager cmfEM, DbRevisionDao dao) {
        dao.getRevisions(newService(), 1L, 0L);
      }
    });
  }

  /**
   * Service revisions land at 2000 (group), 5000 (role), 6000 (config add) and 7000 (config
   * delete), which is 4 in total. The container gets a single revision, at 8000 (host config),
   * because creating the host adds none.
   */
  @Test
  public void testGetRevisionsTimestamps() {
    try {
      DateTimeUtils.setCurrentMillisFixed(1000L);
      createEntities(ConfigScope.SERVICE);

      DateTimeUtils.setCurrentMillisFixed(2000L);
      createEntities(ConfigScope.ROLE_CONFIG_GROUP);

      DateTimeUtils.setCurrentMillisFixed(3000L);
      createEntities(ConfigScope.CONFIG_CONTAINER);

      DateTimeUtils.setCurrentMillisFixed(4000L);
      createEntities(ConfigScope.HOST);

      DateTimeUtils.setCurrentMillisFixed(5000L);
      createEntities(ConfigScope.ROLE);

      DateTimeUtils.setCurrentMillisFixed(6000L);
      createConfig(ConfigScope.ROLE);

      DateTimeUtils.setCurrentMillisFixed(7000L);
      deleteConfig(ConfigScope.ROLE);

      DateTimeUtils.setCurrentMillisFixed(8000L);
      createConfig(ConfigScope.HOST);
    } finally {
      // Restores the real clock so later tests do not get fixed timestamps.
      DateTimeUtils.setCurrentMillisSystem();
    }

    runWithDao(new RunnableWithDao() {
      @Override public void run(CmfEntityManager cmfEM, DbRevisionDao dao) {
        DbService service = getService(cmfEM);
        DbConfigContainer container = getContainer(cmfEM);
        // A range of (1000, 2000) finds nothing although a revision sits at 2000, while (1000,
        // 2001) finds it, so the end bound is exclusive. A range of (4000, 6999) finds the
        // revisions at 5000 and 6000, and an end of -1 means no upper bound.
        assertEquals(0, dao.getRevisions(service, -1, 0).size());
        assertEquals(4, dao.getRevisions(service, 0, -1).size());
        assertEquals(0, dao.getRevisions(service, 1000, 2000).size());
        assertEquals(1, dao.getRevisions(service, 1000, 2001).size());
        assertEquals(2, dao.getRevisions(service, 4000, 6999).size());

        assertEquals(0, dao.getRevisions(container, -1, 0).size());
        assertEquals(1, dao.getRevisions(container, 0, -1).size());
      }
    });
  }

  /**
   * getChanges without an owner returns config changes for every owner, newest first. Six commits
   * alternate between the service and the container, so there are six entries.
   */
  @Test
  public void testGetChangesNoOwnersLimit() {
    createEntities(ConfigScope.SERVICE);
    createEntities(ConfigScope.CONFIG_CONTAINER);
    createConfig(ConfigScope.SERVICE);
    createConfig(ConfigScope.CONFIG_CONTAINER);
    modifyConfig(ConfigScope.SERVICE);
    modifyConfig(ConfigScope.CONFIG_CONTAINER);
    deleteConfig(ConfigScope.SERVICE);
    deleteConfig(ConfigScope.CONFIG_CONTAINER);

    runWithDao(new RunnableWithDao() {
      @Override public void run(CmfEntityManager cmfEM, DbRevisionDao dao) {
        DbService service = getService(cmfEM);
        DbConfigContainer container = getContainer(cmfEM);
        // The Change arguments read as type, new config, old config: ADD entries fill only the
        // second, DEL entries only the third, and MOD entries hold the new config then the old
        // one.
        List<Change<DbConfig>> expected = ImmutableList.of(
            new Change<DbConfig>(ChangeType.DEL, null, newContainerConfig(container, "key",
                "new_value")),
            new Change<DbConfig>(ChangeType.DEL, null, newServiceConfig(service, "key", "new_value")),
            new Change<DbConfig>(ChangeType.MOD, newContainerConfig(container, "key", "new_value"),
                newContainerConfig(container, "key", "value")),
            new Change<DbConfig>(ChangeType.MOD, newServiceConfig(service, "key", "new_value"),
                newServiceConfig(service, "key", "value")),
            new Change<DbConfig>(ChangeType.ADD, newContainerConfig(container, "key", "value"),
                null),
            new Change<DbConfig>(ChangeType.ADD, newServiceConfig(service, "key", "value"), null));
        // A limit of -1 returns all six changes, while 3 and 5 return just that many of the newest
        // ones.
        assertChanges(Lists.newArrayList(expected), dao.getChanges(-1));
        assertChanges(Lists.newArrayList(expected.subList(0, 3)), dao.getChanges(3));
        assertChanges(Lists.newArrayList(expected.subList(0, 5)), dao.getChanges(5));
      }
    });
  }

  // Test getChanges when we are asking only about one scope (service or
  // container) and for one change class (config).
  @Test
  public void testGetChangesConfigs() {
    // Three configs added in one transaction must form a single revision that holds three ADD
    // changes.
    createEntities(ConfigScope.SERVICE);
    createEntities(ConfigScope.CONFIG_CONTAINER);
    createConfig(ConfigScope.SERVICE);
    createConfig(ConfigScope.CONFIG_CONTAINER);

    // Add new service configs.
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbService service = getService(cmfEM);
      service.addConfig(newServiceConfig(service, "k1", "v1"));
      service.addConfig(newServiceConfig(service, "k2", "v2"));
      service.addConfig(newServiceConfig(service, "k3", "v3"));
      cmfEM.commit();
    } catch (RuntimeException re) {
      cmfEM.rollback();
      throw re;
    } finally {
      cmfEM.close();
    }

    cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbConfigContainer container = getContainer(cmfEM);
      container.addConfig(newContainerConfig(container, "k1", "v1"));
      container.addConfig(newContainerConfig(container, "k2", "v2"));
      container.addConfig(newContainerConfig(container, "k3", "v3"));
      cmfEM.commit();
    } catch (RuntimeException re) {
      cmfEM.rollback();
      throw re;
    } finally {
      cmfEM.close();
    }

    runWithDao(new RunnableWithDao() {
      @Override public void run(CmfEntityManager cmfEM, DbRevisionDao dao) {
        DbService service = getService(cmfEM);
        Set<Change<DbConfig>> expectedChanges = ImmutableSet.of(
            new Change<DbConfig>(ChangeType.ADD, newServiceConfig(service, "k1", "v1"), null),
            new Change<DbConfig>(ChangeType.ADD, newServiceConfig(service, "k2", "v2"), null),
            new Change<DbConfig>(ChangeType.ADD, newServiceConfig(service, "k3", "v3"), null));
        // Asking for the current revision's id restricted to CONFIG should give a map with just
        // that revision, which getChangesForSingleRevision asserts.
        Multimap<RevisionDetail, Change<DbConfig>> results = dao.getChanges(service, dao
            .getCurrentRevision(service).getRev().getId(), ChangeClass.CONFIG);
        assertEquals(expectedChanges, getChangesForSingleRevision(results));

        DbConfigContainer container = getContainer(cmfEM);
        expectedChanges = ImmutableSet.of(
            new Change<DbConfig>(ChangeType.ADD, newContainerConfig(container, "k1", "v1"), null),
            new Change<DbConfig>(ChangeType.ADD, newContainerConfig(container, "k2", "v2"), null),
            new Change<DbConfig>(ChangeType.ADD, newContainerConfig(container, "k3", "v3"), null));
        results = dao.getChanges(container, dao.getCurrentRevision(container).getRev().getId(),
            ChangeClass.CONFIG);
        assertEquals(expectedChanges, getChangesForSingleRevision(results));
      }
    });
  }

  // Test getChanges when we are asking only about one scope (service) for one
  // change class that is not config.
  @Test
  public void testGetChangesNotConfigs() {
    // Creates everything up to a role, so the service's newest revision is the role creation and
    // an older one is the group creation.
    createEntities(ConfigScope.SERVICE);
    createEntities(ConfigScope.ROLE_CONFIG_GROUP);
    createEntities(ConfigScope.CONFIG_CONTAINER);
    createEntities(ConfigScope.HOST);
    createEntities(ConfigScope.ROLE);

    runWithDao(new RunnableWithDao() {
      @Override public void run(CmfEntityManager cmfEM, DbRevisionDao dao) {
        DbService service = getService(cmfEM);
        Long curRevId = dao.getCurrentRevision(service).getRev().getId();
        // Finds the group revision by its message among all service revisions; the fallback of 0
        // is rejected by the next assertion, so a missing revision fails the test.
        Long groupRevId = dao
            .getRevisions(service, -1, -1)
            .stream()
            .filter(rd -> rd.getRev().getMessage().contains("created group"))
            .map(id -> id.getRev().getId())
            .findFirst()
            .orElse(0L);
        assertTrue(groupRevId != 0L);

        // group change
        Multimap<RevisionDetail, Change<DbRoleConfigGroup>> groupResults = dao.getChanges(service,
            groupRevId, ChangeClass.ROLE_CONFIG_GROUP);
        Set<Change<DbRoleConfigGroup>> expectedGroupChanges = ImmutableSet
            .of(new Change<DbRoleConfigGroup>(ChangeType.ADD, newGroup(), null));
        assertEquals(expectedGroupChanges, getChangesForSingleRevision(groupResults));

        // role change
        Multimap<RevisionDetail, Change<DbRole>> roleResults = dao.getChanges(service, curRevId,
            ChangeClass.ROLE);
        Set<Change<DbRole>> expectedRoleChanges = ImmutableSet
            .of(new Change<DbRole>(ChangeType.ADD, newRole(), null));
        assertEquals(expectedRoleChanges, getChangesForSingleRevision(roleResults));
      }
    });
  }

  /**
   * Each config change gets its own pinned time, from 1000 to 11000, so getFullConfigs can be
   * checked as a snapshot at chosen instants.
   */
  @Test
  public void testGetFullConfigs() {
    createEntities(ConfigScope.SERVICE);
    createEntities(ConfigScope.CONFIG_CONTAINER);
    try {
      DateTimeUtils.setCurrentMillisFixed(1000L);
      createConfig(ConfigScope.SERVICE, "k1", "v1");
      DateTimeUtils.setCurrentMillisFixed(2000L);
      createConfig(ConfigScope.SERVICE, "k2", "v2");
      DateTimeUtils.setCurrentMillisFixed(3000L);
      createConfig(ConfigScope.SERVICE, "k3", "v3");
      DateTimeUtils.setCurrentMillisFixed(4000L);
      createConfig(ConfigScope.SERVICE, "k4", "v4");
      DateTimeUtils.setCurrentMillisFixed(5000L);
      createConfig(ConfigScope.SERVICE, "k5", "v5");
      DateTimeUtils.setCurrentMillisFixed(6000L);
      modifyConfig(ConfigScope.SERVICE, "k3", "new_v3");
      DateTimeUtils.setCurrentMillisFixed(7000L);
      modifyConfig(ConfigScope.SERVICE, "k4", "new_v4");
      DateTimeUtils.setCurrentMillisFixed(8000L);
      deleteConfig(ConfigScope.SERVICE, "k5", "v5");

      DateTimeUtils.setCurrentMillisFixed(9000L);
      createConfig(ConfigScope.CONFIG_CONTAINER, "k6", "v6");
      DateTimeUtils.setCurrentMillisFixed(10000L);
      createConfig(ConfigScope.CONFIG_CONTAINER, "k7", "v7");
      DateTimeUtils.setCurrentMillisFixed(11000L);
      modifyConfig(ConfigScope.CONFIG_CONTAINER, "k7", "new_v7");
    } finally {
      DateTimeUtils.setCurrentMillisSystem();
    }

    // The service is only built, never persisted, because it only serves to build expected
    // configs. The container is read in a transaction that is rolled back because nothing is
    // changed.
    final DbService service = newService();
    DbConfigContainer container = null;
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      container = getContainer(cmfEM);
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
    final DbConfigContainer fContainer = container;

    // At 7000, k3 already shows new_v3 (changed at 6000) but k4 still shows v4 although it was
    // changed at exactly 7000, so a revision stamped at the queried instant is not included. k5
    // remains because it was deleted at 8000.
    final Set<DbConfig> expected7000 = ImmutableSet.of(
        newServiceConfig(service, "k1", "v1"),
        newServiceConfig(service, "k2", "v2"),
        newServiceConfig(service, "k3", "new_v3"),
        newServiceConfig(service, "k4", "v4"),
        newServiceConfig(service, "k5", "v5"));
    // At 8001 the delete at 8000 and the change at 7000 are both included: k5 is gone and k4 shows
    // new_v4.
    final Set<DbConfig> expected8001 = ImmutableSet.of(
        newServiceConfig(service, "k1", "v1"),
        newServiceConfig(service, "k2", "v2"),
        newServiceConfig(service, "k3", "new_v3"),
        newServiceConfig(service, "k4", "new_v4"));
    // At 11000, k7 still shows v7 because its change at exactly 11000 falls outside the snapshot.
    final Set<DbConfig> expectedContainer11000 = ImmutableSet.of(
        newContainerConfig(fContainer, "k6", "v6"),
        newContainerConfig(fContainer, "k7", "v7"));

    runWithDao(new RunnableWithDao() {
      @Override public void run(CmfEntityManager cmfEM, DbRevisionDao dao) {
        // These locals hide the outer service and container; queries use the managed instances,
        // while the expected sets were built from the detached ones.
        DbService service = getService(cmfEM);
        DbConfigContainer container = getContainer(cmfEM);
        // No configs exist at time 0.
        assertEquals(ImmutableSet.<DbConfig> of(),
            Sets.newHashSet(dao.getFullConfigs(service, 0L)));

        assertEquals(expected7000,
            Sets.newHashSet(dao.getFullConfigs(service, 7000L)));

        assertEquals(expected8001,
            Sets.newHashSet(dao.getFullConfigs(service, 8001L)));

        assertEquals(ImmutableSet.<DbConfig> of(),
            Sets.newHashSet(dao.getFullConfigs(container, 0L)));

        assertEquals(expectedContainer11000,
            Sets.newHashSet(dao.getFullConfigs(container, 11000L)));
      }
    });
  }

  /**
   * Sets up a cluster and three versions each of two products, then commits one activation set
   * after another. Each check expects every version ever activated for that product.
   */
  @Test
  public void testGetHistoricalParcelActivations() {
    runAndCommitWithDao(new RunnableWithDao() {
      @Override
      public void run(CmfEntityManager em, DbRevisionDao dao) {
        em.persistCluster(new DbCluster("foo", OLDEST_SUPPORTED_CDH_RELEASE));
        em.persistRelease(new DbRelease("product1", "1.0"));
        em.persistRelease(new DbRelease("product1", "2.0"));
        em.persistRelease(new DbRelease("product1", "3.0"));
        em.persistRelease(new DbRelease("product2", "1.0"));
        em.persistRelease(new DbRelease("product2", "2.0"));
        em.persistRelease(new DbRelease("product2", "3.0"));
      }
    });

    // Nothing has been activated yet, so both histories are empty.
    checkActiveReleases(ImmutableSet.<String>of(), ImmutableSet.<String>of());

    updateActiveReleases("1.0", "1.0");
    checkActiveReleases(ImmutableSet.<String>of("1.0"), ImmutableSet.<String>of("1.0"));

    updateActiveReleases("2.0", "3.0");
    checkActiveReleases(ImmutableSet.<String>of("2.0", "1.0"), ImmutableSet.<String>of("3.0", "1.0"));

    // Activating 1.0 again adds no new entry, because the history is a set of versions.
    updateActiveReleases("1.0", "1.0");
    checkActiveReleases(ImmutableSet.<String>of("1.0", "2.0"), ImmutableSet.<String>of("1.0", "3.0"));

    updateActiveReleases("3.0", "2.0");
    // After 3.0 is activated, product1 has held 1.0, 2.0 and 3.0. Set equality ignores the order
    // in which the versions are listed.
    checkActiveReleases(ImmutableSet.<String>of("3.0", "1.0", "2.0"), ImmutableSet.<String>of("2.0", "1.0", "3.0"));

    updateActiveReleases("2.0", "3.0");
    checkActiveReleases(ImmutableSet.<String>of("2.0", "3.0", "1.0"), ImmutableSet.<String>of("3.0", "2.0", "1.0"));
  }

  /**
   * Revisions whose message comes from an InternalRevisions entry must not count as the current
   * revision, nor hide its changes from getChanges.
   */
  @Test
  public void testInternalAuditChangesConfigs() {
    createEntities(ConfigScope.SERVICE);
    createConfig(ConfigScope.SERVICE);

    // Carries the expected set, built inside the transaction from the managed service, out of the
    // try block for the checks that follow.
    final AtomicReference<ImmutableSet<Change<DbConfig>>> expectedChanges = new AtomicReference<>();

    // Create new service configs
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbService service = getService(cmfEM);
      service.addConfig(newServiceConfig(service, "k1", "v1"));
      service.addConfig(newServiceConfig(service, "k2", "v2"));
      service.addConfig(newServiceConfig(service, "k3", "v3"));
      expectedChanges.set(ImmutableSet.of(
          new Change<DbConfig>(ChangeType.ADD, newServiceConfig(service, "k1", "v1"), null),
          new Change<DbConfig>(ChangeType.ADD, newServiceConfig(service, "k2", "v2"), null),
          new Change<DbConfig>(ChangeType.ADD, newServiceConfig(service, "k3", "v3"), null)
      ));
      cmfEM.commit();
    } catch (RuntimeException re) {
      cmfEM.rollback();
      throw re;
    } finally {
      cmfEM.close();
    }

    // Records the current revision after the three external adds, to compare with the revision
    // seen after the internal change.
    long revId = assertCurrentRevision(expectedChanges.get());

    // Add k11, k22, k33 but mark these changes as internal.
    cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      // Marks this commit as internal by setting its message from an InternalRevisions entry; the
      // first and third arguments are null.
      DbRevisionListener.setAll(null,
          InternalRevisions._INTERNAL_JCEKS_PASSWORD_REVISION_.createRevisionMessage("test"), null);
      DbService service = getService(cmfEM);
      service.addConfig(newServiceConfig(service, "k11", "v11"));
      service.addConfig(newServiceConfig(service, "k22", "v22"));
      service.addConfig(newServiceConfig(service, "k33", "v33"));
      cmfEM.commit();
    } catch (RuntimeException re) {
      cmfEM.rollback();
      throw re;
    } finally {
      cmfEM.close();
    }

    // The current external revision should not change.
    assertEquals(revId, assertCurrentRevision(expectedChanges.get()));

    // Add external changes.
    cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();
      DbService service = getService(cmfEM);
      service.addConfig(newServiceConfig(service, "k111", "v111"));
      service.addConfig(newServiceConfig(service, "k222", "v222"));
      service.addConfig(newServiceConfig(service, "k333", "v333"));
      expectedChanges.set(ImmutableSet.of(
          new Change<DbConfig>(ChangeType.ADD, newServiceConfig(service, "k111", "v111"), null),
          new Change<DbConfig>(ChangeType.ADD, newServiceConfig(service, "k222", "v222"), null),
          new Change<DbConfig>(ChangeType.ADD, newServiceConfig(service, "k333", "v333"), null)
      ));
      cmfEM.commit();
    } catch (RuntimeException re) {
      cmfEM.rollback();
      throw re;
    } finally {
      cmfEM.close();
    }

    // An ordinary commit after the internal one must move the current revision to a new id whose
    // changes are k111 to k333.
    assertNotEquals(revId, assertCurrentRevision(expectedChanges.get()));
  }

  /**
   * Verify that the current external changes are correct and return the revision id.
   */
  private long assertCurrentRevision(final ImmutableSet<Change<DbConfig>> expectedChanges) {
    // The anonymous class can only use effectively final locals, so the revision id is passed out
    // through a final AtomicLong.
    final AtomicLong result = new AtomicLong();

    runWithDao(new RunnableWithDao() {
      @Override public void run(CmfEntityManager cmfEM, DbRevisionDao dao) {
        DbService service = getService(cmfEM);

        RevisionDetail currentRevision = dao.getCurrentRevision(service);
        assertNotNull(currentRevision);
        result.set(currentRevision.getRev().getId());

        // Compares a set of Change<DbBase> with a set of Change<DbConfig>; set equality compares
        // the elements, so the differing type arguments do not matter.
        Multimap<RevisionDetail, Change<DbBase>> changes =
            dao.getChanges(service, currentRevision.getRev().getId(), ChangeClass.CONFIG);

        assertEquals(expectedChanges, getChangesForSingleRevision(changes));
      }
    });

    return result.get();
  }

  /**
   * Replaces the cluster's whole activated set with one release per product, in its own committed
   * transaction.
   */
  private void updateActiveReleases(final String version1, final String version2) {
    runAndCommitWithDao(new RunnableWithDao() {
      @Override public void run(CmfEntityManager em, DbRevisionDao dao) {
        DbCluster c = em.findClusterByName("foo");
        DbRelease r1 = em.findReleaseByProductVersion("product1", version1);
        DbRelease r2 = em.findReleaseByProductVersion("product2", version2);
        c.setActivatedReleases(ImmutableSet.of(r1, r2));
      }
    });
  }

  /**
   * Checks each product's activation history in a rolled-back transaction, so checking does not
   * change state.
   */
  private void checkActiveReleases(final Set<String> e1, final Set<String> e2) {
    runWithDao(new RunnableWithDao() {
      @Override public void run(CmfEntityManager em, DbRevisionDao dao) {
        DbCluster c = em.findClusterByName("foo");
        assertEquals(e1, dao.getHistoricalParcelActivations(c, "product1"));
        assertEquals(e2, dao.getHistoricalParcelActivations(c, "product2"));
      }
    });
  }
}
