/*
 * Wraps one JPA EntityManager for one transaction per thread, adding finders, persist and delete
 * operations over the model's Db entities. Most of them build JPQL strings from the entity class
 * names and bind named parameters. begin or beginForRollbackAndReadonly records the manager in a
 * thread-local, and close clears it. commit runs the pre-commit handlers, then the underlying
 * commit, then the post-commit handlers. The list of services and the list of users are cached per
 * instance and dropped by some persist and delete calls, while the hosts and scm config providers
 * are loaded lazily once. Most methods first check that entityTransaction is set, and write
 * methods refuse a rollback-only transaction.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCmServer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbControlPlane;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.DbGlobalSetting;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbMetric;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbReplicationMetric;
import com.wellerix.cmf.model.DbRevisionListener;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTag;
import com.wellerix.cmf.model.DbUpgradeStateEntry;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.DbUserRole;
import com.wellerix.cmf.model.DbUserSetting;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.enterprise.AbstractWrappedEntityManager;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.FlushModeType;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.Metamodel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.Session;
import org.hibernate.engine.spi.CollectionKey;
import org.hibernate.engine.spi.EntityKey;
import org.hibernate.stat.SessionStatistics;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper around EntityManager that caches some frequently used objects, such as the lists of
 * services and users.
 */
public class CmfEntityManager extends AbstractWrappedEntityManager implements Closeable, AppEntityManager {

  /**
   * The JDBC fetch size hint for client config reads in getEffectiveServiceClientConfig.
   */
  private static final int FETCH_SIZE_HINT = 300;
  /*
   * The maximum number of items to fit in an IN clause.
   */
  private static final int MAX_IN_CLAUSE_SIZE = 1000;
  /**
   * One coalescer shared by every instance; persistAudit consults it for every audit and persists
   * the audit only when accept returns true.
   */
  private static final CMEventCoalescer cmEventCoalescer = CMEventCoalescer.getInstance();

  /**
   * Turns an entity into its id; getEffectiveServiceClientConfig passes it to Maps.uniqueIndex to
   * key the requested hosts by id.
   */
  private static final Function<DbBase, Long> DB_BASE_ID_FUNCTION = new Function<DbBase, Long>() {
    @Nullable @Override public Long apply(@Nullable DbBase input) {
      return input.getId();
    }
  };

  /**
   * CmfEntityManagers may register handlers that will be run:
   *  - preCommit: before the transaction is committed; a VetoesCommit exception aborts the commit
   *  - postCommit: after the transaction is committed
   *  - close: when the EM is closed
   */
  public static interface CmfEMEventHandler {
    /**
     * Handlers receive outSideWorldRef, not necessarily this instance, so a replacement reference
     * set through setOutSideWorldRef is what they see.
     */
    void handleCmfEmEvent(CmfEntityManager cmfEntityManager);
  }

  /**
   * Run by commit after the underlying commit has completed, so a VetoesCommit thrown here
   * propagates out of commit although the data is already committed.
   */
  private final List<CmfEMEventHandler> postCommitHandlers = Lists.newArrayList();
  /**
   * Run by commit before the underlying commit; a VetoesCommit thrown by any of them escapes
   * runHandlers, so the commit is never attempted and the later handlers do not run.
   */
  private final List<CmfEMEventHandler> preCommitHandlers = Lists.newArrayList();
  /**
   * Run by close with exceptions ignored, so every failure is only logged and the underlying close
   * still happens.
   */
  private final List<CmfEMEventHandler> closeHandlers = Lists.newArrayList();
  /**
   * Cap on rows for the non-prefix search methods; the prefix searches take their cap from the
   * caller instead.
   */
  private static final int MAX_SEARCH_RESULTS = 20;

  @Override
  public void addPostCommitHandler(CmfEMEventHandler handler) {
    // Handlers are kept in registration order for the life of this instance and are never removed
    // or deduplicated, so a handler added twice runs twice on every commit.
    postCommitHandlers.add(handler);
  }

  @Override
  public void addPreCommitHandler(CmfEMEventHandler handler) {
    // Same list rules as the post-commit handlers: order of registration, no removal, duplicates
    // run again.
    preCommitHandlers.add(handler);
  }

  @Override
  public void addCloseHandler(CmfEMEventHandler handler) {
    // Close handlers accumulate like the others and run once per close call.
    closeHandlers.add(handler);
  }

  private static Logger LOG = LoggerFactory.getLogger(CmfEntityManager.class);
  // The entity manager with an open transaction on the current thread.
  private static ThreadLocal<CmfEmWrapper> currentCmfEntityManager = new ThreadLocal<>();

  // Caches of services and users
  private List<DbService> servicesCache;
  /**
   * usersCache is null until first needed; findAllUsers, isUsersEmpty and findUserByName fill it,
   * and persistUser and deleteUser reset it to null so the next read reloads it.
   */
  private List<DbUser> usersCache;

  // Hosts config and configs at the scm scope
  private DbConfigContainerConfigProvider hostsConfigProvider;
  /**
   * Loaded once by getScmConfigProvider and then reused by this instance; nothing in this class
   * resets it, not even clear().
   */
  private DbConfigContainerConfigProvider scmConfigProvider;

  /*
   * The reference handed to handlers, DAOs and the thread-local instead of "this". It can be
   * replaced through setOutSideWorldRef.
   */
  protected CmfEntityManager outSideWorldRef = this;

  /**
   * Only keeps the factory through the superclass; no transaction exists until begin or
   * beginForRollbackAndReadonly is called.
   */
  public CmfEntityManager(EntityManagerFactory emf) {
    super(emf);
  }

  public static CmfEntityManager currentCmfEntityManager() {
    // Returns the manager recorded by begin on this thread, or null when this thread has none
    // open; the wrapper also carries the call stack of that begin.
    return currentCmfEntityManager.get() == null ? null : currentCmfEntityManager.get().cmf;
  }

  /**
   * This should only be used by tests. It changes the current entity manager for the current
   * thread. Setting it to {@code null} removes the current entity manager for the current thread.
   *
   * @param cmfEm The entity manager to be set as the current one. {@code null} to unset.
   */
  @VisibleForTesting
  public static void setCurrentCmfEntityManager(CmfEntityManager cmfEm) {
    // Wrapping records a fresh call stack here, so getOpenConnectionCallStack reports this call
    // site rather than a begin.
    currentCmfEntityManager.set(cmfEm == null ? null : new CmfEmWrapper(cmfEm));
  }

  @Override
  public void begin() {
    // Fails with IllegalStateException when this thread already has a manager recorded, whichever
    // instance it is, so nested begins on one thread are refused before any transaction is opened.
    Preconditions.checkState(currentCmfEntityManager.get() == null,
            "currentCmfEntityManager already in transaction.");
    super.begin();
    // These listener calls come after super.begin, so a begin that throws leaves the listener as
    // it was.
    DbRevisionListener.logCallSiteStackTrace();
    DbRevisionListener.clear();
    // Outside HA mode the flush mode is left as the underlying manager has it.
    if (Constants.SCM_HA_MODE) {
      // In HA mode, changes are only flushed on commit.
      em.setFlushMode(FlushModeType.COMMIT);
    }
    // The thread-local is set last, so a failure in super.begin leaves the thread unmarked; it
    // records outSideWorldRef, which is what currentCmfEntityManager() later returns.
    currentCmfEntityManager.set(new CmfEmWrapper(outSideWorldRef));
  }

  /**
   * A native SQL query on the underlying entity manager; values go in as parameters.
   */
  public Query createNativeQuery(String sql) {
    // Goes straight to the underlying manager without the open-transaction check the finder
    // methods make.
    return em.createNativeQuery(sql);
  }

  @Override
  public void setFlushMode(FlushModeType flushMode) {
    em.setFlushMode(flushMode);
  }

  @Override
  public FlushModeType getFlushMode() {
    return em.getFlushMode();
  }

  @Override
  public void beginForRollbackAndReadonly() {
    // Same one-per-thread rule as begin: a second open on the same thread throws before anything
    // is opened.
    Preconditions.checkState(currentCmfEntityManager.get() == null,
            "currentCmfEntityManager already in transaction.");
    super.beginForRollbackAndReadonly();
    // Nothing is written back in a read-only transaction, so queries do not flush first (a flush
    // would cascade to the processes that readers detach).
    em.setFlushMode(FlushModeType.COMMIT);
    // Recorded after the read-only transaction is open and its flush mode set, mirroring begin.
    currentCmfEntityManager.set(new CmfEmWrapper(outSideWorldRef));
  }

  /**
   * Runs the close handlers and closes the underlying transaction. Afterwards it always sets the
   * thread-local for the current thread to be null, indicating the lack of an active transaction.
   */
  @Override
  public void close() {
    try {
      // Close handlers run before super.close so they can still use the open manager; their
      // exceptions never stop the close.
      runHandlers(closeHandlers, true);
      super.close();
    } finally {
      // In finally so the thread is unmarked even when super.close throws; it clears the thread's
      // entry regardless of which instance was recorded.
      currentCmfEntityManager.set(null);
    }
  }

  /**
   * Calls each handler in list order. Example with pre-commit handlers A throwing
   * IllegalArgumentException and B throwing a VetoesCommit: A is logged and skipped, B's exception
   * leaves this method and stops the loop.
   */
  private void runHandlers(List<CmfEMEventHandler> handlers, boolean ignoreExceptions) {
    for (CmfEMEventHandler h : handlers) {
      try {
        h.handleCmfEmEvent(outSideWorldRef);
      } catch (Exception e) {
        // Only a VetoesCommit propagates, and only when exceptions are not ignored; a checked one
        // is wrapped in RuntimeException so commit needs no throws clause.
        if (!ignoreExceptions && e instanceof VetoesCommit) {
          if (e instanceof RuntimeException)
            throw (RuntimeException) e;
          else
            throw new RuntimeException(e);
        }
        // Every other exception, and every exception during close, is logged and the loop goes on
        // to the next handler.
        LOG.error("Caught exception while processing handlers", e);
      }
    }
  }

  @Override
  public void commit() {
    // A read-only transaction can only be rolled back; it stays open when the commit is refused.
    Preconditions.checkState(!getRollbackOnly(), "Cannot commit in rollback-only mode.");
    // A VetoesCommit from a pre-commit handler aborts here and leaves the transaction open and
    // uncommitted.
    runHandlers(preCommitHandlers, false);
    super.commit();
    // Post-commit handlers see the committed state; their VetoesCommit still propagates to the
    // caller of commit.
    runHandlers(postCommitHandlers, false);
  }

  /**
   * Returns the ids of every row of the entity type, using its fully qualified class name as the
   * JPQL entity name.
   */
  private <T> List<Long> findAllIds(Class<T> type) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    // Unlike the other finders this one demands a read-only transaction and throws
    // IllegalStateException inside a writable one.
    Preconditions.checkState(entityTransaction.getRollbackOnly(),
        "Transaction must be read-only.");
    TypedQuery<Long> entityQuery = em.createQuery(
        "SELECT s.id FROM " + type.getName() + " s", Long.class);
    // The id query is marked cacheable through the superclass before it runs.
    setQueryCacheable(entityQuery);
    return entityQuery.getResultList();
  }

  @Override
  public DbService findService(long id) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    // em.find returns null when no service has that id.
    return em.find(DbService.class, id);
  }

  @Override
  public List<DbService> findAllServices() {
    // The first call loads every service and keeps the list; later calls return that same list
    // object until something sets servicesCache back to null.
    if (servicesCache == null) {
      servicesCache = findAllEntities(DbService.class);
    }
    return servicesCache;
  }

  @Override
  public void persistService(DbService service) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkState(!entityTransaction.getRollbackOnly(),
        "Cannot add services in rollback-only mode.");
    // The cache is dropped only when the service is not already in it, per DbService.equals;
    // re-persisting a cached service keeps the list.
    if (servicesCache != null && !servicesCache.contains(service)) {
      servicesCache = null;
    }
    em.persist(service);
  }

  @Override
  public List<DbService> findAllServicesMatchingFilter(Predicate<DbService> filter) {
    // Keeps the order of findAllServices; the filter is applied to every cached service.
    List<DbService> filteredServices = Lists.newLinkedList();
    for (DbService s : findAllServices()) {
      if (filter.apply(s)) {
        filteredServices.add(s);
      }
    }
    return filteredServices;
  }

  @Override
  public DbService findAnyServiceMatchingFilter(Predicate<DbService> filter) {
    // Returns the first match in cache order, or null when none matches.
    for (DbService s : findAllServices()) {
      if (filter.apply(s)) {
        return s;
      }
    }
    return null;
  }

  @Override
  public DbService findServiceByName(final String name) {
    return findAnyServiceMatchingFilter(new Predicate<DbService>() {
      @Override
      public boolean apply(DbService input) {
        // Exact, case-sensitive match on the unique service name.
        return input.getName().equals(name);
      }
    });
  }

  @Override public DbService findServiceByDisplayName(final DbCluster cluster,
      final String displayName) {
    return findAnyServiceMatchingFilter(new Predicate<DbService>() {
      @Override
      public boolean apply(DbService input) {
        // Objects.equal treats two nulls as equal, so a null cluster matches services without a
        // cluster and a null display name matches services without one.
        return Objects.equal(input.getCluster(), cluster) &&
            Objects.equal(input.getDisplayName(), displayName);
      }
    });
  }

  /** Returns the services whose service type matches the given type. */
  @Override
  public List<DbService> findServicesByType(final String type) {
    return findAllServicesMatchingFilter(new Predicate<DbService>() {
      @Override
      public boolean apply(DbService input) {
        // A null type matches services whose type is null.
        return Objects.equal(input.getServiceType(), type);
      }
    });
  }

  @Override
  public List<DbService> findServicesByRoleNames(List<String> roleNames) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkNotNull(roleNames, "Role names list must not be null");

    // An empty name list short-circuits to an immutable empty list without touching the database.
    if (roleNames.isEmpty()) {
      return Collections.emptyList();
    }

    // We're going to use a JPA query to perform this lookup that uses a "IN" clause whose length
    // is potentially longer than the maximum supported length.  The executeQueryWithInClause method
    // will take care of enforcing this constraint.
    TypedQuery<DbService> query = em.createQuery(
        "SELECT DISTINCT s FROM " + DbService.class.getName() + " AS s, "
            + DbRole.class.getName() + " AS r "
            + "WHERE s.id = r.service AND r.name IN (:names)",
        DbService.class);
    // DISTINCT in the query means a service with several of the named roles appears once.
    return DbUtil.executeQueryWithInClause(query, "names", roleNames);
  }

  @Override
  public List<DbService> findServicesByRoleNamesInCluster(
      DbCluster cluster, List<String> roleNames) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkNotNull(roleNames, "Role names list must not be null");

    // Empty input returns an immutable empty list without a query.
    if (roleNames.isEmpty()) {
      return Collections.emptyList();
    }

    TypedQuery<DbService> query = em.createQuery(
        "SELECT DISTINCT s FROM " + DbService.class.getName() + " AS s, "
            + DbRole.class.getName() + " AS r "
            + "WHERE s.cluster = :cluster AND "
            + "s.id = r.service AND r.name IN (:names)",
        DbService.class
    );
    // The cluster is bound once on the query before it is handed to executeQueryWithInClause with
    // the name list.
    query.setParameter("cluster", cluster);

    return DbUtil.executeQueryWithInClause(query, "names", roleNames);
  }

  /**
   * Mapping from Cloudera Manager service names to display names.
   */
  @Override
  public Map<String, String> getDisplayNamesForServices() {
    // Keys are service names; if two services shared a name the later one in cache order would
    // win.
    Map<String, String> result = Maps.newHashMap();
    for (DbService s : findAllServices()) {
      // Use the fact that getName() returns the unique service name rather than its type.
      result.put(s.getName(), s.getDisplayName());
    }
    return result;
  }

  @Override
  public void deleteService(DbService service) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    // The safest way to cope with deleteService, given this class' scoping, is to
    // invalidate the cache any time a service is deleted.
    servicesCache = null;
    em.remove(service);
  }

  @Override
  public void deleteRole(DbRole role) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    // No cache is touched here, unlike deleteService.
    em.remove(role);
  }

  @Override
  public DbHost findHost(long id) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    // Returns null when no host has that id.
    return em.find(DbHost.class, id);
  }

  @Override
  public List<DbHost> findHosts(List<Long> ids) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkNotNull(ids, "Host IDs list must not be null");

    // Empty input returns an immutable empty list; null input was already rejected.
    if (ids.isEmpty()) {
      return Collections.emptyList();
    }

    // We're going to use a JPA query to perform this lookup that uses a "IN" clause whose length
    // is potentially longer than the maximum supported length.  The executeQueryWithInClause method
    // will take care of enforcing this constraint.
    TypedQuery<DbHost> hostsQuery = em.createQuery(
        "SELECT a FROM " + DbHost.class.getName() + " a " + "WHERE a.id IN (:ids) ",
        DbHost.class
    );
    return DbUtil.executeQueryWithInClause(hostsQuery, "ids", ids);
  }

  @Override
  public List<DbHost> findHostsByHostNames(List<String> names) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkNotNull(names, "Hostnames list must not be null");

    if (names.isEmpty()) {
      return Collections.emptyList();
    }

    TypedQuery<DbHost> hostsQuery = em.createQuery(
        "SELECT a FROM " + DbHost.class.getName() + " a " + "WHERE a.name IN (:names) ",
        DbHost.class
    );
    // Names are matched exactly against h.name; duplicates in the input do not duplicate rows.
    return DbUtil.executeQueryWithInClause(hostsQuery, "names", names);
  }

  @Override
  public List<DbHost> findHostsByHostIds(List<String> hostIds) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkNotNull(hostIds, "Host IDs list must not be null");

    // Empty input returns an immutable empty list without a query.
    if (hostIds.isEmpty()) {
      return Collections.emptyList();
    }

    TypedQuery<DbHost> hostsQuery = em.createQuery(
        "SELECT a FROM " + DbHost.class.getName() + " a " + "WHERE a.hostId IN (:hostIds) ",
        DbHost.class
    );
    return DbUtil.executeQueryWithInClause(hostsQuery, "hostIds", hostIds);
  }

  @Override
  public List<DbHost> findHostsByAddresses(List<String> addresses) {
    // Unlike the other host list lookups there is no null or empty check on the address list; it
    // goes straight to executeQueryWithInClause.
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");

    TypedQuery<DbHost> hostsQuery = em.createQuery(
        "SELECT a FROM " + DbHost.class.getName() + " a " + "WHERE a.address IN (:addresses) ",
        DbHost.class
    );
    return DbUtil.executeQueryWithInClause(hostsQuery, "addresses", addresses);
  }

  @Override
  public void persistHost(DbHost host) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkState(!entityTransaction.getRollbackOnly(),
        "Cannot add hosts in rollback-only mode.");
    // Refused in a rollback-only transaction by the check above; the host becomes managed and is
    // written on flush or commit.
    em.persist(host);
  }

  @Override
  public DbHost findHostByHostId(String hostId) {
    // hostId is looked up as DbHost's simple natural id through the Hibernate session; no
    // transaction check is made here.
    org.hibernate.Session ses = getSession();
    return ses.bySimpleNaturalId(DbHost.class)
                      .load(hostId);
  }

  @Override
  public DbHost findHostByHostName(final String name) {
    TypedQuery<DbHost> q = em.createQuery("SELECT h FROM " + DbHost.class.getName() + " h "
        + "WHERE h.name = :name", DbHost.class);
    q.setParameter("name", name);
    // With no ORDER BY, if several hosts shared a name the row returned first is whichever the
    // database yields first.
    List<DbHost> results = q.getResultList();
    if (results.isEmpty()) {
      return null;
    } else {
      // There shouldn't be multiple results
      return results.get(0);
    }
  }

  @Override
  public long countHosts() {
    TypedQuery<Long> q = em.createQuery(
        "SELECT count(h) FROM " + DbHost.class.getName() + " h", Long.class);
    // Marked cacheable; a count query always yields exactly one row, so getSingleResult cannot
    // fail for lack of rows.
    setQueryCacheable(q);
    return q.getSingleResult();
  }

  @Override
  public Collection<String> findDistinctRackIds() {
    // One entry per distinct rack id across every host, proxy-cluster hosts included.
    TypedQuery<String> q = em.createQuery(
        "SELECT DISTINCT h.rackId FROM " + DbHost.class.getName() + " h", String.class);
    return q.getResultList();
  }

  @Override
  public DbCredential findCredentialByPrincipal(String principal) {
    TypedQuery<DbCredential> q = em.createQuery(
        "SELECT c FROM " + DbCredential.class.getName() + " c"
            + " WHERE c.principal = :principal",
        DbCredential.class);
    q.setParameter("principal", principal);
    // Empty result gives null; otherwise the first row in database order.
    List<DbCredential> results = q.getResultList();
    if (results.isEmpty()) {
      return null;
    } else {
      // There shouldn't be multiple results
      return results.get(0);
    }
  }

  @Override
  public List<DbCredential> findCredentialsByPrincipals(List<String> principals) {
    // Null is rejected, but an empty list is passed on to executeQueryWithInClause.
    Preconditions.checkNotNull(principals, "Principals must exist");

    TypedQuery<DbCredential> q = em.createQuery(
        "SELECT c FROM " + DbCredential.class.getName() + " c"
            + " WHERE c.principal IN (:principals)",
        DbCredential.class);

    return DbUtil.executeQueryWithInClause(q, "principals", principals);
  }

  @Override
  public void persistCredential(DbCredential credential) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkState(!entityTransaction.getRollbackOnly(),
        "Cannot add credentials in rollback-only mode.");
    // The credential becomes managed in the open, writable transaction.
    em.persist(credential);
  }

  @Override
  public void deleteCredential(DbCredential credential) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    em.remove(credential);
  }

  @Override
  public int deleteCredentialsList(List<String> principals) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");

    // A bulk JPQL DELETE skips the persistence context, so credentials already loaded in this
    // manager stay in memory after their rows are gone.
    Query q = em.createQuery(
        "DELETE FROM " + DbCredential.class.getName() + " c"
            + " WHERE c.principal IN (:principals)");

    q.setParameter("principals", principals);
    // Returns the affected-row count produced by executeQueryWithInClause for the whole principal
    // list.
    return DbUtil.executeQueryWithInClause(q, "principals", principals);
  }

  @Override
  public int deleteAllCredentials() {
    // Bulk delete of every credential row; like any executeUpdate it needs an active transaction,
    // and loaded credentials are not detached.
    Query q = em.createQuery(
        "DELETE FROM " + DbCredential.class.getName());

    return q.executeUpdate();
  }

  @Override
  public int deleteAllSpringSessions() {
    /*
       Please note that we cannot use "DELETE FROM SPRING_SESSION" as SQL statement
       since this will delete all entry from the table SPRING_SESSION without checking
       for the references in the table SPRING_SESSION_ATTRIBUTES. Because of this, we have
       to delete all entries in the table SPRING_SESSION_ATTRIBUTES before finally
       deleting all entries in the table SPRING_SESSION
     */
    em.createNativeQuery("DELETE FROM SPRING_SESSION_ATTRIBUTES").executeUpdate();
    // The attribute rows go first as the comment above explains; only the count of deleted session
    // rows is returned.
    return em.createNativeQuery("DELETE FROM SPRING_SESSION").executeUpdate();
  }

  @Override
  public int clearRoleKeytabs() {
    // Bulk update of every role's merged keytab to NULL; returns the number of roles updated and
    // does not refresh roles already loaded.
    Query q = em.createQuery(
        "UPDATE " + DbRole.class.getName() + " c SET c.mergedKeytab = NULL");

    return q.executeUpdate();
  }

  @Override
  public int clearRoleKeytabsByCluster(DbCluster cluster) {
    Preconditions.checkNotNull(cluster, "Cluster must exist");

    // Uses the cached service list, so the update covers exactly the services cached for that
    // cluster.
    List<DbService> services = findServicesInCluster(cluster);

    Query q = em.createQuery("UPDATE " + DbRole.class.getName()
        + " c SET c.mergedKeytab = NULL"
        + " WHERE c.service IN (:services)");

    // The services are bound as entities in the IN clause; returns the count of roles updated.
    return DbUtil.executeQueryWithInClause(q, "services", services);
  }

  @Override
  public List<DbRole> findRoles(DbService service, DbHost host, String roleType) {
    // All three conditions must hold; a null host or service compares as unknown in SQL, so such a
    // call returns no roles.
    TypedQuery<DbRole> q = em.createQuery("SELECT r FROM " + DbRole.class.getName() + " r "
        + "WHERE r.roleType = :roleType AND r.host = :host AND r.service = :service", DbRole.class);
    q.setParameter("roleType", roleType);
    q.setParameter("host", host);
    q.setParameter("service", service);
    return q.getResultList();
  }

  @Override
  public List<DbRole> findRolesByService(DbService service) {
    final String query = String.format("SELECT r FROM %s r WHERE r.service = :service",
            DbRole.class.getName());
    TypedQuery<DbRole> q = em.createQuery(query, DbRole.class);
    q.setParameter("service", service);
    return q.getResultList();
  }

  @Override
  public DbRole findSingletonRole(DbService service, DbHost host, String roleType) throws IllegalArgumentException {
    // Delegates to the three-way match; the singleton rule is enforced on the list it returns.
    List<DbRole> results = findRoles(service, host, roleType);
    if (results.isEmpty()) {
      return null;
    } else {
      // getOnlyElement throws IllegalArgumentException when more than one role matches, which the
      // throws clause declares.
      return Iterables.getOnlyElement(results);
    }
  }

  /**
   * Performs a search for a singleton role that matches the given service name/role, host ID, and role type
   * @param serviceName The name of the service
   * @param hostId The cloudera manager ID of the host
   * @param roleType The role type
   * @return The singleton role matching the search criteria. Null if the search criteria is invalid.
   */
  @Override
  public DbRole findSingletonRole(final String serviceName, final String hostId, String roleType) {
    // Either lookup may yield null; the query below then matches no role, so the result is null.
    DbService service = findServiceByName(serviceName);
    DbHost host = findHostByHostId(hostId);
    return findSingletonRole(service, host, roleType);
  }

  /**
   * Find a role by its name.
   */
  @Override
  public DbRole findRoleByName(String name) {
    TypedQuery<DbRole> q = em.createQuery("SELECT r FROM " + DbRole.class.getName() + " r "
        + "WHERE r.name = :name", DbRole.class);
    q.setParameter("name", name);
    List<DbRole> results = q.getResultList();
    // Null when no role has the name, else the first row.
    if (results.isEmpty()) {
      return null;
    } else {
      // There shouldn't be multiple results
      return results.get(0);
    }
  }

  @Override
  public DbConfig findConfig(long id) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    return em.find(DbConfig.class, id);
  }

  @Override
  public void deleteConfig(DbConfig config) {
    // Goes through deleteEntity, so unlike the other delete methods it refuses a rollback-only
    // transaction and a null config.
    deleteEntity(config);
  }

  @Override
  public DbCommand findCommand(Long id) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    // Returns null for an unknown id.
    return em.find(DbCommand.class, id);
  }

  @Override
  public List<DbCommand> findCommandsByIds(List<Long> cmdIds) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkNotNull(cmdIds, "Command IDs list must not be null");

    // Empty input returns an immutable empty list without a query.
    if (cmdIds.isEmpty()) {
      return Collections.emptyList();
    }

    TypedQuery<DbCommand> hostsQuery = em.createQuery(
        "SELECT a FROM "+DbCommand.class.getName() +" a " + "WHERE a.id IN (:cmdIds) ",
        DbCommand.class
    );
    return DbUtil.executeQueryWithInClause(hostsQuery, "cmdIds", cmdIds);
  }

  /**
   * WARNING: This will find commands of the given name that are in a 'STARTED' state.
   * See overloaded method.
   */
  @Override
  public List<DbCommand> findCommandsByName(String cmdName) {
    // Always filters on STARTED; callers wanting other states use the two-argument form.
    return findCommandsByName(cmdName, Enums.CommandState.STARTED);
  }

  @Override
  public List<DbCommand> findCommandsByName(String cmdName, Enums.CommandState state) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    TypedQuery<DbCommand> commandQuery = em.createQuery(
        "SELECT a FROM "+DbCommand.class.getName() +" a " +
            "WHERE a.name = (:name) " +
            "and a.state = (:state) ",
        DbCommand.class
    );
    commandQuery.setParameter("name", cmdName);
    // State is stored as a string, so the enum's toString is what must match.
    commandQuery.setParameter("state", state.toString());
    return commandQuery.getResultList();
  }

  @Override
  public List<DbCommand> findCommandsBySchedule(DbCommandSchedule schedule) {
    // Single equality match on the schedule attribute, no ordering and no paging.
    return findEntities(DbCommand.class, "schedule", schedule);
  }

  /**
   * Find all the commands associated with a given schedule, sorted by start time with the
   * active commands coming first.
   *
   * @param schedule Schedule whose commands should be fetched
   * @param offset Offset of the first command to return
   * @param limit Maximum number of commands to return.
   */
  @Override
  public List<DbCommand> findCommandsBySchedule(DbCommandSchedule schedule, int offset, int limit) {
    // The order clause is appended verbatim; active commands sort before inactive ones, newest
    // start first within each group.
    return findEntities(DbCommand.class, "schedule", schedule,
        "active DESC, startInstant DESC", offset, limit);
  }

  /**
   * Find active commands associated with a schedule, sorted by start time.
   *
   * @param schedule Schedule whose commands should be fetched
   * @param active Return active commands or inactive
   * @param offset Offset of the first command to return
   * @param limit Maximum number of commands to return.
   * @return Active commands associated with the given schedule
   */
  @Override
  public List<DbCommand> findActiveCommandsBySchedule(DbCommandSchedule schedule,
      boolean active, int offset, int limit) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    TypedQuery<DbCommand> commandQuery = em.createQuery(
      "SELECT a FROM " + DbCommand.class.getName() + " a " +
        "WHERE a.schedule = (:schedule) " +
        "and a.active = (:active)",
      DbCommand.class
    );
    commandQuery.setParameter("schedule", schedule);
    commandQuery.setParameter("active", active);
    // The result comes from findEntities with both schedule and active as equality matches, newest
    // start first, skipping offset rows and returning at most limit (0 means no cap).
    ImmutableMap<String, Object> matches = ImmutableMap.<String, Object>builder()
        .put("schedule", schedule)
        .put("active", active)
        .build();
    return findEntities(DbCommand.class, matches, "startInstant DESC",
        offset, limit);
  }

  @Override
  public List<DbCommand> findCommandsByScheduleBySuccess(DbCommandSchedule schedule,
      boolean success, int offset, int limit) {
    // Both attributes must match; same ordering and paging rules as the unfiltered schedule
    // lookup.
    ImmutableMap<String, Object> propertyMatches = ImmutableMap.of(
        "schedule", schedule, "success", success);
    return findEntities(DbCommand.class, propertyMatches,
        "active DESC, startInstant DESC", offset, limit);
  }

  @Override
  public List<DbHost> findAllHosts() {
    List<DbHost> hosts = Lists.newArrayList();
    // Loads every host and filters in memory.
    for (DbHost host : findAllEntities(DbHost.class)) {
      // Exclude proxy host.
      if (host.getCluster() != null && host.getCluster().isProxy()) {
        // Hosts of proxy clusters are skipped; hosts with no cluster are kept.
        continue;
      }
      hosts.add(host);
    }
    return hosts;
  }

  @Override
  public List<DbRole> findAllRoles() {
    return findAllEntities(DbRole.class);
  }

  @Override
  public List<DbClientConfig> findAllClientConfigs() {
    return findAllEntities(DbClientConfig.class);
  }

  @Override
  public DbCommandDao2 getCommandDao() {
    // A new DAO on every call, each over the same underlying manager, so all DAOs share this
    // transaction and persistence context.
    return new DbCommandDao2(em);
  }

  @Override
  public DbAuditDao getAuditDao() {
    return new DbAuditDao(em);
  }

  @Override
  public DbDiagnosticsEventDao getDiagnosticsEventDao() {
    return new DbDiagnosticsEventDao(em);
  }

  @Override
  public DbRevisionDao getRevisionDao() {
    return new DbRevisionDao(em);
  }

  @Override
  public DbProcessDAO2 getProcessDao() {
    return new DbProcessDAO2(em);
  }

  @Override
  public DbMetricDao getMetricDao() {
    return new DbMetricDao(em);
  }

  @Override
  public DbConfigContainer findConfigContainer(Long id) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    // Returns null for an unknown id.
    return em.find(DbConfigContainer.class, id);
  }

  @Override
  public DbProcess findProcess(Long id) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    return em.find(DbProcess.class, id);
  }

  @Override
  public DbProcess findProcessByName(String name) {
    TypedQuery<DbProcess> q = em.createQuery("SELECT p FROM " + DbProcess.class.getName() + " p "
        + "WHERE p.name = :name", DbProcess.class);
    q.setParameter("name", name);
    List<DbProcess> results = q.getResultList();
    // Null when no process has the name, else the first row.
    if (results.isEmpty()) {
      return null;
    } else {
      // There shouldn't be multiple results
      return results.get(0);
    }
  }

  @Override
  public Collection<Long> findAllServiceIds() {
    // Through findAllIds, so this throws unless the open transaction is read-only.
    return findAllIds(DbService.class);
  }

  @Override
  public Collection<Long> findAllHostIds() {
    return findAllIds(DbHost.class);
  }

  @Override
  public Collection<Long> findAllProcessIds() {
    return findAllIds(DbProcess.class);
  }

  @Override
  public Collection<Long> findAllClientConfigIds() {
    return findAllIds(DbClientConfig.class);
  }

  @Override
  public DbRole findRole(long roleId) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    // Returns null for an unknown id.
    return em.find(DbRole.class, roleId);
  }

  @Override
  public DbRoleConfigGroup findRoleConfigGroup(long roleConfigGroupId) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    return em.find(DbRoleConfigGroup.class, roleConfigGroupId);
  }

  @Override
  public List<DbRole> findRoles(List<Long> roleIds) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkNotNull(roleIds, "Role IDs list must not be null");

    // Empty input returns an immutable empty list without a query.
    if (roleIds.isEmpty()) {
      return Collections.emptyList();
    }

    // We're going to use a JPA query to perform this lookup that uses a "IN" clause whose length
    // is potentially longer than the maximum supported length.  The executeQueryWithInClause method
    // will take care of enforcing this constraint.
    TypedQuery<DbRole> rolesQuery = em.createQuery(
        "SELECT a FROM " + DbRole.class.getName() + " a " + "WHERE a.id IN (:ids) ",
        DbRole.class
    );
    return DbUtil.executeQueryWithInClause(rolesQuery, "ids", roleIds);
  }

  @Override
  public List<DbRole> findRolesByNames(List<String> names) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkNotNull(names, "Role names list must not be null");

    if (names.isEmpty()) {
      return Collections.emptyList();
    }

    // We're going to use a JPA query to perform this lookup that uses a "IN" clause whose length
    // is potentially longer than the maximum supported length.  The executeQueryWithInClause method
    // will take care of enforcing this constraint.
    TypedQuery<DbRole> rolesQuery = em.createQuery(
        "SELECT r FROM " + DbRole.class.getName() + " r " + "WHERE r.name IN (:names) ",
        DbRole.class
    );
    return DbUtil.executeQueryWithInClause(rolesQuery, "names", names);
  }

  @Override
  public List<DbRole> findRolesOnHosts(String roleType, List<String> hostnames) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkNotNull(hostnames, "Hostnames list must not be null");

    if (hostnames.isEmpty()) {
      return Collections.emptyList();
    }

    // With a role type the query reads "WHERE a.roleType = :role_type AND a.host.name IN
    // (:hostnames)"; without one only the host name condition remains, so every role on those
    // hosts matches.
    String roleTypePredicate = "";
    String hostnamesPredicate;
    if (roleType != null) {
      roleTypePredicate = "WHERE a.roleType = :role_type ";
      hostnamesPredicate = "AND a.host.name IN (:hostnames) ";
    } else {
      hostnamesPredicate = "WHERE a.host.name IN (:hostnames) ";
    }
    TypedQuery<DbRole> rolesQuery = em.createQuery(
        "SELECT a " + "FROM " + DbRole.class.getName() + " a " + roleTypePredicate +
            hostnamesPredicate, DbRole.class
    );
    if (roleType != null) {
      // role_type is bound only when it appears in the query, otherwise setParameter would reject
      // an unknown name.
      rolesQuery.setParameter("role_type", roleType);
    }
    return DbUtil.executeQueryWithInClause(rolesQuery, "hostnames", hostnames);
  }

  @Override
  public List<DbRole> findRolesOnHostsById(String roleType, List<Long> ids) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkNotNull(ids, "Host ID list must not be null");

    if (ids.isEmpty()) {
      return Collections.emptyList();
    }
    String roleTypePredicate = "";
    String idPredicate;
    // Same shape as the host-name variant but matching host ids; a null role type drops the role
    // type filter.
    if (roleType != null) {
      roleTypePredicate = "WHERE a.roleType = :role_type ";
      idPredicate = "AND a.host.id IN (:ids) ";
    } else {
      idPredicate = "WHERE a.host.id IN (:ids) ";
    }
    TypedQuery<DbRole> rolesQuery = em.createQuery(
        "SELECT a " + "FROM " + DbRole.class.getName() + " a " + roleTypePredicate + idPredicate,
        DbRole.class
    );
    if (roleType != null) {
      rolesQuery.setParameter("role_type", roleType);
    }
    return DbUtil.executeQueryWithInClause(rolesQuery, "ids", ids);
  }

  @Override
  public void persistAudit(DbAudit audit) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkState(!entityTransaction.getRollbackOnly(),
        "Cannot add audits in rollback-only mode.");
    // An audit refused by the coalescer is dropped silently; the caller gets no sign either way.
    if (cmEventCoalescer.accept(audit)) {
      em.persist(audit);
    }
  }

  @Override
  public List<DbAudit> findAllAudits() {
    // Oldest first by creation instant, with no limit.
    TypedQuery<DbAudit> query = em.createQuery(
        "SELECT a FROM " + DbAudit.class.getName() + " a " + "ORDER BY a.createdInstant",
        DbAudit.class
    );
    return query.getResultList();
  }

  @Override
  public List<DbAudit> findAudit(String key, Object value) {
    // Key is used as object name directly for the query.
    DbUtil.checkSafeName(key);

    TypedQuery<DbAudit> query = em.createQuery(
        "SELECT a FROM " + DbAudit.class.getName() + " a "
            + "WHERE a." + key + " = :" + key,
        DbAudit.class
    );
    // The key, having passed checkSafeName, is both the attribute path and the parameter name: key
    // "service" yields "WHERE a.service = :service".
    query.setParameter(key, value);
    return query.getResultList();
  }

  /*
   * Retrieves only the ids of audits created before the given date, oldest first, limited to the
   * given number of records.
   */
  private List<Long> findAllAuditIDsByLimit(int noOfRecordsToTruncate, long olderThanDate) {

    // The cutoff is written into the query text as a number, so only the record limit is set
    // through the query API.
    TypedQuery<Long> query = em.createQuery(
      "SELECT a.id FROM " + DbAudit.class.getName() + " a  WHERE a.createdInstant < "
          + olderThanDate + "ORDER BY a.createdInstant",Long.class);

    // Caps the list at the oldest N ids before the cutoff; a negative count makes setMaxResults
    // throw.
    query.setMaxResults(noOfRecordsToTruncate);
    setQueryCacheable(query);
    return query.getResultList();

  }

  public int deleteAuditsByRecords(
    long noOfRecordsToTruncate, long olderThanDate) {

    try {

      // Zero records requested returns 0 without running any query.
      if(noOfRecordsToTruncate == 0) {
        return 0;
      }

      // The long count is narrowed to int, so a count above Integer.MAX_VALUE wraps.
      List <Long> listAuditIds =
          findAllAuditIDsByLimit((int)noOfRecordsToTruncate, olderThanDate);

      Query qx = em.createQuery(
        "DELETE FROM " + DbAudit.class.getName() + " aa WHERE aa.id IN (:id)");
      qx.setParameter("id", listAuditIds);

      // Deletes the collected ids in IN-clause batches and returns the affected-row count reported
      // by the helper.
      return DbUtil.executeQueryWithInClause(qx, "id", listAuditIds);

    } catch (Exception e) {
      LOG.error("Error removing Audit records due to",e);
      // Any failure, from the query or from a negative limit, is logged and reported as -1, so
      // callers must tell -1 apart from a count.
      return -1;
    }
  }

  @Override
  public List<DbCredential> findAllCredentials() {
    // Ordered by principal with no limit.
    TypedQuery<DbCredential> query = em.createQuery(
        "SELECT c FROM " + DbCredential.class.getName() + " c "
            + "ORDER BY c.principal",
        DbCredential.class
    );
    return query.getResultList();
  }

  @Override
  public List<DbConfigContainer> findAllConfigContainers() {
    return findAllEntities(DbConfigContainer.class);
  }

  @Override
  public void persistConfigContainer(DbConfigContainer configContainer) {
    // A null container is rejected before the transaction checks run.
    Preconditions.checkNotNull(configContainer);
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkState(!entityTransaction.getRollbackOnly(),
        "Cannot add config container in rollback-only mode.");
    em.persist(configContainer);
  }

  @Override
  public DbConfigContainer findConfigContainerByType(Enums.ConfigContainerType configType) {
    List<DbConfigContainer> configContainers = findAllConfigContainers();
    for (DbConfigContainer configContainer : configContainers) {
      // Linear scan of every container; the first whose type matches is returned, null when none
      // does.
      if (configContainer.getConfigTypeEnum() == configType) return configContainer;
    }
    return null;
  }

  @Override
  public void deleteConfigContainer(DbConfigContainer configContainer) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    em.remove(configContainer);
  }

  @Override
  public DbConfigContainerConfigProvider getHostsConfigProvider() {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    if (hostsConfigProvider == null) {
      // Built once through a new DAO and then reused by this instance for all later calls.
      hostsConfigProvider = new DbConfigContainerDAO2(em).getHostsConfigContainer();
    }
    return hostsConfigProvider;
  }

  @Override
  public DbConfigContainerConfigProvider getScmConfigProvider() {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    if (scmConfigProvider == null) {
      // Same lazy rule as the hosts provider: loaded on first call, never reloaded.
      scmConfigProvider = new DbConfigContainerDAO2(em).getScmConfigContainer();
    }
    return scmConfigProvider;
  }

  @Override
  public void flush() {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    // Pushes pending changes now rather than at commit, which matters when HA mode has set flush
    // to commit only.
    em.flush();
  }

  @Override
  public void detach(DbBase entity) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    em.detach(entity);
  }

  @Override
  public void clear() {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    // Detaches every managed entity, while servicesCache and usersCache keep referring to the now
    // detached objects.
    em.clear();
  }

  @Override
  public void deleteHost(DbHost host) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    // No cache here holds hosts, so nothing is invalidated.
    em.remove(host);
  }

  @Override
  public List<DbHost> searchHosts(String searchTerm) {
    // The name is lowercased before matching, but the address is compared as stored against the
    // lowercased pattern.
    TypedQuery<DbHost> dbQuery = em.createQuery(
        "SELECT h FROM " + DbHost.class.getName() + " h " +
            "WHERE LOWER(h.name) LIKE :query " +
            "OR h.address LIKE :query " +
            "ORDER BY h.name", DbHost.class);
    // makeLikeExpression wraps the term for a contains match, e.g. "Web%1" becomes "%web\%1%".
    dbQuery.setParameter("query", makeLikeExpression(searchTerm));
    dbQuery.setMaxResults(MAX_SEARCH_RESULTS);
    return dbQuery.getResultList();
  }

  @Override
  public List<DbHost> searchHostIDs(String searchTerm) {
    // Matches on a lowercased host id, ordered by host name, at most MAX_SEARCH_RESULTS rows.
    TypedQuery<DbHost> dbQuery = em.createQuery(
      "SELECT h FROM " + DbHost.class.getName() + " h " +
        "WHERE LOWER(h.hostId) LIKE :query " +
        "ORDER BY h.name", DbHost.class);
    dbQuery.setParameter("query", makeLikeExpression(searchTerm));
    dbQuery.setMaxResults(MAX_SEARCH_RESULTS);
    return dbQuery.getResultList();
  }

  @Override
  public List<DbCluster> searchClusters(String searchTerm) {
    TypedQuery<DbCluster> dbQuery = em.createQuery(
        "SELECT h FROM " + DbCluster.class.getName() + " h " +
            "WHERE LOWER(h.name) LIKE :query " +
            "ORDER BY h.name", DbCluster.class);
    dbQuery.setParameter("query", makeLikeExpression(searchTerm));
    dbQuery.setMaxResults(MAX_SEARCH_RESULTS);
    return dbQuery.getResultList();
  }

  @Override
  public List<String> searchRackIDs(String searchTerm) {
    // Distinct rack ids containing the term, sorted, capped at MAX_SEARCH_RESULTS.
    TypedQuery<String> dbQuery = em.createQuery(
      "SELECT DISTINCT h.rackId from " + DbHost.class.getName() + " h " +
        "WHERE LOWER(h.rackId) LIKE :query " +
        "ORDER BY h.rackId", String.class);
    dbQuery.setParameter("query", makeLikeExpression(searchTerm));
    dbQuery.setMaxResults(MAX_SEARCH_RESULTS);
    return dbQuery.getResultList();
  }

  @Override
  public List<DbUser> searchUsers(String searchTerm) {
    TypedQuery<DbUser> dbQuery = em.createQuery(
        "SELECT h FROM " + DbUser.class.getName() + " h " +
            "WHERE LOWER(h.name) LIKE :query " +
            "ORDER BY h.name", DbUser.class);
    dbQuery.setParameter("query", makeLikeExpression(searchTerm));
    dbQuery.setMaxResults(MAX_SEARCH_RESULTS);
    return dbQuery.getResultList();
  }

  /** Search for roles by name or role type. */
  @Override
  public List<DbRole> searchRoles(String searchTerm) {
    // A role matches on either its name or its role type; one pattern is bound to both.
    TypedQuery<DbRole> dbQuery = em.createQuery(
        "SELECT h FROM " + DbRole.class.getName() + " h " +
            "WHERE LOWER(h.name) LIKE :query " +
            "OR LOWER(h.roleType) LIKE :query " +
            "ORDER BY h.name", DbRole.class);
    dbQuery.setParameter("query", makeLikeExpression(searchTerm));
    dbQuery.setMaxResults(MAX_SEARCH_RESULTS);
    return dbQuery.getResultList();
  }

  @Override
  public List<DbService> searchServices(final String searchTerm) {
    // Matches the name, service type or display name; results are ordered by name.
    TypedQuery<DbService> dbQuery = em.createQuery(
        "SELECT h FROM " + DbService.class.getName() + " h " +
            "WHERE LOWER(h.name) LIKE :query " +
            "OR LOWER(h.serviceType) LIKE :query " +
            "OR LOWER(h.displayName) LIKE :query " +
            "ORDER BY h.name", DbService.class);
    dbQuery.setParameter("query", makeLikeExpression(searchTerm));
    dbQuery.setMaxResults(MAX_SEARCH_RESULTS);
    return dbQuery.getResultList();
  }

  @Override
  public List<DbHost> prefixSearchHosts(String searchTerm, int maxResults) {
    TypedQuery<DbHost> dbQuery = em.createQuery(
        "SELECT h FROM " + DbHost.class.getName() + " h " +
            "WHERE LOWER(h.name) LIKE :query " +
            "OR h.address LIKE :query " +
            "ORDER BY h.name", DbHost.class);
    // Prefix match on the lowercased term, e.g. "Node" becomes "node%"; the caller sets the row
    // cap.
    dbQuery.setParameter("query", makePrefixLikeExpression(searchTerm, false));
    dbQuery.setMaxResults(maxResults);
    return dbQuery.getResultList();
  }

  /** Search for roles by prefix of name. */
  @Override
  public List<DbRole> prefixSearchRoles(String searchTerm, int maxResults) {
    TypedQuery<DbRole> dbQuery = em.createQuery(
        "SELECT h FROM " + DbRole.class.getName() + " h " +
            "WHERE LOWER(h.name) LIKE :query " +
            "ORDER BY h.name", DbRole.class);
    dbQuery.setParameter("query", makePrefixLikeExpression(searchTerm, false));
    dbQuery.setMaxResults(maxResults);
    return dbQuery.getResultList();
  }

  @Override
  public List<DbService> prefixSearchServices(final String searchTerm, int maxResults) {
    TypedQuery<DbService> dbQuery = em.createQuery(
        "SELECT h FROM " + DbService.class.getName() + " h " +
            "WHERE LOWER(h.name) LIKE :query " +
            "OR LOWER(h.displayName) LIKE :query " +
            "ORDER BY h.displayName", DbService.class);
    dbQuery.setParameter("query", makePrefixLikeExpression(searchTerm, false));
    dbQuery.setMaxResults(maxResults);
    return dbQuery.getResultList();
  }

  @VisibleForTesting
  String makeLikeExpression(String searchTerm) {
    // Lowercases, escapes percent signs with a backslash and wraps in %, e.g. "Ab%c" gives
    // "%ab\%c%"; a null term throws NullPointerException.
    return "%" + searchTerm.toLowerCase().replace("%", "\\%") + "%";
  }

  @VisibleForTesting
  String makePrefixLikeExpression(String searchTerm, boolean caseSensitive) {
    if (!caseSensitive) {
      searchTerm = searchTerm.toLowerCase();
    }
    // Only a trailing % is added, so "Foo" gives "foo%" when case-insensitive and "Foo%" when
    // case-sensitive; percent signs in the term are escaped first.
    return searchTerm.replace("%", "\\%") + "%";
  }

  /**
   * Holder for the combined search; search fills each list separately, each capped at
   * MAX_SEARCH_RESULTS.
   */
  public static class SearchResults {
    public List<DbRole> roles;
    public List<DbHost> hosts;
    public List<DbService> services;
  }

  @Override
  public SearchResults search(String searchTerm) {
    SearchResults res = new SearchResults();
    // Three independent queries with the same term; no result depends on another.
    res.hosts = searchHosts(searchTerm);
    res.roles = searchRoles(searchTerm);
    res.services = searchServices(searchTerm);
    return res;
  }

  @Override
  public boolean isUsersEmpty() {
    // Shares usersCache with findAllUsers, so the load happens at most once until the cache is
    // reset.
    if (usersCache == null) {
      usersCache = findAllUsers();
    }
    return usersCache.isEmpty();
  }

  @Override
  public DbUser findUserByName(String username) {
    if (usersCache == null) {
      usersCache = findAllUsers();
    }
    for (DbUser user : usersCache) {
      // Linear scan with Objects.equal, so a null name matches a user whose name is null.
      if (Objects.equal(username, user.getName())) {
        return user;
      }
    }
    return null;
  }

  @Override
  public List<DbUser> findAllUsers() {
    if (usersCache == null) {
      usersCache = findAllEntities(DbUser.class);
    }
    return usersCache;
  }

  @Override
  public DbUser findUser(long userId) {
    // Reads straight from the manager, bypassing the user cache and the transaction check.
    return em.find(DbUser.class, userId);
  }

  @Override
  public void persistUser(DbUser user) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkState(!entityTransaction.getRollbackOnly(),
        "Cannot add users in rollback-only mode.");
    // The cache is dropped before persisting so the next read reloads and includes the new user.
    usersCache = null;
    em.persist(user);
  }

  @Override
  public void deleteUser(DbUser user) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    usersCache = null;
    // The auth roles own the AUTH_ROLES_USERS rows, so each role lets the user go first; the
    // deleted user keeps its own side.
    for (DbAuthRole aRole : user.getImmutableAuthRole()) {
      // Each auth role drops the user from its own user collection before the user is removed.
      aRole.getUsers().remove(user);
    }
    em.remove(user);
  }

  @Override
  public void deleteUserRole(DbUserRole userRole) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    em.remove(userRole);
  }

  @Override
  public List<DbUserRole> findUserRole(DbUser user) {
    TypedQuery<DbUserRole> q = em.createQuery(
        "SELECT s FROM " + DbUserRole.class.getName() + " s"
            + " WHERE s.userId = :userId",
        DbUserRole.class);
    // The userId attribute holds the user entity, so the DbUser itself is bound.
    q.setParameter("userId", user);
    return q.getResultList();
  }

  @Override
  public DbAuthRole findAuthRole(UserRole role) {
    TypedQuery<DbAuthRole> q = em.createQuery(
        "SELECT s FROM " + DbAuthRole.class.getName() + " s"
            + " WHERE s.name = :name and s.baseRoleId is null",
        DbAuthRole.class);
    q.setParameter("name", role.name());
    // Built-in roles are those with no base role; null when none exists, IllegalArgumentException
    // when several match.
    return Iterables.getOnlyElement(q.getResultList(), null);
  }

  @Override
  public List<DbAuthRole> findAllAuthRoles() {
    return findAllEntities(DbAuthRole.class);
  }

  @Override
  public DbAuthRole findAuthRole(String uuid) {
    TypedQuery<DbAuthRole> q = em.createQuery(
        "SELECT s FROM " + DbAuthRole.class.getName() + " s"
            + " WHERE s.uuid = :uuid",
        DbAuthRole.class);
    q.setParameter("uuid", uuid);
    // Null when no role has this uuid, IllegalArgumentException when more than one does.
    return Iterables.getOnlyElement(q.getResultList(), null);
  }

  @Override
  public DbAuthRole findAuthRoleByName(String name) {
    TypedQuery<DbAuthRole> q = em.createQuery(
        "SELECT s FROM " + DbAuthRole.class.getName() + " s"
            + " WHERE s.name = :name",
        DbAuthRole.class);
    q.setParameter("name", name);
    // Matches custom and built-in roles alike by name, unlike the UserRole lookup.
    return Iterables.getOnlyElement(q.getResultList(), null);
  }

  @Override
  public DbExternalMapping findExternalMappingByUuid(String uuid) {
    TypedQuery<DbExternalMapping> q = em.createQuery(
        "SELECT s FROM " + DbExternalMapping.class.getName() + " s"
            + " WHERE s.uuid = :uuid",
        DbExternalMapping.class);
    q.setParameter("uuid", uuid);
    return Iterables.getOnlyElement(q.getResultList(), null);
  }

  @Override
  public DbExternalMapping findExternalMappingByName(String name, ExternalMappingType type) {
    TypedQuery<DbExternalMapping> q = em.createQuery(
        "SELECT s FROM " + DbExternalMapping.class.getName() + " s"
            + " WHERE s.code = :name AND s.externalMappingType = :type",
        DbExternalMapping.class);
    q.setParameter("name", name);
    q.setParameter("type", type);
    // Name and mapping type must both match; several matches throw IllegalArgumentException.
    return Iterables.getOnlyElement(q.getResultList(), null);
  }

  @Override
  public List<DbExternalMapping> findAllExternalMappings(){
    return findAllEntities(DbExternalMapping.class);
  }

  @Override
  public void persistAuthRole(DbAuthRole aRole) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkState(!entityTransaction.getRollbackOnly(),
        "Cannot add auth roles in rollback-only mode.");
    em.persist(aRole);
  }

  @Override
  public void deleteAuthRole(DbAuthRole aRole) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    em.remove(aRole);
  }

  @Override
  public void persistExternalMapping(DbExternalMapping ext) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkState(!entityTransaction.getRollbackOnly(),
        "Cannot add external user mappings in rollback-only mode.");
    em.persist(ext);
  }

  @Override
  public void deleteExternalMapping(DbExternalMapping ext) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    em.remove(ext);
  }
  /**
   * Create the built-in auth roles that do not exist yet.
   */
  @Override
  public void createBuiltInAuthRoles() {
    for (UserRole r : UserRole.values()) {
      // Looks up each built-in role first, so calling this again creates only the ones still
      // missing.
      DbAuthRole existingRole = findAuthRole(r);

      if (existingRole == null) {
        DbAuthRole role = new DbAuthRole(r);
        // persistAuthRole refuses a rollback-only transaction, so this must run in a writable one.
        persistAuthRole(role);
      }

    }
  }

  /**
   * Links every user to the auth roles matching its user roles. External users without any user
   * role are added to the RO user auth role.
   */
  @Override
  public void upgradeUsersInDatabase() {
    for (DbUser u : findAllUsers()) {
      // Iterate through all users and add authRole reference
      for (DbUserRole r : u.getUserRoles()) {
        // Requires every built-in auth role to exist already, as createBuiltInAuthRoles ensures; a
        // missing one makes aRole null.
        DbAuthRole aRole = findAuthRole(r.getUserRole());
        aRole.addUser(u);
      }
      // add external guest users to RO user auth role
      if (u.isExternalUser() && u.getUserRoles().isEmpty()) {
        // Only external users with no user roles at all land in the read-only role.
        DbAuthRole guest = findAuthRole(UserRole.ROLE_USER);
        guest.addUser(u);
      }
    }
  }


  /**
   * Downgrade Full Administrator, Cluster Administrator, and Custom roles all to Full Administrator
   * or RO user, and delete all custom auth roles.
   */
  @Override
  public void downgradeUsers() {
    // Both built-in roles are looked up once and reused for every user.
    DbAuthRole adminRole = findAuthRole(UserRole.ROLE_ADMIN);
    DbAuthRole roRole = findAuthRole(UserRole.ROLE_USER);

    // Internal users are not downgraded, to preserve their default configuration
    for (DbUser u : findAllUsers()) {
      // Internal users keep their roles untouched.
      if (u.isInternal()) {
        continue;
      }

      for (DbAuthRole a : u.getImmutableAuthRole()) {
        // Cluster administrators are moved into the full administrator role and out of their old
        // one.
        if (a.getEffectiveUserRoleName().equals(UserRole.ROLE_CLUSTER_ADMIN.name())) {
          adminRole.addUser(u);
          LOG.info(String.format("Promoting user %s to Full Administrator", u.getName()));
          a.removeUser(u);
        } else if (a.getEffectiveUserRoleName().equals(UserRole.ROLE_ADMIN.name())) {
          continue;
        } else if (a.getEffectiveUserRoleName().equals(UserRole.ROLE_USER.name())) {
          // For the read-only role itself this removes the user and adds it back, so membership
          // ends unchanged.
          a.removeUser(u);
          roRole.addUser(u);
          LOG.info(String.format("Demoting user %s to RO User", u.getName()));
        } else {
          (a).removeUser(u);
          roRole.addUser(u);
          //All custom and read-only roles are collapsed to RO_USER
        }
      }

      // A user who ends with both administrator and read-only membership keeps only administrator.
      if (u.hasRole(UserRole.ROLE_ADMIN) && u.hasRole(UserRole.ROLE_USER)) {
        roRole.removeUser(u);
      }
    }


    // Delete all custom auth roles
    for (DbAuthRole r : findAllAuthRoles()) {
      // Only custom roles are deleted; built-in ones stay.
      if (r.isCustom()) {
        LOG.info(String.format("Deleting custom auth role with base role %s.",
            r.getEffectiveUserRoleName()));
        r.removeExternalMappings((r.getExternalMappings()));
        // Mappings and users are detached first so the role is removed with no links left pointing
        // at it.
        r.removeUsers(r.getImmutableUsers());
        deleteAuthRole(r);
      }
    }
  }

  /**
   * Imports LDAP group mappings for the given roles.
   * @param groups the LDAP group names per role
   */
  @Override
  public void upgradeLdapGroups(Map<UserRole, List<String>> groups) {
    // now sync LDAP groups
    for (Map.Entry<UserRole, List<String>> entry : groups.entrySet()) {
      DbAuthRole aRole = findAuthRole(entry.getKey());
      for (String name : entry.getValue()) {
        // The lookup uses the name as given while a new mapping stores name.trim(), so " ops" is
        // looked up untrimmed and saved as "ops".
        DbExternalMapping extInDb = findExternalMappingByName(name, ExternalMappingType.LDAP);
        if (extInDb == null) {
          DbExternalMapping dbExt = new DbExternalMapping(name.trim(), ExternalMappingType.LDAP);
          persistExternalMapping(dbExt);
          aRole.addExternalMapping(dbExt);
        } else {
          // An existing mapping is linked to the role instead of creating a second one.
          aRole.addExternalMapping(extInDb);
        }
      }
    }
  }

  /**
   * Creates an external program mapping for every role.
   */
  @Override
  public void upgradeExternalProgram() {
    // create extMapping containing the currently used exit code
    for (UserRole r : UserRole.values()) {
      DbAuthRole aRole = findAuthRole(r);
      // The role's script code is stored as its decimal string, e.g. a code of 7 becomes "7".
      DbExternalMapping eScript = new DbExternalMapping(Integer.toString(r.externalScriptCode()),
          ExternalMappingType.EXTERNAL_PROGRAM);
      // Persisted before linking, in the open writable transaction.
      persistExternalMapping(eScript);
      aRole.addExternalMapping(eScript);
    }

  }

  /**
   * Creates SAML attribute and SAML script mappings for every role.
   */
  @Override
  public void upgradeSAML() {
    // create extMapping containing the currently used SAML groups and exit codes
    for (UserRole r : UserRole.values()) {
      DbAuthRole aRole = findAuthRole(r);
      // Each role gets one SAML attribute mapping from its group and one SAML script mapping from
      // its code.
      DbExternalMapping samlAttr = new DbExternalMapping(r.group(), ExternalMappingType.SAML_ATTRIBUTE);
      persistExternalMapping(samlAttr);
      aRole.addExternalMapping(samlAttr);

      DbExternalMapping samlScript = new DbExternalMapping(Integer.toString(r.code()),
          ExternalMappingType.SAML_SCRIPT);
      persistExternalMapping(samlScript);
      aRole.addExternalMapping(samlScript);
    }
  }

  @Override
  public void persistCluster(DbCluster cluster) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkState(!entityTransaction.getRollbackOnly(),
        "Cannot add clusters in rollback-only mode.");
    // Clusters are not cached here, so nothing is invalidated.
    em.persist(cluster);
  }

  @Override
  public void deleteCluster(DbCluster cluster) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    em.remove(cluster);
  }

  @Override
  public List<DbCluster> findAllClusters() {
    // Loads every cluster and keeps only the non-proxy ones.
    return findAllEntities(DbCluster.class)
              .stream()
              .filter(c -> !c.isProxy())
              .collect(Collectors.toList());
  }

  @Override
  public List<DbCluster> findAllProxyClusters() {
    // The complement of findAllClusters: only proxy clusters.
    return findAllEntities(DbCluster.class)
              .stream()
              .filter(c -> c.isProxy())
              .collect(Collectors.toList());
  }

  @Override
  public DbCluster findCluster(long id) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    return em.find(DbCluster.class, id);
  }

  @Override
  public DbCluster findClusterByName(String name) {
    // Scans non-proxy clusters only, so a proxy cluster's name never matches.
    for (DbCluster c : findAllClusters()) {
      if (Objects.equal(name, c.getName())) {
        return c;
      }
    }
    return null;
  }

  @Override
  public DbCluster findClusterByDisplayName(String displayName) {
    TypedQuery<DbCluster> q = em.createQuery(
        "SELECT c FROM " + DbCluster.class.getName() + " c "
            + " WHERE c.displayName = :displayName",
        DbCluster.class);

    q.setParameter("displayName", displayName);
    // Null when no cluster has the display name, IllegalArgumentException when several do.
    return Iterables.getOnlyElement(q.getResultList(), null);
  }

  @Override
  public List<DbService> findServicesInCluster(DbCluster cluster) {
    // Filters the cached service list in memory; a null cluster returns services without a
    // cluster.
    List<DbService> services = findAllServices();
    List<DbService> ret = Lists.newArrayList();
    for (DbService service : services) {
      if (Objects.equal(service.getCluster(), cluster)) {
        ret.add(service);
      }
    }
    return ret;
  }

  @Override
  public List<DbService> findServicesInClusterByType(
      DbCluster cluster, String serviceType) {
    // A database query, not the service cache, so services persisted but not yet flushed may be
    // missing depending on flush mode.
    TypedQuery<DbService> q = em.createQuery("SELECT s FROM " + DbService.class.getName()
        + " s "
        + " WHERE s.cluster = :cluster and s.serviceType = :serviceType", DbService.class);

    q.setParameter("cluster", cluster);
    q.setParameter("serviceType", serviceType);
    return q.getResultList();
  }

  public List<DbService> findServicesInDataContextByType(DbDataContext dbDataContext,
      String serviceType) {
    Preconditions.checkNotNull(dbDataContext);
    // Filters the data context's base services in memory by exact service type.
    return dbDataContext.getBaseServices()
        .stream()
        .filter(b -> b.getServiceType().equals(serviceType))
        .collect(Collectors.toList());
  }

  /** Search for roles by exact match of type */
  @Override
  public List<DbRole> findRolesInClusterByType(DbCluster cluster, String roleType) {
    // Null and empty role types are rejected up front.
    Preconditions.checkNotNull(roleType);
    Preconditions.checkArgument(!roleType.isEmpty());

    List<DbRole> ret = Lists.newArrayList();
    for (DbService s : findAllServices()) {
      if (Objects.equal(cluster, s.getCluster())) {
        // Gathers roles through each cached service's collection; a null cluster selects services
        // without a cluster.
        ret.addAll(s.getRolesWithType(roleType));
      }
    }
    return ret;
  }

  @Override
  public List<DbRole> findRolesInCluster(DbCluster cluster) {
    // Null clusters are rejected here, unlike the type-filtered variant.
    Preconditions.checkNotNull(cluster);
    List<DbRole> ret = Lists.newArrayList();
    for (DbService s : findAllServices()) {
      if (Objects.equal(cluster, s.getCluster())) {
        ret.addAll(s.getRoles());
      }
    }
    return ret;
  }

  @Override
  public DbRoleConfigGroup findRoleConfigGroupByName(String roleConfigGroupName) {
    checkTransactionState(true);
    TypedQuery<DbRoleConfigGroup> r = em.createQuery(
        "SELECT rcg FROM " + DbRoleConfigGroup.class.getName() + " rcg "
            + " WHERE rcg.name = :name",
        DbRoleConfigGroup.class);
    r.setParameter("name", roleConfigGroupName);
    // Null when no group has the name, IllegalArgumentException when several do.
    return Iterables.getOnlyElement(r.getResultList(), null);
  }

  @Override
  public List<DbHost> findHostsInCluster(DbCluster cluster) {
    Preconditions.checkNotNull(cluster);
    // A new list, so changes to it do not alter the cluster's host set.
    return Lists.newArrayList(cluster.getHosts());
  }

  @Override
  public Collection<DbHost> findEligibleHostsForCluster(DbCluster cluster) {
    if (cluster == null) {
      // With no cluster every non-proxy host is eligible.
      return findAllHosts();
    }
    // Guava's union is an unmodifiable view backed by the cluster's host set, so later changes to
    // that set show through.
    return Sets.union(cluster.getHosts(),
        Sets.<DbHost>newHashSet(findEligibleHostsForNewCluster()));
  }

  @Override
  public List<DbHost> findEligibleHostsForNewCluster() {
    // This is a new cluster, so any host that isn't in a cluster
    // is fair game.
    TypedQuery<DbHost> q = em.createQuery(
        "SELECT h FROM " + DbHost.class.getName() + " h " +
            " WHERE h.cluster IS null", DbHost.class);
    // Only hosts with no cluster; hosts of proxy clusters have one and are left out.
    return q.getResultList();
  }

  @Override
  public List<DbProcess> findProcessesPossiblyUsingParcel(DbCluster cluster, DbRelease release) {
    Preconditions.checkNotNull(release);
    // Wraps the single release in a set and reuses the multi-release query.
    return findProcessesPossiblyUsingParcels(cluster, Sets.<DbRelease>newHashSet(release));
  }

  @Override
  public List<DbProcess> findProcessesPossiblyUsingParcels(
      DbCluster cluster, Collection<DbRelease> releases) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");

    StringBuilder hql = new StringBuilder().append("SELECT p FROM ")
        .append(DbProcess.class.getName()).append(" p ")
        .append("WHERE ");

    // Matches processes having any of the given releases among their parcels.
    if (releases != null && !releases.isEmpty()) {
      // For releases with ids 5 and 9 this builds "( :release5 member of p.parcels OR :release9
      // member of p.parcels ) AND"; parameter names come from the ids.
      hql.append(" ( ");
      for (Iterator<DbRelease> it = releases.iterator(); it.hasNext();) {
        DbRelease dbr = it.next();
        hql.append(":release").append(dbr.getId())
           .append(" member of p.parcels");
        if (it.hasNext()) {
          hql.append(" OR ");
        }
      }
      hql.append(" ) AND ");
    }
    // Only running processes whose role belongs to a service in some cluster are returned.
    hql.append("  p.running = :running")
       .append("  AND p.role is not null")
       .append("  AND p.role.service.cluster is not null");

    if (cluster != null) {
      // The cluster filter is on the process host's cluster, not the role's service cluster.
      hql.append("  AND p.host.cluster = :cluster");
    }

    TypedQuery<DbProcess> q = em.createQuery(hql.toString(), DbProcess.class);

    if (cluster != null) {
      q.setParameter("cluster", cluster);
    }
    if (releases != null && !releases.isEmpty()) {
      for (DbRelease dbr : releases) {
        // Binds each release under the same id-derived name used in the query text.
        q.setParameter("release" + dbr.getId(), dbr);
      }
    }
    // Bound last; a null or empty release collection leaves just the running, role and cluster
    // conditions.
    q.setParameter("running", true);


    return q.getResultList();
  }

  @Override
  public List<DbCluster> findClustersUsingRelease(DbRelease release) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkNotNull(release);

    TypedQuery<DbCluster> q = em.createQuery(
        "SELECT c FROM " + DbCluster.class.getName() + " c " +
                "WHERE :release member of c.managedReleases " +
                " OR :release member of c.activatedReleases",
        DbCluster.class);

    // A cluster matches when the release is in either its managed or its activated releases.
    q.setParameter("release", release);

    return q.getResultList();
  }

  @Override
  public void persistCommand(DbCommand command) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkState(!entityTransaction.getRollbackOnly(),
        "Cannot add commands in rollback-only mode.");
    // Refused in a rollback-only transaction by the check above.
    em.persist(command);
  }

  @Override
  public List<DbCommand> findAllCommands() {
    return findAllEntities(DbCommand.class);
  }

  @Override
  public List<DbCommand> findCommandsInIdRange(long gt, int maxSize) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    // Keyset paging by id: gt=100 and maxSize=50 returns up to 50 commands with ids above 100 in
    // ascending order, and the next page passes the last id seen.
    return em.createQuery(
            "SELECT s FROM " + DbCommand.class.getName() + " s "
                + "WHERE s.id > :gt ORDER BY s.id", DbCommand.class)
        .setParameter("gt", gt)
        .setMaxResults(maxSize)
        .getResultList();
  }

  /**
   * Find commands with their host, service and role fetched in the same query.
   *
   * @param cmdIds the command ids
   * @return the commands
   */
  @Override
  public List<DbCommand> findCommandsWithParents(List<Long> cmdIds) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkNotNull(cmdIds, "Command IDs list must not be null");

    if (cmdIds.isEmpty()) {
      return Collections.emptyList();
    }

    // Left fetch joins load host, service and role in the same query while keeping commands that
    // lack any of them.
    TypedQuery<DbCommand> q = em.createQuery(
            "SELECT c FROM " + DbCommand.class.getName() + " c " +
                    " LEFT JOIN FETCH c.host " +
                    " LEFT JOIN FETCH c.service " +
                    " LEFT JOIN FETCH c.role " +
                    " WHERE c.id IN :ids",
            DbCommand.class);

    // The id list is bound directly, without the IN-clause batching used elsewhere.
    q.setParameter("ids", cmdIds);

    return q.getResultList();
  }

  @Override
  public DbClientConfig findClientConfig(long id) {
    // No transaction check; returns null for an unknown id.
    return em.find(DbClientConfig.class, id);
  }

  @Override
  public List<DbClientConfig> findClientConfigs(List<Long> ids) {
    checkTransactionState(true);

    // A null list fails here with NullPointerException; an empty one returns an immutable empty
    // list.
    if (ids.isEmpty()) {
      return Collections.emptyList();
    }

    TypedQuery<DbClientConfig> clientConfigsQuery = em.createQuery(
        "SELECT cc FROM " + DbClientConfig.class.getName() + " cc "
            + "WHERE cc.id IN (:ids) ",
        DbClientConfig.class
    );

    return DbUtil.executeQueryWithInClause(clientConfigsQuery, "ids", ids);

  }

  @Override
  @VisibleForTesting
  public void persistRole(DbRole role) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkState(!entityTransaction.getRollbackOnly(),
        "Cannot add roles in rollback-only mode.");
    // Writes need a writable transaction, as the check above enforces.
    em.persist(role);
  }

  @Override
  @VisibleForTesting
  public void persistRoleConfigGroup(DbRoleConfigGroup group) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkState(!entityTransaction.getRollbackOnly(),
        "Cannot add role config groups in rollback-only mode.");
    em.persist(group);
  }

  @Override
  public void persistEntity(DbBase entity) {
    Preconditions.checkNotNull(entity);
    // Generic persist for any model entity; refuses null entities and rollback-only transactions.
    checkTransactionState(false);
    em.persist(entity);
  }

  @Override
  public void deleteEntity(DbBase entity) {
    Preconditions.checkNotNull(entity);
    checkTransactionState(false);
    // Generic remove with the same null and rollback-only checks.
    em.remove(entity);
  }

  @Override
  public List<DbRole> findRolesByType(String serviceType, String roleType) {
    List<DbRole> ret = Lists.newArrayList();
    for (DbService s : findServicesByType(serviceType)) {
      // Collects roles from every service of the type through each service's role collection.
      ret.addAll(s.getRolesWithType(roleType));
    }
    return ret;
  }

  @Override
  public List<DbRole> findRolesByStatus(Collection<RoleState> states) {
    Preconditions.checkNotNull(states);
    List<String> statusNames = Lists.newArrayList();
    for (RoleState state : states) {
      // Statuses are stored by enum name, so names rather than enum values are bound.
      statusNames.add(state.name());
    }
    final TypedQuery<DbRole> rolesQuery = em.createQuery(
        "SELECT r FROM " + DbRole.class.getName() + " r" +
            " WHERE r.configuredStatus in :statuses",
        DbRole.class);
    rolesQuery.setParameter("statuses", statusNames);
    return rolesQuery.getResultList();
  }

  @Override
  public DbUserSetting findUserSettingByKey(DbUser user, String key) {
    Preconditions.checkNotNull(user);

    TypedQuery<DbUserSetting> settingsQuery = em.createQuery(
        "SELECT us FROM " + DbUserSetting.class.getName() + " us " +
            "WHERE us.user = :user " +
            " AND us.attr = :key", DbUserSetting.class);
    settingsQuery.setParameter("user", user);
    settingsQuery.setParameter("key", key);

    // Null when the user has no setting for the key, IllegalArgumentException when several match.
    return Iterables.getOnlyElement(settingsQuery.getResultList(), null);
  }

  @Override
  public DbGlobalSetting findGlobalSettingByKey(String key) {
    TypedQuery<DbGlobalSetting> settingsQuery = em.createQuery(
        "SELECT gs FROM " + DbGlobalSetting.class.getName() + " gs " + "WHERE gs.attr = :key",
        DbGlobalSetting.class);
    settingsQuery.setParameter("key", key);
    // Null when no global setting has the key.
    return Iterables.getOnlyElement(settingsQuery.getResultList(), null);
  }

  @Override
  public List<DbGlobalSetting> findAllGlobalSettings() {
    TypedQuery<DbGlobalSetting> settingsQuery = em.createQuery(
        "SELECT gs FROM " + DbGlobalSetting.class.getName() + " gs ", DbGlobalSetting.class);
    return settingsQuery.getResultList();
  }

  @Override
  public List<DbUserSetting> findUserSettingsByPrefix(DbUser user, String prefix) {
    Preconditions.checkNotNull(user);

    TypedQuery<DbUserSetting> settingsQuery = em.createQuery(
        "SELECT us FROM " + DbUserSetting.class.getName() + " us " +
            "WHERE us.user = :user " +
            " AND us.attr LIKE :prefix", DbUserSetting.class);
    settingsQuery.setParameter("user", user);
    // The prefix match is case-sensitive, with percent signs escaped, e.g. "ui.%x" becomes
    // "ui.\%x%".
    settingsQuery.setParameter("prefix", makePrefixLikeExpression(prefix, true));

    return settingsQuery.getResultList();
  }

  @Override
  public List<DbGlobalSetting> findGlobalSettingsByPrefix(String prefix) {
    TypedQuery<DbGlobalSetting> settingsQuery = em.createQuery(
        "SELECT gs FROM " + DbGlobalSetting.class.getName() + " gs " +
            "WHERE gs.attr LIKE :prefix",
        DbGlobalSetting.class);
    // Same case-sensitive prefix rule as the user settings lookup.
    settingsQuery.setParameter("prefix", makePrefixLikeExpression(prefix, true));

    return settingsQuery.getResultList();
  }

  @Override
  public void persistRelease(DbRelease release) {
    persistEntity(release);
  }

  @Override
  public void deleteRelease(DbRelease release) {
    deleteEntity(release);
  }

  @Override
  public List<DbRelease> findAllReleases() {
    return findAllEntities(DbRelease.class);
  }

  @Override
  public DbRelease findReleaseByProductVersion(String product, String version) {
    Preconditions.checkNotNull(product);
    Preconditions.checkNotNull(version);

    TypedQuery<DbRelease> q = em.createQuery(
        "SELECT r FROM " + DbRelease.class.getName() + " r " +
            "WHERE r.product = :product AND r.version = :version", DbRelease.class);
    q.setParameter("product", product);
    q.setParameter("version", version);

    // getFirst, unlike getOnlyElement, tolerates several matches and returns the first row.
    return Iterables.getFirst(q.getResultList(), null);
  }

  @Override
  public void persistParcel(DbParcel parcel) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkState(!entityTransaction.getRollbackOnly(),
        "Cannot add parcels in rollback-only mode.");
    em.persist(parcel);
  }

  @Override
  public List<DbParcel> findAllParcels() {
    return findAllEntities(DbParcel.class);
  }

  @Override
  public List<DbParcel> findParcelsByRelease(DbRelease release) {
    Preconditions.checkNotNull(release);

    TypedQuery<DbParcel> parcelQuery = em.createQuery(
        "SELECT p FROM " + DbParcel.class.getName() + " p " +
            "WHERE p.release = :release", DbParcel.class);
    // The release entity itself is bound.
    parcelQuery.setParameter("release", release);
    return parcelQuery.getResultList();
  }

  @Override
  public DbParcel findParcelByReleaseAndDistro(DbRelease release, String distro) {
    Preconditions.checkNotNull(release);
    Preconditions.checkNotNull(distro);

    try {
      TypedQuery<DbParcel> q = em.createQuery("SELECT p FROM " + DbParcel.class.getName() + " p "
          + "WHERE p.release = :release and p.os = :distro", DbParcel.class);
      q.setParameter("release", release);
      q.setParameter("distro", distro);
      // The release/distro pair may not be unique; duplicates are treated as not found.
      return q.getSingleResult();
    } catch (NonUniqueResultException ignore) {
      return null;
    }
  }

  @Override
  public DbParcel findParcelByFileName(String filename) {
    Preconditions.checkNotNull(filename);

    TypedQuery<DbParcel> parcelQuery = em.createQuery(
        "SELECT p FROM " + DbParcel.class.getName() + " p " +
            "WHERE p.filename = :filename", DbParcel.class);
    parcelQuery.setParameter("filename", filename);
    List<DbParcel> results = parcelQuery.getResultList();
    // Null when no parcel has the file name, IllegalArgumentException when several do.
    return Iterables.getOnlyElement(results, null);
  }

  @Override
  public List<DbParcel> findParcelsByProductVersionDistro(
      String product, String version, Collection<String> distros) {
    Preconditions.checkNotNull(product);
    Preconditions.checkNotNull(version);
    Preconditions.checkNotNull(distros);
    // Empty distro collections are rejected, so the IN clause always has at least one value.
    Preconditions.checkArgument(!distros.isEmpty());

    TypedQuery<DbParcel> parcelQuery = em.createQuery(
        "SELECT p FROM " + DbParcel.class.getName() + " p " +
            "WHERE p.product = :product " +
            "AND p.version = :version " +
            "AND p.os in (:distros)", DbParcel.class);
    parcelQuery.setParameter("product", product);
    parcelQuery.setParameter("version", version);
    parcelQuery.setParameter("distros", distros);

    return parcelQuery.getResultList();
  }

  @Override
  public List<DbParcel> findParcelsByProductVersion(String product, String version) {
    Preconditions.checkNotNull(product);
    Preconditions.checkNotNull(version);

    TypedQuery<DbParcel> parcelQuery = em.createQuery(
        "SELECT p FROM " + DbParcel.class.getName() + " p " +
            "WHERE p.product = :product " +
            "AND p.version = :version", DbParcel.class);
    parcelQuery.setParameter("product", product);
    parcelQuery.setParameter("version", version);

    return parcelQuery.getResultList();
  }

  @Override
  public List<DbParcel> findParcelsByDistros(Collection<String> distros) {
    Preconditions.checkNotNull(distros);
    // Same non-empty rule as the product and version variant.
    Preconditions.checkArgument(!distros.isEmpty());

    TypedQuery<DbParcel> parcelQuery = em.createQuery(
        "SELECT p FROM " + DbParcel.class.getName() + " p " +
            "WHERE p.os in (:distros)", DbParcel.class);
    parcelQuery.setParameter("distros", distros);

    return parcelQuery.getResultList();
  }

  @Override
  public List<DbParcel> findParcelsByStatus(ParcelStatus status) {
    Preconditions.checkNotNull(status);

    TypedQuery<DbParcel> parcelQuery = em.createQuery(
        "SELECT p FROM " + DbParcel.class.getName() + " p " +
            "WHERE p.status = :status", DbParcel.class);
    parcelQuery.setParameter("status", status);

    return parcelQuery.getResultList();
  }

  @Override
  public void deleteParcel(DbParcel parcel) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    Preconditions.checkState(!entityTransaction.getRollbackOnly(),
        "Cannot delete parcels in rollback-only mode.");
    // The transaction checks run before the null check on the parcel.
    Preconditions.checkNotNull(parcel);
    em.remove(parcel);
  }

  @Override
  public List<DbCmPeer> findAllCmPeers() {
    return findAllEntities(DbCmPeer.class);
  }

  @Override
  public DbCmPeer findCmPeerByNameAndType(String name, CmPeerType type) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(type);

    ImmutableMap<String, Object> propertyMatches =
        ImmutableMap.<String, Object>of("name", name, "type", type);
    // Offset 0 and limit 0 mean no paging; several matches make getOnlyElement throw
    // IllegalArgumentException.
    List<DbCmPeer> results = findEntities(DbCmPeer.class, propertyMatches,
        "name ASC, type ASC",
        0, 0);
    return Iterables.getOnlyElement(results, null);
  }

  @Override
  public List<DbCmPeer> findCmPeersByType(CmPeerType type) {
    Preconditions.checkNotNull(type);

    // Equality on type with no ordering.
    return findEntities(DbCmPeer.class, "type", type);
  }

  @Override
  public void persistCmPeer(DbCmPeer peer) {
    persistEntity(peer);
  }

  @Override
  public void deleteCmPeer(DbCmPeer peer) {
    deleteEntity(peer);
  }

  @Override
  public List<DbCommandSchedule> findAllCommandSchedules() {
    return findAllEntities(DbCommandSchedule.class);
  }

  @Override
  public <T> T findEntityById(Class<T> entityType, long id) {
    // Generic id lookup; accepts read-only transactions and returns null for an unknown id.
    checkTransactionState(true);
    return em.find(entityType, id);
  }

  @Override
  public DbCommandSchedule findCommandSchedule(long id) {
    return findEntityById(DbCommandSchedule.class, id);
  }

  @Override
  public List<DbCommandSchedule> findCommandSchedulesByCluster(DbCluster cluster) {
    // Through the single-property findEntities, so a null cluster throws NullPointerException when
    // the map is built.
    return findEntities(DbCommandSchedule.class, "cluster", cluster);
  }

  @Override
  public List<DbCommandSchedule> findCommandSchedulesByService(DbService service) {
    return findEntities(DbCommandSchedule.class, "service", service);
  }

  @Override
  public List<DbCommandSchedule> findCommandSchedulesByRole(DbRole role) {
    return findEntities(DbCommandSchedule.class, "role", role);
  }

  @Override
  public List<DbCommandSchedule> findCommandSchedulesByHost(DbHost host) {
    return findEntities(DbCommandSchedule.class, "host", host);
  }

  @Override
  public List<DbCommandSchedule> findCommandSchedulesByName(String commandName) {
    return findEntities(DbCommandSchedule.class, "commandName", commandName);
  }

  @Override
  public void persistCommandSchedule(DbCommandSchedule schedule) {
    persistEntity(schedule);
  }

  @Override
  public void deleteCommandSchedule(DbCommandSchedule schedule) {
    deleteEntity(schedule);
  }

  /**
   * Finds a single entity of a given class based on a match on a given attribute.
   *
   * @param klass The type of the entity to search for.
   * @param property The name of the attribute to be matched against.
   * @param match The value to be matched by the search
   * @param <T> Generic type
   * @return The matching entity if it exists, null otherwise.
   */
  private <T> T findEntity(Class<T> klass, String property, Object match) {
    // Null when nothing matches, IllegalArgumentException when several do.
    return Iterables.getOnlyElement(findEntities(klass, property, match), null);
  }

  /**
   * Returns a list of all entities of a given class and matching against an attribute.
   *
   * @param klass The type of the entities to search for.
   * @param property The name of the attribute to be matched against.
   * @param match The value to be matched by the search
   * @param <T> Generic type
   * @return A list of all entities of the given type matching all attributes given as parameters.
   */
  private <T> List<T> findEntities(Class<T> klass, String property, Object match) {
    // Offset and limit of 0 mean no window, and a null order means no ORDER BY.
    return findEntities(klass, property, match, null, 0, 0);
  }

  /**
   * Returns a sorted list of all entities of a given class, matching against a single attribute
   * and limited to a given window defined by an offset and a limit.
   *
   * @param klass The type of the entities to search for.
   * @param property The name of the attribute to be matched against.
   * @param match The value to be matched by the search
   * @param orderBy The attribute to sort the result by.
   * @param offset The offset of the first entity to retrieve. Ignored if 0.
   * @param limit The maximum number of entities to return. Ignored if 0.
   * @param <T>   Generic type
   * @return A list of all entities of the given type matching all attributes given as parameters.
   */
  private <T> List<T> findEntities(Class<T> klass, String property, Object match,
      String orderBy, int offset, int limit) {
    // ImmutableMap.of rejects null keys and values, so a null match throws NullPointerException
    // rather than querying for null.
    ImmutableMap<String, Object> propertyMatches = ImmutableMap.of(property, match);
    return findEntities(klass, propertyMatches, orderBy, offset, limit);
  }

  /**
   * Returns a list of all entities of a given class and matching against a map of attributes and
   * their values, using a JPQL query.
   *
   * @param klass The type of the entities to search for.
   * @param propertyMatches A map associating possible attribute names with values to be matched.
   * @param <T> Generic type
   * @return A list of all entities of the given type matching all attributes given as parameters.
   */
  private <T> List<T> findEntities(Class<T> klass,
      Map<String, Object> propertyMatches, String orderBy, int offset, int limit) {
    Preconditions.checkNotNull(klass);
    Preconditions.checkNotNull(propertyMatches);

    // Read-only transactions are allowed since this only reads.
    checkTransactionState(true);
    StringBuilder queryString = new StringBuilder()
        .append("SELECT e FROM ").append(klass.getName()).append(" e");
    boolean needAnd = false;
    // Map keys are appended verbatim as both attribute and parameter names; an empty map yields no
    // WHERE clause and so every row.
    for (String property : propertyMatches.keySet()) {
      if (needAnd) {
        queryString.append(" AND ");
      } else {
        queryString.append(" WHERE ");
      }
      needAnd = true;
      // Example: {schedule, success} with order "active DESC, startInstant DESC" gives "SELECT e
      // FROM <class> e WHERE e.schedule = :schedule AND e.success = :success ORDER BY active DESC,
      // startInstant DESC".
      queryString.append("e.").append(property).append(" = :")
          .append(property);
    }

    if (orderBy != null) {
      queryString.append(" ORDER BY ").append(orderBy);
    }
    TypedQuery<T> query = em.createQuery(queryString.toString(), klass);
    // Offset 0 starts at the first row; a negative offset makes setFirstResult throw
    // IllegalArgumentException.
    query.setFirstResult(offset);
    // Zero or a negative limit means no cap.
    if (limit > 0) {
      query.setMaxResults(limit);
    }
    for (Map.Entry<String, Object> e : propertyMatches.entrySet()) {
      // Parameters are bound after the query is created, one per map entry, under the same names
      // used in the text.
      query.setParameter(e.getKey(), e.getValue());
    }
    return query.getResultList();
  }

  /**
   * Throws an IllegalStateException if no transaction is currently open, or it is read-only and the
   * caller is requesting otherwise. To be used by methods that can either read or write,
   * depending on the state of the surrounding transaction.
   *
   * @param allowReadOnly If true, only the existence of an open transaction is checked. If false,
   * the open transaction should also not be in read-only mode.
   * @throws NullPointerException if entityTransaction has not been set,
   * @throws IllegalStateException if entityTransaction is in read-only mode while allowReadOnly is
   * false.
   */
  private void checkTransactionState(boolean allowReadOnly) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    // Passes whenever read-only is allowed; otherwise a rollback-only transaction fails with
    // IllegalStateException.
    Preconditions.checkState(allowReadOnly || !entityTransaction.getRollbackOnly(),
        "Transaction cannot be in rollback-only mode.");
  }

  @Override
  public DbUserSettingDao getUserSettingDao(DbUser user) {
    // This DAO gets outSideWorldRef, the wrapper, while the other DAOs get the raw underlying
    // manager.
    return new DbUserSettingDao(outSideWorldRef, user);
  }

  @Override
  public DbSnapshotPolicyDao getSnapshotPolicyDao() {
    return new DbSnapshotPolicyDao(em);
  }

  @Override
  public DbVersionDao getVersionDao() {
    return new DbVersionDao(em);
  }

  public DbReadLatency getDbReadLatencyMetric() {
    return new DbReadLatency(em);
  }

  @Override
  public DbHostTemplate findHostTemplate(String name) {
    // Null when no template has the name, IllegalArgumentException when several do.
    return findEntity(DbHostTemplate.class, "name", name);
  }

  @Override
  public List<DbHostTemplate> findAllHostTemplates() {
    return findAllEntities(DbHostTemplate.class);
  }

  @Override
  public List<DbHostTemplate> findAllHostTemplatesWithGroup(DbRoleConfigGroup rcg) {
    checkTransactionState(true);
    // DISTINCT keeps a template once even if several of its rows touch the group.
    TypedQuery<DbHostTemplate> q = em.createQuery(
        "SELECT distinct ht FROM " + DbHostTemplate.class.getName() + " ht "
            + "WHERE :rcg member of ht.roleConfigGroups",
        DbHostTemplate.class);
    q.setParameter("rcg", rcg);
    return q.getResultList();
  }

  @Override
  public void persistGlobalSetting(DbGlobalSetting setting) {
    persistEntity(setting);
  }

  @Override
  public void deleteGlobalSetting(DbGlobalSetting setting) {
    deleteEntity(setting);
  }

  @Override
  public List<DbMetric> findAllMetrics() {
    return findAllEntities(DbMetric.class);
  }

  @Override
  public void persistMetric(DbMetric metric) {
    persistEntity(metric);
  }

  /** The statistics of a session, its keys typed. */
  public interface Statistics extends SessionStatistics {
    /**
     * Narrows the raw Set return types of SessionStatistics to typed entity and collection keys.
     */
    @Override
    Set<EntityKey> getEntityKeys();

    @Override
    Set<CollectionKey> getCollectionKeys();
  }

  @Override
  @SuppressWarnings("unchecked")
  public Statistics getStatistics() {
    // The unchecked suppression covers handing Hibernate's raw sets back as typed sets.
    final SessionStatistics stats = getSession().getStatistics();
    // Each method delegates to the statistics object taken when getStatistics was called.
    return new Statistics() {
      @Override
      public int getEntityCount() {
        return stats.getEntityCount();
      }

      @Override
      public int getCollectionCount() {
        return stats.getCollectionCount();
      }

      @Override
      public Set<EntityKey> getEntityKeys() {
        return stats.getEntityKeys();
      }

      @Override
      public Set<CollectionKey> getCollectionKeys() {
        return stats.getCollectionKeys();
      }

      @Override
      public String toString() {
        return stats.toString();
      }
    };
  }

  @Override
  public List<DbExternalAccount> findExternalAccountsByType(DbExternalAccountType type) {
    Map<String, Object> map = Maps.newHashMap();
    map.put("type", type);
    // Matches on the account type through the superclass's property-map finder.
    return findAllEntities(DbExternalAccount.class, map);
  }

  @Override
  public DbExternalAccount findExternalAccountByName(String name) {
    Map<String, Object> map = Maps.newHashMap();
    map.put("name", name);
    List<DbExternalAccount> dbAccounts = findAllEntities(DbExternalAccount.class, map);
    // Null when nothing matches; otherwise the first of possibly several rows.
    if (dbAccounts.size() == 0) {
      return null;
    }
    return dbAccounts.get(0);
  }

  @Override
  public DbExternalAccount findExternalAccountByDisplayName(String displayName) {
    Map<String, Object> map = Maps.newHashMap();
    map.put("displayName", displayName);
    List<DbExternalAccount> dbAccounts = findAllEntities(DbExternalAccount.class, map);
    if (dbAccounts.size() == 0) {
      return null;
    }
    return dbAccounts.get(0);
  }

  /**
   * Return the hosts which have overridden configs in the all-hosts config container.
   *
   * @return the hosts with overridden configs
   */
  @Override
  public Set<DbHost> getHostsWithOverriddenConfigs() {
    // The config type is compared with a literal; the list is turned into a set so each host
    // appears once.
    TypedQuery<DbHost> q = em.createQuery(
            "SELECT DISTINCT c.host FROM " + DbConfig.class.getName() + " c "
            + "where c.host IS NOT NULL and c.configContainer.configType = 'ALL_HOSTS'", DbHost.class);
    return Sets.newHashSet(q.getResultList());
  }

  @Override
  public Map<DbRole, DbProcess> getAnyMappingDaemonProcess(Collection<DbRole> roles) {
    TypedQuery<DbProcess> q = em.createQuery(
        "SELECT p FROM " + DbProcess.class.getName() + " p "
            + "where p.role IN (:roles) and p.oneOff = false", DbProcess.class);
    Map<DbRole, DbProcess> result = Maps.newHashMap();
    // Only non-one-off processes; when a role has several, the one put last in query order wins,
    // and roles with none are absent from the map.
    for (DbProcess p : DbUtil.executeQueryWithInClause(q, "roles", Lists.newArrayList(roles))) {
      result.put(p.getRole(), p);
    }
    return result;
  }

  @Override
  public Map<DbHost, DbClientConfig> getEffectiveServiceClientConfig(
      DbService service,
      Set<DbHost> hosts) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(hosts);
    Multimap<DbHost, DbClientConfig> multimap = HashMultimap.create();
    // uniqueIndex throws IllegalArgumentException if two requested hosts share an id.
    ImmutableMap<Long, DbHost> index = Maps.uniqueIndex(hosts, DB_BASE_ID_FUNCTION);
    // Ids are split into batches of at most 1000, e.g. 2500 hosts give batches of 1000, 1000 and
    // 500, so three queries.
    final List<List<Long>> partitionedLists = Lists.partition(Lists.newArrayList(index.keySet()),
            MAX_IN_CLAUSE_SIZE);

    for (List<Long> partitionedList : partitionedLists) {
      final CriteriaBuilder criteriaBuilder = em.getCriteriaBuilder();
      final Metamodel metaModel = em.getMetamodel();
      final CriteriaQuery<DbClientConfig> clientConfigCriteriaQuery =
          criteriaBuilder.createQuery(DbClientConfig.class);
      final Root<DbClientConfig> dbClientConfigRoot =
          clientConfigCriteriaQuery.from(DbClientConfig.class);
      final Path servicePath = dbClientConfigRoot.get(metaModel
          .entity(DbClientConfig.class)
          .getSingularAttribute("service", DbService.class));
      // An inner join, so only configs attached to at least one host of the batch are read.
      final Join<DbClientConfig, DbHost> dbClientConfigDbHostJoin = dbClientConfigRoot.join("hosts", JoinType.INNER);
      final Path idPath = dbClientConfigDbHostJoin.get(metaModel.entity(DbHost.class).getSingularAttribute("id", Long.class));
      final javax.persistence.criteria.Predicate predicateHostId =
          idPath.in(partitionedList);
      // A config must belong to the service and be attached to a host in the current batch.
      clientConfigCriteriaQuery.where(criteriaBuilder.equal(servicePath, service), predicateHostId);

      // Each batch reads every matching client config for this service, FETCH_SIZE_HINT (300) rows
      // per fetch.
      final List<DbClientConfig> resultSet = em.createQuery(clientConfigCriteriaQuery)
          .setHint("org.hibernate.fetchSize", FETCH_SIZE_HINT).getResultList();
      for (DbClientConfig cc : resultSet) {
        // A config is attached to every requested host it carries, so one config read in several
        // batches adds identical pairs, which the HashMultimap stores once.
        for (DbHost h : cc.getHosts()) {
          if (hosts.contains(h)) {
            multimap.put(h, cc);
          }
        }
      }
    }

    // Dedupe and return
    Map<DbHost, DbClientConfig> result = Maps.newHashMap();

    for (Map.Entry<DbHost, Collection<DbClientConfig>> e : multimap.asMap().entrySet()) {
      // The model's effective-config function reduces each host's candidates; anything but exactly
      // one survivor throws IllegalStateException naming the service and host.
      Set<DbClientConfig> dbClientConfigSet =
          DbClientConfig.GET_EFFECTIVE_CLIENT_CONFIG.apply(Sets.newHashSet(e.getValue()));
      Preconditions.checkState(1 == dbClientConfigSet.size(),
          " Only one effective client config per host per service:" + service + " dbHost:" + e
              .getKey() + " size:" + dbClientConfigSet.size());
      // Hosts with no client config for the service are absent from the result.
      result.put(e.getKey(), Iterables.getOnlyElement(dbClientConfigSet));
    }
    return result;
  }

  public DbDataContext findDataContextByName(String name) {
    final Map<String, Object> map = Maps.newHashMap();
    map.put("name", name);
    final List<DbDataContext> dataContexts =
        findAllEntities(DbDataContext.class, map);
    // Null when nothing matches, else the first row.
    if (CollectionUtils.isEmpty(dataContexts)) {
      return null;
    }
    //There should be only a single element
    return dataContexts.get(0);
  }

  public DbDataContext findDataContextByDisplayName(String displayName) {
    final Map<String, Object> map = Maps.newHashMap();
    map.put("displayName", displayName);
    final List<DbDataContext> dataContexts =
        findAllEntities(DbDataContext.class, map);
    if (CollectionUtils.isEmpty(dataContexts)) {
      return null;
    }
    //There should be only a single element
    return dataContexts.get(0);
  }

  public EntityManager getEntityManager() {
    // Hands out the underlying manager, bypassing every check and cache in this class.
    return em;
  }

  public List<DbDataContext> findAllDataContexts() {
    final List<DbDataContext> dataContexts =
        findAllEntities(DbDataContext.class);
    return dataContexts;
  }

  @Nullable
  public DbTag findEntityByTagNameType(String tagName, Long id, EntityType type) {
    final List<DbTag> tags = findAllTagsByNameEntity(tagName, id, type);
    // findAllTagsByNameEntity returns null when nothing matches, which fails this check with
    // IllegalArgumentException, so an unknown tag throws rather than returning null.
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(tags), "Invalid tag " + tagName);
    return tags.stream()
        .filter(s -> s.getName().equals(tagName) && id.equals(s.getEntityId())
            && type.equals(s.getEntityType()))
        .findFirst()
        .orElse(null);
  }

  @Override
  public List<DbTag> findAllTags(int offset, int limit) {
    // An empty property map selects every tag, newest first, windowed by offset and limit.
    List<DbTag> tags = findEntities(DbTag.class, Maps.newHashMap(), "createdInstant DESC", offset, limit);
    return tags;
  }

  public Long countTags(){
    return countAllEntities(DbTag.class);
  }

  @Override
  @Nullable
  public List<DbTag> findAllTagsByNameValue(String tagName, String tagValue) {
    final Map<String, Object> map = Maps.newHashMap();
    map.put("name", tagName);
    // An empty value means any value; the method returns null, not an empty list, when nothing
    // matches.
    if (!tagValue.isEmpty()) {
      map.put("value", tagValue);
    }
    List<DbTag> tags = findAllEntities(DbTag.class, map);
    if (CollectionUtils.isEmpty(tags)) {
      return null;
    }
    return tags;
  }

  @Nullable
  public List<DbTag> findAllTagsByNameEntity(String tagName, Long id, EntityType type) {
    final Map<String, Object> map = Maps.newHashMap();
    map.put("name", tagName);
    map.put("entityId", id);
    // The entity type is matched through its JSON form stored in entityTypeDb.
    map.put("entityTypeDb", type.toJson());
    List<DbTag> tags = findAllEntities(DbTag.class, map);
    if (CollectionUtils.isEmpty(tags)) {
      return null;
    }
    return tags;
  }

  @Nullable
  public List<DbTag> findAllTagsEntityIdType(Long id, EntityType type) {
    final Map<String, Object> map = Maps.newHashMap();
    map.put("entityId", id);
    map.put("entityTypeDb", type.toJson());
    List<DbTag> tags = findAllEntities(DbTag.class, map);
    if (CollectionUtils.isEmpty(tags)) {
      return null;
    }
    return tags;
  }

  @Override
  public Map<Long, Long> countTagsPerEntity(EntityType type) {
    Map<String, Object> map = new HashMap<>();
    map.put("entityTypeDb", type.toJson());
    // Counts tags grouped by entityId, limited to the given entity type.
    return countEntitiesByProperty(DbTag.class, "entityId", map);
  }

  @Override
  public void deleteTag(DbTag tag) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    em.remove(tag);
  }

  @Override
  public void persistTag(DbTag dbTag) {
    checkTransactionState(false);
    // Upsert keyed by name, entity id and entity type: with no match the new tag is persisted,
    // otherwise every match takes the new value.
    final List<DbTag> existing = findAllTagsByNameEntity(dbTag.getName(),
        dbTag.getEntityId(), dbTag.getEntityType());
    if (CollectionUtils.isEmpty(existing)) {
      em.persist(dbTag);
    } else {
      existing.forEach(tag -> {
        tag.setValue(dbTag.getValue());
        // Each existing tag is already managed, so the new value is written on flush whatever
        // persist does for it.
        em.persist(tag);
      });
    }
  }

  @Override
  public DbControlPlane findControlPlane(long id) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    return em.find(DbControlPlane.class, id);
  }

  @Override
  public DbControlPlane findControlPlaneByUuid(String uuid) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    final Map<String, Object> map = Maps.newHashMap();
    map.put("uuid", uuid);
    final List<DbControlPlane> controlPlanes =
        findAllEntities(DbControlPlane.class, map);
    if (CollectionUtils.isEmpty(controlPlanes)) {
      return null;
    }
    // Several matches make getOnlyElement throw IllegalArgumentException.
    return Iterables.getOnlyElement(controlPlanes);
  }

  @Override
  public DbControlPlane findControlPlaneByNamespaceDomain(String namespace, String dnsSuffix) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    final Map<String, Object> map = Maps.newHashMap();
    // Both namespace and DNS suffix must match; null when neither finds a row.
    map.put("namespace", namespace);
    map.put("dnsSuffix", dnsSuffix);
    final List<DbControlPlane> controlPlanes =
        findAllEntities(DbControlPlane.class, map);
    if (CollectionUtils.isEmpty(controlPlanes)) {
      return null;
    }
    return Iterables.getOnlyElement(controlPlanes);
  }

  /**
   * Get all the control planes
   *
   * @return control planes, possibly empty
   */
  @Override
  public List<DbControlPlane> findAllControlPlanes() {
    return findAllEntities(DbControlPlane.class);
  }

  @Override
  public void persistControlPlane(DbControlPlane controlPlane) {
    checkTransactionState(false);
    // Requires a writable transaction.
    em.persist(controlPlane);
  }

  @Override
  public void deleteControlPlane(DbControlPlane controlPlane) {
    checkTransactionState(false);
    em.remove(controlPlane);
  }

  public void setOutSideWorldRef(CmfEntityManager outSideWorldRef) {
    // begin and beginForRollbackAndReadonly record the reference set at that moment, while
    // handlers and the user setting DAO read it at each call.
    this.outSideWorldRef = outSideWorldRef;
  }

  private org.hibernate.Session getSession() {
    // Unwraps the Hibernate session behind the JPA manager for natural-id lookups and statistics.
    return em.unwrap(Session.class);
  }

  /**
   * Pairs the recorded manager with an exception created where the transaction was opened, kept
   * only for its stack trace.
   */
  private static class CmfEmWrapper {
    final CmfEntityManager cmf;
    final Exception callStack;

    public CmfEmWrapper(CmfEntityManager cmf) {
      Preconditions.checkNotNull(cmf);
      this.cmf = cmf;
      // The exception is never thrown; it exists to capture the caller's stack at construction.
      callStack = new Exception("Call to open transaction");
    }
  }

  /**
   * Provides the call-stack at which the open connection was created.
   *
   * @return string representation of the stack for the call which apparently resulted in an opened
   * connection, or null when there isn't a connection open
   */
  public static String getOpenConnectionCallStack() {
    final CmfEmWrapper info = currentCmfEntityManager.get();
    // Null when this thread has no manager recorded.
    if (info == null) {
      return null;
    } else {
      return ExceptionUtils.getStackTrace(info.callStack);
    }
  }

  @Override
  public DbCmServer findCmServerWithCmServerId(String cmServerId) {
    String queryStr = "SELECT s FROM " + DbCmServer.class.getName() +
        " s WHERE s.cmServerId = (:var0)";
    List<DbCmServer> results = em.createQuery(queryStr, DbCmServer.class)
        .setParameter("var0", cmServerId)
        .getResultList();
    // Null when no server has the id, IllegalArgumentException when several do.
    return Iterables.getOnlyElement(results, null);
  }

  @Override
  public List<DbCmServer> findAllCmServer() {
    String queryStr = "SELECT s FROM " + DbCmServer.class.getName() +
        " s ORDER BY s.createdInstant";
    // Every server, oldest creation first.
    return em.createQuery(queryStr, DbCmServer.class).getResultList();
  }

  @Override
  public List<DbCmServer> deleteExpiredCmServers(long expiryPeriodSeconds) {
    // The cutoff is now minus the period, e.g. 300 seconds means servers last updated more than
    // 300000 ms ago.
    Instant expiryTimeInstant =
        Instant.now().minus(TimeUnit.SECONDS.toMillis(expiryPeriodSeconds));

    String queryStr = "SELECT s FROM " + DbCmServer.class.getName() +
        " s WHERE s.lastUpdatedInstant < (:var0)";
    List<DbCmServer> expired = em.createQuery(queryStr, DbCmServer.class)
        .setParameter("var0", expiryTimeInstant)
        .getResultList();

    for (DbCmServer cmServer : expired) {
      // Removed one by one through the manager, unlike a bulk delete, so cascade rules apply; the
      // removed entities are returned.
      em.remove(cmServer);
    }
    return expired;
  }

  @Override
  public DbCertificate findCertificate(String hostname) {
    // The order text is appended verbatim and the limit of 1 keeps only the first row, so
    // getOnlyElement never sees more than one.
    List<DbCertificate> results = findEntities(DbCertificate.class,
        "hostname", hostname, "CERTIFICATE_ID DESC", 0, 1);
    return Iterables.getOnlyElement(results, null);
  }

  @Override
  public void persistCertificate(DbCertificate certificate) {
    persistEntity(certificate);
  }

  @Override
  public DbUpgradeStateEntry findUpgradeStateEntry(long sessionId, String key) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");

    final Map<String, Object> map = Maps.newHashMap();
    map.put("sessionId", sessionId);
    map.put("key", key);
    // Session id and key must both match; several matches throw IllegalArgumentException.
    final List<DbUpgradeStateEntry> entries = findAllEntities(DbUpgradeStateEntry.class, map);
    if (CollectionUtils.isEmpty(entries)) {
      return null;
    }
    return Iterables.getOnlyElement(entries);
  }

  @Override
  public List<DbUpgradeStateEntry> findAllUpgradeStateEntries() {
    return findAllEntities(DbUpgradeStateEntry.class);
  }

  @Override
  public void persistUpgradeStateEntry(DbUpgradeStateEntry entry) {
    checkTransactionState(false);

    // Upsert keyed by session id and key: a new entry is persisted, an existing one takes the new
    // value.
    DbUpgradeStateEntry existing = findUpgradeStateEntry(entry.getSessionId(), entry.getKey());
    if (existing == null) {
      em.persist(entry);
    } else {
      existing.setValue(entry.getValue());
      em.persist(existing);
    }
  }

  @Override
  public void deleteUpgradeStateEntry(DbUpgradeStateEntry entry) {
    checkTransactionState(false);
    em.remove(entry);
  }

  @Override
  public DbReplicationMetric findReplicationMetric(long id) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");
    return em.find(DbReplicationMetric.class, id);
  }

  @Override
  public DbReplicationMetric findReplicationMetricByScheduleAndStartInstant(
      DbCommandSchedule schedule,
      Instant startInstant) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");

    // Schedule plus start instant selects the schedule branch; with a null schedule the finder
    // throws IllegalArgumentException.
    List<DbReplicationMetric> result = this.findReplicationMetric(schedule,
        null, startInstant, null, null, false, null, null);
    if (CollectionUtils.isEmpty(result)) {
      return null;
    }
    return Iterables.getOnlyElement(result);
  }

  @Override
  public List<DbReplicationMetric> findAllReplicationMetricsBySchedule(DbCommandSchedule schedule) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");

    // Every metric of the schedule, newest start first.
    List<DbReplicationMetric> result = this.findReplicationMetric(schedule,
        null, null, null, null, false, null, null);
    return result;
  }

  @Override
  public List<DbReplicationMetric> findRecentReplicationMetricsBySchedule(DbCommandSchedule schedule,
      int offset, int count) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");

    // Newest first, skipping offset rows and returning at most count.
    List<DbReplicationMetric> result = this.findReplicationMetric(schedule,
        null, null, null, null, false,
        offset, count);
    return result;
  }

  @Override
  public DbReplicationMetric findLastFinishedReplicationMetricByService(DbService service) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");

    // Excludes RUNNING and sorts newest start first with a limit of 1, so the most recently
    // started finished metric is returned.
    List<DbReplicationMetric> result = this.findReplicationMetric(null,
        service, null, null, DbReplicationMetric.StatusEnum.RUNNING, false,
        null, 1);
    if (CollectionUtils.isEmpty(result)) {
      return null;
    }
    return Iterables.getOnlyElement(result);
  }

  /**
   * Find any RUNNING ReplicationMetric for the given service that started the longest time ago
   *
   * @param service The service to search for
   * @return the DbReplicationMetric found
   */
  @Override
  public DbReplicationMetric findOldestRunningReplicationMetricByService(DbService service) {
    Preconditions.checkNotNull(entityTransaction, "Transaction must be open.");

    // Matches RUNNING and sorts oldest start first with a limit of 1, so the longest-running
    // metric is returned.
    List<DbReplicationMetric> result = this.findReplicationMetric(null,
        service, null, DbReplicationMetric.StatusEnum.RUNNING, null, true,
        null, 1);
    if (CollectionUtils.isEmpty(result)) {
      return null;
    }
    return Iterables.getOnlyElement(result);
  }

  private List<DbReplicationMetric> findReplicationMetric(DbCommandSchedule schedule,
      DbService service,
      Instant startInstant,
      DbReplicationMetric.StatusEnum matchStatus,
      DbReplicationMetric.StatusEnum notMatchStatus, boolean ascending,
      Integer offset, Integer limit) {
    // Without a schedule or a service there is nothing to filter on, so IllegalArgumentException
    // is thrown.
    Preconditions.checkArgument((schedule != null || service != null),
        "schedule or service must be specified");

    CriteriaBuilder cb = em.getCriteriaBuilder();
    Metamodel metaModel = em.getMetamodel();
    CriteriaQuery<DbReplicationMetric> cq = cb.createQuery(DbReplicationMetric.class);
    Root<DbReplicationMetric> dbReplicationMetricRoot =
        cq.from(DbReplicationMetric.class);

    javax.persistence.criteria.Predicate predicate = null;
    ParameterExpression<Instant> pStartInstant = null;
    Path<Instant> startInstantPath = dbReplicationMetricRoot.get("startInstant");
    // A schedule takes precedence: the service and status arguments are then ignored.
    if (schedule != null) {
      Path<DbCommandSchedule> schedulePath =
          dbReplicationMetricRoot.get(metaModel.entity(DbReplicationMetric.class)
          .getSingularAttribute("schedule", DbCommandSchedule.class));
      // The start instant is used only in the schedule branch and is bound through a typed
      // parameter.
      if (startInstant != null) {
        pStartInstant = cb.parameter(Instant.class);
        predicate = cb.and(
            cb.equal(schedulePath, schedule),
            cb.equal(startInstantPath, pStartInstant));
      } else {
        predicate = cb.equal(schedulePath, schedule);
      }
    } else {
      // In the service branch a status filter is required, or IllegalArgumentException is thrown.
      Preconditions.checkArgument((matchStatus != null || notMatchStatus != null),
          "matchStatus or notMatchStatus required when service is not null");
      Path<DbService> servicePath =
          dbReplicationMetricRoot.get(metaModel.entity(DbReplicationMetric.class)
          .getSingularAttribute("service", DbService.class));
      Path<String> statusPath = dbReplicationMetricRoot.get("status");
      if (matchStatus != null) {
        // The status is compared with the enum's string form as a literal; matchStatus wins if
        // both are given.
        predicate = cb.and(
            cb.equal(servicePath, service),
            cb.equal(statusPath, cb.literal(matchStatus.toString())));
      } else {
        predicate = cb.and(
            cb.equal(servicePath, service),
            cb.notEqual(statusPath, cb.literal(notMatchStatus.toString())));
      }
    }
    cq.where(predicate);
    // Results are always ordered by start instant, ascending or descending as asked.
    cq.orderBy(ascending ? cb.asc(startInstantPath) : cb.desc(startInstantPath));

    TypedQuery<DbReplicationMetric> query2 = em.createQuery(cq);
    if (pStartInstant != null) {
      query2.setParameter(pStartInstant, startInstant);
    }

    if (offset != null) {
      // A negative offset throws IllegalArgumentException; a null offset or limit leaves paging
      // off.
      Preconditions.checkArgument(offset >= 0);
      query2.setFirstResult(offset);
    }

    if (limit != null) {
      query2.setMaxResults(limit);
    }

    List<DbReplicationMetric> results = query2.getResultList();
    return results;
  }

  @Override
  public void persistReplicationMetric(DbReplicationMetric replicationMetric) {
    checkTransactionState(false);

    // Needs the metric's schedule: a null schedule with no service makes the lookup throw
    // IllegalArgumentException.
    DbReplicationMetric existing = findReplicationMetricByScheduleAndStartInstant(
        replicationMetric.getSchedule(), replicationMetric.getStartInstant());
    if (existing == null) {
      // New (schedule, start) pair: the metric is persisted as given.
      LOG.debug("Persist new (id, start): " + replicationMetric.getSchedule().getId() + ", "
          + replicationMetric.getStartInstant());
      em.persist(replicationMetric);
    } else {
      // A stored metric that is no longer RUNNING is never overwritten.
      if (existing.getStatusEnum() != DbReplicationMetric.StatusEnum.RUNNING) {
        LOG.debug("Skip update of finished metric");
      } else {
        // A running metric takes the new end, status and metrics; the schedule and start instant
        // stay as stored.
        existing.setEndInstant(replicationMetric.getEndInstant());
        existing.setStatus(replicationMetric.getStatus());
        existing.setMetrics(replicationMetric.getMetrics());
        LOG.debug("Persist update (id, start, status): " + existing.getSchedule().getId() + ", "
            + existing.getStartInstant() + ", " + existing.getStatus());
        em.persist(existing);
      }
    }
  }

  @Override
  public void deleteReplicationMetric(DbReplicationMetric replicationMetric) {
    checkTransactionState(false);
    // Requires a writable transaction; the removal is written on flush or commit.
    em.remove(replicationMetric);
  }
}
