/*
 * Checks a Kafka service's replication factor setting against its number of brokers and returns at
 * most one warning. validate looks up the service's handler in the registry and counts the
 * service's KAFKA_BROKER roles. It then resolves the replication factor spec from the handler's
 * config spec, using the id given at construction, and extracts the value from the service. A
 * value that fails to parse counts as absent, so it yields no warning. For example, a factor of 3
 * with 2 brokers gives one warning carrying the template name, "3" and "2", while a factor of 2
 * with 2 brokers gives an empty list.
 */
package com.wellerix.cmf.service.kafka;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Warns when the configured replication factor exceeds the number of
 * brokers.
 */
public class ReplicationFactorValidator extends AbstractValidator {

  private static final String KAFKA_REPLICATION_FACTOR_VALIDATOR = "kafka_replication_factor_validator";
  private static final String KAFKA_INVALID_REPLICATION_FACTOR = "message.kafka.validation.invalidReplicationFactor";

  private final ParamSpecId<ParamSpec<Long>> replicationFactorParamSpecId;

  /**
   * The spec id is supplied by the caller, so one validator class can check whichever replication
   * factor parameter a given service declares.
   */
  public ReplicationFactorValidator(ParamSpecId<ParamSpec<Long>> replicationFactorParamSpecId) {
    super(false, KAFKA_REPLICATION_FACTOR_VALIDATOR);
    this.replicationFactorParamSpecId = replicationFactorParamSpecId;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    DbService service = context.getService();
    @SuppressWarnings("unchecked")
    DynamicServiceHandler sh = (DynamicServiceHandler) shr.get(service);

    // Counts every role of this type on the service, including when the count is zero.
    int brokerCount = service.getRolesWithType("KAFKA_BROKER").size();

    @SuppressWarnings("unchecked")
    ParamSpec<Long> replicationFactorParamSpec = sh.getConfigSpec().getParam(replicationFactorParamSpecId);
    // A null spec means the handler's config spec has no parameter with this id, and the validator
    // then reports nothing.
    if (replicationFactorParamSpec != null) {
      Long replicationFactor = extractReplicationFactor(service, replicationFactorParamSpec);
      // The comparison is strict: a factor equal to the broker count passes, and only a larger one
      // warns.
      if (replicationFactor != null && replicationFactor > brokerCount) {
        MessageWithArgs errorMessage = MessageWithArgs.of(KAFKA_INVALID_REPLICATION_FACTOR, new String[]{
            replicationFactorParamSpec.getTemplateName(), String.valueOf(replicationFactor), String.valueOf(brokerCount)});
        return ImmutableList.of(Validation.warning(context, errorMessage));
      }
    }

    return ImmutableList.of();
  }

  /**
   * Returns null for both an unset value and an unparseable one, so the caller skips the check in
   * either case.
   */
  private Long extractReplicationFactor(DbService service, ParamSpec<Long> replicationFactorParamSpec) {
    try {
      return replicationFactorParamSpec.extract(service);
    } catch (ParamParseException ignore) {
    }
    return null;
  }
}
