/*
 * Builds the details a UI needs to show where a notification can be switched off for one entity,
 * or for one alarm trigger. Each entity overload of create looks up a
 * NotificationSuppressionParamSpec in its handler's config spec, using a template name built from
 * the entity type, the producer type and the producer id. It returns NONE when that spec is
 * missing or disabled in the relevant auth scope. Otherwise it builds a ConfigLayerDetails for the
 * entity's own layer and, for hosts and roles, one for an enclosing layer. The Validation overload
 * picks an entity overload by context level, and the AlarmConfig overload builds a trigger variant
 * gated on admin authority.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.notification.NotificationUtils.NotificationEntityType.HOST;
import static com.wellerix.cmf.notification.NotificationUtils.NotificationEntityType.ROLE;
import static com.wellerix.cmf.notification.NotificationUtils.NotificationEntityType.SCM;
import static com.wellerix.cmf.notification.NotificationUtils.NotificationEntityType.SERVICE;
import static com.wellerix.cmf.notification.NotificationUtils.getNotificationSuppressionTemplateName;
import static com.wellerix.server.web.cmf.ApiPath.forV8;
import static com.wellerix.server.web.common.I18n.t;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.notification.NotificationProducer.NotificationType;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.CurrentUser;
import com.google.common.base.Strings;

import javax.annotation.Nullable;

/**
 * Represents a set of notification related config layers for a specific event type.
 */
public class NotificationSuppressionConfig {

  /**
   * This object contains all the details needed to render UI elements
   * to allow users to change notification settings at any layer at which they apply.
   */
  public static class ConfigLayerDetails {
    private final String label;
    private final String configUrl;
    /**
     * In the param-spec factories, null means the layer has no config stored at its own scope, so
     * the UI can tell an unset layer from an explicit false.
     */
    @Nullable
    private final Boolean value;

    public String getLabel() {
      return label;
    }

    public String getConfigUrl() {
      return configUrl;
    }

    @Nullable
    public Boolean getValue() {
      return value;
    }

    /**
     * Label and URL must be non-null. Interning makes repeated labels and URLs across many
     * instances share one String object.
     */
    ConfigLayerDetails(String label, String configUrl, Boolean value) {
      checkNotNull(label);
      checkNotNull(configUrl);
      this.label = label.intern();
      this.configUrl =  configUrl.intern();
      this.value = value;
    }
  }

  /**
   * NONE is plain null, so every caller must null-check a create result rather than compare it to
   * a sentinel object.
   */
  public static final NotificationSuppressionConfig NONE = null;
  /**
   * Used as the container layer by every factory that has no enclosing layer, which leaves
   * containerConfigDetails null.
   */
  private static final ConfigLayerDetails NO_CONFIG_CONTAINER_DETAILS = null;

  /**
   * True only for instances built from an AlarmConfig; for those, templateName is null and the
   * display name is the trigger name.
   */
  private final boolean trigger;

  @Nullable
  private final String templateName;
  private final String displayName;
  /**
   * Never null: the param-spec constructor checks it, and the trigger constructor always builds
   * it.
   */
  private final ConfigLayerDetails configDetails;
  @Nullable
  private final ConfigLayerDetails containerConfigDetails;

  public boolean isTrigger() {
    return trigger;
  }

  public String getTemplateName() {
    return templateName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public ConfigLayerDetails getConfigDetails() {
    return configDetails;
  }

  public ConfigLayerDetails getContainerConfigDetails() {
    return containerConfigDetails;
  }

  /**
   * The trigger flag is always false here, and the template and display names come straight from
   * the spec.
   */
  private NotificationSuppressionConfig(NotificationSuppressionParamSpec paramSpec,
                                        ConfigLayerDetails configDetails,
                                        @Nullable ConfigLayerDetails configContainerDetails) {
    checkNotNull(paramSpec);
    checkNotNull(configDetails);

    this.trigger = false;
    this.templateName = paramSpec.getTemplateName();
    this.displayName = paramSpec.getDisplayName();
    this.configDetails = configDetails;
    this.containerConfigDetails = configContainerDetails;
  }

  /**
   * The only caller already returns NONE for an empty trigger name, so the checkState here just
   * keeps that invariant, throwing IllegalStateException if it is broken.
   */
  private NotificationSuppressionConfig(AlarmConfig alarmConfig,
                                        String entityDisplayName,
                                        String setTriggerSuppressedUrl) {
    checkNotNull(alarmConfig);
    checkState(!Strings.isNullOrEmpty(alarmConfig.getTriggerName()));
    checkNotNull(entityDisplayName);
    checkNotNull(setTriggerSuppressedUrl);

    this.trigger = true;
    this.templateName = null;
    this.displayName = alarmConfig.getTriggerName();
    // The only layer is the entity itself, with the alarm's own suppressed flag as its value.
    this.configDetails = new ConfigLayerDetails(entityDisplayName, setTriggerSuppressedUrl,
        alarmConfig.isSuppressed());
    this.containerConfigDetails = NO_CONFIG_CONTAINER_DETAILS;
  }

  /**
   * Create a NotificationSuppressionConfig based on a ConfigContainer for a SCM.
   *
   * Summary by scope:
   * GLOBAL: Configurable.
   *
   * Returns NONE if no config is available.
   */
  public static NotificationSuppressionConfig create(NotificationType notificationProducerType,
                                                     String notificationProducerId,
                                                     DbConfigContainer configContainer,
                                                     ScmHandler scmHandler) {
    checkNotNull(notificationProducerType);
    checkNotNull(notificationProducerId);
    checkNotNull(configContainer);
    checkNotNull(scmHandler);

    // The cast assumes that whatever is registered under the built template name is a
    // NotificationSuppressionParamSpec; any other param type would throw ClassCastException. A
    // null lookup falls through to NONE below.
    NotificationSuppressionParamSpec paramSpec = (NotificationSuppressionParamSpec)
        scmHandler.getConfigSpec().getParam(getNotificationSuppressionTemplateName(SCM,
            notificationProducerType, notificationProducerId));
    // The SCM layer exists only at global scope, so global is the only scope checked.
    if (paramSpec == null || paramSpec.isDisabled(AuthScope.global())) {
      return NONE;
    }

    // The value is read from the config container's own config at CONFIG_CONTAINER scope;
    // isSuppressed yields null if no such config is stored at that scope.
    ConfigLayerDetails configDetails = new ConfigLayerDetails(t("label.cm"),
        forV8().forCm().withResource("config").toUrl(),
        NotificationSuppressionParamSpec.isSuppressed(configContainer.getConfigContainerConfig(paramSpec.getTemplateName()),
            Enums.ConfigScope.CONFIG_CONTAINER));
    return new NotificationSuppressionConfig(paramSpec, configDetails, NO_CONFIG_CONTAINER_DETAILS);
  }

  /**
   * Create a NotificationSuppressionConfig based on a host.
   *
   * Summary by scope:
   * GLOBAL: Not configurable.
   * CLUSTER: Configurable.
   *
   * Returns NONE if no config is available.
   */
  public static NotificationSuppressionConfig create(NotificationType notificationProducerType,
                                                     String notificationProducerId,
                                                     DbHost host,
                                                     HostHandler hostHandler) {
    checkNotNull(notificationProducerType);
    checkNotNull(notificationProducerId);
    checkNotNull(host);
    checkNotNull(hostHandler);

    NotificationSuppressionParamSpec paramSpec = (NotificationSuppressionParamSpec)
        hostHandler.getConfigSpec().getParam(getNotificationSuppressionTemplateName(HOST,
            notificationProducerType, notificationProducerId));
    // A host's setting is governed by its cluster's auth scope; the spec disabled there yields
    // NONE.
    if (paramSpec == null || paramSpec.isDisabled(Authorizer.getClusterAuthScope(host.getCluster()))) {
      return NONE;
    }

    // The value is null unless the host has its own config for this template at HOST scope.
    ConfigLayerDetails configDetails = new ConfigLayerDetails(host.getDisplayName(),
        forV8().forHost(host).withResource("config").toUrl(),
        NotificationSuppressionParamSpec.isSuppressed(host.getConfig(paramSpec.getTemplateName()),
            Enums.ConfigScope.HOST));

    ConfigLayerDetails configContainerDetails;
    // The all-hosts layer is included only when the spec is enabled at global scope; otherwise the
    // result carries only the host layer.
    if (paramSpec.isDisabled(AuthScope.global())) {
      configContainerDetails = NO_CONFIG_CONTAINER_DETAILS;
    } else {
      configContainerDetails = new ConfigLayerDetails(t("label.allHosts"),
          forV8().forCm().forAllHosts().withResource("config").toUrl(),
          NotificationSuppressionParamSpec.isSuppressed(
              host.getConfigContainer().getConfigContainerConfig(paramSpec.getTemplateName()),
              Enums.ConfigScope.CONFIG_CONTAINER));
    }
    return new NotificationSuppressionConfig(paramSpec, configDetails, configContainerDetails);
  }

  /**
   * Create a NotificationSuppressionConfig based on a config container.
   *
   * Summary by scope:
   * GLOBAL: Configurable.
   *
   * Returns NONE if no config is available.
   */
  public static NotificationSuppressionConfig create(NotificationType notificationProducerType,
                                                     String notificationProducerId,
                                                     DbConfigContainer configContainer,
                                                     HostHandler hostHandler) {
    checkNotNull(notificationProducerType);
    checkNotNull(notificationProducerId);
    checkNotNull(configContainer);
    checkNotNull(hostHandler);

    NotificationSuppressionParamSpec paramSpec = (NotificationSuppressionParamSpec)
        hostHandler.getConfigSpec().getParam(getNotificationSuppressionTemplateName(HOST,
            notificationProducerType, notificationProducerId));
    if (paramSpec == null || paramSpec.isDisabled(AuthScope.global())) {
      return NONE;
    }

    // This is the same all-hosts layer the host overload adds as its container, here used as the
    // primary layer with nothing above it.
    ConfigLayerDetails configDetails = new ConfigLayerDetails(t("label.allHosts"),
        forV8().forCm().forAllHosts().withResource("config").toUrl(),
        NotificationSuppressionParamSpec.isSuppressed(configContainer.getConfigContainerConfig(paramSpec.getTemplateName()),
            Enums.ConfigScope.CONFIG_CONTAINER));
    return new NotificationSuppressionConfig(paramSpec, configDetails, NO_CONFIG_CONTAINER_DETAILS);
  }

  /**
   * Create a NotificationSuppressionConfig based on a role.
   *
   * Summary by scope:
   * GLOBAL: Not configurable.
   * CLUSTER: Not configurable.
   * SERVICE: Configurable.
   *
   * Returns NONE if no config is available.
   */
  public static NotificationSuppressionConfig create(NotificationType notificationProducerType,
                                                     String notificationProducerId,
                                                     DbRole role,
                                                     RoleHandler roleHandler) {
    checkNotNull(notificationProducerType);
    checkNotNull(notificationProducerId);
    checkNotNull(role);
    checkNotNull(roleHandler);

    NotificationSuppressionParamSpec paramSpec = (NotificationSuppressionParamSpec)
        roleHandler.getConfigSpec().getParam(getNotificationSuppressionTemplateName(ROLE,
            notificationProducerType, notificationProducerId));
    // Role settings are checked against the auth scope of the role's service, not the cluster or
    // global scope.
    if (paramSpec == null || paramSpec.isDisabled(Authorizer.getServiceAuthScope(role.getService()))) {
      return NONE;
    }

    ConfigLayerDetails configDetails = new ConfigLayerDetails(role.getDisplayName(),
        forV8().forRole(role).withResource("config").toUrl(),
        NotificationSuppressionParamSpec.isSuppressed(role.getConfig(paramSpec.getTemplateName()),
            Enums.ConfigScope.ROLE));

    // The role config group is always added as the container layer, with no extra scope check. A
    // role without a group would throw NullPointerException on getDisplayName.
    DbRoleConfigGroup roleConfigGroup = role.getRoleConfigGroup();
    ConfigLayerDetails configContainerDetails = new ConfigLayerDetails(roleConfigGroup.getDisplayName(),
        forV8().forRoleConfigGroup(roleConfigGroup).withResource("config").toUrl(),
        NotificationSuppressionParamSpec.isSuppressed(roleConfigGroup.getConfig(paramSpec.getTemplateName()),
            Enums.ConfigScope.ROLE_CONFIG_GROUP));

    return new NotificationSuppressionConfig(paramSpec, configDetails, configContainerDetails);
  }

  /**
   * Create a NotificationSuppressionConfig based on a role config group.
   *
   * Summary by scope:
   * GLOBAL: Not configurable.
   * CLUSTER: Not configurable.
   * SERVICE: Configurable.
   *
   * Returns NONE if no config is available.
   */
  public static NotificationSuppressionConfig create(NotificationType notificationProducerType,
                                                     String notificationProducerId,
                                                     DbRoleConfigGroup roleConfigGroup,
                                                     RoleHandler roleHandler) {
    checkNotNull(notificationProducerType);
    checkNotNull(notificationProducerId);
    checkNotNull(roleConfigGroup);
    checkNotNull(roleHandler);

    NotificationSuppressionParamSpec paramSpec = (NotificationSuppressionParamSpec)
        roleHandler.getConfigSpec().getParam(getNotificationSuppressionTemplateName(ROLE,
            notificationProducerType, notificationProducerId));
    // Checked against the group's service scope, matching the role overload.
    if (paramSpec == null || paramSpec.isDisabled(Authorizer.getServiceAuthScope(roleConfigGroup.getService()))) {
      return NONE;
    }

    ConfigLayerDetails configDetails = new ConfigLayerDetails(roleConfigGroup.getDisplayName(),
        forV8().forRoleConfigGroup(roleConfigGroup).withResource("config").toUrl(),
        NotificationSuppressionParamSpec.isSuppressed(roleConfigGroup.getConfig(paramSpec.getTemplateName()),
            Enums.ConfigScope.ROLE_CONFIG_GROUP));
    return new NotificationSuppressionConfig(paramSpec, configDetails, NO_CONFIG_CONTAINER_DETAILS);
  }

  /**
   * Create a NotificationSuppressionConfig based on a service.
   * GLOBAL: Not configurable.
   * SERVICE: Configurable.
   *
   * Returns NONE if no config is available.
   */
  public static NotificationSuppressionConfig create(NotificationType notificationProducerType,
                                                     String notificationProducerId,
                                                     DbService service,
                                                     ServiceHandler serviceHandler) {
    checkNotNull(notificationProducerType);
    checkNotNull(notificationProducerId);
    checkNotNull(service);
    checkNotNull(serviceHandler);

    NotificationSuppressionParamSpec paramSpec = (NotificationSuppressionParamSpec)
        serviceHandler.getConfigSpec().getParam(getNotificationSuppressionTemplateName(SERVICE,
            notificationProducerType, notificationProducerId));
    // A service is checked only against its own service auth scope.
    if (paramSpec == null || paramSpec.isDisabled(Authorizer.getServiceAuthScope(service))) {
      return NONE;
    }

    ConfigLayerDetails configDetails = new ConfigLayerDetails(service.getDisplayName(),
        forV8().forService(service).withResource("config").toUrl(),
        NotificationSuppressionParamSpec.isSuppressed(service.getServiceConfig(paramSpec.getTemplateName()),
            Enums.ConfigScope.SERVICE));
    return new NotificationSuppressionConfig(paramSpec, configDetails, NO_CONFIG_CONTAINER_DETAILS);
  }

  /**
   * Create a NotificationSuppressionConfig based on a Validation.
   * This is effectively a factory method that farms out to the correct create method based on the
   * config level associated with the Validation.
   *
   * Returns NONE if no config is available.
   */
  public static NotificationSuppressionConfig create(ServiceHandlerRegistry serviceHandlerRegistry,
                                                     Validation validation) {
    checkNotNull(serviceHandlerRegistry);
    checkNotNull(validation);

    // The producer id is checked before suppressibility, so a null id throws even for a validation
    // that would return NONE.
    checkNotNull(validation.getNotificationProducerId());
    // A validation that cannot be suppressed gets no UI details at all.
    if (!validation.isSuppressible()) {
      return NONE;
    }

    ValidationContext context = validation.getContext();
    // Every branch uses NotificationType.CONFIG. For example, a ROLE-level validation calls the
    // role overload with the role's handler, which can yield both a role layer and a role config
    // group layer.
    switch (context.getLevel()) {
      case SERVICE:
        return create(NotificationType.CONFIG,
                      validation.getNotificationProducerId(),
                      context.getService(),
                      serviceHandlerRegistry.get(context.getService()));
      case ROLE_CONFIG_GROUP:
        return create(NotificationType.CONFIG,
                      validation.getNotificationProducerId(),
                      context.getRoleConfigGroup(),
                      serviceHandlerRegistry.getRoleHandler(context.getRoleConfigGroup()));
      case ROLE:
        return create(NotificationType.CONFIG,
                      validation.getNotificationProducerId(),
                      context.getRole(),
                      serviceHandlerRegistry.getRoleHandler(context.getRole()));
      case HOST:
        return create(NotificationType.CONFIG,
                      validation.getNotificationProducerId(),
                      context.getHost(),
                      serviceHandlerRegistry.getHostHandler());
      case CONFIG_CONTAINER:
        // Only SCM and ALL_HOSTS containers are handled; any other container type throws
        // UnsupportedOperationException rather than returning NONE.
        switch (context.getConfigContainer().getConfigTypeEnum()) {
          case SCM:
            return create(NotificationType.CONFIG,
                          validation.getNotificationProducerId(),
                          validation.getContext().getConfigContainer(),
                          serviceHandlerRegistry.getScmHandler());
          case ALL_HOSTS:
            return create(NotificationType.CONFIG,
                          validation.getNotificationProducerId(),
                          validation.getContext().getConfigContainer(),
                          serviceHandlerRegistry.getHostHandler());
          default:
            throw new UnsupportedOperationException("Unknown config container: " +
                context.getConfigContainer().getConfigTypeEnum());
        }
      // Levels without an entity overload, such as cluster, produce no suppression details.
      default:
        return NONE;
    }
  }


  /**
   * Create a NotificationSuppressionConfig for trigger suppression if the user has the correct roles.
   * Returns NONE for any non-authorized user.
   */
  public static NotificationSuppressionConfig create(AlarmConfig alarmConfig,
                                                     String entityDisplayName,
                                                     String setTriggerSuppressedUrl,
                                                     AuthScope scope) {
    checkNotNull(alarmConfig);
    checkNotNull(entityDisplayName);
    checkNotNull(setTriggerSuppressedUrl);

    // The scope is not null-checked here; an unauthorized user gets NONE before the trigger name
    // is examined.
    if (!CurrentUser.hasAuthorityWithScope(scope, "ROLE_ADMIN")) {
      return NONE;
    }
    // Don't return a suppression config if there's no trigger name associated with the AlarmConfig
    if (Strings.isNullOrEmpty(alarmConfig.getTriggerName())) {
      return NONE;
    }
    // The trigger name is known to be non-empty at this point, which satisfies the constructor's
    // checkState.
    return new NotificationSuppressionConfig(alarmConfig, entityDisplayName, setTriggerSuppressedUrl);
  }
}
