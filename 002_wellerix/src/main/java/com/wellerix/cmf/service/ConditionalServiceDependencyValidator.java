package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Checks a service dependency parameter that is required only under a condition (for example
 * ZooKeeper when ResourceManager HA is on). When the condition holds, the parameter must name a
 * service: an error says which types are missing, otherwise a check says the dependency is found.
 * When the condition does not hold, nothing is reported.
 */
public abstract class ConditionalServiceDependencyValidator
    extends AbstractParamSpecValidator<DbService> {

  private static final Joiner COMMA_JOINER = Joiner.on(", ");

  private final ServiceParamSpec dependencyPS;
  private final String translatedConditionDescription;

  protected ConditionalServiceDependencyValidator(ServiceParamSpec dependencyPS,
      String translatedConditionDescription, String notificationProducerId) {
    super(dependencyPS, false, notificationProducerId);
    this.dependencyPS = dependencyPS;
    this.translatedConditionDescription = translatedConditionDescription;
  }

  /**
   * Whether the service must have the dependency, e.g. whether HA is enabled.
   */
  protected abstract boolean isDependencyRequired(ServiceHandlerRegistry shr, ServiceHandler sh,
      DbService service);

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion, Map<String, String> configsMap,
      DbService dependency) {
    DbService service = context.getService();
    if (!isDependencyRequired(shr, shr.get(service), service)) {
      return Collections.emptyList();
    }
    ConnectorContext connectorCtx = ConnectorContext.of(service);
    if (dependency == null) {
      return ImmutableList.of(Validation.error(context,
          makeDependencyMissingMessage(shr, serviceVersion, connectorCtx)));
    }
    return ImmutableList.of(Validation.check(context,
        makeDependencyFoundMessage(shr, serviceVersion, connectorCtx)));
  }

  public MessageWithArgs makeDependencyMissingMessage(ServiceHandlerRegistry shr,
      Release release, ConnectorContext connectorCtx) {
    return MessageWithArgs.of("message.conditionalServiceDependencyValidator.missingDependency",
        translatedConditionDescription, formatServiceTypes(shr, release, connectorCtx));
  }

  public MessageWithArgs makeDependencyFoundMessage(ServiceHandlerRegistry shr,
      Release release, ConnectorContext connectorCtx) {
    return MessageWithArgs.of("message.conditionalServiceDependencyValidator.dependencyFound",
        translatedConditionDescription, formatServiceTypes(shr, release, connectorCtx));
  }

  /** The humanized valid service types of the parameter, joined with ", ". */
  private String formatServiceTypes(ServiceHandlerRegistry shr, Release release,
      ConnectorContext connectorCtx) {
    List<String> types = Lists.newArrayList();
    for (String type : dependencyPS.getValidServiceTypes(shr, release, connectorCtx)) {
      types.add(Humanize.humanizeServiceType(type));
    }
    return COMMA_JOINER.join(types);
  }
}
