/*
 * Decides whether the current user may run commands, edit configs, or add, delete or change
 * clusters, services, roles, hosts, users and data contexts. Each check usually resolves its
 * target entity inside a read-only database task. It then asks the ServiceHandlerRegistry for the
 * matching handler to learn which authority the action needs, and maps the entity to an AuthScope
 * (global, or a cluster's scope) through the static converter functions or the get*AuthScope
 * helpers. The answer comes from a private isAuthorized or isFullyAuthorized call that asks
 * CurrentUserManager about that scope. Many public checks delegate to others, such as
 * deleteService to deleteRoles and hostCmd to allRolesOnHost.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiDataContext;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.model.ApiHostRecommissionType;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.model.ApiUser2List;
import com.wellerix.api.model.ApiUserList;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.JsonDbProcess;
import com.wellerix.cmf.externalAccounts.ExternalAccountTypeHandler;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.cmf.AuthScopeContext;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.annotation.Nullable;
import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Authorizes actions on entities. The general structure of the
 * "boolean <entity>Cmd(Authentication, EntityId, <data>)" methods is generally:
 * <ol>
 * <li>Look up the entity by its id (command id, role id, service id, ...).</li>
 * <li>Get the <code>&lt;entity&gt;Handler</code> of the entity.</li>
 * <li>Get the auth scope of the entity.</li>
 * <li>Get the <code>&lt;entity&gt;Handler</code>'s auth for the relevant action
 * (Command, Role, Config Type, etc...).</li>
 * <li><code>isAuthorized(...)</code></li>
 * </ol>
 * 
 * Methods taking lists of ids perform the above for every entry and AND the
 * results. applyRolesToUsers is just a combination of two existing methods.
 */
@Component(Authorizer.BEAN_NAME)
public class Authorizer {
  /**
   * Entity name used when checking authorities on hosts.
   */
  private static final String DECOMMISSION = "Decommission";
  private static final Logger LOG = LoggerFactory.getLogger(Authorizer.class);

  public static final String BEAN_NAME = "authorizer";

  /**
   * Custom Button Authorization String map
   */
  private static final Map<String, String> buttonValueToAuthority =
      ImmutableMap.<String, String>builder()
          .put("Add", "AUTH_CREATE_CLUSTER")
          .put("applyTemplate", "ROLE_ADMIN")
          .put("Set Rack", "ROLE_ADMIN")
          .put("Set Upgrade Domain", "ROLE_ADMIN")
          .put("removeFromCluster", "ROLE_ADMIN")
          .put("HostsRegenerateKeytab", "ROLE_ADMIN")
          .put("Rolling Restart", "AUTH_POWER_OPS")
          .put("HostsBringUp", "AUTH_POWER_OPS")
          .put("HostsBringDown", "AUTH_POWER_OPS")
          .put("maintenanceModeEnter", "AUTH_MAINTENANCE_MODE")
          .put("maintenanceModeExit", "AUTH_MAINTENANCE_MODE")
          .build();

  /**
   * A function to convert a DbCluster to an AuthScope
   */
  public static final Function<DbCluster, AuthScope> CLUSTER_TO_AUTHSCOPE =
      new Function<DbCluster, AuthScope>() {
        // The scope is built from the cluster name alone. A null cluster is not handled here, so
        // callers such as HOST_TO_AUTHSCOPE check for null before delegating.
        @Override
        public AuthScope apply(DbCluster input) {
          return AuthScope.cluster(input.getName());
        }
      };

  /**
   * A function to convert a DbService to an AuthScope
   */
  public static final Function<DbService, AuthScope> SERVICE_TO_AUTHSCOPE =
      new Function<DbService, AuthScope>() {
        @Override
        public AuthScope apply(DbService input) {
          // A service not attached to a cluster falls back to the global scope.
          if (input.getCluster() == null) {
            return AuthScope.global();
          }
          return CLUSTER_TO_AUTHSCOPE.apply(input.getCluster());
        }
      };

  /**
   * A function to convert a DbRole to an AuthScope.
   * Roles of the MGMT service take the scope of their host.
   */
  public static final Function<DbRole, AuthScope> ROLE_TO_AUTHSCOPE =
      new Function<DbRole, AuthScope>() {
        @Override
        public AuthScope apply(DbRole input) {
          // A role without a service is checked in the global scope.
          if (input.getService() == null) {
            return AuthScope.global();
          }

          // MGMT roles are scoped by the cluster of their host, whatever cluster the MGMT service
          // itself has. For example, a MGMT role on a host in cluster c1 gets c1's scope.
          if (Objects.equal("MGMT", input.getService().getServiceType())) {
            // HOST_TO_AUTHSCOPE is declared further down. It is read here only when apply runs,
            // after class initialization has assigned it, and it also copes with a null host.
            return HOST_TO_AUTHSCOPE.apply(input.getHost());
          }

          return SERVICE_TO_AUTHSCOPE.apply(input.getService());
        }
      };

  /**
   * Maps a role config group to the cluster scope of its service, or to global when the group has
   * no service. CONFIG_TO_AUTHSCOPE repeats this logic inline.
   */
  public static final Function<DbRoleConfigGroup, AuthScope> ROLE_CONFIG_GROUP_TO_AUTHSCOPE =
      new Function<DbRoleConfigGroup, AuthScope>() {
        @Override
        public AuthScope apply(DbRoleConfigGroup input) {
          if (input.getService() == null) {
            return AuthScope.global();
          }
          return SERVICE_TO_AUTHSCOPE.apply(input.getService());
        }
      };

  /**
   * This is a BiFunction because a command's scope is decided by its CommandHandler, which has to
   * be looked up in the registry passed as the second argument; see getCmdAuthScope.
   */
  public static final BiFunction<DbCommand, ServiceHandlerRegistry,
      AuthScope> COMMAND_TO_AUTHSCOPE =
      new BiFunction<DbCommand, ServiceHandlerRegistry, AuthScope>() {
        @Override
        public AuthScope apply(DbCommand cmd, ServiceHandlerRegistry shr) {
          return Authorizer.getCmdAuthScope(cmd, shr);
        }
      };

  /**
   * A function to convert a DbCommandSchedule to an AuthScope
   */
  public static final Function<DbCommandSchedule, AuthScope> COMMAND_SCHEDULE_TO_AUTHSCOPE =
      new Function<DbCommandSchedule, AuthScope>() {
        @Override
        public AuthScope apply(DbCommandSchedule input) {
          // Cluster wins over service, and service over role, so a schedule with both a cluster
          // and a service gets the cluster's scope. With none of them set, the preset global scope
          // is returned.
          AuthScope scope = AuthScope.global();
          if (input.getCluster() != null) {
            return CLUSTER_TO_AUTHSCOPE.apply(input.getCluster());
          } else if (input.getService() != null) {
            return SERVICE_TO_AUTHSCOPE.apply(input.getService());
          } else if (input.getRole() != null) {
            return ROLE_TO_AUTHSCOPE.apply(input.getRole());
          }
          return scope;
        }
      };

  /**
   * A function to convert a host to an AuthScope
   */
  public static final Function<DbHost, AuthScope> HOST_TO_AUTHSCOPE =
      new Function<DbHost, AuthScope>() {
        @Override
        public AuthScope apply(DbHost input) {
          // A null host, or a host not assigned to a cluster, yields the global scope.
          if (input != null && input.getCluster() != null) {
            return CLUSTER_TO_AUTHSCOPE.apply(input.getCluster());
          } else {
            return AuthScope.global();
          }
        }
      };

  /**
   * A function to convert a DbConfig to an AuthScope
   */
  public static final Function<DbConfig, AuthScope> CONFIG_TO_AUTHSCOPE =
      new Function<DbConfig, AuthScope>() {
        @Override
        public AuthScope apply(DbConfig input) {
          // The first non-null owner decides the scope, checked in the order service, role, role
          // config group, host. A config with none of these is global.
          if (input.getService() != null) {
            return SERVICE_TO_AUTHSCOPE.apply(input.getService());
          } else if (input.getRole() != null) {
            return ROLE_TO_AUTHSCOPE.apply(input.getRole());
          } else if (input.getRoleConfigGroup() != null) {
            // see ROLE_CONFIG_GROUP_TO_AUTHSCOPE.apply(...)
            if (input.getRoleConfigGroup().getService() == null) {
              return AuthScope.global();
            } else {
              return SERVICE_TO_AUTHSCOPE.apply(input.getRoleConfigGroup().getService());
            }
          } else if (input.getHost() != null) {
            return HOST_TO_AUTHSCOPE.apply(input.getHost());
          }
          return AuthScope.global();
        }
      };

  /**
   * A function to convert a DbClientConfig to an AuthScope
   */
  public static final Function<DbClientConfig, AuthScope> CLIENT_CONFIG_TO_AUTHSCOPE =
      new Function<DbClientConfig, AuthScope>() {
        @Override
        public AuthScope apply(DbClientConfig input) {
          // Service is preferred over cluster when both are set; a client config with neither is
          // global.
          if (input.getService() != null) {
            return SERVICE_TO_AUTHSCOPE.apply(input.getService());
          } else if (input.getCluster() != null) {
            return CLUSTER_TO_AUTHSCOPE.apply(input.getCluster());
          }
          return AuthScope.global();
        }
      };

  /**
   * Only the role decides a process's scope, including the MGMT host rule of ROLE_TO_AUTHSCOPE. A
   * process without a role is global.
   */
  public static final Function<DbProcess, AuthScope> PROCESS_TO_AUTHSCOPE =
      new Function<DbProcess, AuthScope>() {
        @Override
        public AuthScope apply(DbProcess input) {
          if (input.getRole() != null) {
            return ROLE_TO_AUTHSCOPE.apply(input.getRole());
          }
          return AuthScope.global();
        }
      };

  /**
   * Registry used to find the cluster, service, role, host, command and external-account handlers
   * that name the required authorities.
   */
  private final ServiceHandlerRegistry shr;
  /**
   * Runs the read-only lookups. Most public checks wrap their entity lookups in
   * de.execReadonlyTaskNE.
   */
  private final DatabaseExecutor de;
  /**
   * Holds server parameters; only clientConfig reads it, for CLIENT_CONFIG_AUTH.
   */
  private final ScmParamTrackerStore spts;
  /**
   * Every private isAuthorized and isFullyAuthorized variant asks this manager for the current
   * user's authorities in a scope.
   */
  private final CurrentUserManager currentUserMgr;

  /**
   * Spring injects the collaborators. The DatabaseExecutor is built here from the
   * EntityManagerFactory rather than injected.
   */
  @Autowired
  public Authorizer(ServiceHandlerRegistry shr,
                    EntityManagerFactory emf,
                    ScmParamTrackerStore spts,
                    CurrentUserManager currentUserMgr) {
    this.shr = shr;
    this.de = new DatabaseExecutor(emf);
    this.spts = spts;
    this.currentUserMgr = currentUserMgr;
  }

  /*--------------------------
   *  Host Operations         
   *-------------------------*/
  public boolean hostCmd(final Authentication authentication,
                         final String name,
                         final List<Long> hostIDs) {
    // Checks the host command called name against the given host ids. A null argument throws
    // NullPointerException, and an unknown command name is refused with false. Otherwise
    // allRolesOnHost decides, and it only makes real checks for HostsBringUp and HostsBringDown.
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(hostIDs);

    final CommandHandler ch = shr.getHostHandler().getHostCommand(name);
    if (ch == null) {
      LOG.warn("Couldn't find command handler for: {}", name);
      return false;
    }

    return allRolesOnHost(authentication, hostIDs, ch);
  }

  /**
   * Authorize recommission command. With RECOMMISSION_WITH_START the roles
   * on the hosts must also be allowed to be brought up.
   *
   * @param authentication Auth object
   * @param additionalAuthority authority required besides AUTH_DECOMMISSION_OTHER
   * @param cmdName command name
   * @param recommissionTypeString recommission type (plain or with start)
   * @param hostNameList host list
   * @return true if authorized, false otherwise
   */
  public boolean hostRecommissionWithStartCmd(
      final Authentication authentication, final String additionalAuthority,
      final String cmdName, final String recommissionTypeString,
      final ApiHostNameList hostNameList) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(additionalAuthority);
    Preconditions.checkNotNull(cmdName);
    Preconditions.checkNotNull(recommissionTypeString);
    Preconditions.checkNotNull(hostNameList);

    // valueOf throws IllegalArgumentException for a string that is not an ApiHostRecommissionType
    // constant, before any database work starts.
    final ApiHostRecommissionType type = ApiHostRecommissionType
        .valueOf(recommissionTypeString);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // Every host found must grant both additionalAuthority and AUTH_DECOMMISSION_OTHER in its
        // own cluster scope, and the first host lacking either ends the check with false. Host
        // names with no database match are dropped from hostIDs without a check.
        List<Long> hostIDs = Lists.newArrayList();
        for (DbHost host : em.findHostsByHostNames(hostNameList.getHostNames())) {
          hostIDs.add(host.getId());
          ImmutableSet<String> requiredAuthorities = ImmutableSet.of(
              additionalAuthority, "AUTH_DECOMMISSION_OTHER");
          if (!isFullyAuthorized(authentication, requiredAuthorities,
              cmdName, HOST_TO_AUTHSCOPE.apply(host))) {
            return false;
          }
        }
        // A plain recommission needs nothing beyond the per-host check above.
        if (type == ApiHostRecommissionType.RECOMMISSION) {
          return true;
        }
        // Any type other than the two handled here fails this precondition with
        // IllegalArgumentException.
        Preconditions
            .checkArgument(type == ApiHostRecommissionType.RECOMMISSION_WITH_START);
        // bring up all roles on the host, if authorized
        return hostCmd(authentication, "HostsBringUp", hostIDs);
      }
    });
  }

  /**
   * This overload takes host names. They are resolved to ids, names with no matching host are
   * dropped, and the id overload makes the decision.
   */
  public boolean hostCmd(final Authentication authentication,
                         final String name,
                         final ApiHostNameList apiHostList) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(apiHostList);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        List<Long> hostIDs = Lists.newArrayList();
        for (DbHost host : em.findHostsByHostNames(apiHostList.getHostNames())) {
          hostIDs.add(host.getId());
        }
        return hostCmd(authentication, name, hostIDs);
      }
    });
  }

  /**
   * For HostsBringUp and HostsBringDown, each role on the hosts must grant its handler's
   * power-state authority in its service's scope. After that, each host must grant the command's
   * authority in its cluster scope, and any failure returns false. Every other command name
   * returns true here without a check.
   */
  private boolean allRolesOnHost(final Authentication authentication,
                                 final List<Long> hostIds,
                                 final CommandHandler ch) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(hostIds);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // it's only an issue with Host rolling state changes
        if (!ch.getName().equals("HostsBringDown") && !ch.getName().equals("HostsBringUp")) {
          return true;
        }

        // make sure you can do the appropriate command on each role individually
        List<DbRole> roles = em.findRolesOnHostsById(null, hostIds);
        for (DbRole r : roles) {
          RoleHandler rh = shr.getRoleHandler(r);
          // Roles whose handler is not registered are logged and skipped rather than refused.
          if (rh == null) {
            LOG.warn("Couldn't find role handler for: {}", r.getName());
            continue;
          }
          // Roles are checked in their service's scope, not their host's, so a role counts against
          // the cluster of its service.
          if (!Authorizer.this.isAuthorized(authentication,
              rh.getAuthorityForPowerState(), r.getName(),
              getServiceAuthScope(r.getService()))) {
            return false;
          }
        }

        // every role is okay, make sure you can do the action on the host as a whole
        String requiredAuthority = ch.getAuthority();
        // A host with no cluster is checked in the global scope by getClusterAuthScope.
        for (DbHost host : em.findHosts(hostIds)) {
          if (!Authorizer.this.isAuthorized(authentication,
              requiredAuthority, ch.getName(),
              getClusterAuthScope(host.getCluster()))) {
            return false;
          }
        }
        return true;
      }
    });
  }

  /**
   * Requires the authority on every listed host, with DECOMMISSION as the entity name.
   * hasOnAllHosts also fails if any name does not resolve to a host.
   */
  public boolean hasAuthorityOnHosts(
      final Authentication authentication,
      final String authority,
      final ApiHostNameList hostNameList) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(hostNameList);
    Preconditions.checkNotNull(authority);
    return hasAllAuthsOnHosts(
        authentication, hostNameList, Sets.newHashSet(authority), DECOMMISSION);
  }

  /**
   * The same check by host id: every id must resolve to a host, and each host must grant the
   * authority in its cluster scope.
   */
  public boolean hasAuthorityOnHostIds(
      final Authentication authentication,
      final String authority,
      final List<Long> hostIds) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(hostIds);
    Preconditions.checkNotNull(authority);
    return hasAllAuthsOnHostIds(
      authentication, hostIds, Sets.newHashSet(authority), DECOMMISSION);
  }

  /*--------------------------
   *  Cluster Operations         
   *-------------------------*/
  public boolean clusterCmd(final Authentication authentication,
                            final String name,
                            final Long id) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(id);

    // The cluster, its ClusterHandler and the named command must all exist, or the answer is
    // false. The command's authority is then checked in that cluster's scope.
    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        DbCluster cluster = em.findCluster(id);
        if (cluster == null) {
          LOG.warn("Couldn't find cluster for: {}", id);
          return false;
        }

        ClusterHandler clh = shr.get(cluster);
        if (clh == null) {
          LOG.warn("Couldn't find cluster handler for: {}", cluster.getName());
          return false;
        }
        CommandHandler ch = clh.getClusterCommand(name);
        if (ch == null) {
          LOG.warn("Couldn't find command handler for: {}", name);
          return false;
        }
        AuthScope scope = AuthScope.cluster(cluster.getName());
        return isAuthorized(authentication, ch.getAuthority(), name, scope);
      }
    });
  }

  /*--------------------------
   *  Service Operations         
   *-------------------------*/

  public boolean serviceCmdWithArgs(final Authentication authentication,
                                    final String name,
                                    final Long id,
                                    final String svcCmdArgsJson) {
    // A null or empty JSON string means default SvcCmdArgs; otherwise the JSON is parsed. Its
    // targetRoleIds become the role list passed to serviceCmd.
    SvcCmdArgs args = StringUtils.isEmpty(svcCmdArgsJson) ? new SvcCmdArgs() :
        JsonUtil2.valueFromString(SvcCmdArgs.class, svcCmdArgsJson);
    return serviceCmd(authentication, name, id, Lists.newArrayList(args.targetRoleIds));
  }

  public boolean serviceCmd(final Authentication authentication,
                            final String name,
                            final Long id,
                            final List<Long> roleIds) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(id);
    Preconditions.checkNotNull(roleIds);
    // An empty or null command name is refused before any lookup. The other arguments throw
    // NullPointerException when null.
    if (StringUtils.isEmpty(name)) {
      return false;
    }

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // The service, its handler and the command must all exist; otherwise the answer is false.
        DbService service = em.findService(id);
        if (service == null) {
          LOG.warn("Couldn't find service for: {}", id);
          return false;
        }
        ServiceHandler sh = shr.get(service);
        if (sh == null) {
          LOG.warn("Couldn't find service handler for: {}", service.getName());
          return false;
        }
        CommandHandler ch = sh.getServiceCommand(name);
        if (ch == null) {
          LOG.warn("Couldn't find command handler for: {}", name);
          return false;
        }
        // Every later check in this method uses the service's scope, including the per-role
        // checks.
        AuthScope scope = getServiceAuthScope(service);
        // Only commands whose changesRoleState() is true also need the power-state authority of
        // each targeted role. Ids that do not resolve, and roles without handlers, are skipped.
        // Example: targeting roles 5 and 7 where 7 is missing checks role 5's power-state
        // authority, then the command authority.
        if (ch.changesRoleState()) {
          for (Long roleId : roleIds) {
            DbRole role = em.findRole(roleId);
            if (role == null) {
              LOG.warn("Couldn't find role for : {}", roleId);
              continue;
            }
            RoleHandler rh = shr.getRoleHandler(role);
            if (rh == null) {
              LOG.warn("Couldn't find role handler for: {}", role.getName());
              continue;
            }
            if (!isAuthorized(authentication, rh.getAuthorityForPowerState(),
                role.getName(), scope)) {
              return false;
            }
          }
        }
        // The command's own authority is required last, after any role checks have passed.
        return isAuthorized(authentication, ch.getAuthority(), name, scope);
      }
    });
  }

  public boolean serviceCmdWithNames(final Authentication authentication,
                                     final String cmdName,
                                     final String serviceName,
                                     final ApiRoleNameList roleNames) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(cmdName);
    Preconditions.checkNotNull(roleNames);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // Role ids are collected from names that resolve; names without a matching role are
        // dropped.
        List<Long> roleIDs = Lists.newArrayList();
        DbService service = null;
        boolean guessService = StringUtils.isEmpty(serviceName);
        // If serviceName is empty, we won't try to find the service by name and guess from the roles instead.
        if (!guessService) {
          service = em.findServiceByName(serviceName);
          // A named service that does not exist is allowed with true rather than refused.
          if (service == null) {
            return true;
          }
        }
        // When the service is guessed, the service of the first role returned is used for the
        // whole check, even if later roles belong to other services.
        for (DbRole role : em.findRolesByNames(roleNames.getRoleNames())) {
          roleIDs.add(role.getId());
          // If serviceName is empty, fill the service during the first iteration.
          if (service == null && guessService) {
            service = role.getService();
          }
        }
        // Reached when the service had to be guessed and either no role matched or the first role
        // had no service; both cases give false.
        if (service == null) {
          LOG.warn("Couldn't find service for: {}", serviceName);
          return false;
        }
        // Re-enters serviceCmd, which runs its own read-only task and applies the role and command
        // checks by id.
        return serviceCmd(authentication, cmdName, service.getId(), roleIDs);
      }
    });
  }

  /*--------------------------
   *  Role Operations         
   *-------------------------*/
  public boolean roleCmd(final Authentication authentication,
                         final String name,
                         final Long id) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(id);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // The role, its handler and the named role command must all exist. The command's authority
        // is then checked in the role's service scope, which is global for a role without a
        // service.
        DbRole role = em.findRole(id);
        if (role == null) {
          LOG.warn("Couldn't find role for: {}", id);
          return false;
        }

        RoleHandler rh = shr.getRoleHandler(role);
        if (rh == null) {
          LOG.warn("Couldn't find role handler for: {}", role.getName());
          return false;
        }
        CommandHandler ch = rh.getRoleCommand(name);
        if (ch == null) {
          LOG.warn("Couldn't find command handler for: {}", name);
          return false;
        }
        return isAuthorized(authentication, ch.getAuthority(), name,
            getServiceAuthScope(role.getService()));
      }
    });
  }

  /*--------------------------
   *  Command Operations         
   *-------------------------*/
  public boolean cmd(final Authentication authentication,
                     final Long id) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(id);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        DbCommand cmd = em.findCommand(id);
        if (cmd == null) {
          LOG.warn("Couldn't find command for: {}", id);
          return false;
        }
        // The scope comes from the command handler through getCmdAuthScope. Without a handler it
        // is global, so the ADMIN fallback below is a global check.
        AuthScope scope = getCmdAuthScope(cmd, shr);

        CommandHandler ch = shr.getCommandHandler(cmd);
        if (ch == null) {
          // If we are missing a command handler - require ADMIN instead
          LOG.debug("Command lacks a handler. Assuming ADMIN privilege is " +
              "required: {}", cmd.getName());
          return isAuthorized(authentication,
              "ROLE_ADMIN", cmd.getName(), scope);
        }

        return isAuthorized(authentication, ch.getAuthority(), cmd.getName(), scope);
      }
    });
  }

  /*--------------------------
   *  Button Operations         
   *-------------------------*/
  /**
   * @deprecated use {@link #buttonValue(Authentication, AuthScope, String)}
   */
  @Deprecated
  public boolean buttonValue(final Authentication authentication, final String buttonValue) {
    Preconditions.checkNotNull(authentication);

    // Null or unmapped button values are refused. The scope is taken from AuthScopeContext.get()
    // rather than passed in.
    if (buttonValue == null) {
      return false;
    }
    String authority = buttonValueToAuthority.get(buttonValue);
    if (authority == null) {
      return false;
    }
    return isAuthorized(authentication, authority, buttonValue, AuthScopeContext.get());
  }

  /**
   * Find authority for buttonvalue.
   *
   * @param buttonValue buttonValue
   * @return authority
   */
  @Nullable
  public String getAuthority(String buttonValue) {
    // Returns null for a null or unmapped button value. For example, getAuthority("Set Rack")
    // gives "ROLE_ADMIN", while a value missing from the map gives null.
    if (buttonValue == null) {
      return null;
    }
    return buttonValueToAuthority.get(buttonValue);
  }

  public boolean buttonValue(final Authentication authentication, final AuthScope scope,
      final String buttonValue) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(scope);

    // Like the deprecated overload but with an explicit scope. For example, "Rolling Restart" in a
    // cluster scope requires AUTH_POWER_OPS there, and an unknown value returns false.
    if (buttonValue == null) {
      return false;
    }
    String authority = buttonValueToAuthority.get(buttonValue);
    if (authority == null) {
      return false;
    }

    return isAuthorized(authentication, authority, buttonValue, scope);
  }

  /*--------------------------
   *  Config Operations         
   *-------------------------*/
  public boolean serviceTypeForConfigEdits(
      final Authentication authentication,
      final Long id) {

    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(id);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // An unknown service or handler gives false. Otherwise any one of the handler's config
        // authorities is enough, checked in the service's scope.
        DbService service = em.findService(id);
        if (service == null) {
          LOG.warn("Couldn't find service for: {}", id);
          return false;
        }
        ServiceHandler sh = shr.get(service);
        if (sh == null) {
          LOG.warn("Couldn't find service handler for: {}", service.getName());
          return false;
        }

        return isAuthorized(authentication,
            sh.getAuthoritiesForConfigs(),
            sh.getServiceType(), getServiceAuthScope(service));
      }
    });
  }

  public boolean serviceTypeForConfigEdits(
      final Authentication authentication,
      final String serviceName) {

    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(serviceName);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        DbService service;
        String logName;
        // An empty name selects the single MGMT service. getOnlyElement returns null when there is
        // none and throws IllegalArgumentException when there is more than one.
        if (serviceName.isEmpty()) {
          service = Iterables.getOnlyElement(em.findServicesByType("MGMT"), null);
          logName = "MGMT";
        } else {
          service = em.findServiceByName(serviceName);
          logName = serviceName;
          // A non-empty name that matches no service is allowed. The empty-name MGMT case instead
          // logs and refuses below when no service is found.
          if (service == null) {
            return true;
          }
        }
        if (service == null) {
          LOG.warn("Couldn't find service for: {}", logName);
          return false;
        }
        ServiceHandler sh = shr.get(service);
        if (sh == null) {
          LOG.warn("Couldn't find service handler for: {}", service.getName());
          return false;
        }

        return isAuthorized(authentication,
            sh.getAuthoritiesForConfigs(),
            sh.getServiceType(), getServiceAuthScope(service));
      }
    });
  }

  public boolean externalAccountTypeForConfigEdits(
      final Authentication authentication,
      final String externalAccountName) {

    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(externalAccountName);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // An unknown account name is allowed. A known account needs any one of its type's config
        // authorities, always checked in the global scope.
        DbExternalAccount account = em.findExternalAccountByName(externalAccountName);
        if (account == null) {
          return true;
        }
        ExternalAccountTypeHandler extAccountTypeHandler = shr.getExternalAccountTypeHandler(account.getType());
        if (extAccountTypeHandler == null) {
          LOG.warn("Couldn't find external account handler for: {}", externalAccountName);
          return false;
        }

        return isAuthorized(authentication,
            extAccountTypeHandler.getConfigSpec().getAuthorities(),
            account.getType().name(), AuthScope.global());
      }
    });
  }

  public boolean roleTypeForConfigEdits(
      final Authentication authentication,
      final Long roleId) {

    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(roleId);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // A missing role or handler gives false; a role without a service is checked globally.
        DbRole role = em.findRole(roleId);
        if (role == null) {
          LOG.warn("Couldn't find role for: {}", roleId);
          return false;
        }

        RoleHandler rh = shr.getRoleHandler(role);
        if (rh == null) {
          LOG.warn("Couldn't find role handler for: {}", role.getName());
          return false;
        }
        // Any one of the role type's config authorities is enough, because the set variant of
        // isAuthorized is used.
        return isAuthorized(authentication,
            rh.getConfigSpec().getAuthorities(),
            rh.getRoleName(), getServiceAuthScope(role.getService()));
      }
    });
  }

  /**
   * Handles "role type" for config edit
   * @param authentication
   * @param roleName name of the role; an unknown role is allowed.
   */
  public boolean roleTypeForConfigEdits(
      final Authentication authentication,
      final String roleName) {

    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(roleName);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // Once the role is found, this is the same check as the id overload.
        DbRole role = em.findRoleByName(roleName);
        if (role == null) {
          return true;
        }

        RoleHandler rh = shr.getRoleHandler(role);
        if (rh == null) {
          LOG.warn("Couldn't find role handler for: {}", role.getName());
          return false;
        }
        return isAuthorized(authentication,
            rh.getConfigSpec().getAuthorities(),
            rh.getRoleName(), getServiceAuthScope(role.getService()));
      }
    });
  }

  public boolean roleTypeForConfigEdits(
      final Authentication authentication,
      final Long id,
      final String roleType) {

    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(id);
    Preconditions.checkNotNull(roleType);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // The handler is found from the service and the role type name, so no existing role of
        // that type is needed.
        DbService service = em.findService(id);
        if (service == null) {
          LOG.warn("Couldn't find service for: {}", id);
          return false;
        }
        RoleHandler rh = shr.getRoleHandler(service, roleType);
        if (rh == null) {
          LOG.warn("Couldn't find role handler for: {}", roleType);
          return false;
        }
        return isAuthorized(authentication,
            rh.getConfigSpec().getAuthorities(),
            rh.getRoleName(), getServiceAuthScope(service));
      }
    });
  }

  public boolean roleTypeForConfigEdits(
      final Authentication authentication,
      final ApiRoleNameList roles) {

    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(roles);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // Every role found must pass. Names with no role, and roles with no handler, are skipped,
        // so an empty or wholly unknown list returns true.
        for (DbRole role : em.findRolesByNames(roles.getRoleNames())) {
          RoleHandler rh = shr.getRoleHandler(role);
          if (rh == null) {
            continue;
          }
          if (!isAuthorized(authentication,
              rh.getConfigSpec().getAuthorities(),
              rh.getRoleName(), getServiceAuthScope(role.getService()))) {
            return false;
          }
        }
        return true;
      }
    });
  }

  public boolean roleTypeForConfigEdits(
      final Authentication authentication,
      final String serviceName,
      final ApiRoleConfigGroupList roleConfigGroups) {

    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(roleConfigGroups);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // An unknown service name is allowed with true.
        DbService service = em.findServiceByName(serviceName);
        if (service == null) {
          return true;
        }
        // Each group's role type must pass the (service id, role type) overload, and the first
        // failure ends with false. Example: groups of types A and B need config authority for both
        // A and B.
        for (ApiRoleConfigGroup group : roleConfigGroups.getGroups()) {
          if (!roleTypeForConfigEdits(authentication, service.getId(), group.getRoleType())) {
            return false;
          }
        }
        return true;
      }
    });
  }

  /*--------------------------
   *  Service Operations
   *-------------------------*/
  public boolean deleteService(final Authentication authentication,
                        final Long id) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(id);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // First the service handler's add/remove authority is required in the service scope. The
        // service's roles are then checked as a batch by deleteRoles, so deleting a service also
        // needs the right to remove each of its roles.
        DbService service = em.findService(id);
        if (service == null) {
          LOG.warn("Couldn't find service for: {}", id);
          return false;
        }
        ServiceHandler sh = shr.get(service);
        if (sh == null) {
          LOG.warn("Couldn't find service handler for: {}", service.getName());
          return false;
        }
        if (!isAuthorized(authentication, sh.getAuthorityForAddRemove(),
           service.getName(), getServiceAuthScope(service))) {
          return false;
        }
        
        List<Long> roleIds = Lists.newArrayList();
        for (DbRole role : service.getRoles()) {
          roleIds.add(role.getId());
        }
        return deleteRoles(authentication, roleIds);
      }
    });
  }
  
  public boolean deleteService(final Authentication authentication,
      final String name) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(name);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // An unknown name is allowed; otherwise the id overload does the work in a nested
        // read-only task.
        DbService service = em.findServiceByName(name);
        if (service == null) {
          return true;
        }
        return deleteService(authentication, service.getId());
      }
    });
  }
  
  /*--------------------------
   *  Role Operations         
   *-------------------------*/
  public boolean deleteRoles(final Authentication authentication,
                      final List<Long> roleIds) {
    Preconditions.checkNotNull(authentication);
    // Null or empty lists pass without touching the database.
    if (roleIds == null || roleIds.isEmpty()) {
      return true;
    }

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // Each role needs its handler's add/remove authority in its service's scope. Missing roles
        // and roles without handlers are skipped. Example: ids [1, 2] where 2 does not exist
        // checks only role 1.
        for (Long roleId : roleIds) {
          DbRole role = em.findRole(roleId);
          if (role == null) {
            continue;
          }
          RoleHandler rh = shr.getRoleHandler(role);
          if (rh == null) {
            continue;
          }
          if (!isAuthorized(authentication, rh.getAuthorityForAddRemove(),
              role.getName(), getServiceAuthScope(role.getService()))) {
            return false;
          }
        }
        return true;
      }
    });
  }
  
  public boolean deleteRolesByName(final Authentication authentication, 
                                   final List<String> roleNames) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(roleNames);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        List<Long> roleIds = Lists.newArrayList();
        // Names with no matching role are dropped, so an all-unknown list becomes an empty id
        // list, which deleteRoles allows.
        for (DbRole role : em.findRolesByNames(roleNames)) {
          roleIds.add(role.getId());
        }
        return deleteRoles(authentication, roleIds);
      }
    });
  }
  
  public boolean deleteRole(final Authentication authentication,
                            final Long roleId) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(roleId);

    // Wraps the single id in a one-element list so deleteRoles applies its usual rules.
    List<Long> roleIds = ImmutableList.of(roleId);
    return deleteRoles(authentication, roleIds);
  }

  public boolean deleteRole(final Authentication authentication,
                            final String name) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(name);
    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // An unknown role name is allowed.
        DbRole role = em.findRoleByName(name);
        if (role == null) {
          return true;
        }

        return deleteRole(authentication, role.getId());
      }
    });
  }

  public boolean deleteHosts(final Authentication authentication,
                      final List<Long> hostIds) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(hostIds);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // Removing hosts first requires add/remove authority for every role on them. Then
        // ROLE_ADMIN is required on each host in its cluster scope, or in the global scope for
        // unassigned hosts. Roles with no handler are logged and skipped.
        List<DbRole> roles = em.findRolesOnHostsById(null, hostIds);
        for (DbRole r : roles) {
          RoleHandler rh = shr.getRoleHandler(r);
          if (rh == null) {
            LOG.warn("Couldn't find role handler for: {}", r.getName());
            continue;
          }
          if (!isAuthorized(authentication, rh.getAuthorityForAddRemove(),
              r.getName(), getServiceAuthScope(r.getService()))) {
            return false;
          }
        }

        List<DbHost> allHosts = em.findHosts(hostIds);
        for (DbHost h : allHosts) {
          AuthScope scope;
          if (h.getCluster() == null) {
            scope = AuthScope.global();
          } else {
            scope = AuthScope.cluster(h.getCluster().getName());
          }
          if (!Authorizer.this.isAuthorized(authentication, "ROLE_ADMIN", "Delete", scope)) {
            return false;
          }
        }
        return true;
      }
    });
  }
  

  /*--------------------------
   *  Cross Operations         
   *-------------------------*/
  public boolean addAnyService(final Authentication authentication,
                               final Long clusterId) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(clusterId);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // A cluster id of 0 is handled through the MGMT handler: only its add/remove authority is
        // checked, in the global scope.
        if (0L == clusterId) {
          MgmtServiceHandler mgmtHandler = shr.getMgmtHandler();
          return isAuthorized(authentication,
              shr.getMgmtHandler().getAuthorityForAddRemove(),
              mgmtHandler.getServiceType(), AuthScope.global());
        }

        DbCluster cluster = em.findCluster(clusterId);
        if (cluster == null) {
          LOG.warn("Couldn't find cluster for: {}", clusterId);
          return false;
        }
        // Any one of the services needs to be authorized
        List<ServiceHandler> serviceHandlers = 
            shr.getAllByVersion(cluster.getCdhVersion());
        // The handlers come from shr.getAllByVersion for cluster.getCdhVersion(). The first one
        // whose add/remove authority passes in the cluster scope returns true; if none passes,
        // including when the list is empty, the result is false.
        AuthScope clusterScope = AuthScope.cluster(cluster.getName());
        for (ServiceHandler sh : serviceHandlers) {
          if (isAuthorized(authentication, sh.getAuthorityForAddRemove(), 
              sh.getServiceType(), clusterScope)) {
            return true;
          }
        }
        return false;
      }
    });
  }
  
  public boolean renameService(final Authentication authentication, 
                               final Long serviceId) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(serviceId);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // Renaming needs the same add/remove authority as adding or deleting the service, in the
        // service's scope.
        DbService service = em.findService(serviceId);
        if (service == null) {
          LOG.warn("Couldn't find service for: {}", serviceId);
          return false;
        }
        ServiceHandler sh = shr.get(service);
        if (sh == null) {
          LOG.warn("Couldn't find service handler for: {}", service.getName());
          return false;
        }
        return isAuthorized(authentication, sh.getAuthorityForAddRemove(),
           service.getName(), getServiceAuthScope(service));
      }
    });
  }
  
  public boolean addAnyRolesToService(final Authentication authentication, 
                                      final Long serviceId) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(serviceId);
    
    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        DbService service = em.findService(serviceId);
        if (service == null) {
          LOG.warn("Couldn't find service for: {}", serviceId);
          return false;
        }
        
        // Any one of the role handlers for the service needs to authorized
        ServiceHandler sh = shr.get(service);
        if (sh == null) {
          LOG.warn("Couldn't find service handler for: {}", service.getName());
          return false;
        }
        // Returns true at the first role handler whose add/remove authority passes. A service
        // handler with no role handlers returns false.
        for (RoleHandler rh : sh.getRoleHandlers()) {
          if (isAuthorized(authentication, rh.getAuthorityForAddRemove(), 
              rh.getRoleName(), getServiceAuthScope(service))) {
            return true;
          }
        }
        return false;
      }
    });
  }
  
  public boolean addRolesToService(final Authentication authentication, 
                                   final String serviceName,
                                   final ApiRoleList apiRoles) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(apiRoles);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        DbService service;
        String logName;
        // An empty name picks the sole MGMT service, as in serviceTypeForConfigEdits; an unknown
        // non-empty name is allowed.
        if (serviceName.isEmpty()) {
          service = Iterables.getOnlyElement(em.findServicesByType("MGMT"), null);
          logName = "MGMT";
        } else {
          service = em.findServiceByName(serviceName);
          logName = serviceName;
          if (service == null) {
            return true;
          }
        }
        if (service == null) {
          LOG.warn("Couldn't find service for: {}", logName);
          return false;
        }
        AuthScope scope = getServiceAuthScope(service);
        // Every requested role must pass. For each role type, this service's handler gives the
        // add/remove authority, checked in the single scope computed above.
        for (ApiRole apiRole : apiRoles.getRoles()) {
          RoleHandler rh = shr.getRoleHandler(service, apiRole.getType());
          if (!isAuthorized(authentication, rh.getAuthorityForAddRemove(),
              rh.getRoleName(), scope)) {
            return false;
          }
        }
        return true;
      }
    });
  }
  
  public boolean process(final Authentication authentication,
                         final Long id) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(id);
    
    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        DbProcess process = em.findProcess(id);
        if (process == null) {
          LOG.warn("Couldn't find process for: {}", id);
          return false;
        }
        Set<String> authorities;
        DbRole role = process.getRole();
        // A role's process needs all of the role type's config authorities, because
        // isFullyAuthorized is used below. Config edits, by contrast, accept any one of them.
        if (role != null) {
          RoleHandler rh = shr.getRoleHandler(role);
          if (rh == null) {
            LOG.warn("Couldn't find role handler for: {}", role.getName());
            return false;
          }
          authorities = rh.getConfigSpec().getAuthorities();
        } else {
          // Without a role, the process's command supplies the single required authority; a
          // missing command or handler gives false.
          DbCommand cmd = process.getCommand();
          if (cmd == null) {
            LOG.warn("Couldn't find command for: {}", process.getName());
            return false;
          }
          CommandHandler ch = shr.getCommandHandler(cmd);
          if (ch == null) {
            LOG.warn("Couldn't find command handler for: {}", cmd.getName());
            return false;
          }
          authorities = ImmutableSet.of(ch.getAuthority());
        }
        // The scope is the role's service scope, or global when the process has no role.
        return isFullyAuthorized(authentication, authorities, process.getName(),
            getServiceAuthScope(role == null ? null : role.getService()));
      }
    });
  }

  public boolean configGroup(final Authentication authentication,
                             final String name) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(name);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // An unknown group name is allowed. Otherwise any one of the group's role-type config
        // authorities in its service scope is enough.
        DbRoleConfigGroup rcg = em.findRoleConfigGroupByName(name);
        if (rcg == null) {
          return true;
        }

        // Get the role handler and get the config spec for that type.
        RoleHandler rh = shr.getRoleHandler(rcg);
        if (rh == null) {
          LOG.warn("Couldn't find role handler for: {}", rcg.getName());
          return false;
        }

        return isAuthorized(authentication,
            rh.getConfigSpec().getAuthorities(),
            rh.getRoleName(), getServiceAuthScope(rcg.getService()));
      }
    });
  }

  public boolean createUsers(final Authentication authentication,
      final Collection<String> roles) {
    Preconditions.checkNotNull(authentication);
    // Null or empty role lists pass without a check.
    if (roles == null || roles.isEmpty()) {
      return true;
    }

    // Each name that is a UserRole constant adds its modify authority, and the caller must hold
    // all of them globally. Example: ROLE_ADMIN plus a name that is not a constant needs only
    // ROLE_ADMIN's modify authority.
    Set<String> requiredAuthorities = getRequiredAuthoritiesForRoles(roles);
    return isFullyAuthorized(authentication, requiredAuthorities, roles.toString(), AuthScope.global());
  }

  public boolean createUsers(final Authentication authentication,
      final ApiUserList users) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(users);

    // Authorities are gathered across all users into one set, so duplicates collapse and the
    // caller must hold the union globally. A user without roles adds ROLE_USER's modify authority.
    Set<String> requiredAuthorities = Sets.newHashSet();
    for (ApiUser user : users.getUsers()) {
      Set<String> userRoles = user.getRoles();
      // If user has no roles, then at least ROLE_USER modify auth is required.
      if (userRoles == null || userRoles.isEmpty()) {
        requiredAuthorities.add(UserRole.ROLE_USER.getModifyAuth());
      } else {
        requiredAuthorities.addAll(getRequiredAuthoritiesForRoles(userRoles));
      }
    }
    return isFullyAuthorized(authentication, requiredAuthorities, users.toString(), AuthScope.global());
  }

  public boolean createUsers2(final Authentication authentication,
      final ApiUser2List users) {
    Preconditions.checkNotNull(authentication);
    Preconditions.checkNotNull(users);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        Set<String> requiredAuthorities = Sets.newHashSet();
        for (ApiUser2 user : users.getUsers2()) {
          Set<String> userRoles = Sets.newHashSet();
          // Each auth role reference is resolved by name when a name is present, otherwise by
          // uuid. Any unresolved reference makes the whole request false.
          for (ApiAuthRoleRef aRef : user.getAuthRoles()) {
            DbAuthRole role;
            if (aRef.getName() != null) {
              role = em.findAuthRoleByName(aRef.getName());
            } else {
              role = em.findAuthRole(aRef.getUuid());
            }

            if (role == null) {
              LOG.warn("Couldn't find auth role for: uuid {} or name {}.", aRef.getUuid(), aRef.getName());
              return false;
            }
            // The effective user role name goes through the same UserRole-to-modify-authority
            // mapping as createUsers.
            userRoles.add(role.getEffectiveUserRoleName());
          }

          // If user has no roles, then at least ROLE_USER modify auth is required.
          if (userRoles == null || userRoles.isEmpty()) {
            requiredAuthorities.add(UserRole.ROLE_USER.getModifyAuth());
          } else {
            requiredAuthorities.addAll(getRequiredAuthoritiesForRoles(userRoles));
          }
        }
        return isFullyAuthorized(authentication, requiredAuthorities, users.toString(), AuthScope.global());
      }
    });
  }

  /**
   * Maps each UserRole constant name to its modify authority, dropping duplicates and names that
   * are not constants. An input made only of unknown names yields an empty set.
   */
  private Set<String> getRequiredAuthoritiesForRoles(final Collection<String> userRoles) {
    Set<String> requiredAuthorities = Sets.newHashSet();
    for (String roleName : userRoles) {
      try {
        UserRole role = UserRole.valueOf(roleName);
        requiredAuthorities.add(role.getModifyAuth());
      } catch (IllegalArgumentException ex) {
        // The role name is not a standard UserRole; no authority is required for it here.
      }
    }
    return requiredAuthorities;
  }

  public boolean modifyUsers(final Authentication authentication,
                             final List<String> users) {
    Preconditions.checkNotNull(authentication);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        Set<String> requiredAuthorities = Sets.newHashSet();

        // A null or empty user list requires ROLE_ADMIN globally.
        if (users == null || users.isEmpty()) {
          LOG.debug("User modification request for empty/null users.");

          requiredAuthorities.add("ROLE_ADMIN");
          return isFullyAuthorizedNoUsers(authentication, requiredAuthorities, AuthScope.global());
        }

        // Collects the modify authority of every auth role held by every named user, and an
        // unknown name adds ROLE_ADMIN. Example: a user whose auth role is effectively ROLE_USER,
        // plus one unknown name, requires ROLE_USER's modify authority and ROLE_ADMIN.
        for (String userName : users) {
          DbUser user = em.findUserByName(userName);

          // Unknown users require admin privileges.
          if (user == null) {
            LOG.debug("User modification request for an invalid user.");
            requiredAuthorities.add("ROLE_ADMIN");
            continue;
          }

          for (DbAuthRole userRole : user.getImmutableAuthRole()) {
            // UserRole.valueOf throws IllegalArgumentException if an effective role name is not a
            // UserRole constant.
            requiredAuthorities.add(UserRole.valueOf(userRole.getEffectiveUserRoleName()).getModifyAuth());
          }
        }

        return isFullyAuthorized(authentication, requiredAuthorities, users.toString(), AuthScope.global());
      }
    });
  }

  public boolean applyRolesToUsers(final Authentication authentication,
      final List<String> users, final List<String> roles) {
    // createUsers runs only when modifyUsers passes, since && short-circuits; both checks must
    // hold for true.
    return modifyUsers(authentication, users) && createUsers(authentication, roles);
  }

  public boolean createDataContext(final Authentication authentication,
      final ApiDataContext context) {
    Preconditions.checkNotNull(authentication);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager cmfEM) {
        // The data context is authorized against the cluster of its first
        // service; an empty data context is allowed.
        if (!context.getServices().isEmpty()) {
          // An unknown first service name also gives true. A known one requires ROLE_ADMIN in the
          // scope of its cluster.
          DbService service = cmfEM.findServiceByName(context.getServices()
              .get(0).getServiceName());
          if (service != null) {
            String cluster = service.getCluster().getName();
            // non-admin users cannot create a data context
            return isFullyAuthorizedNoUsers(authentication,
                                          Sets.newHashSet("ROLE_ADMIN"),
                                          AuthScope.cluster(cluster));
          }
        }
        return true;
      }
    });
  }

  public boolean deleteDataContext(final Authentication authentication, final String contextName) {
    Preconditions.checkNotNull(authentication);

    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager cmfEM) {
        DbDataContext context = cmfEM.findDataContextByName(contextName);
        // An unknown context name is allowed.
        if (context == null) {
          return true;
        }

        // getOnlyElement throws if the context has zero or several base clusters. With exactly
        // one, ROLE_ADMIN is required in that cluster's scope.
        String cluster = Iterables.getOnlyElement(context.getBaseClusters()).getName();
        return isFullyAuthorizedNoUsers(authentication,
            Sets.newHashSet("ROLE_ADMIN"),
            AuthScope.cluster(cluster));
      }
    });
  }

  public boolean serverSettings(final Authentication authentication) {
    Preconditions.checkNotNull(authentication);

    // Any one of the SCM handler's config authorities, checked globally, grants access.
    return isAuthorized(authentication,
        shr.getScmHandler().getConfigSpec().getAuthorities(),
            "Server Settings", AuthScope.global());
  }

  public boolean clientConfig(final Authentication authentication) {
    Preconditions.checkNotNull(authentication);
    // When CLIENT_CONFIG_AUTH is off, everyone is allowed. When it is on, ROLE_USER is needed in
    // the scope held by AuthScopeContext.
    if (!spts.get(ScmParams.CLIENT_CONFIG_AUTH)) {
      return true;
    } else {
      return isAuthorized(authentication,
                          "ROLE_USER",
                          "Client Config", AuthScopeContext.get());
    }
  }

  /*--------------------------
  * Generic isAuthorized Methods
  *--------------------------*/
  /**
   * Checks a single authority in the given scope, using the scope
   * itself as the entity name.
   */
  public boolean isAuthorized(Authentication authentication, String authority,
      AuthScope scope) {
    return isAuthorized(authentication, authority, scope.toString(), scope);
  }

  /**
   * Requires every authority that the user role carries, all within the given scope.
   */
  public boolean hasRole(Authentication authentication, AuthScope scope, UserRole userRole) {
    return isFullyAuthorized(authentication, userRole.getAuthorities(), scope.toString(), scope);
  }

  public boolean hasClusterCreateAuthority(Authentication authentication) {
     // Creating a cluster is checked only against AUTH_CREATE_CLUSTER in the global scope.
     return isAuthorized(authentication, "AUTH_CREATE_CLUSTER",
        AuthScope.global().toString(), AuthScope.global());
  }

  private boolean isAuthorized(Authentication authentication,
                               String authority, String entityName,
                               AuthScope scope) {
    // A single authority passes when currentUserMgr reports it in this scope. The outcome is
    // logged at debug level.
    boolean authorized =  currentUserMgr.hasAuthority(scope, authority);
    logIt(scope, authorized, authority);
    return authorized;
  }

  private boolean isAuthorized(Authentication authentication,
                               Set<String> acceptableAuthorities,
                               String entityName,
                               AuthScope scope) {
    // The set variant passes when any one of the acceptable authorities is held in the scope.
    boolean authorized = currentUserMgr.hasAnyAuthority(scope, acceptableAuthorities);
    logIt(scope, authorized, acceptableAuthorities);
    return authorized;
  }

  private boolean isFullyAuthorized(Authentication authentication,
                                    Set<String> requiredAuthorities,
                                    String entityName,
                                    AuthScope scope) {
    // Passes only when every required authority is held in the scope.
    boolean authorized = currentUserMgr.hasAllAuthorities(scope, requiredAuthorities);
    logIt(scope, authorized, requiredAuthorities);
    return authorized;
  }

  private boolean isFullyAuthorizedNoUsers(Authentication authentication,
                                           Set<String> requiredAuthorities,
                                           AuthScope scope) {
    // Applies the same all-authorities rule as isFullyAuthorized, but without an entity name.
    boolean authorized = currentUserMgr.hasAllAuthorities(scope, requiredAuthorities);
    logIt(scope, authorized, requiredAuthorities);
    return authorized;
  }

  /*--------------------------------
  * Get appropriate AuthScope Methods
  *---------------------------------*/
  public static AuthScope getCmdAuthScope(DbCommand cmd, ServiceHandlerRegistry shr) {
    // Commands without a registered handler fall back to the global scope; otherwise the handler
    // decides the scope for this command.
    CommandHandler ch = shr.getCommandHandler(cmd);
    if (ch == null) {
      return AuthScope.global();
    }
    return ch.getAuthScope(cmd);
  }

  public static String value() {
    return "value";
  }

  /**
   * A null service, or a service without a cluster, maps to the global scope.
   */
  public static AuthScope getServiceAuthScope(DbService service) {
    if (service == null) {
      return AuthScope.global();
    }
    return Authorizer.getClusterAuthScope(service.getCluster());
  }

  public static AuthScope getClusterAuthScope(DbCluster cluster) {
    return cluster == null ? AuthScope.global() : AuthScope.cluster(cluster.getName());
  }

  public static AuthScope getEntityAuthScope(TypedDbBase entity) {
    // CLUSTER, SERVICE, ROLE and HOST are matched by entity type, while processes, client configs
    // and JsonDbProcess are matched by class. Any other entity, or one whose owners are all null,
    // gets the global scope. Example: a DbClientConfig with a service in cluster c1 gets c1's
    // scope even if a cluster is also set.
    EntityType<?> entityType = entity.getEntityType();
    if (entityType == EntityType.CLUSTER) {
      return Authorizer.getClusterAuthScope((DbCluster) entity);
    } else if (entityType == EntityType.SERVICE) {
      return Authorizer.getServiceAuthScope((DbService) entity);
    } else if (entityType == EntityType.ROLE) {
      // Unlike ROLE_TO_AUTHSCOPE, MGMT roles do not take their host's scope here.
      return Authorizer.getServiceAuthScope(((DbRole) entity).getService());
    } else if (entityType == EntityType.HOST) {
      return Authorizer.getClusterAuthScope(((DbHost) entity).getCluster());
    } else if (entity instanceof DbProcess) {
      DbProcess process = (DbProcess) entity;
      DbRole role = process.getRole();
      if (role != null) {
        return Authorizer.getServiceAuthScope(role.getService());
      }
    } else if (entity instanceof DbClientConfig) {
      DbClientConfig cc = (DbClientConfig) entity;
      if (cc.getService() != null) {
        return Authorizer.getServiceAuthScope(cc.getService());
      }
      if (cc.getCluster() != null) {
        return Authorizer.getClusterAuthScope(cc.getCluster());
      }
    } else if (entity instanceof JsonDbProcess) {
      JsonDbProcess context = (JsonDbProcess) entity;
      if (context.getService() != null) {
        return Authorizer.getServiceAuthScope(context.getService());
      }
      if (context.getHost() != null) {
        return Authorizer.getClusterAuthScope(context.getHost().getCluster());
      }
    }
    return AuthScope.global();
  }
  
  private void logIt(AuthScope scope, boolean authorized, Collection<String> authorities) {
    // Formatting and the getAuthorities lookup run only when debug logging is enabled.
    if (LOG.isDebugEnabled()) {
      LOG.debug(String.format("%s: %s | %s | %s: %s: %s", 
          Thread.currentThread().getStackTrace()[1].getMethodName(),
          scope.toString(),
          Joiner.on(',').join(authorities),
          scope,
          currentUserMgr.getAuthorities(scope),
          authorized));
    }
  }
  
  private void logIt(AuthScope scope, boolean authorized, String authority) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(String.format("%s: %s | %s | %s: %s: %s",
          Thread.currentThread().getStackTrace()[1].getMethodName(),
          scope.toString(),
          authority,
          scope,
          currentUserMgr.getAuthorities(scope),
          authorized));
    }
  }

  private boolean hasAllAuthsOnHosts(final Authentication authentication, 
                            final ApiHostNameList hostNameList,
                            final HashSet<String> auths, final String entity) {
    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // Hosts are looked up by name. The requested names become a set, so a name repeated in the
        // request counts once.
        List<DbHost> hosts = em.findHostsByHostNames(hostNameList.getHostNames());
        return hasOnAllHosts(authentication, auths, entity,
            Sets.newHashSet(hostNameList.getHostNames()), hosts);
      }
    });
  }
  
  private boolean hasAllAuthsOnHostIds(final Authentication authentication,
                                       final List<Long> ids,
                                       final HashSet<String> auths,
                                       final String entity) {
    return de.execReadonlyTaskNE(new DatabaseTask<Boolean>() {
      @Override
      public Boolean run(CmfEntityManager em) {
        // The same check as hasAllAuthsOnHosts, but the hosts are found by id.
        List<DbHost> hosts = em.findHosts(ids);
        return hasOnAllHosts(authentication, auths, entity, Sets.newHashSet(ids),
            hosts);
      }
    });
  }
  
  private Boolean hasOnAllHosts(final Authentication authentication, 
                                final HashSet<String> auths, String entity,
                                final Set<?> srcList, 
                                final List<DbHost> hosts) {
    LOG.debug("Checking auths: {}", Joiner.on(",").join(auths));
    // Fails when the number of distinct requested names or ids differs from the number of hosts
    // found, so one unknown host refuses the whole request. Example: names {a, b, c} with only a
    // and b in the database gives 2 against 3, and false.
    if (hosts.size() != srcList.size()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(String.format("SrcList and hosts visible mismatch: SrcList: %s",
            Joiner.on(",").join(srcList)));
        LOG.debug(String.format("Hosts in DB: %s", 
            Joiner.on(",").join(hosts.stream()
                .map(host -> String.format("id:%s, name:%s, cluster:%s"
                                , host.getId(), host.getName(), host.getCluster()))
                .iterator())));
      }
      return false;
    }
    // Each host must hold every authority in auths within its own cluster scope, or the global
    // scope if it is unassigned.
    for (DbHost host : hosts) {
      if (!isFullyAuthorized(authentication, auths, entity,
          HOST_TO_AUTHSCOPE.apply(host))) {
        LOG.debug("Not authorized on host: {}({}).",host.getName(), host.getId());
        return false;
      }
    }
    return true;
  }
}
