package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listener to refresh config files or resources for a set of running
 * processes.
 */
public class RefreshConfigListener implements ConfigUpdateListener {
  /**
   * Selects between rewriting refreshable config files and pushing dynamic resources.
   */
  public static enum Refreshable {
    CONFIGS,
    RESOURCES
  }

  private static Logger LOG = LoggerFactory.getLogger(RefreshConfigListener.class);

  private final ServiceHandlerRegistry shr;
  private final HeartbeatRequester heartbeatRequester;
  private final RoleHandler roleHandler;
  private final DaemonRoleHandler sps;
  private final Refreshable refreshable;
  private final Set<ParamSpec<?>> triggers;
  private final Collection<String> dependencyServiceTypes;

  /**
   * @param shr the service handler registry
   * @param heartbeatRequester the heartbeat requester to use to cause a new heartbeat
   * @param roleHandler role whose processes should be updated
   * @param refreshable what to refresh
   * @param dependencyServiceTypes service types that this service depends on
   * @param triggers callbacks for these configs
   */
  public RefreshConfigListener(ServiceHandlerRegistry shr,
                               HeartbeatRequester heartbeatRequester,
                               RoleHandler roleHandler,
                               Refreshable refreshable,
                               Collection<String> dependencyServiceTypes,
                               ParamSpec<?> ...triggers) {
    // The listener needs DaemonRoleHandler methods, so any other role handler is rejected at
    // construction.
    Preconditions.checkArgument(roleHandler instanceof DaemonRoleHandler,
        "Role handler must implement SingleProcessSupplier.");
    this.shr = shr;
    this.heartbeatRequester = heartbeatRequester;
    this.roleHandler = roleHandler;
    this.sps = (DaemonRoleHandler) roleHandler;
    this.refreshable = refreshable;
    this.triggers = ImmutableSet.copyOf(triggers);
    this.dependencyServiceTypes = dependencyServiceTypes;
    // Collecting the params of this service dependencies for sanity checks.
    Set<ParamSpec<?>> dependencyParams = Sets.newHashSet();
    // Dependency specs are looked up at the dependent service's own version, so every dependency
    // type must be registered for that version.
    for (String serviceType : dependencyServiceTypes) {
      dependencyParams.addAll(shr.get(serviceType, roleHandler.getServiceHandler().getVersion())
          .getConfigSpec().getParams());
    }
    // A trigger must belong to this role, this service, or a dependency service. Otherwise it
    // could never match a change and is rejected at construction.
    for (ParamSpec<?> trigger : triggers) {
      Preconditions.checkArgument(
          roleHandler.getConfigSpec().getParams().contains(trigger) ||
          roleHandler.getServiceHandler().getConfigSpec().getParams().contains(trigger) ||
          dependencyParams.contains(trigger));
    }
  }

  public RefreshConfigListener(ServiceHandlerRegistry shr,
                               HeartbeatRequester heartbeatRequester,
                               RoleHandler roleHandler,
                               Refreshable refreshable,
                               ParamSpec<?>... triggers) {
    this(shr, heartbeatRequester, roleHandler, refreshable, ImmutableList.of(), triggers);
  }

  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM,
                             Multimap<ParamSpec<?>, ConfigChange> changedConfigs) {
    // A Set, so a role hit by several triggering changes is refreshed only once.
    Set<DbRole> roles = Sets.newHashSet();
    for (ConfigChange change : changedConfigs.values()) {
      if (triggers.contains(change.getParamSpec())) {
        LOG.info("Config refresh trigger for {}.", change.getParamSpec().getTemplateName());
        roles.addAll(collectRoles(change, cmfEM));
      }
    }
    // This runs even when no trigger matched; an empty set makes it a no-op.
    refreshRunningProcesses(cmfEM, sps, roles, refreshable, heartbeatRequester);
  }

  /**
   * Given a set of roles, updates all the running processes associated with
   * those roles.
   * @param cmfEM the entity manager from which to fetch entities
   * @param drh the process supplier so that we can construct the config
   * @param roles the roles whose running processes should be updated
   * @param refreshable whether we need to update config files or dynamic resources
   * @param hbRequester (optional) the heartbeat requester to send over heartbeats
   */
  public static void refreshRunningProcesses(CmfEntityManager cmfEM,
                                             DaemonRoleHandler drh,
                                             Set<DbRole> roles,
                                             Refreshable refreshable,
                                             HeartbeatRequester hbRequester) {
    // Configuration is prepared for every role, but only a role whose named process is currently
    // running is refreshed. Stopped roles pick up changes on their next start.
    for (DbRole role : roles) {
      Map<String, Object> confData = drh.prepareConfiguration(role);
      DbProcess process = DbProcess.getNamedProcess(
          role.getImmutableProcesses(), drh.makeProcessName(role));
      if (process != null && process.isRunning()) {
        LOG.info("Refreshing {} for role {}.", refreshable, role.getName());
        if (refreshable == Refreshable.RESOURCES) {
          drh.updateDynamicResources(role, confData);
        } else if (refreshable == Refreshable.CONFIGS) {
          drh.updateRefreshableConfigFiles(role, drh.generateConfiguration(role, confData));
        }
        // With a null requester the refresh is done without requesting a heartbeat.
        if (hbRequester != null) {
          hbRequester.addProcess(cmfEM, process);
        }
      }
    }
  }

  private Collection<DbRole> collectRoles(ConfigChange change,
                                          CmfEntityManager cmfEM) {
    Set<DbRole> roles = Sets.newHashSet();
    switch (change.getConfigScope()) {
      case ROLE:
        DbRole role = change.getRole();
        // The handler is compared by identity, so changes to roles of other role types are
        // ignored.
        if (shr.getRoleHandler(role) == roleHandler) {
          roles.add(role);
        }
        break;
      case ROLE_CONFIG_GROUP:
        DbRoleConfigGroup group = change.getRoleConfigGroup();
        if (shr.getRoleHandler(group) == roleHandler) {
          roles.addAll(group.getRoles());
        }
        break;
      case SERVICE:
        DbService changedService = change.getService();
        // A change to this service refreshes all of its roles of this role type. A change to a
        // dependency service refreshes the matching roles in every service of this type that
        // depends on it.
        if (shr.get(changedService) == roleHandler.getServiceHandler()) {
          roles.addAll(changedService.getRolesWithType(roleHandler.getRoleName()));
        } else if (dependencyServiceTypes.contains(changedService.getServiceType())) {
          List<DbService> services = getDependentServicesOfType(cmfEM,
              shr, changedService, roleHandler.getServiceHandler().getServiceType());
          for (DbService service : services) {
            roles.addAll(service.getRolesWithType(roleHandler.getRoleName()));
          }
        }
        // Other scopes add no roles.
        break;
    }
    return roles;
  }

  // Package-private for ease of testing.
  @VisibleForTesting
  List<DbService> getDependentServicesOfType(CmfEntityManager cmfEM, ServiceHandlerRegistry shr, DbService service,
                                             String dependentServiceType) {
    return DependencyUtils.getDependentServicesOfType(cmfEM, shr, service, dependentServiceType);
  }

}
