/*
 * Reads, edits and writes the alarm trigger lists that services, hosts and roles keep as JSON
 * configuration values. Every edit takes the same path. A read method parses the current value
 * into a list of AlarmConfig objects, and a helper changes that list in place. An update method
 * then serialises the whole list and stores it through OperationsManager inside a read-write
 * database task. Hosts and roles see two lists, their own and one from a shared container (the
 * all-hosts container or the role config group), and the edit is written back to whichever of the
 * two lists was changed. Add and delete failures surface as MessageException, while enable and
 * suppress failures are only logged.
 */
package com.wellerix.server.web.cmf.triggers.components;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.AlarmConfigParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;
import javax.persistence.EntityManagerFactory;

import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The TriggersDao class provides methods for managing existing triggers on various entities and
 * allows modification of existing {@link AlarmConfig} instances.
 */
@Component
public class TriggersDao {
  /**
   * Plain logger, used directly only for the per-removal debug line in deleteAlarm.
   */
  protected final static Logger LOG = LoggerFactory.getLogger(TriggersDao.class);
  /**
   * Wraps LOG with a five-minute duration; nearly every warning, info and debug message in this
   * class goes through it rather than through LOG.
   */
  protected static final Logger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(5));

  protected final ServiceDataProvider serviceDataProvider;
  protected final MgmtServiceLocator mgmtServiceLocator;
  protected final DatabaseExecutor databaseExecutor;
  /**
   * Read from the ServiceDataProvider in the constructor and used in every write task, first to
   * begin config work and then to store the serialised list.
   */
  protected final OperationsManager operationsManager;

  /**
   * Result of reading a service's triggers: the service-level list plus role-level lists keyed by
   * role name and by role config group name. The maps are TreeMaps, so keys come out sorted when
   * serialised.
   */
  public static class ServiceAlarmSummary {
    @JsonProperty
    public final List<AlarmConfig> serviceAlarms;

    @JsonProperty
    public final SortedMap<String, List<AlarmConfig>> rolesAlarms;

    @JsonProperty
    public final SortedMap<String, List<AlarmConfig>> roleConfigGroupsAlarms;

    /**
     * The group map is the second argument and the role map is the third, which is the reverse of
     * the field order; callers must pass them in this order.
     */
    private ServiceAlarmSummary(List<AlarmConfig> serviceAlarm,
        SortedMap<String, List<AlarmConfig>> roleConfigGroupsAlarms,
        SortedMap<String, List<AlarmConfig>> rolesAlarms) {
      Preconditions.checkNotNull(serviceAlarm);
      Preconditions.checkNotNull(roleConfigGroupsAlarms);
      Preconditions.checkNotNull(rolesAlarms);
      this.serviceAlarms = serviceAlarm;
      this.roleConfigGroupsAlarms = roleConfigGroupsAlarms;
      this.rolesAlarms = rolesAlarms;
    }
  }

  /**
   * Returned when the service's own trigger list cannot be read, so callers get empty collections
   * instead of null.
   */
  public static final ServiceAlarmSummary newServiceAlarmSummary() {
    return new ServiceAlarmSummary(Lists.<AlarmConfig>newArrayList(),
        Maps.<String, List<AlarmConfig>>newTreeMap(),
        Maps.<String, List<AlarmConfig>>newTreeMap());
  }

  /**
   * Two lists for one host or role: its own triggers and those of its container. The lists are the
   * live objects that edit methods change and then write back.
   */
  public static class HostOrRoleAlarmSummary {
    @JsonProperty
    public final List<AlarmConfig> entityAlarms;

    @JsonProperty
    public final List<AlarmConfig> containerAlarms;

    /**
     * True only when the entity has a trigger config stored at its own scope, as decided in
     * getTriggersForEntity.
     */
    @JsonProperty
    public final boolean usingEntityAlarms;

    private HostOrRoleAlarmSummary(List<AlarmConfig> entityAlarms, List<AlarmConfig> containerAlarms,
        boolean usingEntityAlarms) {
      Preconditions.checkNotNull(entityAlarms);
      Preconditions.checkNotNull(containerAlarms);
      this.entityAlarms = entityAlarms;
      this.containerAlarms = containerAlarms;
      this.usingEntityAlarms = usingEntityAlarms;
    }

    /**
     * Returns the stored list itself, not a copy, so callers can compare it with containerAlarms
     * by reference to know which scope they are editing.
     */
    public List<AlarmConfig> getConfigs(boolean forContainer) {
      return forContainer ? containerAlarms : entityAlarms;
    }

    /**
     * Three-state answer: FALSE if the name is in the entity list, TRUE if it is only in the
     * container list, and null if it is in neither. The entity list is searched first, so a name
     * present in both lists counts as the entity's.
     */
    public Boolean isContainerAlarm(String alarmName) {
      for (AlarmConfig alarm : entityAlarms) {
        if (alarm.getTriggerName().equals(alarmName)) {
          return Boolean.FALSE;
        }
      }
      for (AlarmConfig alarm : containerAlarms) {
        if (alarm.getTriggerName().equals(alarmName)) {
          return Boolean.TRUE;
        }
      }
      return null;
    }
  }

  /**
   * Empty, mutable lists with usingEntityAlarms false.
   */
  public static final HostOrRoleAlarmSummary newHostOrRoleAlarmSummary() {
    return new HostOrRoleAlarmSummary(Lists.<AlarmConfig>newArrayList(), Lists.<AlarmConfig>newArrayList(), false);
  }

  /**
   * Spring entry point; it builds the locator and the database executor from the same
   * EntityManagerFactory.
   */
  @Autowired
  public TriggersDao(EntityManagerFactory emf, ServiceDataProvider sdp) {
    this(sdp, new MgmtServiceLocator(emf, sdp.getServiceHandlerRegistry()), new DatabaseExecutor(emf));
  }

  /**
   * Takes its collaborators directly and fails fast on null. The OperationsManager is fetched from
   * sdp once and kept for the object's lifetime.
   */
  public TriggersDao(ServiceDataProvider sdp, MgmtServiceLocator mgmtServiceLocator,
      DatabaseExecutor databaseExecutor) {
    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(mgmtServiceLocator);
    Preconditions.checkNotNull(databaseExecutor);
    this.serviceDataProvider = sdp;
    this.mgmtServiceLocator = mgmtServiceLocator;
    this.databaseExecutor = databaseExecutor;
    this.operationsManager = sdp.getOperationsManager();
  }

  // Services

  public ServiceAlarmSummary getTriggersForService(DbService service, boolean includeRoles) {
    // Service triggers come from the parameter spec via getServiceTriggerConfig, while role
    // triggers are parsed from raw role_triggers config rows. If the service list cannot be read,
    // an empty summary is returned even when includeRoles is true.
    Preconditions.checkNotNull(service);
    List<AlarmConfig> serviceAlarms = getServiceTriggerConfig(service);
    if (null == serviceAlarms) {
      return newServiceAlarmSummary();
    }
    // Callers that only edit the service list pass false, which skips the scan of the service's
    // configs.
    if (!includeRoles) {
      return new ServiceAlarmSummary(serviceAlarms,
          Maps.<String, List<AlarmConfig>>newTreeMap(), Maps.<String, List<AlarmConfig>>newTreeMap());
    }
    SortedMap<String, List<AlarmConfig>> rolesAlarms = Maps.newTreeMap();
    SortedMap<String, List<AlarmConfig>> roleConfigGroupsAlarms = Maps.newTreeMap();
    // Only rows whose attribute is role_triggers are used, and their config scope decides which
    // map they go into.
    for (DbConfig config : service.getImmutableConfigs()) {
      if (!config.getAttr().equals("role_triggers")) {
        continue;
      }
      switch (config.getConfigScope()) {
      case ROLE:
        // The value is parsed by safeFromAlarmsConfigJson. A second row with the same role name
        // replaces the earlier entry in the map.
        rolesAlarms.put(config.getRole().getName(),
            AlarmConfig.safeFromAlarmsConfigJson(config.getValue()));
        break;
      case ROLE_CONFIG_GROUP:
        roleConfigGroupsAlarms.put(config.getRoleConfigGroup().getName(),
            AlarmConfig.safeFromAlarmsConfigJson(config.getValue()));
        break;
      // Any other scope is skipped, so such rows are missing from the summary and nothing fails.
      default:
        if (THROTTLING_LOGGER.isDebugEnabled()) {
          THROTTLING_LOGGER.info("Unsupported trigger role configuration scope: "
              + config.getConfigScope());
        }
      }
    }
    return new ServiceAlarmSummary(serviceAlarms, roleConfigGroupsAlarms, rolesAlarms);
  }

  /**
   * Writes to the database only when the flag actually changes. An unreadable service config or an
   * unknown alarm name returns without a write.
   */
  public void setEnabledForServiceTrigger(DbService service, String alarmName, boolean enabled) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(alarmName);
    List<AlarmConfig> serviceAlarms = getServiceTriggerConfig(service);
    if (null == serviceAlarms) {
      return;
    }

    if (setEnabledTrigger(serviceAlarms, alarmName, enabled)) {
      try {
        updateServiceTriggerConfig(service, String.format("%s alarm: %s",
            enabled ? "enabling" : "disabling", alarmName), serviceAlarms);
      } catch (Exception ex) {
        THROTTLING_LOGGER.warn("Could not setEnabled (" + enabled
            + " for trigger " + alarmName + " for service " + service.getDisplayName(), ex);
      }
    }
  }

  public void setSuppressedForServiceTrigger(DbService service, String alarmName,
      boolean suppressed, @Nullable String comment) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(alarmName);
    List<AlarmConfig> serviceAlarms = getServiceTriggerConfig(service);
    if (null == serviceAlarms) {
      return;
    }
    if (setSuppressedTrigger(serviceAlarms, alarmName, suppressed)) {
      // A caller-supplied comment becomes the config-change message; without one, a message such
      // as "suppressing alarm: X" is built.
      String configComment = comment;
      if (configComment == null) {
        configComment = String.format("%s alarm: %s",
            suppressed ? "suppressing" : "unsuppressing", alarmName);
      }
      try {
        updateServiceTriggerConfig(service, configComment, serviceAlarms);
      } catch (Exception ex) {
        THROTTLING_LOGGER.warn("Could not setSuppressed (" + suppressed + " for trigger "
            + alarmName + " for service " + service.getDisplayName(), ex);
      }
    }
  }

  /**
   * Returns null in two cases: the service type has no SubjectType, or the stored value fails to
   * parse.
   */
  private List<AlarmConfig> getServiceTriggerConfig(DbService service) {
    SubjectType serviceSubjectType = getSubjectTypeForService(service);
    if (null == serviceSubjectType) {
      return null;
    }
    // Only the major version is passed on; for example, any 5.x release resolves to
    // CdhReleases.of(5).
    return getAlarmConfigForSubject(serviceSubjectType, service.getServiceConfigsMap(),
        service.getServiceVersion().major(), service.getDisplayName());
  }

  private List<AlarmConfig> getAlarmConfigForSubject(SubjectType subjectType, Map<String,
      String> configsMap, Long version, String displayName) {
    // configsMap holds the service's attribute-to-string config values, from which the param spec
    // extracts the alarm JSON.
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(configsMap);
    Preconditions.checkNotNull(displayName);
    AlarmConfigParamSpec paramSpec = MonitoringParams.createAlarmsParamSpec(subjectType);
    try {
      // With a known version, extraction is version-aware; a null version uses the version-less
      // extraction.
      if (null != version) {
        return AlarmConfig.safeFromAlarmsConfigJson(
            paramSpec.extractFromStringMap(configsMap, CdhReleases.of(version)));
      } else {
        return AlarmConfig.safeFromAlarmsConfigJson(
            paramSpec.extractFromStringMapNoVersion(configsMap));
      }
    } catch (ParamParseException ex) {
      THROTTLING_LOGGER.warn("Could not get triggers configuration for " + displayName);
      return null;
    }
  }

  /**
   * Accesses the database to update the trigger settings stored on the service instance.
   */
  private void updateServiceTriggerConfig(final DbService service, final String message,
    final List<AlarmConfig> serviceAlarmConfigs)
    throws Exception {
    // Re-derives the subject type because the write needs the matching param spec. If none exists,
    // the method returns without writing anything.
    final SubjectType serviceSubjectType = getSubjectTypeForService(service);
    if (null == serviceSubjectType) {
      return;
    }
    databaseExecutor.execReadWriteTask(new DatabaseTask<DbConfig>() {
      public DbConfig run(CmfEntityManager em) throws Exception {
        // Config work is begun on the same entity manager before setConfig, so the change is
        // recorded under this message within one transaction.
        operationsManager.beginConfigWork(em, "updating trigger configuration: " + message);
        AlarmConfigParamSpec paramSpec =
            MonitoringParams.createAlarmsParamSpec(serviceSubjectType);
        // Passing the service with every other target null stores the whole serialised list at
        // service scope, replacing the previous value.
        return operationsManager.setConfig(em, paramSpec,
            JsonUtil.valueAsString(serviceAlarmConfigs), service, null, null, null, null);
      }
    });
  }

  @VisibleForTesting
  boolean setEnabledTrigger(List<AlarmConfig> alarmConfigs, String alarmName, boolean enabled) {
    Preconditions.checkNotNull(alarmConfigs);
    Preconditions.checkNotNull(alarmName);
    if (alarmConfigs.isEmpty()) {
      return false;
    }
    for (AlarmConfig alarmConfig : alarmConfigs) {
      if (!alarmName.equals(alarmConfig.getTriggerName())) {
        continue;
      }
      if (enabled != alarmConfig.isEnabled()) {
        alarmConfig.setEnabled(enabled);
        return true;
      }
      // The first name match ends the search even when its state is already as requested, so later
      // duplicates with the same name are never touched.
      break;
    }
    return false;
  }

  @VisibleForTesting
  boolean setSuppressedTrigger(List<AlarmConfig> alarmConfigs, String alarmName, boolean suppressed) {
    Preconditions.checkNotNull(alarmConfigs);
    Preconditions.checkNotNull(alarmName);
    if (alarmConfigs.isEmpty()) {
      return false;
    }
    for (AlarmConfig alarmConfig : alarmConfigs) {
      if (!alarmName.equals(alarmConfig.getTriggerName())) {
        continue;
      }
      if (suppressed != alarmConfig.isSuppressed()) {
        alarmConfig.setSuppressed(suppressed);
        return true;
      }
      break;
    }
    return false;
  }

  @VisibleForTesting
  static SubjectType getSubjectTypeForService(DbService service) {
    Preconditions.checkNotNull(service);
    SubjectType ret = SubjectType.fromServiceType(service.getServiceType());
    if (null == ret && THROTTLING_LOGGER.isDebugEnabled()) {
      THROTTLING_LOGGER.debug("Could not find subject type for service: "
          + service.getDisplayName() + " of type " + service.getServiceType());
    }
    return ret;
  }

  /**
   * Adds a trigger to the service list, or replaces one when overwrite is true. Conflicts and
   * other failures reach the caller as MessageException through addAlarmHandler.
   */
  public void addTriggerForService(final DbService service, final AlarmConfig alarmConfig,
      final Boolean overwrite, final String oldName)
      throws MessageException {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(alarmConfig);
    Preconditions.checkNotNull(overwrite);

    addAlarmHandler(alarmConfig.getTriggerName(), "service", new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // Re-reads the current list inside the callable, so the edit applies to fresh data rather
        // than to a list the caller held.
        ServiceAlarmSummary summary = getTriggersForService(service, false);
        List<AlarmConfig> existingAlarms = summary.serviceAlarms;
        // Unlike the host and role paths, there is no existence check here. With overwrite true
        // and no match, the alarm is simply appended, and the message says "adding".
        boolean overwritten = addAlarm(alarmConfig, existingAlarms, overwrite, oldName);
        String message = String.format("%s alarm: %s",
            overwritten ? "updating " : "adding ", alarmConfig.getTriggerName());
        updateServiceTriggerConfig(service, message, existingAlarms);
        return null;
      }
    });
  }

  public void deleteTriggerForService(final DbService service, final String triggerName) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(triggerName);
    // Reads, removes and writes inside deleteTriggerHanlder, which turns JSON or write failures
    // into MessageException.
    deleteTriggerHanlder(triggerName, "service", new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        ServiceAlarmSummary summary = getTriggersForService(service, false);
        List<AlarmConfig> existingAlarms = summary.serviceAlarms;
        boolean found = deleteAlarm(triggerName, existingAlarms);
        if (found) {
          // Writes only when a trigger was actually removed, so deleting an unknown name produces
          // no database write.
          updateServiceTriggerConfig(service, "deleting trigger: " + triggerName, existingAlarms);
        }
        return null;
      }
    });
  }

  // Hosts

  public void addTriggerForHost(final DbHost host, final AlarmConfig alarmConfig,  final Boolean overwrite,
      final DbConfigContainer allHostsDbContainer, final Boolean addToAllHosts, final String oldName) {
    // allHostsDbContainer is the shared container that holds triggers for all hosts, and
    // addToAllHosts chooses it as the target for a new alarm.
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(alarmConfig);
    Preconditions.checkNotNull(overwrite);
    Preconditions.checkNotNull(allHostsDbContainer);
    Preconditions.checkNotNull(addToAllHosts);

    addAlarmHandler(alarmConfig.getTriggerName(), "host", new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        List<AlarmConfig> existingAlarms;
        HostOrRoleAlarmSummary alarmsSummary = getTriggersForHost(host, allHostsDbContainer);
        // Without overwrite the target list follows addToAllHosts. With overwrite it follows
        // wherever the existing alarm is found.
        if (!overwrite) {
          // addToAllHosts true selects the container list, and false selects the host's own list.
          existingAlarms = alarmsSummary.getConfigs(addToAllHosts);
        } else {
          // For an overwrite, the list that already holds the alarm, by its new name or by
          // oldName, is the one edited. If neither list holds it, the add fails with a
          // does-not-exist message.
          existingAlarms = findAlarmInSummary(alarmsSummary, alarmConfig.getTriggerName(), oldName);
          if (null == existingAlarms) {
            THROTTLING_LOGGER.info("Could not update " + host.getDisplayName()
                + " configuration to update alarm: " + alarmConfig.getTriggerName()
                + ". Alarm does not exist.");
            throw new MessageException(I18n.t("error.triggers.trigger_does_not_exist",
                alarmConfig.getTriggerName()));
          }
        }
        Preconditions.checkNotNull(existingAlarms);
        // With overwrite false, addAlarm throws if the name or oldName is already present in the
        // chosen list.
        boolean overwritten = addAlarm(alarmConfig, existingAlarms, overwrite, oldName);
        String message = String.format("%s alarm: %s",
            overwritten ? "updating " : "adding ", alarmConfig.getTriggerName());
        // The write target follows the scope of the list that was edited.
        updateHostTriggerConfig(host, message, existingAlarms,
            existingAlarms == alarmsSummary.containerAlarms ? allHostsDbContainer : null);
        return null;
      }
    });
  }

  /**
   * Returns the list object that holds an alarm named either alarmName or oldName, checking the
   * entity list first. For example, renaming X to Y with X only in the container list returns
   * containerAlarms. Objects.equal allows oldName to be null, in which case only alarmName can
   * match.
   */
  protected List<AlarmConfig> findAlarmInSummary(HostOrRoleAlarmSummary alarmsSummary,
      String alarmName, String oldName) {
    Preconditions.checkNotNull(alarmsSummary);
    Preconditions.checkNotNull(alarmName);
    for (AlarmConfig alarmConfig : alarmsSummary.entityAlarms) {
      if (Objects.equal(alarmConfig.getTriggerName(), alarmName)
          || Objects.equal(alarmConfig.getTriggerName(), oldName)) {
        return alarmsSummary.entityAlarms;
      }
    }
    for (AlarmConfig alarmConfig : alarmsSummary.containerAlarms) {
      if (Objects.equal(alarmConfig.getTriggerName(), alarmName)
          || Objects.equal(alarmConfig.getTriggerName(), oldName)) {
        return alarmsSummary.containerAlarms;
      }
    }
    return null;
  }

  /**
   * Runs the add logic and normalises errors. Messages meant for the user pass through unchanged,
   * and anything else is logged and replaced by a generic update error.
   */
  private void addAlarmHandler(String alarmName, String entityName, Callable<?> addAlarmImpl) {
    Preconditions.checkNotNull(alarmName);
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(addAlarmImpl);
    try {
      addAlarmImpl.call();
    } catch (MessageException ex) {
      throw ex;
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Could not update " + entityName
          + " configuration to add alarm: " + alarmName, ex);
      throw new MessageException(I18n.t("error.triggers.error_updating_config"));
    }
  }

  /**
   * Removes the first alarm matching the new name or oldName, then appends the new one. For
   * example, for [A, B, C] with overwrite true and oldName B, adding D gives [A, C, D] and returns
   * true. With no match the result is [A, B, C, D] and false. Without overwrite, any match throws.
   */
  private boolean addAlarm(AlarmConfig alarmConfig, List<AlarmConfig> existingAlarms,
      boolean overwrite, final String oldName) {
    boolean overwritten = false;
    Iterator<AlarmConfig> iter = existingAlarms.iterator();
    while (iter.hasNext()) {
      AlarmConfig alarm = iter.next();
      if (Objects.equal(alarm.getTriggerName(), alarmConfig.getTriggerName())
          || Objects.equal(alarm.getTriggerName(), oldName)) {
        if (!overwrite) {
          throw new MessageException(I18n.t("error.triggers.trigger_already_exists",
              alarmConfig.getTriggerName()));
        } else {
          // Only the first match is removed; the loop stops there, so a second alarm matching the
          // other name stays in the list.
          iter.remove();
          overwritten = true;
          break;
        }
      }
    }
    // Always appends, so a replaced alarm moves to the end of the list instead of keeping its
    // position.
    existingAlarms.add(alarmConfig);
    return overwritten;
  }

  /**
   * A null allHostsContainer writes to the host's own config container together with the host. A
   * non-null one writes to that shared container with no host, which changes the list for all
   * hosts.
   */
  private void updateHostTriggerConfig(final DbHost host, final String message,
      final List<AlarmConfig> hostAlarmConfigs, final DbConfigContainer allHostsContainer)
      throws Exception {
    databaseExecutor.execReadWriteTask(new DatabaseTask<DbConfig>() {
      public DbConfig run(CmfEntityManager em) throws Exception {
        operationsManager.beginConfigWork(em, "updating trigger configuration: " + message);
        // Host triggers always use the fixed host subject type, so unlike services and roles there
        // is no lookup that could skip the write.
        AlarmConfigParamSpec paramSpec =
            MonitoringParams.createAlarmsParamSpec(MonitoringTypes.HOST_SUBJECT_TYPE);
        return operationsManager.setConfig(em, paramSpec,
            JsonUtil.valueAsString(hostAlarmConfigs), null, null, null,
            null == allHostsContainer ? host.getConfigContainer() : allHostsContainer,
                null == allHostsContainer ? host : null);
      }
    });
  }

  /**
   * The host's own host_triggers config at HOST scope is the entity list, and the all-hosts
   * container's configs supply the container list.
   */
  public HostOrRoleAlarmSummary getTriggersForHost(DbHost host,
      DbConfigContainer allHostsConfigContainer) {
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(allHostsConfigContainer);

    return getTriggersForEntity(host.getConfigs(), allHostsConfigContainer.getConfigContainerConfigs(),
        "host_triggers", Enums.ConfigScope.HOST);
  }

  public void deleteTriggerForHost(final DbHost host, final DbConfigContainer allHostsConfigContainer,
      final String triggerName) {
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(allHostsConfigContainer);
    Preconditions.checkNotNull(triggerName);

    // Deletes from whichever list holds the name, entity list first, and writes back to that same
    // scope.
    deleteTriggerHanlder(triggerName, "host", new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        HostOrRoleAlarmSummary summary = getTriggersForHost(host, allHostsConfigContainer);
        Boolean containerAlarm = summary.isContainerAlarm(triggerName);
        // A name in neither list is logged and ignored rather than reported as an error.
        if (null == containerAlarm) {
          THROTTLING_LOGGER.info("Could not find trigger named: "
              + triggerName + " was it deleted?");
          return null;
        }

        List<AlarmConfig> existingAlarms = summary.getConfigs(containerAlarm);
        boolean found = deleteAlarm(triggerName, existingAlarms);
        if (found) {
          // Passing the container only when the alarm was in the container list keeps the write in
          // the scope that was read.
          updateHostTriggerConfig(host, "deleting trigger: " + triggerName, existingAlarms,
              containerAlarm ? allHostsConfigContainer : null);
        }
        return null;
      }
    });
  }

  /**
   * allHostsConfigContainer is not checked here but is checked inside getTriggersForHost before
   * use. An unknown name returns silently.
   */
  public void setEnabledForHostTrigger(DbHost host, DbConfigContainer allHostsConfigContainer,
      String alarmName, boolean enabled) {
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(alarmName);
    HostOrRoleAlarmSummary alarmSummary = getTriggersForHost(host, allHostsConfigContainer);
    Boolean containerAlarm = alarmSummary.isContainerAlarm(alarmName);
    if (null == containerAlarm) {
      THROTTLING_LOGGER.info("Could not find trigger named: "
          + alarmName + " was it deleted?");
      return;
    }

    // The live list is changed in place and then serialised, so the write carries the flipped
    // flag.
    List<AlarmConfig> existingAlarms = alarmSummary.getConfigs(containerAlarm);
    if (setEnabledTrigger(existingAlarms, alarmName, enabled)) {
      try {
        updateHostTriggerConfig(host, String.format("%s alarm: %s",
            enabled ? "enabling" : "disabling", alarmName), existingAlarms,
            containerAlarm ? allHostsConfigContainer : null);
      } catch (Exception ex) {
        THROTTLING_LOGGER.warn("Could not setEnabled (" + enabled
            + " for trigger " + alarmName + " for host " + host.getDisplayName(), ex);
      }
    }
  }

  public void setSuppressedForHostTrigger(DbHost host, DbConfigContainer allHostsConfigContainer,
      String alarmName, boolean suppressed, @Nullable String comment) {
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(alarmName);
    HostOrRoleAlarmSummary alarmSummary = getTriggersForHost(host, allHostsConfigContainer);
    Boolean containerAlarm = alarmSummary.isContainerAlarm(alarmName);
    if (null == containerAlarm) {
      THROTTLING_LOGGER.info("Could not find trigger named: "
          + alarmName + " was it deleted?");
      return;
    }

    // Edits the list the alarm came from, and the container argument below sends the write to that
    // same scope.
    List<AlarmConfig> existingAlarms = alarmSummary.getConfigs(containerAlarm);
    if (setSuppressedTrigger(existingAlarms, alarmName, suppressed)) {
      String configComment = comment;
      if (configComment == null) {
        configComment =  String.format("%s alarm: %s",
            suppressed ? "suppressing" : "unsuppressing", alarmName);
      }
      try {
        updateHostTriggerConfig(host, configComment, existingAlarms,
            containerAlarm ? allHostsConfigContainer : null);
      } catch (Exception ex) {
        THROTTLING_LOGGER.warn("Could not setSuppressed (" + suppressed
            + " for trigger " + alarmName + " for host " + host.getDisplayName(), ex);
      }
    }
  }

  /**
   * Any JSON serialisation error gets its own user message, and all other failures get the generic
   * update error.
   */
  private void deleteTriggerHanlder(String alarmName, String entityName, Callable<?> deleteTriggerImpl) {
    Preconditions.checkNotNull(alarmName);
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(deleteTriggerImpl);
    try {
      deleteTriggerImpl.call();
    } catch (JsonUtil.JsonRuntimeException ex) {
      THROTTLING_LOGGER.warn("Invalid alarm json", ex);
      throw new MessageException(I18n.t("error.triggers.invalid_json"));
    } catch (Exception ex) {
      THROTTLING_LOGGER.warn("Could not update " + entityName
          + " configuration to remove trigger: " + alarmName, ex);
      throw new MessageException(I18n.t("error.triggers.error_updating_config"));
    }
  }

  /**
   * Removes only the first alarm whose name equals alarmName exactly and reports whether one was
   * found. For example, in [A, B, A], deleting A leaves [B, A].
   */
  private boolean deleteAlarm(String alarmName, List<AlarmConfig> existingAlarms) {
    Preconditions.checkNotNull(alarmName);
    Preconditions.checkNotNull(existingAlarms);
    boolean found = false;
    Iterator<AlarmConfig> iter = existingAlarms.iterator();
    while (iter.hasNext()) {
      AlarmConfig existingConfig = iter.next();
      if (existingConfig.getTriggerName().equals(alarmName)) {
        found = true;
        iter.remove();
        if (LOG.isDebugEnabled()) {
          LOG.debug("Removed trigger named: " + alarmName);
        }
        break;
      }
    }
    if (!found && THROTTLING_LOGGER.isDebugEnabled()) {
      THROTTLING_LOGGER.debug("Could not find trigger " + alarmName + " to delete");
    }
    return found;
  }

  // Role

  public HostOrRoleAlarmSummary getTriggersForRole(DbRole role) {
    // The role's own role_triggers at ROLE scope is the entity list, and its role config group's
    // configs supply the container list.
    Preconditions.checkNotNull(role);
    return getTriggersForEntity(role.getConfigs(), role.getRoleConfigGroup().getConfigs(),
        "role_triggers", Enums.ConfigScope.ROLE);
  }

  /**
   * Builds the two lists for a host or a role. The container list comes from the first container
   * config with the given attribute. For the entity, only the first config with that attribute is
   * considered: it is used and marks the summary as overridden if its scope equals entityScope.
   * Otherwise the search stops and the entity list stays empty.
   */
  private HostOrRoleAlarmSummary getTriggersForEntity(Collection<DbConfig> entityConfigs,
      Collection<DbConfig> containerConfigs, String alarmTemplateName, Enums.ConfigScope entityScope) {
    Preconditions.checkNotNull(entityConfigs);
    Preconditions.checkNotNull(containerConfigs);
    Preconditions.checkNotNull(alarmTemplateName);
    Preconditions.checkNotNull(entityScope);

    List<AlarmConfig> entityAlarms = null;
    List<AlarmConfig> containerAlarms = null;
    boolean overridden = false;
    for (DbConfig config : containerConfigs) {
      if (config.getAttr().equals(alarmTemplateName)) {
        containerAlarms = AlarmConfig.safeFromAlarmsConfigJson(config.getValue());
        break;
      }
    }
    for (DbConfig config : entityConfigs) {
      if (!config.getAttr().equals(alarmTemplateName)) {
        continue;
      }
      if (entityScope == config.getConfigScope()) {
        entityAlarms = AlarmConfig.safeFromAlarmsConfigJson(config.getValue());
        overridden = true;
      }
      break;
    }
    // Missing configs become empty, mutable lists so later add and delete calls can change them in
    // place.
    if (null == entityAlarms) {
      entityAlarms = Lists.<AlarmConfig>newArrayList();
    }
    if (null == containerAlarms) {
      containerAlarms = Lists.<AlarmConfig>newArrayList();
    }
    return new HostOrRoleAlarmSummary(entityAlarms, containerAlarms, overridden);
  }

  /**
   * Same flow as addTriggerForHost, with the role config group as the container.
   * createOnRoleConfigGroup chooses the group list for a new alarm.
   */
  public void addTriggerForRole(final DbRole role, final AlarmConfig alarmConfig,
      final Boolean overwrite, final Boolean createOnRoleConfigGroup, final String oldName) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(alarmConfig);
    Preconditions.checkNotNull(overwrite);
    Preconditions.checkNotNull(createOnRoleConfigGroup);

    addAlarmHandler(alarmConfig.getTriggerName(), "host", new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        List<AlarmConfig> existingAlarms;
        HostOrRoleAlarmSummary alarmsSummary = getTriggersForRole(role);
        if (!overwrite) {
          // true selects the role config group's list, and false selects the role's own list.
          existingAlarms = alarmsSummary.getConfigs(createOnRoleConfigGroup);
        } else {
          existingAlarms = findAlarmInSummary(alarmsSummary, alarmConfig.getTriggerName(), oldName);
          if (null == existingAlarms) {
            THROTTLING_LOGGER.info("Could not update " + role.getDisplayName()
                + " configuration to update alarm: " + alarmConfig.getTriggerName()
                + ". Alarm does not exist.");
            throw new MessageException(I18n.t("error.triggers.trigger_does_not_exist",
                alarmConfig.getTriggerName()));
          }
        }
        Preconditions.checkNotNull(existingAlarms);
        boolean overwritten = addAlarm(alarmConfig, existingAlarms, overwrite, oldName);
        String message = String.format("%s alarm: %s",
            overwritten ? "updating " : "adding ", alarmConfig.getTriggerName());
        // The reference comparison tells the writer whether the edited list was the group's, so
        // the write targets the group or the role to match.
        updateRoleTriggerConfig(role, message, existingAlarms,
            existingAlarms == alarmsSummary.containerAlarms);
        return null;
      }
    });
  }

  /**
   * Returns without writing when the role type has no subject type. Otherwise the list is stored
   * on the role config group when createOnRoleConfigGroup is true, or on the role itself when it
   * is false, in both cases under the role's service.
   */
  protected void updateRoleTriggerConfig(final DbRole role, final String message,
      final List<AlarmConfig> roleAlarmConfigs, final Boolean createOnRoleConfigGroup)
      throws Exception {
    final SubjectType roleSubjectType = getSubjectTypeForRole(role);
    if (null == roleSubjectType) {
      return;
    }
    databaseExecutor.execReadWriteTask(new DatabaseTask<DbConfig>() {
      public DbConfig run(CmfEntityManager em) throws Exception {
        operationsManager.beginConfigWork(em, "updating trigger configuration: " + message);
        AlarmConfigParamSpec paramSpec =
            MonitoringParams.createAlarmsParamSpec(roleSubjectType);
        return operationsManager.setConfig(em, paramSpec,
            JsonUtil.valueAsString(roleAlarmConfigs), role.getService(),
            createOnRoleConfigGroup ? null : role,
            createOnRoleConfigGroup ? role.getRoleConfigGroup() : null, null, null);
      }
    });
  }

  @VisibleForTesting
  static SubjectType getSubjectTypeForRole(DbRole role) {
    Preconditions.checkNotNull(role);
    // The subject type depends on both the service type and the role type.
    SubjectType ret = SubjectType.fromRoleType(role.getService().getServiceType(), role.getRoleType());
    if (null == ret && THROTTLING_LOGGER.isDebugEnabled()) {
      THROTTLING_LOGGER.debug("Could not find subject type for role: "
          + role.getDisplayName() + " of type " + role.getRoleType());
    }
    return ret;
  }

  public void deleteTriggerForRole(final DbRole role, final String triggerName) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(triggerName);
    // The role is re-read inside the callable, and a name found in neither list is logged and
    // skipped.
    deleteTriggerHanlder(triggerName, "host", new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        HostOrRoleAlarmSummary summary = getTriggersForRole(role);
        Boolean containerAlarm = summary.isContainerAlarm(triggerName);
        if (null == containerAlarm) {
          THROTTLING_LOGGER.info("Could not find trigger named: "
              + triggerName + " was it deleted?");
          return null;
        }

        List<AlarmConfig> existingAlarms = summary.getConfigs(containerAlarm);
        boolean found = deleteAlarm(triggerName, existingAlarms);
        if (found) {
          // containerAlarm doubles as the createOnRoleConfigGroup flag, so the write goes back to
          // the scope where the trigger was found.
          updateRoleTriggerConfig(role, "deleting trigger: " + triggerName, existingAlarms, containerAlarm);
        }
        return null;
      }
    });
  }

  public void setEnabledForRoleTrigger(DbRole role, String alarmName, boolean enabled) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(alarmName);
    HostOrRoleAlarmSummary alarmSummary = getTriggersForRole(role);
    Boolean containerAlarm = alarmSummary.isContainerAlarm(alarmName);
    if (null == containerAlarm) {
      THROTTLING_LOGGER.info("Could not find trigger named: "
          + alarmName + " was it deleted?");
      return;
    }
    // getConfigs returns the same list object on each call, so the list changed here is the one
    // serialised in the write below.
    if (setEnabledTrigger(alarmSummary.getConfigs(containerAlarm), alarmName, enabled)) {
      try {
        updateRoleTriggerConfig(role, String.format("%s alarm: %s",
            enabled ? "enabling" : "disabling", alarmName),
            alarmSummary.getConfigs(containerAlarm), containerAlarm);
      } catch (Exception ex) {
        THROTTLING_LOGGER.warn("Could not setEnabled (" + enabled
            + " for trigger " + alarmName + " for role " + role.getDisplayName(), ex);
      }
    }
  }

  /**
   * Same as the enable path but for suppression. A null comment is replaced by a generated message
   * before the write.
   */
  public void setSuppressedForRoleTrigger(DbRole role, String alarmName, boolean suppressed,
      @Nullable String comment) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(alarmName);
    HostOrRoleAlarmSummary alarmSummary = getTriggersForRole(role);
    Boolean containerAlarm = alarmSummary.isContainerAlarm(alarmName);
    if (null == containerAlarm) {
      THROTTLING_LOGGER.info("Could not find trigger named: "
          + alarmName + " was it deleted?");
      return;
    }
    if (setSuppressedTrigger(alarmSummary.getConfigs(containerAlarm), alarmName, suppressed)) {
      String configComment = comment;
      if (configComment == null) {
        configComment =  String.format("%s alarm: %s",
            suppressed ? "suppressing" : "unsuppressing", alarmName);
      }
      try {
        updateRoleTriggerConfig(role, configComment,
            alarmSummary.getConfigs(containerAlarm), containerAlarm);
      } catch (Exception ex) {
        THROTTLING_LOGGER.warn("Could not setSuppressed (" + suppressed
            + " for trigger " + alarmName + " for role " + role.getDisplayName(), ex);
      }
    }
  }
}
