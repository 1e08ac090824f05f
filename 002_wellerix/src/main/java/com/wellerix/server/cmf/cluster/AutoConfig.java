/*
 * Holds one proposed configuration change for a service, a role config group or a role: the
 * target, the parameter, its value when built, the value to write and whether the target is a
 * newly created resource. Static factories fix the resource type and status and pass to one
 * private constructor, which checks the combination and resolves a ConfigLocator. getParamValue
 * finds an effective value by walking role, then role config group, then service, then the
 * parameter default. apply calls it twice, for the effective and the inherited value, and then
 * deletes, sets or leaves the stored config.
 */
package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecUtils;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public class AutoConfig {
  private DbService service;
  private DbRole role;
  private DbRoleConfigGroup group;
  private ParamSpec<?> paramSpec;
  /**
   * Snapshot taken when this object was built; apply does not read it and recomputes the live
   * value.
   */
  private String currentValue;
  /**
   * The only field with a setter; apply writes whatever it holds at call time.
   */
  private String newValue;
  private ResourceType resourceType;
  /**
   * The create* factories set NOT_CREATED and the update* factories set CREATED.
   */
  private ResourceStatus resourceStatus;
  /**
   * Computed once in the constructor from the service type and, for a group or role, its role
   * type.
   */
  private final ConfigLocator configLocator;
  private final Enums.ConfigUpdateContext configUpdateContext;

  public enum ResourceType {
    SERVICE,
    ROLE_CONFIG_GROUP,
    ROLE
  }

  public enum ResourceStatus {
    CREATED,
    NOT_CREATED
  }

  private AutoConfig(
      DbService service, DbRole role, DbRoleConfigGroup group,
      ParamSpec<?> paramSpec,
      String currentValue, String newValue,
      ResourceType resourceType, ResourceStatus resourceStatus,
      Enums.ConfigUpdateContext configUpdateContext) {
    // role and group are not null-checked here. ROLE_CONFIG_GROUP needs a non-null group and ROLE
    // a non-null role, because their getRoleType is called below.
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(paramSpec);
    Preconditions.checkNotNull(currentValue);
    Preconditions.checkNotNull(newValue);
    Preconditions.checkNotNull(resourceType);
    Preconditions.checkNotNull(resourceStatus);
    switch(resourceType) {
    case ROLE_CONFIG_GROUP:
      // ROLE_CONFIG_GROUP requires role to be null and ROLE requires group to be null; SERVICE
      // checks neither.
      Preconditions.checkArgument(role == null);
      configLocator = ConfigLocator.getConfigLocator(service.getServiceType(), group.getRoleType());
      break;
    case ROLE:
      Preconditions.checkArgument(group == null);
      configLocator = ConfigLocator.getConfigLocator(service.getServiceType(), role.getRoleType());
      break;
    case SERVICE:
      configLocator = ConfigLocator.getConfigLocator(service.getServiceType());
      break;
    // Throws for any enum constant not listed above.
    default:
      throw new IllegalArgumentException("Invalid resource type: " + resourceType);
    }

    this.service = service;
    this.role = role;
    this.group = group;
    this.paramSpec = paramSpec;
    this.currentValue = currentValue;
    this.newValue = newValue;
    this.resourceType = resourceType;
    this.resourceStatus = resourceStatus;
    // configUpdateContext is not null-checked; the short factory overloads pass NONE.
    this.configUpdateContext = configUpdateContext;
  }

  /**
   * Short form that uses context NONE.
   */
  public static AutoConfig createServiceConfig(DbService service,
      ParamSpec<?> paramSpec,
      String currentValue, String newValue) {
    return createServiceConfig(service, paramSpec, currentValue, newValue,
        Enums.ConfigUpdateContext.NONE);
  }

  public static AutoConfig createServiceConfig(DbService service,
      ParamSpec<?> paramSpec,
      String currentValue, String newValue,
      Enums.ConfigUpdateContext configUpdateContext) {
    Preconditions.checkNotNull(service);
    return new AutoConfig(
        service, null, null,
        paramSpec, currentValue, newValue,
        ResourceType.SERVICE, ResourceStatus.NOT_CREATED,
        configUpdateContext);
  }

  public static AutoConfig updateServiceConfig(DbService service,
      ParamSpec<?> paramSpec,
      String currentValue, String newValue) {
    return updateServiceConfig(service, paramSpec, currentValue, newValue,
        Enums.ConfigUpdateContext.NONE);
  }

  public static AutoConfig updateServiceConfig(DbService service,
      ParamSpec<?> paramSpec,
      String currentValue, String newValue,
      Enums.ConfigUpdateContext configUpdateContext) {
    Preconditions.checkNotNull(service);
    return new AutoConfig(
        service, null, null,
        paramSpec, currentValue, newValue,
        ResourceType.SERVICE, ResourceStatus.CREATED,
        configUpdateContext);
  }

  public static AutoConfig createRoleConfigGroupConfig(DbRoleConfigGroup group,
      ParamSpec<?> paramSpec,
      String currentValue, String newValue) {
    return createRoleConfigGroupConfig(group, paramSpec, currentValue, newValue,
        Enums.ConfigUpdateContext.NONE);
  }

  public static AutoConfig createRoleConfigGroupConfig(DbRoleConfigGroup group,
      ParamSpec<?> paramSpec,
      String currentValue, String newValue,
      Enums.ConfigUpdateContext configUpdateContext) {
    // group supplies the service through getService, so it must be checked before that call.
    Preconditions.checkNotNull(group);
    return new AutoConfig(
        group.getService(), null, group,
        paramSpec, currentValue, newValue,
        ResourceType.ROLE_CONFIG_GROUP, ResourceStatus.NOT_CREATED,
        configUpdateContext);
  }

  public static AutoConfig updateRoleConfigGroupConfig(DbRoleConfigGroup group,
      ParamSpec<?> paramSpec,
      String currentValue, String newValue) {
    return updateRoleConfigGroupConfig(group, paramSpec, currentValue, newValue,
        Enums.ConfigUpdateContext.NONE);
  }

  public static AutoConfig updateRoleConfigGroupConfig(DbRoleConfigGroup group,
      ParamSpec<?> paramSpec,
      String currentValue, String newValue,
      Enums.ConfigUpdateContext configUpdateContext) {
    Preconditions.checkNotNull(group);
    return new AutoConfig(
        group.getService(), null, group,
        paramSpec, currentValue, newValue,
        ResourceType.ROLE_CONFIG_GROUP, ResourceStatus.CREATED,
        configUpdateContext);
  }

  /**
   * Role factories have no context overload and always pass NONE.
   */
  public static AutoConfig createRoleConfig(DbRole role,
      ParamSpec<?> paramSpec,
      String currentValue, String newValue) {
    Preconditions.checkNotNull(role);
    return new AutoConfig(
        role.getService(), role, null,
        paramSpec, currentValue, newValue,
        ResourceType.ROLE, ResourceStatus.NOT_CREATED,
        Enums.ConfigUpdateContext.NONE);
  }

  public static AutoConfig updateRoleConfig(DbRole role,
      ParamSpec<?> paramSpec,
      String currentValue, String newValue) {
    Preconditions.checkNotNull(role);
    return new AutoConfig(
        role.getService(), role, null,
        paramSpec, currentValue, newValue,
        ResourceType.ROLE, ResourceStatus.CREATED,
        Enums.ConfigUpdateContext.NONE);
  }

  /**
   * Returns a config locator suitable for use with the DbConfig configuration.
   */
  public static ConfigLocator getConfigLocatorForDbConfig(DbConfig config) {
    Preconditions.checkNotNull(config);

    // Picks the locator from the config's own scope, with the same rules the constructor applies
    // to an AutoConfig.
    Enums.ConfigScope scope = config.getConfigScope();
    ConfigLocator locator;
    switch (scope) {
    case SERVICE:
      locator = ConfigLocator.getConfigLocator(
          config.getService().getServiceType());
      break;
    case ROLE_CONFIG_GROUP:
      locator = ConfigLocator.getConfigLocator(
            config.getRoleConfigGroup().getService().getServiceType(),
            config.getRoleConfigGroup().getRoleType());
      break;
    case ROLE:
      locator = ConfigLocator.getConfigLocator(
          config.getRole().getService().getServiceType(),
          config.getRole().getRoleType());
      break;
    // Throws for any scope other than the three handled above.
    default:
      throw new IllegalArgumentException("Unknown config scope " + scope);
    }

    return locator;
  }

  public ConfigLocator getConfigLocator() {
    return configLocator;
  }

  public DbService getService() {
    return service;
  }

  public DbRole getRole() {
    return role;
  }

  public DbRoleConfigGroup getRoleConfigGroup() {
    return group;
  }

  public ParamSpec<?> getParamSpec() {
    return paramSpec;
  }

  public String getCurrentValue() {
    return currentValue;
  }

  /**
   * Lets callers replace the proposed value after creation. getName does not include newValue, so
   * the name stays the same.
   */
  public void setNewValue(String newValue) {
    this.newValue = newValue;
  }

  public String getNewValue() {
    return newValue;
  }

  public ResourceType getResourceType() {
    return resourceType;
  }

  public ResourceStatus getResourceStatus() {
    return resourceStatus;
  }

  public Enums.ConfigUpdateContext getConfigUpdateContext() {
    return configUpdateContext;
  }

  @Override
  public String toString() {
    // Group, role and host names are printed only when present. The service is dereferenced
    // directly because the constructor requires it.
    return MoreObjects.toStringHelper(this)
        .add("service", service.getName())
        .add("group", group == null ? null : group.getName())
        .add("role", role == null ? null : role.getName())
        .add("paramSpec", paramSpec)
        .add("currentValue", currentValue) //NOPMD
        .add("newValue", newValue) // NOPMD
        .add("resourceType", resourceType)
        .add("resourceStatus", resourceStatus)
        .add("host", role != null && role.getHost() != null ? role.getHost().getName() : null)
        .add("configUpdateContext", configUpdateContext)
        .toString();
  }

  public String getParamSpecDisplayName() {
    return paramSpec.getDisplayName();
  }

  /**
   * Joins service name, resource name, template name, status and current value, e.g. service
   * "svc1", group "svc1-g", template "param_a", NOT_CREATED and "128" give
   * "svc1.svc1-g.param_a.NOT_CREATED.128".
   */
  public String getName() {
    return service.getName() + "." + getResourceName() +
        "." + paramSpec.getTemplateName() + "." +
        resourceStatus + "." + currentValue;
  }

  /**
   * Decided entirely by the parameter's AutoConfigWizard.
   */
  public boolean isEditable() {
    return paramSpec.getAutoConfigWizard().impliesEditable();
  }

  /**
   * Used by getName to pick the name of the level this change targets.
   */
  private String getResourceName() {
    switch (resourceType) {
    case ROLE_CONFIG_GROUP:
      return group.getName();
    case ROLE:
      return role.getName();
    case SERVICE:
      return service.getName();
    default:
      throw new IllegalStateException("Unknown resource type");
    }
  }

  /**
   * Returns a context for error reporting purposes.
   */
  public ValidationContext getValidationContext() {
    // Generate a validation context.
    ValidationContext valCtx = null;
    switch (resourceType) {
    case ROLE_CONFIG_GROUP:
      valCtx = ValidationContext.of(service, group);
      break;
    case ROLE:
      valCtx = ValidationContext.of(role);
      break;
    case SERVICE:
      valCtx = ValidationContext.of(service);
      break;
    default:
      throw new IllegalStateException("Unknown resource type");
    }
    // Adds the parameter and this object as detail to the base context for the target.
    return valCtx.detail(paramSpec, this);
  }

  /**
   * Get the value of a configuration parameter.
   *
   * @param ps                The parameter.
   * @param inheritedOnly     Whether to return only the inherited version of the
   *                          config.
   * @param service           The service.
   * @param group             The role config group (optional).
   * @param role              The role (optional).
   *
   * @return The value of the configuration parameter.
   */
  static String getParamValue(ParamSpec<?> ps, boolean inheritedOnly,
                                       DbService service,
                                       DbRoleConfigGroup group, DbRole role) {
    // Walks from the most specific level to the least: role, the role's config group, service,
    // then the parameter default. It returns the first stored config it finds.
    Preconditions.checkNotNull(ps);
    Preconditions.checkNotNull(service);
    // Check the role, then fall back to the role's config group.
    if (role != null) {
      // With inheritedOnly set, the starting level's own config is skipped. For a role, the search
      // then begins at its group.
      if (!inheritedOnly) {
        DbConfig config = service.getServiceConfig(role, ps.getTemplateName());
        if (config != null) {
          return config.getValueCoercingNull();
        }
      }
      // After skipping the starting level, the flag is cleared so higher levels are read normally.
      // group is replaced by the role's own group, overriding any group argument.
      inheritedOnly = false;
      group = role.getRoleConfigGroup();
    }
    // Check role config group.
    if (group != null) {
      if (!inheritedOnly) {
        DbConfig config =
            service.getServiceConfig(group, ps.getTemplateName());
        if (config != null) {
          return config.getValueCoercingNull();
        }
      }
      // When the search starts at a group, the group's own config is skipped and the search
      // continues at the service.
      inheritedOnly = false;
    }

    // inheritedOnly is still true here only when role and group were both null, so for a
    // service-level lookup the inherited value is the default.
    if (!inheritedOnly) {
      // Check service config.
      DbConfig config = service.getServiceConfig(ps.getTemplateName());
      if (config != null) {
        return config.getValueCoercingNull();
      }
    }
    // Use the ps value.
    String defaultVal =
        ParamSpecUtils.getDefaultValue(ps, service.getServiceVersion());
    // A missing default becomes "", so the default path never returns null. With no config at any
    // level and no default, the result is "".
    if (defaultVal != null) {
      return defaultVal;
    } else {
      return "";
    }
  }

  /**
   * Calling this method will apply this {@code AutoConfig}. Depending on
   * whether this {@code AutoConfig} is in effect or not, it will perform
   * the appropriate work. It will do nothing if the new value of the
   * configuration matches its current value. If the new value of the
   * configuration is equal to the value that would be used if this
   * configuration was not explicitly set, then this configuration will be
   * reset (deleted). Otherwise, the configuration will be set.
   */
  void apply(CmfEntityManager cmfEM, OperationsManager om) {
    final DbService service = getService();
    final DbRoleConfigGroup group = getRoleConfigGroup();
    final DbRole role = getRole();
    final ParamSpec<?> paramSpec = getParamSpec();
    // Both values are recomputed at call time rather than taken from the stored currentValue.
    final String currentValue = getParamValue(paramSpec, false, service, group, role);
    final String inheritedValue = getParamValue(paramSpec, true, service, group, role);
    final String newValue = getNewValue();

    // Example for a group: the service stores "10" and the group stores "20". New "10" equals the
    // inherited value, so the group config is deleted and "10" shows through. New "30" differs
    // from both, so it is set. New "20" matches the current value, so nothing is called.
    if (newValue.equals(inheritedValue)) {
      // Delete config if set.
      om.deleteConfigIfFound(cmfEM, paramSpec, service, role, group, null, null);
    } else if (!newValue.equals(currentValue)) {
      om.setConfigUnsafe(cmfEM, paramSpec, newValue, service, role, group, null, null,
                         configUpdateContext);
    }
  }
}
