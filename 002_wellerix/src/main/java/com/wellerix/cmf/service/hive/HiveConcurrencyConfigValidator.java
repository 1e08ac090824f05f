/*
 * Checks whether the Hive service reaches a ZooKeeper service through its dependency chain, and
 * only does so when validating at service configuration scope. It returns a single check when
 * ZooKeeper is found and a warning naming hive.zookeeper.quorum when it is not. The two message
 * builders are public and static so the same messages can be built outside a validation run.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Validates that HIVE service contains {@link HiveParams#ZOOKEEPER} dependency.
 */
public class HiveConcurrencyConfigValidator
    extends AbstractParamSpecValidator<DbService> {

  private static final String HIVE_ZK_QUORUM = "hive.zookeeper.quorum";

  /**
   * Each key declares three arguments, matching the three values its builder below passes.
   */
  public enum I18nKeys implements I18nKey {
    VALID("message.hive.hiveConcurrencyValidator.validationCheck", 3),
    MISSING_ZK_QUORUM("message.hive.hiveConcurrencyValidator.missingZkWarning", 3);

    private final String key;
    private final int numArgs;

    private I18nKeys(String key, int numArgs) {
      this.key = key;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  public HiveConcurrencyConfigValidator() {
    // Ties this validator to the HiveParams.ZOOKEEPER parameter and names it
    // hive_concurrency_validator.
    super(HiveParams.ZOOKEEPER, true, "hive_concurrency_validator");
  }

  @Override
  protected Collection<Validation> performValidation(
      ServiceHandlerRegistry shr,
      ValidationContext context,
      Release serviceVersion,
      Map<String, String> configsMap,
      DbService hs2SafetyValve)
      throws ParamParseException {
    // At any scope other than SERVICE the result is an empty list.
    if (!Enums.ConfigScope.SERVICE.equals(context.getLevel())) {
      return Collections.emptyList();
    }
    Collection<Validation> validations = Lists.newArrayList();
    // The lookup is by service type along the dependency chain of the service being validated.
    DbService zk = DependencyUtils.getDependencyTypeFromChain(
        context.getService(), shr,
        CmfEntityManager.currentCmfEntityManager(), "ZOOKEEPER");
    if (null == zk) {
      validations.add(Validation.warning(context, getMissingZkQuorumWarning()));
    } else {
      validations.add(Validation.check(context, getValidationCheck()));
    }
    // At service scope the list always holds exactly one entry: the warning or the check.
    return validations;
  }

  @VisibleForTesting
  public static MessageWithArgs getMissingZkQuorumWarning() {
    // Arguments in order: the Hive display name, the ZooKeeper parameter's display name, and the
    // quorum property name.
    return MessageWithArgs.of(I18nKeys.MISSING_ZK_QUORUM,
        HiveParams.HUMANIZED_SERVICE_NAME, HiveParams.ZOOKEEPER.getDisplayName(),
        HIVE_ZK_QUORUM);
  }

  @VisibleForTesting
  public static MessageWithArgs getValidationCheck() {
    // Arguments in order: the Hive display name, then the readable ZooKeeper and HDFS service type
    // names.
    return MessageWithArgs.of(I18nKeys.VALID, HiveParams.HUMANIZED_SERVICE_NAME,
        Humanize.humanizeServiceType("ZOOKEEPER"),
        Humanize.humanizeServiceType("HDFS"));
  }
}
