/*
 * Validators for a directory setting of a service that depends on HDFS, either directly or through
 * a chain of intermediate dependencies. The shared base class finds the HDFS service and reads the
 * directory from the config map. It returns no validation when there is no HDFS, when the value
 * cannot be parsed or when it is empty; otherwise it passes the HDFS and the directory to
 * validateDependentDir. One subclass checks that the directory maps to a nameservice, and does
 * this only for federated HDFS. The other checks that no other service of the same type, or one of
 * its matching role config groups or roles, uses the same directory, and reports a check when none
 * does.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HdfsDependentDirValidators {

  private static abstract class AbstractHdfsDependentDirValidator
      extends AbstractParamSpecValidator<String> {

    protected AbstractHdfsDependentDirValidator(ParamSpec<String> param,
        String notificationProducerId) {
      super(param, false, notificationProducerId);
    }

    @Override
    protected Collection<Validation> performValidation(
        ServiceHandlerRegistry shr, ValidationContext context,
        Release serviceVersion, Map<String, String> configsMap, String paramValue)
        throws ParamParseException {
      final DbService hdfsDependent = context.getService();

      // Get the referenced HDFS, if there is one. If configured to an
      // intermediate dependency then follow the dependency chain down to HDFS.
      DbService hdfs = DependencyUtils
          .getDependencyTypeFromChain(hdfsDependent, shr,
              CmfEntityManager.currentCmfEntityManager(), "HDFS");
      // A service with no HDFS anywhere in its dependency chain gets no validation at all, neither
      // an error nor a check.
      if (hdfs == null) {
        return Collections.emptyList();
      }

      String dependentDir;
      try {
        // The value is read again from configsMap using the dependent service's version instead of
        // using paramValue. A parse failure here produces an empty result rather than propagating.
        dependentDir = getParamSpec().extractFromStringMap(configsMap,
            hdfsDependent.getServiceVersion());
      } catch (ParamParseException e) {
        return Collections.emptyList();
      }

      // An unset or empty directory is never validated, so an empty config can't report a clash or
      // a missing nameservice.
      if (dependentDir == null || dependentDir.isEmpty()) {
        return Collections.emptyList();
      }

      return validateDependentDir(shr, hdfs, dependentDir, context);
    }

    /**
     * Called only with a non-null HDFS and a non-empty directory; returns the validations to
     * report for that pair.
     */
    protected abstract Collection<Validation> validateDependentDir(
        ServiceHandlerRegistry shr, DbService hdfs, String dependentDir,
        ValidationContext context);
  }

  /**
   * Validate that a service's dependent directory belongs to a nameservice in
   * the HDFS that the service depends on, including following chains of
   * dependencies. Only federated HDFS services are checked. Adds an error if
   * the directory does not belong to a nameservice, otherwise a check.
   */
  public static class DependentDirFederationValidator extends
      AbstractHdfsDependentDirValidator {

    public DependentDirFederationValidator(ParamSpec<String> param) {
      // The producer id comes from the param's template name, so each param gets its own id:
      // template name "x" gives "x_in_hdfs_mountpoints_validator".
      super(param, param.getTemplateName() + "_in_hdfs_mountpoints_validator");
    }

    @Override
    public String getDisplayName() {
      return I18n.t("config.common.validator.in_hdfs_mountpoints_validator.display_name", getParamSpec()
          .getDisplayName());
    }

    @Override
    public String getDescription() {
      return I18n.t("config.common.validator.in_hdfs_mountpoints_validator.description",
          getParamSpec().getDisplayName());
    }

    @Override
    protected Collection<Validation> validateDependentDir(
        ServiceHandlerRegistry shr, DbService hdfs, String dependentDir,
        ValidationContext context) {

      // Non-federated HDFS services are not checked.
      final DfsConnector connector = shr.createServiceConnector(
          DfsConnector.TYPE, hdfs);
      // An empty return here means non-federated HDFS shows no check message either.
      if (!connector.isFederation()) {
        return Collections.emptyList();
      }

      // A null result means the directory lies under none of the federation's nameservices.
      final String nsName = connector.getNameserviceNameForDirectory(dependentDir);

      final Validation v = (nsName == null)
          ? Validation.error(context, MessageWithArgs.of(
              "message.dependentDirFederationValidationFailure",
              getParamSpec().getDisplayName(), dependentDir))
          : Validation.check(context, MessageWithArgs.of(
              "message.dependentDirFederationValidationSuccess",
              getParamSpec().getDisplayName(), dependentDir, nsName));

      // Always exactly one validation: an error naming the directory, or a check that also names
      // the nameservice it was found in.
      return Collections.singleton(v);
    }
  }

  /**
   * Validates that a service's dependent directory is not shared directly with
   * any other services of the same type. It also checks roles and role config
   * groups.
   */
  public static class SharedDependentDirValidator extends
      AbstractHdfsDependentDirValidator {

    public SharedDependentDirValidator(ParamSpec<String> param) {
      super(param, param.getTemplateName()
          + "_not_shared_with_another_service_validator");
    }

    @Override
    public String getDisplayName() {
      return I18n.t("config.common.validator.not_shared_with_another_service_validator.display_name",
          getParamSpec().getDisplayName());
    }

    @Override
    public String getDescription() {
      return I18n.t("config.common.validator.not_shared_with_another_service_validator.description",
          getParamSpec().getDisplayName());
    }

    @Override
    protected Collection<Validation> validateDependentDir(
        ServiceHandlerRegistry shr, DbService hdfs, String dependentDir,
        ValidationContext context) {

      final CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

      Collection<Validation> vc;
      // The level decides where other services' values are read. At SERVICE level the service
      // configs are read. At ROLE and ROLE_CONFIG_GROUP level the role config groups of the same
      // role type are read first, and then the roles.
      switch (context.getLevel()) {
      case SERVICE: {
        vc = checkSharedForServiceOrRoleType(cmfEM, shr, hdfs,
            null, dependentDir, context);
        break;
      }
      case ROLE: {
        vc = checkSharedForServiceOrRoleType(cmfEM, shr, hdfs,
            context.getRole().getRoleType(), dependentDir, context);
        // Roles are searched only when no role config group clash was found, so at most one kind
        // of error is reported.
        if (vc.isEmpty()) {
          vc = checkSharedForRole(cmfEM, shr, hdfs,
            context.getRole().getRoleType(), dependentDir, context);
        }
        break;
      }
      case ROLE_CONFIG_GROUP: {
        final String roleType = context.getRoleConfigGroup().getRoleType();
        vc = checkSharedForServiceOrRoleType(cmfEM, shr, hdfs,
            roleType, dependentDir, context);
        if (vc.isEmpty()) {
          vc = checkSharedForRole(cmfEM, shr, hdfs, roleType,
              dependentDir, context);
        }
        break;
      }
      default:
        // Any other level makes the exception propagate out of validation.
        throw new IllegalStateException("Validator applies only to SERVICE, "
            + "ROLE and ROLETYPE levels.");
      }

      // Every empty search result becomes a single check, so this method never returns an empty
      // collection.
      if (vc.isEmpty()) {
        vc = Collections.singleton(Validation
            .check(context, MessageWithArgs.of(
                "message.sharedDependentDirValidatorSuccess", dependentDir,
                getParamSpec().getDisplayName())));
      }
      return vc;
    }

    /**
     * Checks that the dependent directory isn't shared with other services of
     * the same type. If roleType is not null, the matching role config groups
     * of those services are checked instead of the service configuration.
     *
     * @return a collection of errors.
     */
    private Collection<Validation> checkSharedForServiceOrRoleType(
        CmfEntityManager cmfEM, ServiceHandlerRegistry shr, DbService hdfs,
        String roleType, String dependentDir, ValidationContext context) {

      final DbService testService = context.getService();
      // Candidates are the services of the tested service's type that DependencyUtils reports as
      // dependents of this HDFS.
      final List<DbService> hdfsDependents = DependencyUtils
          .getDependentServicesOfType(cmfEM, shr, hdfs,
              testService.getServiceType(), false, false);
      for (DbService s : hdfsDependents) {
        // Skip testService in the search
        if (s.equals(testService)) {
          continue;
        }
        // A ParamParseException in either branch abandons the current service, including errors
        // already collected for its groups, and the loop moves on to the next service.
        try {
          if (roleType != null) {
            // Properties at role type level are contained in a single role
            // config group.
            final Collection<Validation> vc = Lists.newArrayList();
            // Every group of the role type is scanned, so one service can contribute several
            // errors.
            for (DbRoleConfigGroup group : s.getRoleConfigGroups()) {
              if (!group.getRoleType().equals(roleType)) {
                continue;
              }

              final String currentSpecDir = getParamSpec()
                  .extractFromStringMap(s.getServiceConfigsMap(group),
                      s.getServiceVersion());
              // Only a PathParamSpec that translates to the base HDFS counts as translated; every
              // other spec type counts as not translated.
              final boolean isTranslate = getParamSpec() instanceof PathParamSpec
                  ? ((PathParamSpec) getParamSpec()).isTranslateToBaseHdfs()
                  : false;
              // Example: both services set /data but are in different clusters. With a translating
              // PathParamSpec this is skipped; otherwise it is reported as an error.
              final boolean sameCluster = testService.getCluster().equals(
                  s.getCluster());

              // Translated paths only clash within the same cluster.
              if (!dependentDir.equals(currentSpecDir)
                  || (isTranslate && !sameCluster)) {
                continue;
              }

              final MessageWithArgs errorMsg = MessageWithArgs.of(
                  "message.sharedDependentDirValidatorRoleTypeFailure",
                  new String[] {
                      Humanize.humanizeRoleType(roleType),
                      s.getName(),
                      getParamSpec().getDisplayName()
                  });
              vc.add(Validation.error(context, errorMsg));
            }
            // The errors of the first service with any clashing group are returned at once, and
            // later services are not searched.
            if (!vc.isEmpty()) {
              return vc;
            }
            // When a role type is given, the service-level map is never read.
            continue;
          }

          // At service level the first other service with an equal value ends the search with one
          // error. Unlike the role-type branch, the cluster is not considered here.
          if (!dependentDir.equals(getParamSpec().extractFromStringMap(
              s.getServiceConfigsMap(), s.getServiceVersion()))) {
            continue;
          }
          final MessageWithArgs errorMsg = MessageWithArgs.of(
              "message.sharedDependentDirValidatorServiceFailure",
              new String[] {
                  s.getName(),
                  getParamSpec().getDisplayName()
              });
          return Collections.singleton(Validation.error(context, errorMsg));
        } catch (ParamParseException e) {
          // Unparseable values are skipped.
        }
      }
      // No other service clashed, or every candidate failed to parse.
      return Collections.emptyList();
    }

    /**
     * Check if a role of the given role type in another dependent service
     * uses a directory shared with this service.
     *
     * @return a collection with the role that returns a shared directory.
     */
    private Collection<Validation> checkSharedForRole(CmfEntityManager cmfEM,
        ServiceHandlerRegistry shr, DbService hdfs, String roleType,
        String dependentDir, ValidationContext context) {
      final DbService testService = context.getService();
      // Roles of the given role type in services of the tested service's type that depend on this
      // HDFS.
      final List<DbRole> depRoles = DependencyUtils.getDependentRolesOfType(
          cmfEM, shr, hdfs, testService.getServiceType(), roleType);

      for (DbRole r : depRoles) {
        // Roles belonging to the tested service itself are skipped, so only other services can
        // clash.
        if (r.getService().equals(testService)) {
          continue;
        }

        try {
          // Each role's own config map is read using its service's version.
          final String currentDir = getParamSpec().extractFromStringMap(
              r.getConfigsMap(), r.getService().getServiceVersion());
          final boolean isTranslate = getParamSpec() instanceof PathParamSpec
              ? ((PathParamSpec) getParamSpec()).isTranslateToBaseHdfs()
              : false;
          final boolean sameCluster = testService.getCluster().equals(
              r.getService().getCluster());

          // Translated paths only clash within the same cluster.
          if (!dependentDir.equals(currentDir) || (isTranslate && !sameCluster)) {
            continue;
          }

          // The first clashing role ends the search with a single error; roles whose values can't
          // be parsed are skipped by the catch below.
          return Collections.singleton(Validation.error(context, MessageWithArgs
              .of("message.sharedDependentDirValidatorRoleFailure",
                  r.getDisplayName(), r.getService().getName(),
                  getParamSpec().getDisplayName())));
        } catch (ParamParseException e) {
        }
      }

      return Collections.emptyList();
    }
  }
}
