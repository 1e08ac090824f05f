package com.wellerix.server.cmf;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides which changed configs should raise a config-change alert. Settings for each service,
 * role or host are read from that entity's own enabled flag and exclude and include lists, not
 * inherited from a parent.
 */
public class ConfigUpdateAlertHelper {
  private static final Logger LOG = LoggerFactory.getLogger(ConfigUpdateAlertHelper.class);
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  // Alert generation for config changes is controlled by three parameters:
  // Enabled, Exclude List and Include List. When the behavior is Include - no alerts are generated
  // by default. Any config set in the Include List will generate an alert when changed. When the behavior
  // is Exclude - alerts are generated for all configs when they are modified - except for the ones in the
  // exclude list param.
  static final ParamSpecId<BooleanParamSpec> ALERTS_ENABLED_PARAM = MonitoringParams.CONFIG_ALERTS_ENABLED;
  static final ParamSpecId<StringListParamSpec> EXCLUDE_LIST_PARAM = MonitoringParams.CONFIG_ALERTS_EXCLUDE_LIST;
  static final ParamSpecId<StringListParamSpec> INCLUDE_LIST_PARAM = MonitoringParams.CONFIG_ALERTS_INCLUDE_LIST;

  /**
   * Get the list of changed configs which have configuration alerts enabled.
   * @param service if non-null, get the alertable info related to this service specifically
   * @param container if non-null, get the alertable info from the container
   * @param changes set of changed configs
   * @param shr ServiceHandlerRegistry
   * @return ConfigUpdateAlertInfo
   */
  public static ConfigUpdateAlertInfo getConfigUpdateAlertableInfo(DbService service,
                                                                   DbConfigContainer container,
                                                                   Collection<DbRevisionDao.Change<DbConfig>> changes,
                                                                   ServiceHandlerRegistry shr) {
    // One of the two must be set. The service path takes priority, so a non-null container is
    // ignored when a service is also given.
    Preconditions.checkArgument(service != null || container != null);
    Map<String, ConfigAlertSettings> alertSettingsMap = Maps.newHashMap();
    if (service != null) {
      ConfigAlertSettings serviceConfigAlertSettings =
          ConfigAlertSettings.create(shr.get(service).getConfigSpec(),
              service.getServiceConfig(ALERTS_ENABLED_PARAM.getTemplateName()),
              service.getServiceConfig(EXCLUDE_LIST_PARAM.getTemplateName()),
              service.getServiceConfig(INCLUDE_LIST_PARAM.getTemplateName()));

      // Keyed by service name. The SERVICE case below looks the settings up under this same key.
      alertSettingsMap.put(service.getName(), serviceConfigAlertSettings);
    } else {
      ConfigAlertSettings allHostsConfigAlertSettings = ConfigAlertSettings.create(shr.getHostHandler().getConfigSpec(),
          container.getConfigContainerConfig(ALERTS_ENABLED_PARAM.getTemplateName()),
          container.getConfigContainerConfig(EXCLUDE_LIST_PARAM.getTemplateName()),
          container.getConfigContainerConfig(INCLUDE_LIST_PARAM.getTemplateName()));
      // Keyed by the ALL_HOSTS string so the CONFIG_CONTAINER case finds it. A service and a host
      // could collide if they shared that name.
      alertSettingsMap.put(Enums.ConfigContainerType.ALL_HOSTS.toString(), allHostsConfigAlertSettings);
    }
    return getConfigUpdateAlertInfo(service, container, changes, alertSettingsMap, shr);

  }

  /**
   * Get the list of changed configs which have configuration alerts enabled. If alertSettingsMap is empty
   * or non-empty but doesn't contain the service's settings or role to alert settings mapping for a role
   * and none of the changed role configs in this service are in RoleConfigGroups with alerting already
   * enabled, look up and set the required variables to make the check. alertSettingsMap is expected to
   * be empty or non-empty but not contain the value for all hosts config container if the changes
   * contains configs for hosts.
   *
   * @param service     non-null service
   * @param container   non-null 'All Hosts' config container if non-null then service will be null
   * @param changes     set of changed configs
   * @param alertSettingsMap Map mapping roles names or service name to config monitoring settings
   * @param shr         ServiceHandlerRegistry
   * @return ConfigUpdateAlertInfo
   */
  @VisibleForTesting
  static ConfigUpdateAlertInfo getConfigUpdateAlertInfo(DbService service,
                                                        DbConfigContainer container,
                                                        Collection<DbRevisionDao.Change<DbConfig>> changes,
                                                        Map<String, ConfigAlertSettings> alertSettingsMap,
                                                        ServiceHandlerRegistry shr) {

    // The info is cumulative across all changes. Roles and hosts from every change are merged,
    // while service and role config group keep the last value set.
    ConfigUpdateAlertInfo configUpdateAlertInfo = new ConfigUpdateAlertInfo();

    for (DbRevisionDao.Change<DbConfig> change : changes) {
      DbConfig prev = change.getPrev();
      DbConfig selected = change.getEntity();
      // A change may be an add, where prev is null, or a delete, where the entity is null. Only
      // when both exist must they agree on scope.
      if (prev != null && selected != null) {
        // Prev and selected must belong to the same scope.
        Preconditions.checkArgument(prev.getConfigScope() == selected.getConfigScope());
      }

      // Prefer the old config so deletes are still classified. Its attr and scope stand for the
      // change either way.
      DbConfig notNullConfig = prev != null ? prev : selected;
      ParamSpec<?> ps = shr.getParamSpec(notNullConfig);
      // Configs without a ParamSpec are neither alertable nor recorded as affected entities.
      if (ps == null) {
        LOG.warn("Skipping audited config {}, no matching ParamSpec found", notNullConfig);
        continue;
      }

      boolean alertable = false;

      switch (notNullConfig.getConfigScope()) {
        case SERVICE: {
          // Dereferences service, so a SERVICE-scoped change requires a non-null service. The
          // container path would throw here.
          ConfigAlertSettings alertSettings = alertSettingsMap.get(service.getName());
          // A null entry means the settings failed to parse, or the service path was not taken.
          // Either way the change is not alertable.
          if (alertSettings != null) {
            alertable = alertSettings.alertEnabled(notNullConfig.getAttr());
          }
          configUpdateAlertInfo.setService(service);
          break;
        }
        case ROLE_CONFIG_GROUP: {
          // The map is shared across changes, so role settings computed here are reused by later
          // changes.
          alertable = isAlertableRoleConfigGroupConfig(shr,
              notNullConfig, service, alertSettingsMap);
          // Every role in the group is reported as affected, even when only one of them enables
          // alerts.
          for (DbRole role : notNullConfig.getRoleConfigGroup().getRoles()) {
            configUpdateAlertInfo.addRole(role.getName());
          }
          configUpdateAlertInfo.setRoleConfigGroup(notNullConfig.getRoleConfigGroup().getName());
          break;
        }
        case ROLE: {
          alertable = isAlertableRoleConfig(shr, notNullConfig.getRole(), notNullConfig,
              alertSettingsMap);
          configUpdateAlertInfo.addRole(notNullConfig.getRole().getName());
          break;
        }
        // Host settings go into the same map as role and service settings, so a host sharing a
        // name with a role would reuse that role's settings.
        case HOST: {
          alertable = isAlertableHostConfig(shr, notNullConfig.getHost(), notNullConfig,
              alertSettingsMap);
          configUpdateAlertInfo.addHost(notNullConfig.getHost().getName());
          break;
        }
        case CONFIG_CONTAINER: {
          ConfigAlertSettings alertSettings = alertSettingsMap.get(Enums.ConfigContainerType.ALL_HOSTS.toString());
          if (alertSettings != null) {
            alertable = alertSettings.alertEnabled(notNullConfig.getAttr());
          }
          configUpdateAlertInfo.addHost(Enums.ConfigContainerType.ALL_HOSTS.toString());
          break;
        }
        // External account configs never alert and record no affected entity.
        case EXTERNAL_ACCOUNT: {
          break;
        }
      }

      // Only ever sets true, so one alertable change makes the whole batch alertable and later
      // changes cannot clear it.
      if (alertable){
        configUpdateAlertInfo.setAlertable(alertable);
      }
    }
    return configUpdateAlertInfo;
  }

  /**
   * Check if an audited role config group config is alertable. Check if the config is present
   * in the alertSettingsMap for one of the roles in the role config group and if it is, return from
   * there else look up from the DbRole and return if true.
   *
   * @param shr         ServiceHandlerRegistry
   * @param nonNullConfig the role config group config
   * @param service     this Service is needed if any roles to alert settings mapping is being generated
   * @param roleToAlertSettingsMap Map mapping roles names to config alert settings if any have been generated
   *                              already so can skip regeneration
   * @return boolean.
   */
  private static boolean isAlertableRoleConfigGroupConfig(ServiceHandlerRegistry shr,
                                                          DbConfig nonNullConfig,
                                                          DbService service,
                                                          Map<String, ConfigAlertSettings> roleToAlertSettingsMap) {
    // Alertable if any member role alerts on the attr. An empty group is never alertable.
    DbRoleConfigGroup rcg = nonNullConfig.getRoleConfigGroup();
    for (DbRole role : rcg.getRoles()) {
      if (isAlertableRoleConfig(shr, role, nonNullConfig, roleToAlertSettingsMap)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check if an audited role config is alertable. Check if the config is present in the alertSettingsMap
   * and if it is, return from there else look up from the DbRole and return if true.
   *
   * @param shr         ServiceHandlerRegistry
   * @param role        role that the config has been changed for
   * @param config      changed config
   * @param roleToAlertSettingsMap Map mapping roles names to config alert settings if any have been generated
   *                              already so can skip regeneration
   * @return boolean.
   */
  private static boolean isAlertableRoleConfig(ServiceHandlerRegistry shr, DbRole role, DbConfig config,
                                               Map<String, ConfigAlertSettings> roleToAlertSettingsMap) {
    // Cache lookup by role name. A miss builds settings from the role's own configs.
    ConfigAlertSettings alertSettings = roleToAlertSettingsMap.get(role.getName());
    if (alertSettings == null) {
      alertSettings =  ConfigAlertSettings.create(shr.getRoleHandler(role).getConfigSpec(),
          role.getConfig(ALERTS_ENABLED_PARAM.getTemplateName()),
          role.getConfig(EXCLUDE_LIST_PARAM.getTemplateName()),
          role.getConfig(INCLUDE_LIST_PARAM.getTemplateName()));
    }
    // Null here means parsing failed. Null is not cached, so the parse is retried, and failures
    // are logged at most once per 30 minutes.
    if (alertSettings != null) {
      roleToAlertSettingsMap.put(role.getName(), alertSettings);
      return alertSettings.alertEnabled(config.getAttr());
    }
    return false;
  }

  /**
   * Similar to isAlertableRoleConfig(). Check if a changed host config is alertable.
   *
   * @param shr         ServiceHandlerRegistry
   * @param host        Hostinstance that the config has been changed for
   * @param config      changed config
   * @param hostToAlertSettingsMap Map mapping host names to config alert settings if any have been generated
   *                              already so can skip regeneration
   * @return boolean.
   */
  private static boolean isAlertableHostConfig(ServiceHandlerRegistry shr, DbHost host, DbConfig config,
                                               Map<String, ConfigAlertSettings> hostToAlertSettingsMap) {
    // Same caching scheme as roles, keyed by host name.
    ConfigAlertSettings alertSettings = hostToAlertSettingsMap.get(host.getName());
    if (alertSettings == null) {
      alertSettings = ConfigAlertSettings.create(shr.getHostHandler().getConfigSpec(),
          host.getConfig(ALERTS_ENABLED_PARAM.getTemplateName()),
          host.getConfig(EXCLUDE_LIST_PARAM.getTemplateName()),
          host.getConfig(INCLUDE_LIST_PARAM.getTemplateName()));
    }
    if (alertSettings != null) {
      hostToAlertSettingsMap.put(host.getName(), alertSettings);
      return alertSettings.alertEnabled(config.getAttr());
    }
    return false;
  }

  @VisibleForTesting
  static class ConfigAlertSettings {
    private final boolean enabled;
    private final List<String> excludeList;
    private final List<String> includeList;

    private ConfigAlertSettings(boolean enabled, List<String> excludeList, List<String> includeList) {
      this.enabled =  enabled;
      this.excludeList = excludeList;
      this.includeList = includeList;
    }

    /**
     * Returns null if any of the three values fails to parse, so a single bad list turns off
     * alerting for that entity. A missing config falls back to disabled with empty lists.
     */
    static ConfigAlertSettings create(ConfigSpec configSpec, DbConfig alertEnabledConfig,
                                      DbConfig excludeListConfig, DbConfig includeListConfig) {
      // The three params must exist in this spec. A missing one yields a null param spec, and
      // calling extract on it throws.
      Preconditions.checkNotNull(configSpec);
      BooleanParamSpec alertsEnabledParam = configSpec.getParam(ALERTS_ENABLED_PARAM);
      StringListParamSpec excludeListParam = configSpec.getParam(EXCLUDE_LIST_PARAM);
      StringListParamSpec includeListParam = configSpec.getParam(INCLUDE_LIST_PARAM);

      Boolean alertsEnabled = false;
      try {
        if (alertEnabledConfig != null) {
          alertsEnabled = alertsEnabledParam.extract(alertEnabledConfig.getValueCoercingNull());
        }
      } catch (ParamParseException e) {
        THROTTLED_LOG.error(String.format("Failed to get param spec value for '%s'", ALERTS_ENABLED_PARAM.getTemplateName()), e);
        return null;
      }

      List<String> excludeList = Collections.emptyList();
      try {
        if (excludeListConfig != null) {
          excludeList = excludeListParam.extract(excludeListConfig.getValueCoercingNull());
        }
      } catch (ParamParseException e) {
        THROTTLED_LOG.error(String.format("Failed to get param spec value for '%s'", EXCLUDE_LIST_PARAM.getTemplateName()), e);
        return null;
      }

      List<String> includeList = Collections.emptyList();
      try {
        if (includeListConfig != null) {
          includeList = includeListParam.extract(includeListConfig.getValueCoercingNull());
        }
      } catch (ParamParseException e) {
        THROTTLED_LOG.error(String.format("Failed to get param spec value for '%s'", INCLUDE_LIST_PARAM.getTemplateName()), e);
        return null;
      }

      return new ConfigAlertSettings(alertsEnabled, excludeList, includeList);
    }

    boolean alertEnabled(String config) {
      // Example: enabled with exclude list [a] gives a=false and b=true. Disabled with include
      // list [a] gives a=true and b=false.
      if (enabled) {
        return !excludeList.contains(config);
      } else {
        return includeList.contains(config);
      }
    }
  }

  /**
   * Result of a batch of changes. The role and host lists keep insertion order without duplicates,
   * since add is a linear contains check.
   */
  static class ConfigUpdateAlertInfo {
    private boolean alertable = false;
    private String service;
    // There may be more entities affected but for the moment just putting the entities affected
    // by a change.
    private final List<String> roles = Lists.newArrayList();
    private final List<String> hosts = Lists.newArrayList();
    private String rcg;

    ConfigUpdateAlertInfo() {
    }

    boolean isAlertable() {
      return alertable;
    }

    void setAlertable(boolean alertable) {
      this.alertable = alertable;
    }

    String getService() {
      return service;
    }

    void setService(DbService service) {
      this.service = service.getName();
    }

    List<String> getAffectedRoles() {
      return roles;
    }

    void addRole(String roleName) {
      if (!roles.contains(roleName)) {
        roles.add(roleName);
      }
    }

    String getAffectedRoleConfigGroup() {
      return rcg;
    }

    void setRoleConfigGroup(String rcgName) {
      rcg = rcgName;
    }

    List<String> getAffectedHosts() {
      return hosts;
    }

    void addHost(String hostName) {
      if (!hosts.contains(hostName)) {
        hosts.add(hostName);
      }
    }
  }
}
