package com.wellerix.cmf.service;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Bean that describes the stateful place where the context of a given
 * validation happens. This is any invocation that provides a list of
 * validations.  If the context is at an Host, service, or roleConfigGroup
 * level, it is a general validation. If the context is at a paramSpec level,
 * then that ParamSpec is being validated. If the context is at a config level
 * then that config is being validated. If the context is at an autoConfig
 * context then that autoConfig is being validated. This allows the {@link
 * Validator}s to perform more fine-grained validation; otherwise, all
 * validators would need to generate all validations on each call to
 * {@link Validator#validate(ServiceHandlerRegistry, ValidationContext)}
 */
public class ValidationContext {

  /**
   * In which category does the validation happen?
   *
   * Configuration means the role, service, or host config is being updated in
   * some way. CASTING means the cluster topology is being altered, the
   * property is being cast from one type to another, and we want to make sure
   * casting it is safe.
   */
  public enum Category {
    CONFIGURATION, CASTING
  }

  private final DbCluster cluster;
  private final DbService service;
  private final DbRole role;
  private final DbRoleConfigGroup group;
  private final DbHost host;
  private final DbExternalAccount externalAccount;
  private final DbConfigContainer configContainer;
  private final DbConfig config;
  private final AutoConfig autoConfig;
  private final ParamSpec<?> paramSpec;
  private final Category category;
  private final ConfigScope level;

  /**
   * Every field is final, so the detail methods return a new context instead of changing this one.
   * The constructor rejects a config that belongs to none of the context's service, host, config
   * container or external account, and a ParamSpec outside the CONFIGURATION category.
   */
  @VisibleForTesting
  protected ValidationContext(DbCluster cluster,
                              DbService service,
                              DbRoleConfigGroup group,
                              DbRole role,
                              DbHost host,
                              DbExternalAccount externalAccount,
                              DbConfigContainer configContainer,
                              DbConfig config,
                              AutoConfig autoConfig,
                              ParamSpec<?> paramSpec,
                              Category category,
                              Enums.ConfigScope level) {
    this.cluster = cluster;
    this.service = service;
    this.group = group;
    this.role = role;
    this.host = host;
    this.externalAccount = externalAccount;
    this.configContainer = configContainer;
    this.config = config;
    this.autoConfig = autoConfig;
    this.paramSpec = paramSpec;
    this.category = category;
    this.level = level;

    // A config, if present, must belong to the service, host, config
    // container or external account of this context.
    Preconditions.checkState(
        config == null ||
            (service != null && config.getService() != null && config
                .getService().getId().equals(service.getId())) ||
            (host != null && config.getHost() != null && config.getHost()
                .getId().equals(host.getId())) ||
            (configContainer != null && config.getConfigContainer() != null &&
                config.getConfigContainer().getId().equals(
                    configContainer.getId()))
        ||
        (externalAccount != null && config.getExternalAccount() != null &&
            config.getExternalAccount().getId().equals(externalAccount.getId()))
        );

    // A ParamSpec is only allowed in a CONFIGURATION context.

    if (paramSpec != null) {
      // This also applies to detail(Category): asking for CASTING on a context that already holds
      // a ParamSpec throws here.
      Preconditions.checkState(category == Category.CONFIGURATION,
        "ValidationContexts associated with a paramspec must have category " +
        "CONFIGURATION.");
    }
  }

  public DbCluster getCluster() {
    return cluster;
  }

  public DbExternalAccount getExternalAccount() {
    return externalAccount;
  }

  public DbService getService() {
    return service;
  }

  public DbRoleConfigGroup getRoleConfigGroup() {
    return group;
  }

  public DbRole getRole() {
    return role;
  }

  public DbHost getHost() {
    return host;
  }

  public DbConfigContainer getConfigContainer() {
    return configContainer;
  }

  public DbConfig getConfig() {
    return config;
  }

  public AutoConfig getAutoConfig() {
    return autoConfig;
  }

  public ParamSpec<?> getParamSpec() {
    return paramSpec;
  }

  public Category getCategory() {
    return category;
  }

  public ConfigScope getLevel() {
    return level;
  }

  /**
   * Get the level's associated DbObject.
   *
   * e.g., if level is SERVICE, then returns getService();
   */
  public DbBase getDbObject() {
    // A null level gives null, not an exception. Callers of getConfigValueProvider get no such
    // leniency.
    if (level == null) {
      return null;
    }

    // UNKNOWN and any other level not listed fall through to the null return below.
    switch (level) {
      case SERVICE:
        return getService();
      case ROLE_CONFIG_GROUP:
        return getRoleConfigGroup();
      case ROLE:
        return getRole();
      case HOST:
        return getHost();
      case CLUSTER:
        return getCluster();
      case CONFIG_CONTAINER:
        return getConfigContainer();
      case EXTERNAL_ACCOUNT:
        return getExternalAccount();
    }

    return null;
  }

  /**
   * Get the config value provider for this validation context.
   */
  public ConfigValueProvider getConfigValueProvider() {
    // There is no CLUSTER case, so a cluster-level context, like UNKNOWN, ends in the
    // IllegalStateException below. A null level throws a NullPointerException from the switch
    // before any case is tried.
    switch (getLevel()) {
      case SERVICE:
        return getService();
      case ROLE_CONFIG_GROUP:
        return getRoleConfigGroup();
      case ROLE:
        return getRole();
      case HOST:
        return getHost();
      case CONFIG_CONTAINER:
        return getConfigContainer();
      case EXTERNAL_ACCOUNT:
        return getExternalAccount();
    }
    throw new IllegalStateException(
        "No ConfigValueProvider for scope: " + level.toString()
    );
  }

  public static ValidationContext of(DbService service) {
    // The cluster is taken from the service, so the service must be non-null.
    return new ValidationContext(service.getCluster(), service, null, null,
      null, null, null, null,  null, null, Category.CONFIGURATION,
      ConfigScope.SERVICE);
  }

  public static ValidationContext of(DbService service,
      DbRoleConfigGroup group) {
    return new ValidationContext(service.getCluster(), service, group, null,
        null, null, null, null, null, null, Category.CONFIGURATION,
        ConfigScope.ROLE_CONFIG_GROUP);
  }

  public static ValidationContext of(DbRole role) {
    // The role must have a service, because both the service and the cluster are read through it.
    return new ValidationContext(role.getService().getCluster(),
      role.getService(), null, role, null, null, null, null,  null, null,
      Category.CONFIGURATION, ConfigScope.ROLE);
  }

  public static ValidationContext of(DbHost host) {
    // The host's config container is passed along, so a host config may pass the constructor check
    // through either the host or its container.
    return new ValidationContext(host.getCluster(), null, null, null, host,
        null, host.getConfigContainer(), null,  null, null,
        Category.CONFIGURATION, ConfigScope.HOST);
  }

  public static ValidationContext of(DbExternalAccount account) {
    // External account and config container contexts carry no cluster.
    return new ValidationContext(null, null, null, null, null, account, null,
        null, null, null, Category.CONFIGURATION, ConfigScope.EXTERNAL_ACCOUNT);
  }

  public static ValidationContext of(DbConfigContainer configContainer) {
    return new ValidationContext(null, null, null, null, null, null,
      configContainer, null, null, null, Category.CONFIGURATION,
      ConfigScope.CONFIG_CONTAINER);
  }

  public static ValidationContext of(DbCluster cluster) {
    return new ValidationContext(cluster, null, null, null, null, null, null,
      null, null, null, Category.CONFIGURATION, ConfigScope.CLUSTER );
  }

  public static ValidationContext of(DbConfig config, ParamSpec<?> ps) {
    // The cluster is derived from the config's service first, then its host. A config with
    // neither, such as one only in a container, gets a null cluster. The level comes from the
    // config's own scope, not from any caller.
    DbCluster cluster = null;

    if (null != config.getService()) {
      cluster = config.getService().getCluster();
    } else if (null != config.getHost()) {
      cluster = config.getHost().getCluster();
    }

    return new ValidationContext(cluster, config.getService(),
        config.getRoleConfigGroup(), config.getRole(), config.getHost(),
        config.getExternalAccount(),
        config.getConfigContainer(), config, null, ps,
        Category.CONFIGURATION, config.getConfigScope());
  }

  /**
   * This is an empty context with UNKNOWN level. getDbObject returns null for it, and
   * getConfigValueProvider throws.
   */
  public static ValidationContext of() {
    return new ValidationContext(null, null, null, null, null, null, null,
      null,  null, null, Category.CONFIGURATION, ConfigScope.UNKNOWN);
  }

  /**
   * Factory method to build up a ValidationContext object.
   */
  public ValidationContext detail(ParamSpec<?> paramSpec, DbConfig config) {
    // Any autoConfig on this context is dropped, so the result describes the config only. The
    // category is forced to CONFIGURATION, as a ParamSpec requires.
    return new ValidationContext(cluster, service, group, role, host,
        externalAccount, configContainer, config, null, paramSpec,
        Category.CONFIGURATION, level);
  }

  public ValidationContext detail(ParamSpec<?> paramSpec, AutoConfig autoConfig) {
    // The mirror of the config variant: the config is dropped and the autoConfig is kept.
    return new ValidationContext(cluster, service, group, role, host, externalAccount,
        configContainer, null, autoConfig, paramSpec,
        Category.CONFIGURATION, level);
  }

  public ValidationContext detail(Category category) {
    // This keeps the config and ParamSpec but drops autoConfig. Passing CASTING when a ParamSpec
    // is set fails the constructor check.
    return new ValidationContext(cluster, service, group, role, host,
      externalAccount, configContainer, config, null, paramSpec, category,
      level);
  }

  public ValidationContext detail(ParamSpec<?> paramSpec) {
    // Unlike the other detail methods, this keeps both the config and the autoConfig, as well as
    // the current category.
    return new ValidationContext(cluster, service, group, role, host,
        externalAccount, configContainer, config, autoConfig, paramSpec,
        category, level);
  }

  /**
   * Return whether the config is compatible with the rest of the
   * ValidationContext. False if there's no config. Otherwise the config's
   * role, roleConfigGroup and host must match those of the context. This
   * makes sure that the config is as specific as the ValidationContext it is
   * in.
   *
   * @return whether the config is compatible
   */
  public boolean innerConfigMatchesContext() {
    // Let's make sure that the config associated with this ValidationContext
    // matches the role, the roleConfigGroup and the host
    if (config == null) {
      // With no config, there is nothing to compare, so the result is false rather than true.
      return false;
    }

    // Each comparison is exact equality, including null. A service-level config (null role, group
    // and host) matches only a context that also has null role, group and host.
    return Objects.equal(config.getRole(), role) &&
      Objects.equal(config.getRoleConfigGroup(), group) &&
      Objects.equal(config.getHost(), host);
  }

  @Override
  public int hashCode() {
    // The hash covers a subset of the fields that equals compares, so equal contexts still hash
    // alike.
    return Objects.hashCode(service,
      group,
      role,
      host,
      config,
      autoConfig,
      paramSpec,
      category,
      level);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    } else if (!(obj instanceof ValidationContext)) {
      return false;
    }

    ValidationContext other = (ValidationContext)obj;
    // Cluster and external account are not compared, so contexts differing only in those are
    // equal.
    return Objects.equal(service, other.getService()) &&
      Objects.equal(host, other.getHost()) &&
      Objects.equal(group, other.getRoleConfigGroup()) &&
      Objects.equal(config, other.getConfig()) &&
      Objects.equal(autoConfig, other.getAutoConfig()) &&
      Objects.equal(paramSpec, other.getParamSpec()) &&
      Objects.equal(category, other.getCategory()) &&
      Objects.equal(level, other.getLevel()) &&
      Objects.equal(configContainer, other.getConfigContainer()) &&
      Objects.equal(role, other.getRole());
  }

  @Override
  public String toString() {
    // Entities are shown by name, and the config container by its config type, which keeps the
    // output short.
    return MoreObjects.toStringHelper(this)
      .add("service", service == null ? service : service.getName())
      .add("role", role == null ? role : role.getName())
      .add("roleConfigGroup", group == null ? group : group.getName())
      .add("host", host == null ? host : host.getName())
      .add("configContainer", configContainer == null ? configContainer :
          configContainer.getConfigTypeEnum())
      .add("config", config)
      .add("autoConfig", autoConfig)
      .add("paramSpec", paramSpec)
      .add("category", category)
      .add("level", level).toString();
  }
}
