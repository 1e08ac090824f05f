/*
 * Checks a Hive service's Sentry authorization setup at service scope and returns errors and
 * warnings. Sentry counts as enabled either through the file-based flag in the service config or
 * through a Sentry service dependency. If neither is set there are no findings, and if both are
 * set a single error is returned and nothing else is checked. Otherwise it warns when the service
 * needs no credentials, and warns when there is no HiveServer2 role and no dependent Impala
 * service has Sentry on. It also flags each HiveServer2 role that impersonates users, and requires
 * a non-blank server name, plus a non-blank policy file in file-based mode.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HiveSentryValidator extends AbstractValidator {
  /**
   * Keys of the messages this validator emits; only the impersonation message takes an argument,
   * the HiveServer2 role's display name.
   */
  @VisibleForTesting
  static final String MESSAGE_AUTHSECURE_WARNING_KEY = "message.hive.sentry.secureClusterValidator.validationWarning";
  static final String MESSAGE_AUTHSECURE_OBJSTORE_KEY = "message.hive.sentry.objstore.secureClusterValidator.validationFailure";
  static final String MESSAGE_AUTHENFORCEMENT_WARNING_KEY = "message.hive.sentry.enforcementValidator.validationWarning";
  static final String MESSAGE_AUTHIMPERSONATE_KEY = "message.hive.sentry.impersonationValidator.validationFailure";
  static final String MESSAGE_AUTHSERVERNAME_ERROR_KEY = "message.hive.sentry.serverName.validationFailure";
  static final String MESSAGE_AUTHPOLICYFILENAME_ERROR_KEY = "message.hive.sentry.policyFileName.validationFailure";
  static final String MESSAGE_SENTRYSERVICE_ERROR_KEY = "message.hive.sentry.service.validationFailure";

  /**
   * Local aliases of HiveParams specs, also handed to Validation.error so a finding is tied to
   * that parameter.
   */
  private static final BooleanParamSpec HS2_IMPERSONATE_USER = HiveParams.HS2_IMPERSONATE_USER;
  private static final StringParamSpec SENTRY_PROVIDER_RESOURCE = HiveParams.SENTRY_PROVIDER_RESOURCE;
  private static final StringParamSpec SENTRY_SERVER = HiveParams.SENTRY_SERVER;

  public HiveSentryValidator() {
    super(true, "hive_sentry_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    // Only service-level contexts are checked; every other scope gets an empty list.
    if (Enums.ConfigScope.SERVICE != context.getLevel()) {
      return Collections.emptyList();
    }
    
    DbService hive = context.getService();
    if (hive == null) {
      // No service to validate
      return Collections.emptyList();
    }

    // Validate sentry configuration
    Collection<Validation> validations = Lists.newArrayList();
    Map<String, String> configsMap = hive.getServiceConfigsMap();
    Release serviceVersion = hive.getServiceVersion();

    // Every parameter read below may throw ParamParseException, which the catch at the end
    // rethrows unchecked.
    try {
      // Accept file-based Sentry config
      boolean sentryFileBasedEnabled = HiveParams.SENTRY_ENABLED.supportsVersion(serviceVersion) && HiveParams.SENTRY_ENABLED.extractFromStringMap(configsMap, serviceVersion);
      // Accept service-based Sentry config
      DbService sentry = DependencyUtils.getDependencyService(hive, shr.get(hive), shr, HiveParams.SENTRY, CmfEntityManager.currentCmfEntityManager());
      // A resolved Sentry dependency means the service-based mode.
      boolean sentryDbBasedEnabled = (sentry != null);

      if (!sentryDbBasedEnabled && !sentryFileBasedEnabled) {
        // Sentry is not enabled
        return Collections.emptyList();
      }

      // The two modes are exclusive: with both on, this one error is returned and all later checks
      // are skipped.
      if (sentryFileBasedEnabled && sentryDbBasedEnabled) {
        // both configs are set, fail
        validations.add(Validation.error(context,
                MessageWithArgs.of(MESSAGE_SENTRYSERVICE_ERROR_KEY)));
        return validations;
      }

      // The same service as hive above, read again from the context.
      DbService hiveSvc = context.getService();
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
      boolean requiresCredentials = shr.get(hiveSvc).requiresCredentials(cmfEM, hiveSvc);
      // A service that needs no credentials is taken as unsecured, which gives a warning rather
      // than an error.
      if (!requiresCredentials) {
        // Validate security is enabled when Sentry is enabled
        validations.add(Validation.warning(context,
            MessageWithArgs.of(MESSAGE_AUTHSECURE_WARNING_KEY)));
      }

      Set<DbRole> hs2s = hiveSvc.getRolesWithType(HiveServiceHandler.RoleNames.HIVESERVER2.name());
      // With no HiveServer2 role, enforcement can still come from a dependent Impala service; the
      // warning is added only if none has Sentry on. E.g. two Impala services where only the
      // second has it on: the loop breaks there and no warning is added.
      if (hs2s.isEmpty()) {
        boolean impalaSentryEnabled = false;
        // Validate that if sentry is enabled on impala-side.
        List<DbService> impalaServices =
            DependencyUtils.getDependentServicesOfType(cmfEM, shr, hiveSvc,
                "IMPALA");
        for(DbService impala : impalaServices) {
          Map<String, String> impalaConfigsMap = impala.getServiceConfigsMap();
          // The version check runs first so the flag is read only for versions that support it.
          if (ImpalaParams.SENTRY_ENABLED.supportsVersion(impala.getServiceVersion()) &&
              ImpalaParams.SENTRY_ENABLED.extractFromStringMap(impalaConfigsMap, impala.getServiceVersion())) {
            impalaSentryEnabled = true;
            break;
          }
        }
          
        if (!impalaSentryEnabled){
          validations.add(Validation.warning(context,
              MessageWithArgs.of(MESSAGE_AUTHENFORCEMENT_WARNING_KEY)));
        }
      }

      // Validate HS2 groups have impersonation off when Sentry is enabled
      for (DbRole hs2 : hs2s) {
        // When hs2s is empty this loop does nothing, so no impersonation finding can arise.
        boolean impersonationEnabled = HS2_IMPERSONATE_USER.extractFromStringMap(
            hs2.getConfigsMap(), hiveSvc.getServiceVersion());
        // A role with impersonation off passes.
        if (!impersonationEnabled) {
          continue;
        }

        // Warn if file-based authorization is enabled
        if (sentryFileBasedEnabled) {
          // File-based mode gets a warning tied to the parameter detail; service-based mode gets
          // an error, one for each impersonating role.
          validations.add(Validation.warning(context.detail(HS2_IMPERSONATE_USER),
              buildImpersonateValidationMessage(hs2.getDisplayName())));
        } else {
          validations.add(Validation.error(context,
              buildImpersonateValidationMessage(hs2.getDisplayName()), HS2_IMPERSONATE_USER));
        }
      }

      // Sentry server name is mandatory
      String serverName = SENTRY_SERVER.extractFromStringMap(configsMap, serviceVersion);
      // A value made only of whitespace counts as missing.
      if (serverName.trim().isEmpty()) {
        validations.add(Validation.error(context,
            MessageWithArgs.of(MESSAGE_AUTHSERVERNAME_ERROR_KEY),
            SENTRY_SERVER));
      }

      // Policy file is mandatory when file-based authorization is enabled
      if (sentryFileBasedEnabled) {
        String policyFileName = SENTRY_PROVIDER_RESOURCE.extractFromStringMap(configsMap, serviceVersion);
        // Same blank test as the server name, applied only in file-based mode.
        if (policyFileName.trim().isEmpty()) {
          validations.add(Validation.error(context,
              MessageWithArgs.of(MESSAGE_AUTHPOLICYFILENAME_ERROR_KEY),
              SENTRY_PROVIDER_RESOURCE));
        }
      }
    } catch (ParamParseException e) {
      // Treat parse failures as fatal.
      throw new RuntimeException(e);
    }

    // Findings accumulate across checks; an empty list means the configuration passed.
    return validations;
  }

  @VisibleForTesting
  public static MessageWithArgs buildImpersonateValidationMessage(String hs2RoleName) {
    // The role's display name is the message's single argument.
    return MessageWithArgs.of(MESSAGE_AUTHIMPERSONATE_KEY,
        hs2RoleName);
  }

}
