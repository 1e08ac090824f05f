/*
 * Service-level validator for HA HDFS. For each nameservice with exactly two NameNodes, it
 * compares their checkpoint transaction count and checkpoint period. Each differing parameter adds
 * one warning naming the nameservice and the parameter. A parse failure adds one error for that
 * nameservice. When the whole run produces nothing, a single passing check is returned. Other
 * scopes, and services without HA, yield an empty collection with no passing check.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Validates configs for checkpointing.
 *
 * For an HA setup, the "same" checkpoint configurations should be set on both
 * the Namenodes, as we don't know which one will be active to do checkpointing
 * at any moment in time.
 */
public class HANameNodeCheckpointConfigValidator extends AbstractValidator {
  @VisibleForTesting
  static final String VALID_MESSAGE_KEY =
    "message.validator.validHANamenodeCheckpointingConfigs";

  @VisibleForTesting
  static final String WARNING_MESSAGE_KEY =
    "message.validator.inValidHANamenodeCheckpointingConfigs";

  public HANameNodeCheckpointConfigValidator() {
    super(true, "nameservice_checkpoint_configuration_validator");
  }

  /**
   * The two parameters compared between the NameNodes of each nameservice.
   */
  private static final Set<ParamSpec<?>> CHECKPOINT_PARAMS =
    ImmutableSet.of(HdfsParams.NAMENODE_CHECKPOINT_TXNS,
      HdfsParams.NAMENODE_CHECKPOINT_PERIOD);

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
    ValidationContext context) {

    ImmutableList.Builder<Validation> vb = ImmutableList.builder();

    // Only service scope is validated; role or other scopes return an empty list, not the passing
    // check.
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return vb.build();
    }

    DbService hdfsService = context.getService();
    // Throws IllegalStateException if the validator is run against a service that is not of type
    // HDFS.
    Preconditions.checkState("HDFS".equals(hdfsService.getServiceType()));

    final DfsConnector dfsConnector = shr.createServiceConnector(
      DfsConnector.TYPE, hdfsService);
    final HdfsConnector hdfsConnector = shr.createServiceConnector(
        HdfsConnector.TYPE, hdfsService);

    if (!dfsConnector.isHA()) {
      return vb.build();
    }

    Set<String> nameservices = dfsConnector.getNameservices();
    for (String nameservice : nameservices) {
      Set<DbRole> nns = hdfsConnector.getNameNodes(nameservice);
      // Nameservices with any other count of NameNodes, such as 1 or 3, are skipped silently.
      if (nns.size() != 2) {
        continue;
      }

      // Which NameNode counts as first depends on the set's iteration order; the comparison is
      // symmetric, so the result does not.
      Map<String, String> nn1Configs = Iterables.get(nns, 0).getConfigsMap();
      Map<String, String> nn2Configs = Iterables.get(nns, 1).getConfigsMap();

      // The try wraps the whole loop. A parse failure on the first parameter therefore skips the
      // second one for that nameservice, and adds one error.
      try {
        for (ParamSpec<?> ps : CHECKPOINT_PARAMS) {
          checkConfigsMatch(context, vb, nameservice, nn1Configs, nn2Configs, ps);
        }
      } catch (ParamParseException e) {

        vb.add(Validation.error(context,
          MessageWithArgs.of("Error parsing checkpoint configs of NameNode")));
      }
    }

    Collection<Validation> validations = vb.build();
    // Empty means no warning or error was added. That includes the case where every nameservice
    // was skipped, which also reports the passing check.
    if (validations.isEmpty()) {
      validations = Collections.singleton(
        Validation.check(
          context, MessageWithArgs.of(
            VALID_MESSAGE_KEY)));
    }
    return validations;
  }

  private void checkConfigsMatch(ValidationContext context,
    ImmutableList.Builder<Validation> vb, String nameservice,
    Map<String, String> nn1Configs, Map<String, String> nn2Configs,
    ParamSpec<?> ps) throws ParamParseException {

    Release serviceVersion = context.getService().getServiceVersion();

    // Values are parsed as typed values for the service's release. Objects.equal treats two nulls
    // as equal, so a value missing on both NameNodes is not a mismatch.
    if (!Objects.equal(ps.extractFromStringMap(nn1Configs, serviceVersion),
      ps.extractFromStringMap(nn2Configs, serviceVersion))) {

      vb.add(Validation.warning(context, MessageWithArgs.of(
        WARNING_MESSAGE_KEY, nameservice, ps.getDisplayName())));
    }

  }
}
