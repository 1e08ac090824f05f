/*
 * Validates the setup HDFS-Sentry synchronization needs, only when the sync param is true.
 * performValidation follows the dependency chain from HDFS to Sentry to Hive: exactly one Sentry
 * dependency, Sentry server roles limited unless the version supports HA, a clean evaluation of
 * the HDFS Sentry plugin configs, and exactly one Hive dependency of Sentry with one Hive
 * Metastore role when Sentry is not HA. It then requires NameNode ACLs, HDFS permissions and at
 * least one sync path prefix. Each broken rule adds its own error, keyed by MessageKey.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.HDFSConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * ValidatorHandler for checking the configuration of the HDFS-Sentry Plugin
 * Synchronization.
 *
 */
public class HdfsSentrySyncValidator
    extends AbstractParamSpecValidator<Boolean> {
  /**
   * Provider used only to build the evaluation context for the Sentry plugin configs.
   */
  private final ServiceDataProvider sdp;

  public HdfsSentrySyncValidator(ServiceDataProvider sdp) {
    super(HdfsParams.HDFS_SENTRY_SYNC_ENABLE, false,
        "hdfs_sentry_synchronization_validator");
    this.sdp = sdp;
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap, Boolean syncEnabled)
      throws ParamParseException {

    // With sync off nothing is checked, not even the ACL, permission and prefix params.
    if (!syncEnabled) {
      return ImmutableList.of();
    }

    DbService hdfs = context.getService();
    // Fails with IllegalArgumentException if the validator runs against a service that is not
    // HDFS.
    Preconditions.checkArgument("HDFS".equals(
        hdfs.getServiceType()));

    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

    Collection<Validation> validations = Lists.newArrayList();

    // HDFS service needs to depend directly on *a single* SENTRY service

    List<DbService> sentries = DependencyUtils.getDependentServicesOfType(cmfEM,
        shr, hdfs, "SENTRY", true,
        false);
    // Zero and two or more Sentry dependencies both fail, with the count as the message argument;
    // the Sentry and Hive checks are then skipped but the ACL, permission and prefix checks still
    // run.
    if (sentries.size() != 1) {
      validations.add(Validation.error(context, MessageWithArgs.of(
          MessageKey.SENTRY_COUNT_ERROR, Integer.toString(sentries.size()))));
    } else {
      // More than one Sentry server role is only allowed for versions with
      // Sentry HA support; otherwise the Sentry plugin configs are checked.

      DbService sentry = sentries.get(0);
      int sentryServerCount = sentry.getRoleInstanceCountOfRoleType(
          SentryServiceHandler.RoleNames.SENTRY_SERVER.name());

      // This HA check uses the HDFS service version, while the later Hive check uses the Sentry
      // config release. Two Sentry servers on a release outside HA_SINCE add an error and skip the
      // plugin config evaluation; with one server it always runs.
      if (sentryServerCount > 1 &&
          !SentryServiceHandler.HA_SINCE.contains(serviceVersion)) {
        validations.add(Validation.error(context, MessageWithArgs.of(
            MessageKey.SENTRY_SERVER_COUNT_ERROR,
            Integer.toString(sentryServerCount))));
      } else {
        validations.addAll(validateSentryConfig(context));
      }

      // Sentry service needs to depend directly on *a single* HIVE service
      List<DbService> hives = DependencyUtils.getDependentServicesOfType(cmfEM,
          shr, sentry, "HIVE", true,
          false);

      // The Hive lookup runs even when the server-count check above failed. The metastore count is
      // checked only when Sentry is neither HA by its handler nor on an HA-capable release.
      if (hives.size() != 1) {
        validations.add(Validation.error(context, MessageWithArgs.of(
            MessageKey.HIVE_COUNT_ERROR, Integer.toString(hives.size()))));
      } else if (!((SentryServiceHandler) shr.get(sentry)).isSentryHa(sentry) &&
          !SentryServiceHandler.HA_SINCE.contains(sentry.getConfigRelease())) {
        // Without Sentry HA, Sentry must use *a single* Hive metastore role
        DbService hive = hives.get(0);
        int hmsCount = hive.getRoleInstanceCountOfRoleType(
            HiveServiceHandler.RoleNames.HIVEMETASTORE.name());

        // Both zero and several metastores fail, with the count as the argument.
        if (hmsCount != 1) {
          validations.add(Validation.error(context, MessageWithArgs.of(
              MessageKey.HMS_COUNT_ERROR, Integer.toString(hmsCount))));
        }
      }
    }

    // Runs whatever the dependency checks found. A ParamParseException from any of the three reads
    // discards every collected error, dependency errors included, and returns an empty list.
    try {
      if (!SecurityParams.DFS_NAMENODE_ACLS_ENABLE.extractFromStringMap(
          configsMap, serviceVersion)) {
        validations.add(Validation.error(context, MessageWithArgs.of(
            MessageKey.DFS_ACLS_ERROR)));
      }

      if (!HdfsParams.DFS_PERMISSIONS.extractFromStringMap(
          configsMap, serviceVersion)) {
        validations.add(Validation.error(context, MessageWithArgs.of(
            MessageKey.DFS_PERMISSIONS_ERROR)));
      }

      List<String> pathPrefixes =
          HdfsParams.HDFS_SENTRY_SYNC_PATH_PREFIXES.extractFromStringMap(
              configsMap, serviceVersion);
      // An empty prefix list fails, since sync would then have no paths to cover.
      if (pathPrefixes.isEmpty()) {
        validations.add(Validation.error(context, MessageWithArgs.of(
            MessageKey.PATH_PREFIXES_ERROR)));
      }

      return validations;
    } catch (ParamParseException ex) {
      // Parse failures are not reported by this validator
      return ImmutableList.of();
    }
  }

  /**
   * Evaluate the HDFS Sentry Plugin configs and report any evaluation error.
   */
  private Collection<Validation> validateSentryConfig(
      final ValidationContext context) {
    final DbService hdfs = context.getService();
    ConfigEvaluationContext evalContext = ConfigEvaluationContext.of(sdp, hdfs, null);
    // Only failure of the evaluation matters; its result is not used. Both exception types map to
    // the same error key with the exception message as its one argument.
    try {
      HDFSConfigFileDefinitions.HDFS_SENTRY_CONTEXT_EVALUATOR.evaluateConfig(evalContext);
    } catch (final ConfigGenException e) {
      return ImmutableList.of(
          Validation.error(
              context, MessageWithArgs.of(MessageKey.SENTRY_CONFIG_ERROR, e.getMessage()))
      );
    } catch (final DaemonRoleHandler.ProcessSupplierException e) {
      return ImmutableList.of(
          Validation.error(
              context, MessageWithArgs.of(MessageKey.SENTRY_CONFIG_ERROR, e.getMessage()))
      );
    }
    return ImmutableList.of();
  }

  @VisibleForTesting
  static enum MessageKey implements I18nKey {
    /**
     * The second value is the argument count: the count and config errors carry one, the ACL,
     * permission and prefix errors none.
     */
    SENTRY_COUNT_ERROR("sentryCountError", 1),
    SENTRY_SERVER_COUNT_ERROR("sentryServerCountError", 1),
    SENTRY_CONFIG_ERROR("sentryConfigError", 1),
    HIVE_COUNT_ERROR("hiveCountError", 1),
    HMS_COUNT_ERROR("hiveMetastoreCountError", 1),
    DFS_ACLS_ERROR("dfsAclsError", 0),
    DFS_PERMISSIONS_ERROR("dfsPermissionsError", 0),
    PATH_PREFIXES_ERROR("pathPrefixesError", 0);

    private final static String I18N_PREFIX =
        "message.hdfsSentrySyncValidator.";
    private final String keySuffix;
    private final int argc;

    private MessageKey(String keySuffix, int argc) {
      this.keySuffix = keySuffix;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // The full key is the shared prefix plus the suffix, such as
      // "message.hdfsSentrySyncValidator.sentryCountError".
      return I18N_PREFIX + this.keySuffix;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }
}
