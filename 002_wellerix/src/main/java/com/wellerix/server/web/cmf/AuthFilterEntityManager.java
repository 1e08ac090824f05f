/*
 * Wraps a CmfEntityManager so that reads return only entities the current user may see, while
 * transaction control and many writes go straight to the wrapped instance. Each read calls the
 * delegate first. It then maps every entity to an AuthScope through an Authorizer function and
 * keeps the entity only if currentUserManager grants ROLE_USER on that scope; hosts follow a
 * separate rule that also admits globally scoped hosts. Methods that take a parent entity check
 * that entity first and return an empty list, an empty map or null when it is hidden. Global
 * operations such as credential handling call checkGlobalReadAccess, which throws
 * SecurityException, and the command and process DAOs are wrapped in inner classes that apply the
 * same filters.
 */
package com.wellerix.server.web.cmf;

import static com.wellerix.server.cmf.components.Authorizer.CLIENT_CONFIG_TO_AUTHSCOPE;
import static com.wellerix.server.cmf.components.Authorizer.CLUSTER_TO_AUTHSCOPE;
import static com.wellerix.server.cmf.components.Authorizer.COMMAND_SCHEDULE_TO_AUTHSCOPE;
import static com.wellerix.server.cmf.components.Authorizer.COMMAND_TO_AUTHSCOPE;
import static com.wellerix.server.cmf.components.Authorizer.CONFIG_TO_AUTHSCOPE;
import static com.wellerix.server.cmf.components.Authorizer.HOST_TO_AUTHSCOPE;
import static com.wellerix.server.cmf.components.Authorizer.PROCESS_TO_AUTHSCOPE;
import static com.wellerix.server.cmf.components.Authorizer.ROLE_CONFIG_GROUP_TO_AUTHSCOPE;
import static com.wellerix.server.cmf.components.Authorizer.ROLE_TO_AUTHSCOPE;
import static com.wellerix.server.cmf.components.Authorizer.SERVICE_TO_AUTHSCOPE;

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
import com.wellerix.cmf.persist.AppEntityManager;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.CommandSearchBuilder;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.cmf.persist.DbCommandDao2;
import com.wellerix.cmf.persist.DbDiagnosticsEventDao;
import com.wellerix.cmf.persist.DbMetricDao;
import com.wellerix.cmf.persist.DbProcessDAO2;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.wellerix.cmf.persist.DbSnapshotPolicyDao;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.persist.DbVersionDao;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.CurrentUserManager;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.FlushModeType;
import javax.persistence.Query;

import org.joda.time.Instant;

/**
 * A CmfEntityManager which filters results according to the set authorization
 * provided by the {@link CurrentUserManager}. Read methods are filtered
 * according to the current user's authorization.
 */
public class AuthFilterEntityManager extends CmfEntityManager implements AppEntityManager {

  // Page size used when no positive limit is given; configurable via a
  // system property.
  private static final int MAX_RECORDS_RETURNED =
      Integer.getInteger(
          "com.wellerix.server.web.cmf.MAX_RECORDS_RETURNED",
          100000);

  /**
   * Dynamic proxy handed to the superclass constructor. Every call on it goes to the handler and
   * throws IllegalStateException, and that includes equals, hashCode and toString, which a JDK
   * proxy also routes through the handler. All real work in this class must therefore go through
   * delegateTo.
   */
  private static final EntityManagerFactory DOES_NOT_MATTER_EMF =
      (EntityManagerFactory) Proxy.newProxyInstance(Thread
          .currentThread().getContextClassLoader(),
          new Class[] { EntityManagerFactory.class },
          new InvocationHandler() {

            @Override
            public Object invoke(Object proxy, Method method,
                Object[] args) throws Throwable {
              // The handler ignores the method and its arguments, so no call on the proxy ever
              // returns a value.
              throw new IllegalStateException();
            }
          });

  /**
   * Same throwing proxy, typed as EntityManager. Both inner DAO wrappers pass it to their
   * superclass constructors, so any inherited DAO code that reaches the entity manager fails with
   * IllegalStateException.
   */
  private static final EntityManager DOES_NOT_MATTER_EM =
      (EntityManager) Proxy.newProxyInstance(Thread
          .currentThread().getContextClassLoader(),
          new Class[] { EntityManager.class },
          new InvocationHandler() {

            @Override
            public Object invoke(Object proxy, Method method,
                Object[] args) throws Throwable {
              throw new IllegalStateException();
            }
          });

  /**
   * Matches commands whose state string equals the DELETED constant's name. Comparing from the
   * constant side means a command with a null state yields false instead of a
   * NullPointerException.
   */
  private static final Predicate<DbCommand> DELETED_COMMANDS =
      new Predicate<DbCommand>() {
        @Override
        public boolean apply(DbCommand input) {
          return Enums.CommandState.DELETED.name().equals(
              input.getState());
        }
      };

  /**
   * Offset and page size handed to the fetch function inside applyPagination. A new instance is
   * built for each page, so the function gets the values of that round only.
   */
  private static class PageInfo {
    final int offset;
    final int limit;

    public PageInfo(int offset, int limit) {
      this.offset = offset;
      this.limit = limit;
    }
  }

  /**
   * Command DAO returned by getCommandDao. As a non-static inner class it reaches the outer
   * instance's filter helpers and cmdToAuthScopeFunc. List queries run on the wrapped DAO and are
   * then cut down to commands whose scope the current user can see.
   */
  class AuthFilterDbCommandDao2 extends DbCommandDao2 {

    /**
     * The wrapped DAO that answers every query; the methods below call it and never use the
     * superclass state built from the throwing proxy.
     */
    private final DbCommandDao2 delegateTo;

    public AuthFilterDbCommandDao2(DbCommandDao2 delegate) {
      // The superclass receives the throwing entity manager, so only methods overridden here can
      // serve calls without failing.
      super(DOES_NOT_MATTER_EM, false);
      this.delegateTo = delegate;
    }

    @Override
    public List<DbCommand> findAll() {
      return filter(delegateTo.findAll(), cmdToAuthScopeFunc);
    }

    /**
     * Counts by loading every visible command and taking the list size, so the figure matches what
     * this user can see but costs a full read; 50 stored commands of which 12 are visible gives
     * 12.
     */
    public long countAll() {
      return findAll().size();
    }

    @Override
    public List<DbCommand> getActiveToplevelCommands() {
      return filter(delegateTo.getActiveToplevelCommands(), cmdToAuthScopeFunc);
    }

    @Override
    public List<DbCommand> getActiveCommands() {
      return filter(delegateTo.getActiveCommands(), cmdToAuthScopeFunc);
    }

    @Override
    public List<DbCommand> getActiveCommands(String stickWith) {
      return filter(delegateTo.getActiveCommands(stickWith), cmdToAuthScopeFunc);
    }

    @Override
    public List<DbCommand> getGlobalActiveCommands() {
      return filter(delegateTo.getGlobalActiveCommands(), cmdToAuthScopeFunc);
    }

    @Override
    public boolean equals(Object obj) {
      // Equality is decided entirely by the wrapped DAO's equals, with this wrapper's own identity
      // playing no part.
      return delegateTo.equals(obj);
    }

    @Override
    public List<Long> getDeletedCommandIds() {
      // Builds on the filtered findAll, so only deleted commands the user can see are reported,
      // and the state test runs in memory through DELETED_COMMANDS rather than in a query.
      return toListOfIds(Collections2.filter(findAll(), DELETED_COMMANDS));
    }

    @Override
    public List<DbCommand> searchCommands(CommandSearchBuilder commandSearchBuilder) {
      return filter(delegateTo.searchCommands(commandSearchBuilder), cmdToAuthScopeFunc);
    }
    @Override
    public List<DbCommand> getServiceTopLevelCompletedCommands(
        DbService service, long startTime, long endTime, int offset,
        int limit, Boolean success) {
      // Only the service is checked. A hidden service gives an empty list, while a visible one
      // returns the delegate's page as is, with offset and limit passed through unchanged and no
      // per-command filtering; a null service counts as visible.
      if (!hasAccessOn(service, SERVICE_TO_AUTHSCOPE)) {
        return Lists.newArrayList();
      }
      return delegateTo.getServiceTopLevelCompletedCommands(service, startTime,
          endTime, offset, limit, success);
    }
    @Override
    public List<DbCommand> getAllTopLevelCompletedCommands(
        final long startTime, final long endTime, int offset, int limit,
        final Boolean success) {
      // These commands have no single parent to check, so each page is filtered and
      // applyPagination keeps fetching until limit visible commands are gathered or the source
      // runs short.
      return applyPagination(offset, limit, new Function<PageInfo, Collection<DbCommand>>() {

        @Override
        public Collection<DbCommand> apply(PageInfo input) {
          return delegateTo.getAllTopLevelCompletedCommands(startTime, endTime,
              input.offset, input.limit, success);
        }
      }, cmdToAuthScopeFunc);
    }
    @Override
    public String toString() {
      return delegateTo.toString();
    }

    @Override
    public List<DbCommand> getRoleCompletedCommands(DbRole role,
        long startTime, long endTime, int offset, int limit, Boolean success) {
      // Same pattern as the service variant: a hidden role yields an empty list, and a visible one
      // returns the delegate's results without filtering each command.
      if (!hasAccessOn(role, ROLE_TO_AUTHSCOPE)) {
        return Lists.newArrayList();
      }
      return delegateTo.getRoleCompletedCommands(role, startTime, endTime, offset, limit, success);
    }

    @Override
    public List<DbCommand> getHostCompletedCommands(DbHost host,
        long startTime, long endTime, int offset, int limit, Boolean success) {
      if (!hasAccessOn(host, HOST_TO_AUTHSCOPE)) {
        return Lists.newArrayList();
      }
      return delegateTo.getHostCompletedCommands(host, startTime, endTime, offset, limit, success);
    }

    @Override
    public List<DbCommand> getServiceTopLevelActiveCommands(
        DbService service, String roleType) {
      if (!hasAccessOn(service, SERVICE_TO_AUTHSCOPE)) {
        return Lists.newArrayList();
      }
      return delegateTo.getServiceTopLevelActiveCommands(service, roleType);
    }

    @Override
    public List<DbCommand> getCommandsByName(String name) {
      return filter(delegateTo.getCommandsByName(name), cmdToAuthScopeFunc);
    }

    @Override
    public List<DbCommand> getReapableCommandsByNameBeforeStartTime(
        String name, Instant startThreshold, int limit) {
      return filter(delegateTo.getReapableCommandsByNameBeforeStartTime(name,
          startThreshold, limit), cmdToAuthScopeFunc);
    }

    @Override
    public List<DbCommand> getOldProcesslessChildlessCommands(
        Instant startThreshold, int maxResults) {
      return filter(delegateTo.getOldProcesslessChildlessCommands(
          startThreshold, maxResults), cmdToAuthScopeFunc);
    }

    @Override
    public void delete(DbCommand cmd) {
      // The command is routed through checkBasicAccess, the shared gate used by the mutating
      // methods in this file, and whatever it returns is what the delegate deletes.
      delegateTo.delete(checkBasicAccess(cmd, cmdToAuthScopeFunc));
    }

    @Override
    public int deleteRoleCommands(DbRole role) {
      return delegateTo.deleteRoleCommands(checkBasicAccess(role, ROLE_TO_AUTHSCOPE));
    }

    @Override
    public int deleteHostCommands(DbHost host) {
      return delegateTo.deleteHostCommands(checkBasicAccess(host, HOST_TO_AUTHSCOPE));
    }

    @Override
    public List<DbCommand> getActiveHostCommands(DbHost host) {
      // Unlike the other parent-scoped lookups, this one checks the host and also filters each
      // returned command by its own scope, so a visible host can still yield fewer commands than
      // the delegate found.
      if (!hasAccessOn(host, HOST_TO_AUTHSCOPE)) {
        return Lists.newArrayList();
      }
      return filter(delegateTo.getActiveHostCommands(host), cmdToAuthScopeFunc);
    }

    @Override
    public List<DbCommand> getActiveRoleCommands(DbRole role) {
      if (!hasAccessOn(role, ROLE_TO_AUTHSCOPE)) {
        return Lists.newArrayList();
      }
      return delegateTo.getActiveRoleCommands(role);
    }

    @Override
    public List<DbCommand> getActiveServiceCommands(DbService service) {
      if (!hasAccessOn(service, SERVICE_TO_AUTHSCOPE)) {
        return Lists.newArrayList();
      }
      return delegateTo.getActiveServiceCommands(service);
    }

    @Override
    public List<DbCommand> getActiveClusterCommands(DbCluster cluster) {
      if (!hasAccessOn(cluster, CLUSTER_TO_AUTHSCOPE)) {
        return Lists.newArrayList();
      }
      return delegateTo.getActiveClusterCommands(cluster);
    }

    @Override
    public int deleteClusterCommands(DbCluster cluster) {
      return delegateTo.deleteClusterCommands(checkBasicAccess(cluster, CLUSTER_TO_AUTHSCOPE));
    }

    @Override
    public List<DbCommand> getServiceCommands(DbService service) {
      if (!hasAccessOn(service, SERVICE_TO_AUTHSCOPE)) {
        return Lists.newArrayList();
      }
      return delegateTo.getServiceCommands(service);
    }

    @Override
    public int deleteServiceCommands(DbService service) {
      return delegateTo.deleteServiceCommands(checkBasicAccess(service, SERVICE_TO_AUTHSCOPE));
    }

    @Override
    public List<DbCommand> getServiceCommands(DbService service, String name,
        boolean activeOnly, boolean serviceLevelOnly) {
      if (!hasAccessOn(service, SERVICE_TO_AUTHSCOPE)) {
        return Lists.newArrayList();
      }
      return delegateTo.getServiceCommands(service, name, activeOnly, serviceLevelOnly);
    }

    @Override
    public List<Object[]> findActiveCountGroupedByName(Set<String> excludes) {
      // Not supported through this wrapper; callers get UnsupportedOperationException instead of
      // counts.
      throw new UnsupportedOperationException();
    }

    @Override
    public long hardStopActiveCommands() {
      // Requires ROLE_USER on the global scope. checkGlobalReadAccess throws SecurityException
      // before the delegate is touched, so a denied caller stops no commands.
      checkGlobalReadAccess();
      return delegateTo.hardStopActiveCommands();
    }

    @Override
    public long resetStaleStickWith() {
      // Passes straight through with no access check of any kind.
      return delegateTo.resetStaleStickWith();
    }

  }

  /**
   * Process DAO returned by getProcessDao. List reads are filtered with PROCESS_TO_AUTHSCOPE,
   * while the running-process count comes from the delegate unfiltered.
   */
  private class AuthFilterProcessDao extends DbProcessDAO2 {

    private final DbProcessDAO2 delegateTo;

    public AuthFilterProcessDao(DbProcessDAO2 delegateTo) {
      super(DOES_NOT_MATTER_EM);
      this.delegateTo = delegateTo;
    }

    @Override
    public long countRunningProcesses() {
      // This count is taken over all processes, unlike countAll below, so for a restricted user
      // the two figures can differ.
      return delegateTo.countRunningProcesses();
    }

    @Override
    public List<DbProcess> findAll() {
      return filter(delegateTo.findAll(), PROCESS_TO_AUTHSCOPE);
    }

    public long countAll() {
      // Counted in memory from the filtered list; 30 stored processes with 8 visible gives 8.
      return findAll().size();
    }

    @Override
    public List<DbProcess> findInactiveProcessesOlderThan(
        Instant oldEnough) {
      return filter(delegateTo.findInactiveProcessesOlderThan(oldEnough),
          PROCESS_TO_AUTHSCOPE);
    }

  }

  /**
   * Source of the user's authorities; every filter and every access check in this class asks it.
   */
  private final CurrentUserManager currentUserManager;
  /**
   * The wrapped manager that performs all queries, writes and transaction steps on behalf of this
   * class.
   */
  private final CmfEntityManager delegateTo;
  /**
   * COMMAND_TO_AUTHSCOPE needs the ServiceHandlerRegistry as a second argument. This one-argument
   * form binds it once per instance so it fits filter, applyPagination and the inner command DAO.
   */
  private final Function<DbCommand, AuthScope> cmdToAuthScopeFunc;

  public AuthFilterEntityManager(CmfEntityManager delegate,
      CurrentUserManager currentUserManager,
      final ServiceHandlerRegistry shr) {
    // The superclass gets the throwing factory, so every behaviour has to come from overriding and
    // delegating.
    super(DOES_NOT_MATTER_EMF);
    this.delegateTo = delegate;
    // Gives the delegate a reference back to this wrapper as part of construction; what the
    // delegate does with it is decided in CmfEntityManager.
    this.delegateTo.setOutSideWorldRef(this);
    this.currentUserManager = currentUserManager;
    cmdToAuthScopeFunc = new Function<DbCommand, AuthScope>(){
      @Override
      public AuthScope apply(DbCommand input) {
        // Each call passes the registry captured from the constructor argument, so every command
        // scope in this instance is derived with the same registry.
        return COMMAND_TO_AUTHSCOPE.apply(input, shr);
      }};
  }

  @Override
  public void addPostCommitHandler(CmfEMEventHandler handler) {
    // Handlers are stored on the delegate, which is also the object that runs begin, commit and
    // close, so registration and the transaction live on the same instance.
    delegateTo.addPostCommitHandler(handler);
  }

  @Override
  public void addPreCommitHandler(CmfEMEventHandler handler) {
    delegateTo.addPreCommitHandler(handler);
  }

  @Override
  public void addCloseHandler(CmfEMEventHandler handler) {
    delegateTo.addCloseHandler(handler);
  }

  @Override
  public void begin() {
    delegateTo.begin();
  }

  @Override
  public void setFlushMode(FlushModeType flushMode) {
    delegateTo.setFlushMode(flushMode);
  }

  @Override
  public FlushModeType getFlushMode() {
    return delegateTo.getFlushMode();
  }

  @Override
  public void beginForRollbackAndReadonly() {
    delegateTo.beginForRollbackAndReadonly();
  }

  @Override
  public void close() {
    delegateTo.close();
  }

  @Override
  public void commit() {
    delegateTo.commit();
  }

  @Override
  public DbService findService(long id) {
    // A single-entity lookup becomes null when the service is hidden. A null from the delegate
    // stays null, so callers cannot tell a missing service from a hidden one.
    return filter(delegateTo.findService(id), SERVICE_TO_AUTHSCOPE);
  }

  @Override
  public List<DbService> findAllServices() {
    return filter(delegateTo.findAllServices(), SERVICE_TO_AUTHSCOPE);
  }

  @Override
  public void persistService(DbService service) {
    delegateTo.persistService(checkBasicAccess(service, SERVICE_TO_AUTHSCOPE));
  }

  @Override
  public List<DbService> findAllServicesMatchingFilter(
      Predicate<DbService> filter) {
    // The caller's predicate is applied by the delegate first, and the scope filter then removes
    // services the user cannot see from what matched.
    return filter(delegateTo.findAllServicesMatchingFilter(filter),
        SERVICE_TO_AUTHSCOPE);
  }

  @Override
  public DbService findAnyServiceMatchingFilter(Predicate<DbService> filter) {
    // Filtering happens after the delegate has chosen one service, so the answer is that service
    // or null; no second search is made.
    return filter(delegateTo.findAnyServiceMatchingFilter(filter),
        SERVICE_TO_AUTHSCOPE);
  }

  @Override
  public DbService findServiceByName(String name) {
    return filter(delegateTo.findServiceByName(name), SERVICE_TO_AUTHSCOPE);
  }

  @Override
  public DbService findServiceByDisplayName(DbCluster cluster, String displayName) {
    return filter(delegateTo.findServiceByDisplayName(cluster, displayName), SERVICE_TO_AUTHSCOPE);
  }

  @Override
  public List<DbService> findServicesByType(String type) {
    return filter(delegateTo.findServicesByType(type), SERVICE_TO_AUTHSCOPE);
  }

  @Override
  public List<DbService> findServicesByRoleNames(List<String> roleNames) {
    return filter(delegateTo.findServicesByRoleNames(roleNames),
        SERVICE_TO_AUTHSCOPE);
  }

  @Override
  public List<DbService> findServicesByRoleNamesInCluster(DbCluster cluster,
      List<String> roleNames) {
    return filter(delegateTo.findServicesByRoleNamesInCluster(cluster,
        roleNames), SERVICE_TO_AUTHSCOPE);
  }

  public Map<String, String> getDisplayNamesForServices() {
    Map<String, String> result = Maps.newHashMap();
    // Iterates the filtered list, so only visible services appear. If two services share a name,
    // the later one's display name wins because put overwrites.
    for (DbService s : findAllServices()) {
      result.put(s.getName(), s.getDisplayName());
    }

    return result;
  }
  @Override
  public void deleteService(DbService service) {
    delegateTo.deleteService(checkBasicAccess(service, SERVICE_TO_AUTHSCOPE));
  }

  @Override
  public void deleteRole(DbRole role) {
    delegateTo.deleteRole(checkBasicAccess(role, ROLE_TO_AUTHSCOPE));
  }

  @Override
  public DbHost findHost(long id) {
    // Hosts use filterHosts, whose rule also admits globally scoped hosts for holders of
    // AUTH_SEE_AVAILABLE_HOSTS or ROLE_USER.
    return filterHosts(delegateTo.findHost(id), HOST_TO_AUTHSCOPE);
  }

  @Override
  public List<DbHost> findHosts(List<Long> ids) {
    return filterHosts(delegateTo.findHosts(ids), HOST_TO_AUTHSCOPE);
  }

  @Override
  public List<DbHost> findHostsByHostNames(List<String> names) {
    return filterHosts(delegateTo.findHostsByHostNames(names),
        HOST_TO_AUTHSCOPE);
  }

  @Override
  public List<DbHost> findHostsByHostIds(List<String> hostIds) {
    return filterHosts(delegateTo.findHostsByHostIds(hostIds),
        HOST_TO_AUTHSCOPE);
  }

  @Override
  public List<DbHost> findHostsByAddresses(List<String> addresses) {
    return filterHosts(delegateTo.findHostsByAddresses(addresses),
        HOST_TO_AUTHSCOPE);
  }

  @Override
  public void persistHost(DbHost host) {
    delegateTo.persistHost(checkBasicAccess(host, HOST_TO_AUTHSCOPE));
  }

  @Override
  public DbHost findHostByHostId(String hostId) {
    return filterHosts(delegateTo.findHostByHostId(hostId), HOST_TO_AUTHSCOPE);
  }

  @Override
  public DbHost findHostByHostName(String name) {
    return filterHosts(delegateTo.findHostByHostName(name), HOST_TO_AUTHSCOPE);
  }

  @Override
  public long countHosts() {
    // Loads and filters every host in order to count them, so the count is per user and costs a
    // full host read.
    return findAllHosts().size();
  }

  @Override
  public Collection<String> findDistinctRackIds() {
    // ImmutableSet drops repeated rack ids and keeps first-seen order. Hosts with no rack id are
    // skipped, and an empty host list gives an empty set.
    ImmutableSet.Builder<String> result = ImmutableSet.builder();
    for (DbHost h : findAllHosts()) {
      if (h.getRackId() == null) continue;
      result.add(h.getRackId());
    }

    return result.build();
  }

  @Override
  public DbCredential findCredentialByPrincipal(String principal) {
    // Every credential method requires ROLE_USER on the global scope. The check throws
    // SecurityException before the delegate runs, for writes as well as reads.
    checkGlobalReadAccess();
    return delegateTo.findCredentialByPrincipal(principal);
  }

  @Override
  public List<DbCredential> findCredentialsByPrincipals(List<String> principals) {
    checkGlobalReadAccess();
    return delegateTo.findCredentialsByPrincipals(principals);
  }

  @Override
  public void persistCredential(DbCredential credential) {
    checkGlobalReadAccess();
    delegateTo.persistCredential(credential);
  }

  @Override
  public void deleteCredential(DbCredential credential) {
    checkGlobalReadAccess();
    delegateTo.deleteCredential(credential);
  }

  @Override
  public int deleteCredentialsList(List<String> principals) {
    checkGlobalReadAccess();
    return delegateTo.deleteCredentialsList(principals);
  }

  @Override
  public int deleteAllCredentials() {
    checkGlobalReadAccess();
    return delegateTo.deleteAllCredentials();
  }

  @Override
  public int clearRoleKeytabs() {
    checkGlobalReadAccess();
    return delegateTo.clearRoleKeytabs();
  }

  @Override
  public int clearRoleKeytabsByCluster(DbCluster cluster) {
    // Unlike clearRoleKeytabs, the per-cluster variant does not require global access; the cluster
    // goes through checkBasicAccess instead.
    return delegateTo.clearRoleKeytabsByCluster(checkBasicAccess(cluster,
        CLUSTER_TO_AUTHSCOPE));
  }

  @Override
  public List<DbRole> findRoles(DbService service, DbHost host, String roleType) {
    // A null service passes hasAccessOn, which treats null as visible, and reaches the delegate
    // unchanged. A hidden service gives an empty list, and the roles are not filtered one by one.
    if (!hasAccessOn(service, SERVICE_TO_AUTHSCOPE)) {
      return Lists.newArrayList();
    }
    return delegateTo.findRoles(service, host, roleType);
  }

  @Override
  public List<DbRole> findRolesByService(DbService service) {
    if (!hasAccessOn(service, SERVICE_TO_AUTHSCOPE)) {
      return Lists.newArrayList();
    }
    return delegateTo.findRolesByService(service);
  }

  @Override
  public DbRole findSingletonRole(DbService service, DbHost host, String roleType)
      throws IllegalArgumentException {
    // Returns null on denial, which is the same value as when no role matches, rather than
    // throwing.
    if (!hasAccessOn(service, SERVICE_TO_AUTHSCOPE)) {
      return null;
    }
    return delegateTo.findSingletonRole(service, host, roleType);
  }

  @Override
  public DbRole findSingletonRole(String serviceName, String hostId, String roleType) {
    // A lookup by names has no parent object to check, so the found role is filtered by its own
    // scope.
    return filter(delegateTo.findSingletonRole(serviceName, hostId, roleType),
        ROLE_TO_AUTHSCOPE);
  }

  @Override
  public DbRole findRoleByName(String name) {
    return filter(delegateTo.findRoleByName(name), ROLE_TO_AUTHSCOPE);
  }

  @Override
  public DbConfig findConfig(long id) {
    // A hidden or missing config both come back as null.
    return filter(delegateTo.findConfig(id), CONFIG_TO_AUTHSCOPE);
  }

  @Override
  public void deleteConfig(DbConfig config) {
    delegateTo.deleteConfig(checkBasicAccess(config, CONFIG_TO_AUTHSCOPE));
  }

  @Override
  public DbCommand findCommand(Long id) {
    // Command lookups use cmdToAuthScopeFunc, so each command's scope is derived with the
    // ServiceHandlerRegistry supplied at construction.
    return filter(delegateTo.findCommand(id), cmdToAuthScopeFunc);
  }

  @Override
  public List<DbCommand> findCommandsByIds(List<Long> cmdIds) {
    return filter(delegateTo.findCommandsByIds(cmdIds), cmdToAuthScopeFunc);
  }

  @Override
  public List<DbCommand> findCommandsByName(String cmdName) {
    return filter(delegateTo.findCommandsByName(cmdName), cmdToAuthScopeFunc);
  }

  @Override
  public List<DbCommand> findCommandsByName(String cmdName, Enums.CommandState state) {
    return filter(delegateTo.findCommandsByName(cmdName, state), cmdToAuthScopeFunc);
  }

  @Override
  public List<DbCommand> findCommandsBySchedule(DbCommandSchedule schedule) {
    return filter(delegateTo.findCommandsBySchedule(schedule), cmdToAuthScopeFunc);
  }

  @Override
  public List<DbCommand> findCommandsBySchedule(
      final DbCommandSchedule schedule, int offset, int limit) {
    // Schedule queries page through applyPagination, so the delegate is asked for pages until
    // limit visible commands are gathered. A non-positive limit falls back to
    // MAX_RECORDS_RETURNED.
    return applyPagination(offset, limit, new Function<PageInfo, Collection<DbCommand>>() {
      @Override
      public Collection<DbCommand> apply(PageInfo input) {
        return delegateTo.findCommandsBySchedule(schedule, input.offset, input.limit);
      }}, cmdToAuthScopeFunc);
  }

  @Override
  public List<DbCommand> findActiveCommandsBySchedule(
      final DbCommandSchedule schedule, final boolean active, int offset, int limit) {
    return applyPagination(offset, limit, new Function<PageInfo, Collection<DbCommand>>() {
      @Override
      public Collection<DbCommand> apply(PageInfo input) {
        return delegateTo.findActiveCommandsBySchedule(schedule, active, input.offset, input.limit);
      }
    }, cmdToAuthScopeFunc);
  }

  @Override
  public List<DbCommand> findCommandsByScheduleBySuccess(
      final DbCommandSchedule schedule, final boolean success, int offset, int limit) {
    return applyPagination(offset, limit, new Function<PageInfo, Collection<DbCommand>>() {
      @Override
      public Collection<DbCommand> apply(PageInfo input) {
        return delegateTo.findCommandsByScheduleBySuccess(schedule, success, input.offset, input.limit);
      }
    }, cmdToAuthScopeFunc);
  }

  @Override
  public List<DbHost> findAllHosts() {
    return filterHosts(delegateTo.findAllHosts(), HOST_TO_AUTHSCOPE);
  }

  @Override
  public List<DbRole> findAllRoles() {
    return filter(delegateTo.findAllRoles(), ROLE_TO_AUTHSCOPE);
  }

  @Override
  public List<DbClientConfig> findAllClientConfigs() {
    return filter(delegateTo.findAllClientConfigs(), CLIENT_CONFIG_TO_AUTHSCOPE);
  }

  @Override
  public DbCommandDao2 getCommandDao() {
    // A new wrapper is created around the delegate's DAO on every call, so callers should not
    // expect the same instance twice.
    return new AuthFilterDbCommandDao2(delegateTo.getCommandDao());
  }

  @Override
  public DbAuditDao getAuditDao() {
    checkGlobalReadAccess();
    // The audit DAO is returned as is once the global check passes, and calls made on it later are
    // not filtered by this class.
    return delegateTo.getAuditDao();
  }

  @Override
  public DbDiagnosticsEventDao getDiagnosticsEventDao() {
    checkGlobalReadAccess();
    return delegateTo.getDiagnosticsEventDao();
  }

  @Override
  public DbRevisionDao getRevisionDao() {
    // No check: the revision DAO is returned unwrapped to any caller.
    return delegateTo.getRevisionDao();
  }

  @Override
  public DbProcessDAO2 getProcessDao() {
    // Wrapped like the command DAO, so its list reads are filtered by process scope.
    return new AuthFilterProcessDao(delegateTo.getProcessDao());
  }

  @Override
  public DbMetricDao getMetricDao() {
    checkGlobalReadAccess();
    return delegateTo.getMetricDao();
  }

  @Override
  public DbConfigContainer findConfigContainer(Long id) {
    // Reading a single config container needs global access, while findAllConfigContainers and
    // findConfigContainerByType below need none.
    checkGlobalReadAccess();
    return delegateTo.findConfigContainer(id);
  }

  @Override
  public DbProcess findProcess(Long id) {
    return filter(delegateTo.findProcess(id), PROCESS_TO_AUTHSCOPE);
  }

  @Override
  public DbProcess findProcessByName(String name) {
    return filter(delegateTo.findProcessByName(name), PROCESS_TO_AUTHSCOPE);
  }


  public Collection<Long> findAllServiceIds() {
    // Ids come from the filtered lists, so they follow the same visibility rules, and the host ids
    // below use the host rule.
    return toListOfIds(findAllServices());
  }

  @Override
  public Collection<Long> findAllHostIds() {
    return toListOfIds(findAllHosts());
  }

  @Override
  public Collection<Long> findAllProcessIds() {
    // Goes through the delegate's generic findAllEntities for DbProcess, then filters by process
    // scope before taking ids.
    return toListOfIds(filter(delegateTo.findAllEntities(DbProcess.class),
        PROCESS_TO_AUTHSCOPE));
  }

  @Override
  public Collection<Long> findAllClientConfigIds() {
    return toListOfIds(findAllClientConfigs());
  }

  @Override
  public DbRole findRole(long roleId) {
    return filter(delegateTo.findRole(roleId), ROLE_TO_AUTHSCOPE);
  }

  @Override
  public DbRoleConfigGroup findRoleConfigGroup(long roleConfigGroupId) {
    return filter(delegateTo.findRoleConfigGroup(roleConfigGroupId), ROLE_CONFIG_GROUP_TO_AUTHSCOPE);
  }

  @Override
  public List<DbRole> findRoles(List<Long> roleIds) {
    return filter(delegateTo.findRoles(roleIds), ROLE_TO_AUTHSCOPE);
  }

  @Override
  public List<DbRole> findRolesByNames(List<String> names) {
    return filter(delegateTo.findRolesByNames(names), ROLE_TO_AUTHSCOPE);
  }

  @Override
  public List<DbRole> findRolesOnHosts(String roleType, List<String> hostnames) {
    return filter(delegateTo.findRolesOnHosts(roleType, hostnames),
        ROLE_TO_AUTHSCOPE);
  }

  @Override
  public List<DbRole> findRolesOnHostsById(String roleType, List<Long> ids) {
    return filter(delegateTo.findRolesOnHostsById(roleType, ids),
        ROLE_TO_AUTHSCOPE);
  }

  @Override
  public void persistAudit(DbAudit audit) {
    // Audit persistence and reads pass straight through, unlike getAuditDao, which requires global
    // access.
    delegateTo.persistAudit(audit);
  }

  @Override
  public List<DbAudit> findAllAudits() {
    return delegateTo.findAllAudits();
  }

  @Override
  public List<DbAudit> findAudit(String key, Object value) {
    return delegateTo.findAudit(key, value);
  }

  @Override
  public int deleteAuditsByRecords(long recordsToTruncate, long lowestRecordCount) {
    return delegateTo.deleteAuditsByRecords(recordsToTruncate, lowestRecordCount);
  }

  @Override
  public List<DbCredential> findAllCredentials() {
    checkGlobalReadAccess();
    return delegateTo.findAllCredentials();
  }

  @Override
  public List<DbConfigContainer> findAllConfigContainers() {
    // no check
    return delegateTo.findAllConfigContainers();
  }

  @Override
  public void persistConfigContainer(DbConfigContainer configContainer) {
    checkGlobalReadAccess();
    delegateTo.persistConfigContainer(configContainer);
  }

  @Override
  public DbConfigContainer findConfigContainerByType(Enums.ConfigContainerType configType) {
    return delegateTo.findConfigContainerByType(configType);
  }

  @Override
  public void deleteConfigContainer(DbConfigContainer configContainer) {
    checkGlobalReadAccess();
    delegateTo.deleteConfigContainer(configContainer);
  }

  @Override
  public DbConfigContainerConfigProvider getHostsConfigProvider() {
    return delegateTo.getHostsConfigProvider();
  }

  @Override
  public DbConfigContainerConfigProvider getScmConfigProvider() {
    return delegateTo.getScmConfigProvider();
  }

  @Override
  public void flush() {
    delegateTo.flush();
  }

  @Override
  public void detach(DbBase entity) {
    delegateTo.detach(entity);
  }

  @Override
  public void clear() {
    delegateTo.clear();
  }

  @Override
  public void deleteHost(DbHost host) {
    // Deleting a host needs global access rather than scope on the host itself.
    checkGlobalReadAccess();
    delegateTo.deleteHost(host);
  }

  @Override
  public List<DbHost> searchHosts(String searchTerm) {
    // Host search uses the generic filter, not filterHosts, so the global-host rule in
    // filterImmutableHostsList does not apply to these results.
    return filter(delegateTo.searchHosts(searchTerm), HOST_TO_AUTHSCOPE);
  }

  @Override
  public List<DbHost> searchHostIDs(String searchTerm) {
    return filter(delegateTo.searchHostIDs(searchTerm), HOST_TO_AUTHSCOPE);
  }

  @Override
  public List<DbCluster> searchClusters(String searchTerm) {
    return filter(delegateTo.searchClusters(searchTerm), CLUSTER_TO_AUTHSCOPE);
  }

  @Override
  public List<String> searchRackIDs(String searchTerm) {
    // Rack ids are plain strings with no scope, so they are returned unfiltered.
    return delegateTo.searchRackIDs(searchTerm);
  }

  @Override
  public List<DbUser> searchUsers(String searchTerm) {
    return delegateTo.searchUsers(searchTerm);
  }

  @Override
  public List<DbRole> searchRoles(String searchTerm) {
    return filter(delegateTo.searchRoles(searchTerm), ROLE_TO_AUTHSCOPE);
  }

  @Override
  public List<DbService> searchServices(String searchTerm) {
    return filter(delegateTo.searchServices(searchTerm), SERVICE_TO_AUTHSCOPE);
  }

  @Override
  public List<DbHost> prefixSearchHosts(String searchTerm, int maxResults) {
    return filter(delegateTo.prefixSearchHosts(searchTerm, maxResults),
        HOST_TO_AUTHSCOPE);
  }

  @Override
  public List<DbRole> prefixSearchRoles(String searchTerm, int maxResults) {
    return filter(delegateTo.prefixSearchRoles(searchTerm, maxResults),
        ROLE_TO_AUTHSCOPE);
  }

  @Override
  public List<DbService> prefixSearchServices(String searchTerm, int maxResults) {
    return filter(delegateTo.prefixSearchServices(searchTerm, maxResults),
        SERVICE_TO_AUTHSCOPE);
  }

  @Override
  public SearchResults search(String searchTerm) {
    // The combined search result is returned exactly as the delegate builds it; this class applies
    // no filtering to it.
    return delegateTo.search(searchTerm);
  }

  @Override
  public boolean isUsersEmpty() {
    // no check
    return delegateTo.isUsersEmpty();
  }

  @Override
  public DbUser findUserByName(String username) {
    // no check
    return delegateTo.findUserByName(username);
  }

  @Override
  public List<DbUser> findAllUsers() {
    // no check
    return delegateTo.findAllUsers();
  }

  @Override
  public DbUser findUser(long userId) {
    // no check
    return delegateTo.findUser(userId);
  }

  @Override
  public void persistUser(DbUser user) {
    // no check
    delegateTo.persistUser(user);
  }

  @Override
  public void deleteUser(DbUser user) {
    // no check
    delegateTo.deleteUser(user);
  }

  @Override
  public void deleteUserRole(DbUserRole userRole) {
    // no check
    delegateTo.deleteUserRole(userRole);
  }

  @Override
  public List<DbUserRole> findUserRole(DbUser user) {
    // no check
    return delegateTo.findUserRole(user);
  }

  @Override
  public DbAuthRole findAuthRole(UserRole role) {
    // no check
    return delegateTo.findAuthRole(role);
  }

  @Override
  public List<DbAuthRole> findAllAuthRoles() {
    // no check
    return delegateTo.findAllAuthRoles();
  }

  @Override
  public DbAuthRole findAuthRole(String uuid) {
    // no check
    return delegateTo.findAuthRole(uuid);
  }

  @Override
  public DbAuthRole findAuthRoleByName(String name) {
    // no check
    return delegateTo.findAuthRoleByName(name);
  }

  @Override
  public DbExternalMapping findExternalMappingByUuid(String uuid) {
    // no check
    return delegateTo.findExternalMappingByUuid(uuid);
  }

  @Override
  public DbExternalMapping findExternalMappingByName(String name,
      ExternalMappingType type) {
    // no check
    return delegateTo.findExternalMappingByName(name, type);
  }

  @Override
  public List<DbExternalMapping> findAllExternalMappings() {
    // no check
    return delegateTo.findAllExternalMappings();
  }

  @Override
  public void persistAuthRole(DbAuthRole aRole) {
    // no check
    delegateTo.persistAuthRole(aRole);
  }

  @Override
  public void deleteAuthRole(DbAuthRole aRole) {
    // no check
    delegateTo.deleteAuthRole(aRole);
  }

  @Override
  public void persistExternalMapping(DbExternalMapping ext) {
    // Writing or deleting a mapping requires global access, although the matching reads above do
    // not.
    checkGlobalReadAccess();
    delegateTo.persistExternalMapping(ext);
  }

  @Override
  public void deleteExternalMapping(DbExternalMapping ext) {
    checkGlobalReadAccess();
    delegateTo.deleteExternalMapping(ext);
  }

  @Override
  public void createBuiltInAuthRoles() {
    checkGlobalReadAccess();
    delegateTo.createBuiltInAuthRoles();
  }

  @Override
  public void upgradeUsersInDatabase() {
    checkGlobalReadAccess();
    delegateTo.upgradeUsersInDatabase();
  }

  @Override
  public void upgradeLdapGroups(Map<UserRole, List<String>> groups) {
    checkGlobalReadAccess();
    delegateTo.upgradeLdapGroups(groups);
  }

  @Override
  public void upgradeSAML() {
    checkGlobalReadAccess();
    delegateTo.upgradeSAML();
  }

  @Override
  public void upgradeExternalProgram() {
    checkGlobalReadAccess();
    delegateTo.upgradeExternalProgram();
  }

  @Override
  public void persistCluster(DbCluster cluster) {
    // Cluster writes go through checkBasicAccess, while deleting a host requires global access.
    delegateTo.persistCluster(checkBasicAccess(cluster, CLUSTER_TO_AUTHSCOPE));
  }

  @Override
  public void deleteCluster(DbCluster cluster) {
    delegateTo.deleteCluster(checkBasicAccess(cluster, CLUSTER_TO_AUTHSCOPE));
  }

  @Override
  public List<DbCluster> findAllClusters() {
    // filterClusters is the generic filter with CLUSTER_TO_AUTHSCOPE.
    return filterClusters(delegateTo.findAllClusters());
  }

  @Override
  public DbCluster findCluster(long id) {
    return filter(delegateTo.findCluster(id), CLUSTER_TO_AUTHSCOPE);
  }

  @Override
  public DbCluster findClusterByName(String name) {
    return filter(delegateTo.findClusterByName(name), CLUSTER_TO_AUTHSCOPE);
  }

  @Override
  public DbCluster findClusterByDisplayName(String displayName) {
    return filter(delegateTo.findClusterByDisplayName(displayName), CLUSTER_TO_AUTHSCOPE);
  }

  @Override
  public List<DbService> findServicesInCluster(DbCluster cluster) {
    // The cluster is the only check made. Services, roles and hosts returned for a visible cluster
    // are not filtered one by one, and a null cluster is treated as visible.
    if (!hasAccessOn(cluster, CLUSTER_TO_AUTHSCOPE)) {
      return Lists.newArrayList();
    }
    return delegateTo.findServicesInCluster(cluster);
  }

  @Override
  public List<DbService> findServicesInClusterByType(DbCluster cluster,
      String serviceType) {
    if (!hasAccessOn(cluster, CLUSTER_TO_AUTHSCOPE)) {
      return Lists.newArrayList();
    }
    return delegateTo.findServicesInClusterByType(cluster, serviceType);
  }

  @Override
  public List<DbRole> findRolesInClusterByType(DbCluster cluster,
      String roleType) {
    if (!hasAccessOn(cluster, CLUSTER_TO_AUTHSCOPE)) {
      return Lists.newArrayList();
    }
    return delegateTo.findRolesInClusterByType(cluster, roleType);
  }

  @Override
  public List<DbRole> findRolesInCluster(DbCluster cluster) {
    if (!hasAccessOn(cluster, CLUSTER_TO_AUTHSCOPE)) {
      return Lists.newArrayList();
    }
    return delegateTo.findRolesInCluster(cluster);
  }

  @Override
  public DbRoleConfigGroup findRoleConfigGroupByName(String roleConfigGroupName) {
    return filter(delegateTo.findRoleConfigGroupByName(roleConfigGroupName),
        ROLE_CONFIG_GROUP_TO_AUTHSCOPE);
  }

  @Override
  public List<DbHost> findHostsInCluster(DbCluster cluster) {
    if (!hasAccessOn(cluster, CLUSTER_TO_AUTHSCOPE)) {
      return Lists.newArrayList();
    }
    return delegateTo.findHostsInCluster(cluster);
  }

  @Override
  public Collection<DbHost> findEligibleHostsForCluster(DbCluster cluster) {
    if (!hasAccessOn(cluster, CLUSTER_TO_AUTHSCOPE)) {
      return Lists.newArrayList();
    }
    return delegateTo.findEligibleHostsForCluster(cluster);
  }

  @Override
  public List<DbHost> findEligibleHostsForNewCluster() {
    // no check
    return delegateTo.findEligibleHostsForNewCluster();
  }

  @Override
  public List<DbProcess> findProcessesPossiblyUsingParcel(DbCluster cluster,
      DbRelease release) {
    // Same parent-only check: for a visible cluster, the delegate's processes are returned without
    // filtering each process.
    if (!hasAccessOn(cluster, CLUSTER_TO_AUTHSCOPE)) {
      return Lists.newArrayList();
    }
    return delegateTo.findProcessesPossiblyUsingParcel(cluster, release);
  }

  @Override
  public List<DbProcess> findProcessesPossiblyUsingParcels(DbCluster cluster,
      Collection<DbRelease> releases) {
    if (!hasAccessOn(cluster, CLUSTER_TO_AUTHSCOPE)) {
      return Lists.newArrayList();
    }
    return delegateTo.findProcessesPossiblyUsingParcels(cluster, releases);
  }

  @Override
  public List<DbCluster> findClustersUsingRelease(DbRelease release) {
    return filterClusters(delegateTo.findClustersUsingRelease(release));
  }

  @Override
  public void persistCommand(DbCommand command) {
    // Commands are persisted without any check, while deleting through the command DAO goes
    // through checkBasicAccess.
    delegateTo.persistCommand(command);
  }

  @Override
  public List<DbCommand> findAllCommands() {
    return filter(delegateTo.findAllCommands(), cmdToAuthScopeFunc);
  }

  @Override
  public List<DbCommand> findCommandsInIdRange(long gt, int maxSize) {
    // Not supported through this wrapper; callers get UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public List<DbCommand> findCommandsWithParents(List<Long> cmdIds) {
    return filter(delegateTo.findCommandsWithParents(cmdIds), cmdToAuthScopeFunc);
  }

  @Override
  public DbClientConfig findClientConfig(long id) {
    return filter(delegateTo.findClientConfig(id), CLIENT_CONFIG_TO_AUTHSCOPE);
  }

  @Override
  public List<DbClientConfig> findClientConfigs(List<Long> ids) {
    return filter(delegateTo.findClientConfigs(ids), CLIENT_CONFIG_TO_AUTHSCOPE);
  }

  @Override
  public void persistRole(DbRole role) {
    delegateTo.persistRole(checkBasicAccess(role, ROLE_TO_AUTHSCOPE));
  }

  @Override
  public void persistRoleConfigGroup(DbRoleConfigGroup group) {
    delegateTo.persistRoleConfigGroup(checkBasicAccess(group,
        ROLE_CONFIG_GROUP_TO_AUTHSCOPE));
  }

  @Override
  public void persistEntity(DbBase entity) {
    // Generic persist and delete accept any DbBase and skip every scope check in this class.
    delegateTo.persistEntity(entity);
  }

  @Override
  public void deleteEntity(DbBase entity) {
    delegateTo.deleteEntity(entity);
  }

  @Override
  public List<DbRole> findRolesByType(String serviceType, String roleType) {
    return filter(delegateTo.findRolesByType(serviceType, roleType),
        ROLE_TO_AUTHSCOPE);
  }

  @Override
  public List<DbRole> findRolesByStatus(Collection<RoleState> states) {
    return filter(delegateTo.findRolesByStatus(states), ROLE_TO_AUTHSCOPE);
  }

  @Override
  public DbUserSetting findUserSettingByKey(DbUser user, String key) {
    // no check
    return delegateTo.findUserSettingByKey(user, key);
  }

  @Override
  public DbGlobalSetting findGlobalSettingByKey(String key) {
    // no check
    return delegateTo.findGlobalSettingByKey(key);
  }

  @Override
  public List<DbGlobalSetting> findAllGlobalSettings() {
    // no check
    return delegateTo.findAllGlobalSettings();
  }

  @Override
  public List<DbUserSetting> findUserSettingsByPrefix(DbUser user,
      String prefix) {
    // no check
    return delegateTo.findUserSettingsByPrefix(user, prefix);
  }

  @Override
  public List<DbGlobalSetting> findGlobalSettingsByPrefix(String prefix) {
    // no check
    return delegateTo.findGlobalSettingsByPrefix(prefix);
  }

  @Override
  public void persistRelease(DbRelease release) {
    // no check
    delegateTo.persistRelease(release);
  }

  @Override
  public void deleteRelease(DbRelease release) {
    // no check
    delegateTo.deleteRelease(release);
  }

  @Override
  public List<DbRelease> findAllReleases() {
    // no check
    return delegateTo.findAllReleases();
  }

  @Override
  public DbRelease findReleaseByProductVersion(String product, String version) {
    // no check
    return delegateTo.findReleaseByProductVersion(product, version);
  }

  @Override
  public void persistParcel(DbParcel parcel) {
    // no check
    delegateTo.persistParcel(parcel);
  }

  @Override
  public List<DbParcel> findAllParcels() {
    // no check
    return delegateTo.findAllParcels();
  }

  @Override
  public List<DbParcel> findParcelsByRelease(DbRelease release) {
    // no check
    return delegateTo.findParcelsByRelease(release);
  }

  @Override
  public DbParcel findParcelByReleaseAndDistro(DbRelease release,
      String distro) {
    // no check
    return delegateTo.findParcelByReleaseAndDistro(release, distro);
  }

  @Override
  public DbParcel findParcelByFileName(String filename) {
    // no check
    return delegateTo.findParcelByFileName(filename);
  }

  @Override
  public List<DbParcel> findParcelsByProductVersionDistro(String product,
      String version, Collection<String> distros) {
    // no check
    return delegateTo.findParcelsByProductVersionDistro(product, version,
        distros);
  }

  @Override
  public List<DbParcel> findParcelsByProductVersion(String product,
      String version) {
    return delegateTo.findParcelsByProductVersion(product, version);
  }

  @Override
  public List<DbParcel> findParcelsByDistros(Collection<String> distros) {
    // no check
    return delegateTo.findParcelsByDistros(distros);
  }

  @Override
  public List<DbParcel> findParcelsByStatus(ParcelStatus status) {
    // no check
    return delegateTo.findParcelsByStatus(status);
  }

  @Override
  public void deleteParcel(DbParcel parcel) {
    checkGlobalReadAccess();
    delegateTo.deleteParcel(parcel);
  }

  @Override
  public void persistTag(DbTag dbTag) {
    // no check
    delegateTo.persistTag(dbTag);
  }

  @Override
  public void deleteTag(DbTag dbTag) {
    // no check
    delegateTo.deleteTag(dbTag);
  }

  @Override
  public List<DbTag> findAllTags(int offset, int limit) {
    // Number of raw tag rows requested from the delegate per round trip.
    final int BATCH_SIZE = 1000;
    List<DbTag> filteredTags = Lists.newArrayList();
    int dbOffset = 0;
    // Stops once enough visible tags exist to cover offset plus limit, or when a short batch shows
    // the delegate has no more rows.
    while (filteredTags.size() < (offset + limit)) {
      // dbOffset counts raw rows at the delegate, not visible tags, so every call starts again
      // from row zero and walks forward.
      List<DbTag> batchedTags = delegateTo.findAllTags(dbOffset, BATCH_SIZE);
      filteredTags.addAll(filterTags(batchedTags));
      if (batchedTags.size() < BATCH_SIZE) {
        break;
      }
      dbOffset += BATCH_SIZE;
    }

    int toIndex;
    // For offset 5 and limit 10 the target is 15. A full batch of 1000 with 12 visible continues,
    // and a short batch of 400 adding 8 more ends the loop at 20. toIndex becomes 15, and
    // subList(5, 15) returns 10 tags.
    if (filteredTags.size() > (offset + limit)) {
      toIndex = offset + limit;
    } else {
      toIndex = filteredTags.size();
    }
    // An offset past the visible tags gives an empty list, and an offset equal to toIndex falls
    // through to an empty subList.
    if (offset > toIndex) {
      return Lists.newArrayList();
    }
    // subList is a view backed by filteredTags, a list created inside this call, so the caller
    // holds the only reference to it.
    return filteredTags.subList(offset, toIndex);
  }

  @Override
  public List<DbTag> findAllTagsByNameValue(String tagName, String tagValue) {
    return filterTags(delegateTo.findAllTagsByNameValue(tagName, tagValue));
  }

  @Override
  public Map<Long, Long> countTagsPerEntity(EntityType type) {
    // Per-entity tag counts are kept only for entities the user can see. Each id costs a separate
    // lookup through getFilteredEntity, and entity types other than cluster, service, role and
    // host always drop out.
    Map<Long, Long> allTags = delegateTo.countTagsPerEntity(type);
    Map<Long, Long> filteredTags = new HashMap<Long, Long>();
    for (Long id: allTags.keySet()) {
      if (getFilteredEntity(id, type) != null) {
        filteredTags.put(id, allTags.get(id));
      }
    }

    return filteredTags;
  }

  @Override
  public DbControlPlane findControlPlane(long id) {
    // Control-plane and upgrade-state methods all pass through with no scope or global check.
    return delegateTo.findControlPlane(id);
  }

  @Override
  public DbControlPlane findControlPlaneByUuid(String uuid) {
    return delegateTo.findControlPlaneByUuid(uuid);
  }

  @Override
  public DbControlPlane findControlPlaneByNamespaceDomain(String namespace, String dnsSuffix) {
    return delegateTo.findControlPlaneByNamespaceDomain(namespace, dnsSuffix);
  }

  @Override
  public List<DbControlPlane> findAllControlPlanes() {
    return delegateTo.findAllControlPlanes();
  }

  @Override
  public void persistControlPlane(DbControlPlane controlPlane) {
    delegateTo.persistControlPlane(controlPlane);
  }

  @Override
  public void deleteControlPlane(DbControlPlane controlPlane) {
    delegateTo.deleteControlPlane(controlPlane);
  }

  @Override
  public DbUpgradeStateEntry findUpgradeStateEntry(long sessionId, String key) {
    return delegateTo.findUpgradeStateEntry(sessionId, key);
  }

  @Override
  public List<DbUpgradeStateEntry> findAllUpgradeStateEntries() {
    return delegateTo.findAllUpgradeStateEntries();
  }

  @Override
  public void persistUpgradeStateEntry(DbUpgradeStateEntry entry) {
    delegateTo.persistUpgradeStateEntry(entry);
  }

  @Override
  public void deleteUpgradeStateEntry(DbUpgradeStateEntry entry) {
    delegateTo.deleteUpgradeStateEntry(entry);
  }

  /** CmPeer related methods. */
  @Override
  public List<DbCmPeer> findAllCmPeers() {
    // Peer reads pass through for any caller; only persistCmPeer and deleteCmPeer below require
    // global access.
    return delegateTo.findAllCmPeers();
  }

  @Override
  public DbCmPeer findCmPeerByNameAndType(String name, CmPeerType type) {
    return delegateTo.findCmPeerByNameAndType(name, type);
  }

  @Override
  public List<DbCmPeer> findCmPeersByType(CmPeerType type) {
    return delegateTo.findCmPeersByType(type);
  }

  @Override
  public void persistCmPeer(DbCmPeer peer) {
    checkGlobalReadAccess();
    delegateTo.persistCmPeer(peer);
  }

  @Override
  public void deleteCmPeer(DbCmPeer peer) {
    checkGlobalReadAccess();
    delegateTo.deleteCmPeer(peer);
  }

  /**
   * Find methods.
   */
  @Override
  public List<DbCommandSchedule> findAllCommandSchedules() {
    // Schedules are filtered by their own scope, derived through COMMAND_SCHEDULE_TO_AUTHSCOPE.
    return filter(delegateTo.findAllCommandSchedules(), COMMAND_SCHEDULE_TO_AUTHSCOPE);
  }

  @Override
  public <T> T findEntityById(Class<T> entityType, long id) {
    // no check
    return delegateTo.findEntityById(entityType, id);
  }

  @Override
  public DbCommandSchedule findCommandSchedule(long id) {
    return filter(delegateTo.findCommandSchedule(id), COMMAND_SCHEDULE_TO_AUTHSCOPE);
  }

  @Override
  public List<DbCommandSchedule> findCommandSchedulesByCluster(
      DbCluster cluster) {
    if (!hasAccessOn(cluster, CLUSTER_TO_AUTHSCOPE)) {
      return Lists.newArrayList();
    }
    return delegateTo.findCommandSchedulesByCluster(cluster);
  }

  @Override
  public List<DbCommandSchedule> findCommandSchedulesByService(DbService service) {
    if (!hasAccessOn(service, SERVICE_TO_AUTHSCOPE)) {
      return Lists.newArrayList();
    }
    return delegateTo.findCommandSchedulesByService(service);
  }

  @Override
  public List<DbCommandSchedule> findCommandSchedulesByRole(DbRole role) {
    if (!hasAccessOn(role, ROLE_TO_AUTHSCOPE)) {
      return Lists.newArrayList();
    }
    // Here the role check is followed by filtering each schedule by its own scope, unlike the
    // cluster, service and host variants.
    return filter(delegateTo.findCommandSchedulesByRole(role), COMMAND_SCHEDULE_TO_AUTHSCOPE);
  }

  @Override
  public List<DbCommandSchedule> findCommandSchedulesByHost(DbHost host) {
    if (!hasAccessOn(host, HOST_TO_AUTHSCOPE)) {
      return Lists.newArrayList();
    }
    return delegateTo.findCommandSchedulesByHost(host);
  }

  @Override
  public List<DbCommandSchedule> findCommandSchedulesByName(String commandName) {
    return filter(delegateTo.findCommandSchedulesByName(commandName), COMMAND_SCHEDULE_TO_AUTHSCOPE);
  }

  /**
   * Persist methods.
   */

  @Override
  public void persistCommandSchedule(DbCommandSchedule schedule) {
    // Persisting a schedule passes through without calling checkBasicAccess, while deleting one
    // goes through it.
    delegateTo.persistCommandSchedule(schedule);
  }

  @Override
  public void deleteCommandSchedule(DbCommandSchedule schedule) {
    delegateTo.deleteCommandSchedule(checkBasicAccess(schedule, COMMAND_SCHEDULE_TO_AUTHSCOPE));
  }

  @Override
  public DbUserSettingDao getUserSettingDao(DbUser user) {
    // currently does not check permissions.
    return delegateTo.getUserSettingDao(user);
  }

  @Override
  public DbSnapshotPolicyDao getSnapshotPolicyDao() {
    return delegateTo.getSnapshotPolicyDao();
  }

  @Override
  public DbVersionDao getVersionDao() {
    return delegateTo.getVersionDao();
  }

  @Override
  public DbHostTemplate findHostTemplate(String name) {
    return delegateTo.findHostTemplate(name);
  }

  @Override
  public List<DbHostTemplate> findAllHostTemplates() {
    return delegateTo.findAllHostTemplates();
  }

  @Override
  public List<DbHostTemplate> findAllHostTemplatesWithGroup(DbRoleConfigGroup rcg) {
    return delegateTo.findAllHostTemplatesWithGroup(rcg);
  }

  @Override
  public void persistGlobalSetting(DbGlobalSetting setting) {
    // Writing a global setting needs global access, while reading global settings above needs
    // none.
    checkGlobalReadAccess();
    delegateTo.persistGlobalSetting(setting);
  }

  @Override
  public void deleteGlobalSetting(DbGlobalSetting setting) {
    checkGlobalReadAccess();
    delegateTo.deleteGlobalSetting(setting);
  }

  @Override
  public List<DbMetric> findAllMetrics() {
    return delegateTo.findAllMetrics();
  }

  @Override
  public void persistMetric(DbMetric metric) {
    // no check
    delegateTo.persistMetric(metric);
  }

  @Override
  public Statistics getStatistics() {
    // no check
    return delegateTo.getStatistics();
  }

  @Override
  public List<DbExternalAccount> findExternalAccountsByType(
      DbExternalAccountType type) {
    // no check
    return delegateTo.findExternalAccountsByType(type);
  }

  @Override
  public DbExternalAccount findExternalAccountByName(String name) {
    // no check
    return delegateTo.findExternalAccountByName(name);
  }

  @Override
  public DbExternalAccount findExternalAccountByDisplayName(String displayName) {
    return delegateTo.findExternalAccountByDisplayName(displayName);
  }

  @Override
  public Set<DbHost> getHostsWithOverriddenConfigs() {
    // Calls the Set overload of filter, so the result is a new HashSet, and the generic rule
    // applies rather than the host rule.
    return filter(delegateTo.getHostsWithOverriddenConfigs(), HOST_TO_AUTHSCOPE);
  }

  @Override
  public Map<DbRole, DbProcess> getAnyMappingDaemonProcess(
      Collection<DbRole> roles) {
    // The roles are filtered before the delegate sees them, so the delegate is asked only about
    // visible roles.
    return delegateTo.getAnyMappingDaemonProcess(filter(roles,
        ROLE_TO_AUTHSCOPE));
  }

  @Override
  public Map<DbHost, DbClientConfig> getEffectiveServiceClientConfig(
      DbService service, Set<DbHost> hosts) {
    if (!hasAccessOn(service, SERVICE_TO_AUTHSCOPE)) {
      // Returns an empty HashMap for a hidden service; the hosts argument is not filtered in
      // either case.
      return Maps.newHashMap();
    }
    return delegateTo.getEffectiveServiceClientConfig(service, hosts);
  }

  @Override
  public boolean isOpen() {
    return delegateTo.isOpen();
  }

  @Override
  public boolean getRollbackOnly() {
    return delegateTo.getRollbackOnly();
  }

  @Override
  public void rollback() {
    delegateTo.rollback();
  }

  @Override
  public <T> Long countAllEntities(Class<T> type) {
    // Generic entity counts and lookups pass through unfiltered for any entity type.
    return delegateTo.countAllEntities(type);
  }

  @Override
  public <T> List<T> findAllEntities(Class<T> type) {
    return delegateTo.findAllEntities(type);
  }

  @Override
  public <T> List<T> findAllEntities(Class<T> type, Map<String, Object> equalsConstraints) {
    return delegateTo.findAllEntities(type, equalsConstraints);
  }

  @Override
  public <T> List<T> findAllEntities(Class<T> type, int offset, int maxSize) {
    return delegateTo.findAllEntities(type, offset, maxSize);
  }

  @Override
  public Query createNativeQuery(String sqlString) {
    // Native queries and the raw EntityManager bypass this class completely, so anything run
    // through them sees every row.
    return delegateTo.createNativeQuery(sqlString);
  }

  @Override
  public EntityManager getEntityManager() {
    return delegateTo.getEntityManager();
  }

  /**
   * Host variant of filter; it copies the immutable result into a new ArrayList so callers may
   * change it.
   */
  private <T> List<T> filterHosts(Collection<T> col,
      Function<? super T, AuthScope> func) {
    return Lists.newArrayList(filterImmutableHostsList(col, func));
  }

  private <T> ImmutableList<T> filterImmutableHostsList(Collection<T> col,
      Function<? super T, AuthScope> func) {
    ImmutableList.Builder<T> builder = ImmutableList.builder();
    for (T t : col) {
      // This is an identity comparison, so only a scope that is the very object returned by
      // AuthScope.global() takes this branch. Any other scope goes to the scoped authority check
      // below.
      if (func.apply(t) == AuthScope.global()) {
        // hosts with global scope are visible to users holding either the
        // see-available-hosts authority or the user authority
        if (currentUserManager.hasAuthority("AUTH_SEE_AVAILABLE_HOSTS") ||
            currentUserManager.hasAuthority("ROLE_USER")) {
          builder.add(t);
        }
      } else {
        // we want to allow everybody who has any access on the cluster, role,
        // or service corresponding to this host to view the host
        if (currentUserManager.hasAuthority(func.apply(t), "ROLE_USER")) {
          // Calls func a second time for the same item, so the scope function must give the same
          // answer on repeated calls.
          builder.add(t);
        }
      }
    }

    return builder.build();
  }

  private <T> List<T> filterTags(Collection <T> col) {
    return Lists.newArrayList(filterImmutableTagsList(col));
  }

  private <T> ImmutableList<T> filterImmutableTagsList(Collection <T> col) {
    ImmutableList.Builder<T> builder = ImmutableList.builder();
    for (T t : col) {
      // Items that are not DbTag are dropped. Each tag is kept only if its entity is visible, so a
      // tag whose entity type is outside cluster, service, role and host is never kept.
      if (t instanceof DbTag) {
        DbTag tag = (DbTag) t;
        Long entityId = tag.getEntityId();
        EntityType entityType = tag.getEntityType();
        // Each tag costs one lookup through this class's own find methods, which apply the scope
        // filters.
        DbBase filteredEntity = getFilteredEntity(entityId, entityType);
        if (filteredEntity != null) {
          builder.add(t);
        }
      }
    }

    return builder.build();
  }

  /**
   * Dispatches on entity type to this class's filtered finders, so a hidden entity comes back null
   * just like a missing one, and unlisted types leave the result null.
   */
  private DbBase getFilteredEntity(Long entityId, EntityType entityType) {
    DbBase filteredEntity = null;
    if (entityType == EntityType.CLUSTER) {
      filteredEntity = findCluster(entityId);
    } else if (entityType == EntityType.SERVICE) {
      filteredEntity = findService(entityId);
    } else if (entityType == EntityType.ROLE) {
      filteredEntity = findRole(entityId);
    } else if (entityType == EntityType.HOST) {
      filteredEntity = findHost(entityId);
    }

    return filteredEntity;
  }

  private <T> List<T> filter(Collection<T> col,
      Function<? super T, AuthScope> func) {
    return Lists.newArrayList(filterImmutableList(col, func));
  }

  private <T> ImmutableList<T> filterImmutableList(Collection<T> col,
      Function<? super T, AuthScope> func) {
    // All non-host filtering funnels through currentUserManager.filter with the ROLE_USER
    // authority; how scopes are matched is decided there.
    return currentUserManager.filter(col, func, "ROLE_USER");
  }

  private <T> Set<T> filter(Set<T> col,
      Function<? super T, AuthScope> func) {
    // Set overload: the result is a new HashSet, so the input's iteration order is not kept.
    return Sets.newHashSet(filterImmutableList(col, func));
  }

  private <T> T filter(T obj, Function<? super T, AuthScope> func) {
    // Returns the object when visible and null otherwise; a null input returns null because
    // hasAccessOn treats null as allowed.
    return hasAccessOn(obj, func) ? obj : null;
  }

  private <T> T filterHosts(T obj, Function<? super T, AuthScope> func) {
    return hasAccessOnHosts(obj, func) ? obj : null;
  }

  private <T> boolean hasAccessOnHosts(T obj, Function<? super T, AuthScope> func) {
    if (obj == null) {
      return true;
    }
    // Runs the single object through the list-based host rule, so single and list host lookups
    // always agree.
    return !filterHosts(Collections.singletonList(obj), func).isEmpty();
  }

  private <T> boolean hasAccessOn(T obj,
      Function<? super T, AuthScope> func) {
    // Null counts as allowed, which is why parent-scoped methods pass a null parent straight to
    // the delegate.
    if (obj == null) {
      return true;
    }
    // Wraps the object in a one-element list and asks the list filter; a non-empty result means
    // the user holds ROLE_USER on its scope.
    return !filter(Collections.singletonList(obj), func).isEmpty();
  }

  // Currently performs no check and returns the given object.
  private <T> T checkBasicAccess(T obj,
      Function<? super T, AuthScope> func) {
    return obj;
  }

  /**
   * For actions that require "global entity" access
   */
  private void checkGlobalReadAccess(){
    // Passes only with ROLE_USER on the global scope. Otherwise it throws SecurityException, which
    // no method in this file catches, so the delegate call after the check never runs.
    if (!currentUserManager.hasAuthority(AuthScope.global(), "ROLE_USER")) {
      throw new SecurityException("Does not have appropriate authorization");
    }
  }
  /**
   * Fetches pages from the given function and filters them by authorization
   * until "limit" visible results are collected or the source runs out.
   * A non-positive limit uses MAX_RECORDS_RETURNED as the page size.
   */
  private <T> List<T> applyPagination(int offset, int limit, Function<PageInfo, Collection<T>> function,
      Function<? super T, AuthScope> authFunc) {
    // With limit 10 and offset 0, page one returns 10 rows with 7 visible, so the loop goes on at
    // offset 10. Page two returns 10 rows with 6 visible, giving 13, and the result is trimmed to
    // the first 10. A limit of 0 uses MAX_RECORDS_RETURNED, 100000 unless the system property is
    // set.
    int max = (limit <= 0) ? MAX_RECORDS_RETURNED : limit;
    List<T> result = Lists.newArrayList();
    while (true) {
      // Each round asks for a full page of max rows at the current raw offset.
      Collection<T> unFiltered = function.apply(new PageInfo(offset, max));
      filter(unFiltered, authFunc);
      result.addAll(filter(unFiltered, authFunc));
      // A short page means the source is exhausted, and an exact fill means the request is
      // satisfied; either way the collected rows are returned.
      if (unFiltered.size() < max || result.size() == max) {
        return result;
      }  else if (result.size() > max) {
        // in case filtering produced more results
        return Lists.newArrayList(result.subList(0, max));
      }
      // The offset counts raw rows at the delegate, so it advances by the page size, not by the
      // number of visible rows.
      offset += max;
    }
  }

  private List<DbCluster> filterClusters(List<DbCluster> col) {
    return filter(col, CLUSTER_TO_AUTHSCOPE);
  }

  /**
   * Keeps input order, and an empty collection gives an empty list.
   */
  private List<Long> toListOfIds(Collection<? extends DbBase> col) {
    ArrayList<Long> result = Lists.newArrayList();
    for (DbBase c : col) {
      result.add(c.getId());
    }
    return result;
  }

  @Override
  public DbCertificate findCertificate(String hostname) {
    // Certificate, CM server and replication-metric methods through the end of the class all pass
    // through with no scope or global check.
    return delegateTo.findCertificate(hostname);
  }

  @Override
  public void persistCertificate(DbCertificate certificate) {
    delegateTo.persistCertificate(certificate);
  }

  @Override
  public List<DbCmServer> findAllCmServer() {
    return delegateTo.findAllCmServer();
  }

  @Override
  public DbCmServer findCmServerWithCmServerId(String cmServerId) {
    return delegateTo.findCmServerWithCmServerId(cmServerId);
  }

  @Override
  public DbReplicationMetric findReplicationMetric(long id) {
    // Replication metrics are returned unfiltered even when looked up by a schedule or a service
    // whose own lookups elsewhere in this class are scope-checked.
    return delegateTo.findReplicationMetric(id);
  }

  @Override
  public DbReplicationMetric findReplicationMetricByScheduleAndStartInstant(
      DbCommandSchedule schedule, Instant startInstant) {
    return delegateTo.findReplicationMetricByScheduleAndStartInstant(
        schedule, startInstant);
  }

  @Override
  public List<DbReplicationMetric> findAllReplicationMetricsBySchedule(
      DbCommandSchedule schedule) {
    return delegateTo.findAllReplicationMetricsBySchedule(schedule);
  }

  @Override
  public List<DbReplicationMetric> findRecentReplicationMetricsBySchedule(
      DbCommandSchedule schedule, int offset, int count) {
    return delegateTo.findRecentReplicationMetricsBySchedule(schedule, offset, count);
  }

  @Override
  public DbReplicationMetric findLastFinishedReplicationMetricByService(
      DbService service) {
    return delegateTo.findLastFinishedReplicationMetricByService(service);
  }

  @Override
  public DbReplicationMetric findOldestRunningReplicationMetricByService(
      DbService service) {
    return delegateTo.findOldestRunningReplicationMetricByService(service);
  }

  @Override
  public void persistReplicationMetric(DbReplicationMetric replicationMetric) {
    delegateTo.persistReplicationMetric(replicationMetric);
  }
}
