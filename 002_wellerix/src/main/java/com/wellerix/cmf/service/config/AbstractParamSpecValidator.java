package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Immutable base class for a param spec based validator. This validator only runs if
 * the <tt>configContainer</tt> matches the parameter spec's template and the service
 * version is supported. It sets the current param spec in the level context.
 *
 * T The type of value associated with the {@link ParamSpec}.
 */
public abstract class AbstractParamSpecValidator<T> extends AbstractValidator {

  // This must be immutable. Derived classes must allow null values for
  // configContainer and service.
  private final ParamSpec<T> ps;

  protected AbstractParamSpecValidator(ParamSpec<T> paramSpec, boolean suppressible,
      String notificationProducerId) {
    super(suppressible, notificationProducerId);
    this.ps = paramSpec;
  }

  @VisibleForTesting
  public ParamSpec<T> getParamSpec() {
    return ps;
  }

  /**
   * Performs additional type-specific checks.
   *
   * Subclasses must implement this to perform additional checks beyond a generic
   * validation of the parameter value.
   *
   * @param shr the service handler registry.
   * @param context the validation context.
   * @param serviceVersion the service version.
   * @param configsMap the config map.
   * @param paramValue the parameter value. This is the converted value for
   *                   the parameter spec configured in the context.
   * @return a collection of validations.
   * @throws ParamParseException if we failed to parse the parameter value as the
   * corresponding type. We ignore errors. It is the responsibility of the
   * caller to perform a more generic validation of parameter values, and
   * not this validation.
   */
  protected abstract Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion, Map<String, String> configsMap,
      T paramValue) throws ParamParseException;

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    DbService service = context.getService();

    // The version check runs before any level handling, so a parameter unsupported by this service
    // version yields no validations at any level.
    if (service != null && !ps.supportsVersion(service.getServiceVersion())) {
      // If the parameter does not support this version of service, do not
      // do any more validation for it. The fact that the user specified
      // this parameter, or that it has a default value is not really a
      // problem and we must be able to handle multiple cluster
      // upgrades+downgrades.
      return Collections.emptyList();
    }

    DbConfig config;
    Map<String, String> configsMap;
    boolean containsPs = false;
    switch (context.getLevel()) {
      case ROLE:
        // ROLE, ROLE_CONFIG_GROUP and SERVICE levels all require a service, while CONFIG_CONTAINER
        // requires none; breaking this throws IllegalStateException.
        Preconditions.checkState(service != null);
        DbRole dn = context.getRole();
        config = dn.getConfig(ps.getTemplateName());
        configsMap = dn.getConfigsMap();
        containsPs = shr.getRoleHandler(dn).getConfigSpec().containsParam(ps);
        break;
      case ROLE_CONFIG_GROUP:
        Preconditions.checkState(service != null);
        DbRoleConfigGroup group = context.getRoleConfigGroup();
        config = service.getServiceConfig(
            context.getRoleConfigGroup(),
            ps.getTemplateName());
        configsMap = service.getServiceConfigsMap(group);
        // Ownership at this level is judged by the role handler for the group's role type, not by
        // the service handler.
        containsPs = shr.get(service).getRoleHandler(group.getRoleType()).
            getConfigSpec().containsParam(ps);
        break;
      case SERVICE:
        Preconditions.checkState(service != null);
        config = service.getServiceConfig(ps.getTemplateName());
        configsMap = service.getServiceConfigsMap();
        containsPs = shr.get(service).getConfigSpec().containsParam(ps);
        break;
      case CONFIG_CONTAINER:
        // Config containers are validated without a service, so the version below falls back to
        // Release.NULL.
        Preconditions.checkState(service == null);
        DbConfigContainer c = context.getConfigContainer();
        // Find the container that contains this param.
        DbConfigContainerConfigProvider configProvider = null;
        switch (c.getConfigTypeEnum()) {
          case SCM:
            containsPs = ScmParams.SCM_PARAMS.contains(ps);
            // A parameter validated at SCM or ALL_HOSTS level must belong to that container's
            // parameter set, otherwise this throws.
            Preconditions.checkState(containsPs);
            configProvider = CmfEntityManager.currentCmfEntityManager().getScmConfigProvider();
            break;
          case ALL_HOSTS:
            containsPs = HostParams.HOST_PARAMS.contains(ps);
            Preconditions.checkState(containsPs);
            configProvider =
                CmfEntityManager.currentCmfEntityManager().getHostsConfigProvider();
            break;
          default:
            throw new IllegalArgumentException("Unknown config container type " +
                c.getConfigTypeEnum());
        }
        config = configProvider.getConfigContainerConfig(ps.getTemplateName());
        configsMap = configProvider.getConfigContainerConfigsMap();
        break;
      default:
        // Other scopes are not validated.
        return Collections.emptyList();
    }

    // When ownership is required and the handler for this level does not declare the parameter,
    // validation is skipped; this stops a shared servicewide parameter being checked against a
    // service that does not own it.
    if (ensureParamOwnership() && !containsPs) {
      return Collections.emptyList();
    }

    // Add the parameter configuration info to the validation context.
    context = context.detail(ps, config);

    try {
      Release serviceVersion;
      if (service != null) {
        serviceVersion = service.getServiceVersion();
      } else {
        serviceVersion = Release.NULL;
      }
      // A value that fails to parse yields an empty result here; reporting the parse error is left
      // to the generic validation.
      T paramValue = ps.extractFromStringMap(configsMap, serviceVersion);
      return performValidation(shr, context, serviceVersion, configsMap, paramValue);
    } catch (ParamParseException e) {
      // We choose to ignore errors extracting param value.
      return Collections.emptyList();
    }
  }

  /**
   * Do we need to make sure whether the counterpart {@link com.wellerix.cmf.service.ServiceHandler}
   * contains the {@link ParamSpec} before calling performValidation. This
   * is mainly used for servicewide parameters as they may be used across
   * different services.
   *
   * Derived classes should override this if they wish to do so and also
   * override {@link com.wellerix.cmf.service.config.AbstractParamSpecValidator#performValidation(ServiceHandlerRegistry, ValidationContext, Release, java.util.Map, Object)}
   *
   * @return true if the ownership test should happen.
   */
  protected boolean ensureParamOwnership() {
    return true;
  }
}
