/*
 * Validates the Hive proxy groups parameter and returns warnings rather than errors. When the
 * parameter is null, the value is read from the HDFS service that Hive depends on. If that lookup
 * throws, the failure is logged through a throttled logger and no validations are returned. A null
 * or empty group list yields a single "empty" warning. Otherwise two independent checks each add
 * at most one warning: one for the Service Monitor Kerberos principal and one for the Sentry
 * process group or HDFS user. A "*" entry satisfies both checks.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.sentry.SentryConnector;
import com.wellerix.cmf.service.sentry.SentryParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveProxyGroupsValidator extends AbstractParamSpecValidator<List<String>> {
  private static final Logger LOG = LoggerFactory.getLogger(HiveProxyGroupsValidator.class);
  /**
   * Throttled with a 15-minute duration so the repeated lookup failures in performValidation do
   * not flood the log.
   */
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  @VisibleForTesting
  static final String MESSAGE_KEY_WARNING_NO_MONITORING_PRINC
      = "message.hive.hiveProxyGroupsValidator.noMonitoringPrinc.validationWarning";

  @VisibleForTesting
  static final String MESSAGE_KEY_WARNING_NO_SENTRY_GROUP = "message.hive.hiveProxyGroupsValidator.noSentryGroup.validationWarning";

  @VisibleForTesting
  static final String MESSAGE_KEY_WARNING_EMPTY = "message.hive.hiveProxyGroupsValidator.empty.validationWarning";

  public HiveProxyGroupsValidator() {
    super(HiveParams.HIVE_PROXY_GROUPS, true, "hive_proxy_groups_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr, ValidationContext context, Release serviceVersion, Map<String, String> configsMap, List<String> paramValue) throws ParamParseException {
    // A null value triggers the HDFS fallback. If the fallback also returns null, validateGroups
    // reports the empty-list warning.
    if (null == paramValue) {
      try {
        paramValue = getDfsHiveGroupsParam(shr, context.getService());
      } catch (DaemonRoleHandler.ProcessSupplierException ex) {
        THROTTLED_LOG.warn("Could not determine hive proxy groups from dependent hdfs service", ex);
        return Collections.emptyList();
      } catch (ConfigGenException ex)  {
        THROTTLED_LOG.warn("Could not determine hive proxy groups from dependent hdfs service", ex);
        return Collections.emptyList();
      }
    }
    return validateGroups(shr, paramValue, context);
  }

  /**
   * Gets the {@value CoreSettingsParams#HIVE_PROXY_GROUPS} parameter value
   * from the dependent HDFS service.
   *
   * @param shr used to acquire membership information, and the service
   *          handlers
   * @param hiveSvc the hive service, used to find the dependent HDFS service
   * @return the list of the {@value CoreSettingsParams#HIVE_PROXY_GROUPS};
   *         {@code null} if the dependent service or the parameter could not
   *         be found
   * @throws ParamParseException when there is an error fetching the parameter
   *           value
   * @throws DaemonRoleHandler.ProcessSupplierException when there is an error
   *           fetching the current daemon role process (the HDFS daemon)
   */
  public List<String> getDfsHiveGroupsParam(ServiceHandlerRegistry shr,
      DbService hiveSvc) throws ParamParseException, DaemonRoleHandler.ProcessSupplierException,
      ConfigGenException {

    // Only a dependency connector is considered here; a DFS connector on the Hive service itself
    // is not used. Having no HDFS dependency returns null.
    DfsConnector dfs = ConfigEvaluatorHelpers.getDependencyConnector(shr,
        hiveSvc, DfsConnector.TYPE);
    if (dfs == null) {
      return null;
    }
    DbService dfsSvc = dfs.getService();

    // The cast assumes the HDFS handler registers this parameter as a StringListParamSpec; any
    // other spec type throws ClassCastException.
    StringListParamSpec ps = (StringListParamSpec) shr.get(dfsSvc)
        .getConfigSpec()
        .getParam(CoreSettingsParams.HIVE_PROXY_GROUPS.getTemplateName());

    if (ps == null) {
      return null;
    }
    // The list is parsed from the HDFS service's raw configuration map for that service's version.
    return ps.extractFromStringMap(dfsSvc.getServiceConfigsMap(),
        dfsSvc.getServiceVersion());
  }

  private List<Validation> validateGroups(ServiceHandlerRegistry shr, List<String> groups, ValidationContext context) throws ParamParseException {
    Preconditions.checkNotNull(context);
    // An empty or missing list returns only this warning, so the principal and Sentry checks are
    // skipped.
    if (null == groups || groups.isEmpty()) {
      return Lists.newArrayList(Validation.warning(context, MessageWithArgs.of(MESSAGE_KEY_WARNING_EMPTY)));
    }

    List<Validation> validations = Lists.newArrayList();
    // The current entity manager is shared by both checks, for the role lookup and the dependency
    // lookup.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    DbService hive = context.getService();

    validateSmonPrincipal(em, groups, context, validations);
    validateSentryGroup(shr, em, hive, groups, context, validations);

    return validations;
  }

  /**
   * Validates that the Service Monitor kerberos principal, or a wildcard,
   * is among the proxy groups; adds a warning otherwise.
   */
  private void validateSmonPrincipal(CmfEntityManager em, List<String> groups, ValidationContext context, List<Validation> validations) throws ParamParseException {
    // getOnlyElement returns null when no Service Monitor role exists, which skips the check, and
    // throws IllegalArgumentException when there is more than one.
    List<DbRole> roles = em.findRolesByType("MGMT", MgmtServiceHandler.RoleNames.SERVICEMONITOR.name());
    DbRole smon = Iterables.<DbRole>getOnlyElement(roles, null);
    if (smon == null) {
      return;
    }
    String principal = MgmtParams.FIREHOSE_SERVICE_MONITOR_KERBEROS_PRINC.extract(smon);
    // For example, groups ["analysts", "*"] pass at the wildcard. Groups ["analysts"] with a
    // different principal fall through the loop and add one warning.
    for (String group : groups) {
      if (isWildcardGroup(group) || group.equals(principal)) {
        return;
      }
    }

    validations.add(Validation.warning(context, buildSmonPrincipalMissingMessage()));
  }

  private void validateSentryGroup(
      ServiceHandlerRegistry shr,
      CmfEntityManager em, DbService hive,
      List<String> groups, ValidationContext context,
      List<Validation> validations) throws ParamParseException {
    // The Sentry dependency named by HiveParams.SENTRY is resolved; when there is none, the check
    // is skipped entirely.
    DbService sentryProvider = DependencyUtils.getDependencyService(
          hive, shr.get(hive), shr, HiveParams.SENTRY, em);
    if (sentryProvider == null) {
      return; // no Sentry
    }
    // Skip for CDH releases older than 5.13
    if (hive.getCluster().getCdhVersion().lessThan(CdhReleases.CDH5_13_0)) {
      return;
    }
    DbService sentry;
    // Sentry may be provided through a data context connector
    if ("DATA_CONTEXT_CONNECTOR".equals(sentryProvider.getServiceType())) {
      // Find the first connected service that provides SentryConnector.TYPE
      sentry = shr.getDataContextHandler()
          .getConnectedServices(ConnectorContext.of(hive))
          .stream()
          .filter(s ->
            shr.get(s).supportsConnectorType(SentryConnector.TYPE,
              ConnectorContext.of(s)))
          .findFirst().orElse(null);
    } else {
      sentry = sentryProvider;
    }

    Preconditions.checkNotNull(sentry, "Could not find Sentry");

    // Any one of three values satisfies the check: the wildcard, the Sentry process group name, or
    // the Sentry service's HDFS user.
    String sentryGroup = SentryParams.SENTRY_PROCESS_GROUP_NAME.extract(sentry);
    // HDFS user of the Sentry service
    String hdfsUser = shr.get(sentry).getHdfsUser(sentry);

    for (String group : groups) {
      if (isWildcardGroup(group) || group.equals(sentryGroup) || group.equals(hdfsUser)) {
        return;
      }
    }

    // The warning names the Sentry service by its display name.
    validations.add(Validation.warning(context,
        buildSentryGroupMissingMessage(sentry.getDisplayName())));
  }

  private boolean isWildcardGroup(String group) {
    return "*".equals(group);
  }

  @VisibleForTesting
  MessageWithArgs buildSmonPrincipalMissingMessage() {
    return MessageWithArgs.of(MESSAGE_KEY_WARNING_NO_MONITORING_PRINC, "hue");
  }

  @VisibleForTesting
  MessageWithArgs buildSentryGroupMissingMessage(String sentrySvcName) {
    return MessageWithArgs.of(
        MESSAGE_KEY_WARNING_NO_SENTRY_GROUP, sentrySvcName);
  }
}
