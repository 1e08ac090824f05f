/*
 * Shared base for Hive service handlers that assembles the common configuration validators and the
 * HiveServer2 connector factory. getCommonHiveAdditionalValidators chooses validators by service
 * version. These cover SSL keystore settings, the YARN dependency, proxy groups, LDAP
 * combinations, Spark-on-YARN wiring, the object-store security service and Sentry policy files.
 * The Spark validators rely on two static predicates that read the service configuration when a
 * check runs. The I18nKeys enum supplies the message keys those validators report.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceSparkValidator;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata;
import com.wellerix.cmf.service.objectstore.SecurityServiceRequiredByObjectStoreValidator;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Abstract class for Hive service handlers.
 */
public abstract class AbstractHiveServiceHandler extends
    AbstractServiceHandler {

  /**
   * Each key gets the "message.hive." prefix, so HS2_LDAP_NO_URI resolves to
   * "message.hive.hiveServer2.ldap.noURI"; every constant declares zero message arguments.
   */
  public enum I18nKeys implements I18nKey {
    HS2_LDAP_NO_KERB("hiveServer2.ldap.noKerb", 0),
    HS2_LDAP_NO_URI("hiveServer2.ldap.noURI", 0),
    HS2_LDAP_DOMAIN_AND_BASEDN("hiveServer2.ldap.domain.baseDN", 0),
    HS2_LDAP_NO_CLIENT_SSL("hiveServer2.ldap.noSSL", 0),
    SPARK_REQUIRES_YARN("sparkRequiresYarn", 0),
    SPARK_DEPENDENCY_MISSING("sparkDependencyMissing", 0),
    HS2_SPARK_DYNAMIC_ALLOCATION_ENABLED(
        "hiveServer2.spark.dynamicAllocationEnabled", 0);
    private static final String PREFIX = "message.hive.";
    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
      this.key = PREFIX + key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public AbstractHiveServiceHandler(ServiceDataProvider sdp, Release lower,
      String serviceType, String serviceDescriptionResourceId) {
    super(sdp, lower, serviceType, serviceDescriptionResourceId);
  }

  /**
   * Credentials are needed when either the MapReduce/YARN dependency or the DFS dependency needs
   * them; the DFS check runs only if the first returns false.
   */
  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbService service) {
    return DependencyUtils.dependencyRequiresCredentials(service,  this,
        HiveParams.MAPREDUCE_YARN, cmfEM)
        || DependencyUtils.dependencyRequiresCredentials(service,  this,
        HiveParams.DFS_CONNECTOR, cmfEM);
  }

  /**
   * Returns a new list on each call; subclasses can append to it. Which validators are included
   * depends on getVersion at call time.
   */
  protected List<Validator> getCommonHiveAdditionalValidators() {
    List<Validator> validators = Lists.newArrayList();
    Release version = getVersion();
    ServiceDataProvider sdp = getServiceDataProvider();

    // The keystore path and then the keystore password become required only when HiveServer2 SSL
    // is enabled.
    validators.add(ConditionallyRequiredConfigsValidator.builder(getServiceDataProvider(),
        HiveParams.HS2_KEYSTORE_PATH, "keystore_file_required_for_ssl_validator",
        SSLParams.I18nKeys.KEYSTORE_FILE_REQUIRED.getKey())
        .ifOtherParamEquals(HiveParams.HS2_ENABLE_SSL, true)
        .build());

    validators.add(ConditionallyRequiredConfigsValidator.builder(getServiceDataProvider(),
        HiveParams.HS2_KEYSTORE_PASSWORD, "keystore_password_required_for_ssl_validator",
        SSLParams.I18nKeys.KEYSTORE_PASS_REQUIRED.getKey())
        .ifOtherParamEquals(HiveParams.HS2_ENABLE_SSL, true)
        .build());

    validators.add(new YarnDependencyValidator(
        HiveParams.MAPREDUCE_YARN,
        Humanize.humanizeServiceType(getServiceType()), "yarn_required_for_hive_validator"));
    validators.add(new HiveProxyGroupsValidator());

    // Ldap must not be enabled together with Kerberos
    if (Constants.SERVICE_VERSIONS_CDH5_0_0_TO_CDH5_7_0.contains(version)) {
      // Added only for versions in SERVICE_VERSIONS_CDH5_0_0_TO_CDH5_7_0; under the Kerberos
      // condition it fails when LDAP authentication is turned on.
      validators.add(
          ConditionallyRequiredConfigsValidator.builder(sdp,
          HiveParams.HS2_ENABLE_LDAP_AUTH, "hive_kerberos_no_ldap_validator",
          I18nKeys.HS2_LDAP_NO_KERB.getKey())
          .condition(ConditionalEvaluator.kerberos())
          .failIfTargetParamPositive()
          .build());
    }

    // Ldap requires Uri
    validators.add(
        ConditionallyRequiredConfigsValidator.builder(sdp,
        HiveParams.HS2_LDAP_URI, "hive_ldap_uri_required_for_ldap_validator",
        I18nKeys.HS2_LDAP_NO_URI.getKey())
        .ifOtherParamEquals(HiveParams.HS2_ENABLE_LDAP_AUTH, true)
        .build());

    // Ldap, Domain or BaseDN
    validators.add(
        ConditionallyRequiredConfigsValidator.builder(sdp,
            HiveParams.HS2_LDAP_BASEDN,
            "hive_ldap_domain_or_basedn_validator",
            I18nKeys.HS2_LDAP_DOMAIN_AND_BASEDN.getKey())
            .ifOtherStringParamNotEmpty(HiveParams.HS2_LDAP_DOMAIN)
            .failIfTargetParamPositive()
            .build());

    // Client SSL required for Ldap
    // Right now, this is just a warning.
    validators.add(
        ConditionallyRequiredConfigsValidator.builder(sdp,
        HiveParams.HS2_ENABLE_LDAP_AUTH, "hive_client_ssl_recommended_with_ldap_auth_validator",
        I18nKeys.HS2_LDAP_NO_CLIENT_SSL.getKey())
        .ifOtherParamEquals(HiveParams.HS2_ENABLE_SSL, false)
        .failIfTargetParamPositive()
        .warnOnly()
        .build());

    // Spark checks apply only to versions that support the SPARK_ON_YARN parameter. The
    // missing-dependency warning is added only where ENABLE_HIVE_ON_SPARK is not supported.
    if (HiveParams.SPARK_ON_YARN.supportsVersion(version)) {
      validators.add(makeSparkYarnValidator(sdp));
      validators.add(new ServiceSparkValidator(HiveParams.SPARK_ON_YARN,
          HiveServiceHandler.RoleNames.HIVESERVER2));
      if (! HiveParams.ENABLE_HIVE_ON_SPARK.supportsVersion(version)) {
        validators.add(makeSparkDependencyMissingValidator(sdp));
      }
    }

    if (ObjectStoreMetadata.OBJECT_STORE_SUPPORTED.contains(version)) {
      // Object-store support requires Sentry on versions below CdhReleases.CDH7_0_0 and Ranger
      // from that version on; both use the same error text built from the service type.
      if (getVersion().lessThan(CdhReleases.CDH7_0_0)) {
        validators.add(new SecurityServiceRequiredByObjectStoreValidator(
            HiveParams.SENTRY,
            I18n.t(
                "message.objectstore.validator.securityRequired.error",
                getServiceType()),
            "sentry_required_for_hive_on_s3_validator"));
      } else {
        validators.add(new SecurityServiceRequiredByObjectStoreValidator(
            HiveParams.RANGER,
            I18n.t(
                "message.objectstore.validator.securityRequired.error",
                getServiceType()),
            "ranger_required_for_hive_on_s3_validator"));
      }
    }

    // Validate the Sentry policy file settings.
    if (getVersion().atLeast(CdhReleases.CDH5_8_0) &&
        HiveParams.SENTRY_ENABLED.supportsVersion(getVersion())) {
      // Added only when the version is at least CDH5_8_0 and SENTRY_ENABLED supports that version.
      validators.add(SentryServiceHandler.makeSentryPolicyFilesValidator(
          getServiceDataProvider(), HiveParams.SENTRY_ENABLED));
    }
    return validators;
  }

  /**
   * True when no MapReduce/YARN dependency is set or the chosen service's type is not exactly
   * "YARN"; for example, a dependency on a MAPREDUCE service makes it true.
   */
  private static final ConfigEvaluationPredicate NOT_USING_YARN_CONDITION =
      (sdp, service, role, rh, configs) -> {
        DbService mrOrYarn = HiveParams.MAPREDUCE_YARN.extract(configs);
        return
            mrOrYarn == null || !"YARN".equals(mrOrYarn.getServiceType());
      };

  /**
   * Reports the SPARK_REQUIRES_YARN error when the Spark dependency is set while
   * NOT_USING_YARN_CONDITION holds.
   */
  @VisibleForTesting
  static ConditionallyRequiredConfigsValidator<DbService>
      makeSparkYarnValidator(ServiceDataProvider serviceProvider) {
    return ConditionallyRequiredConfigsValidator
        .builder(serviceProvider,
            HiveParams.SPARK_ON_YARN,
            "hive_on_spark_requires_yarn_validator",
            I18nKeys.SPARK_REQUIRES_YARN.getKey())
        .failIfTargetParamPositive()
        .condition(NOT_USING_YARN_CONDITION)
        .build();
  }

  /**
   * Equals only a list containing exactly one element, "none", in that order.
   */
  private static final ImmutableList<String> NONE_LIST  =
      ImmutableList.of("none");

  /**
   * Evaluated when the validator runs, using the current entity manager to list the candidate
   * values for SPARK_ON_YARN. Any result other than exactly ["none"] counts as Spark being
   * available, including an empty list.
   */
  private static final ConfigEvaluationPredicate SPARK_AVAIL_CONDITION =
      (sdp, service, role, rh, configs) -> {
        List<String> validValues =
            HiveParams.SPARK_ON_YARN.getValidValues(
                service, sdp.getServiceHandlerRegistry(),
                CmfEntityManager.currentCmfEntityManager());
        return ! NONE_LIST.equals(validValues);
      };

  /**
   * Only warns and never blocks, and it applies only while SPARK_AVAIL_CONDITION finds candidate
   * values for SPARK_ON_YARN.
   */
  @VisibleForTesting
  static ConditionallyRequiredConfigsValidator<DbService>
      makeSparkDependencyMissingValidator(
      ServiceDataProvider serviceDataProvider) {
    return ConditionallyRequiredConfigsValidator
        .builder(serviceDataProvider,
            HiveParams.SPARK_ON_YARN, "hive_on_spark_missing_dependency",
            I18nKeys.SPARK_DEPENDENCY_MISSING.getKey())
        .warnOnly()
        .condition(SPARK_AVAIL_CONDITION)
        .build();
  }

  /**
   * Each connector binds to the handler passed in, not to this instance, and the factory registers
   * under HS2Connector.TYPE.
   */
  protected AbstractServiceConnector.Factory<HS2Connector> makeHS2ConnectorFactory(
      AbstractHiveServiceHandler hiveServiceHandler) {
    return new AbstractServiceConnector.Factory<HS2Connector>(HS2Connector.TYPE) {
      @Override
      public HS2Connector create(DbService service) {
        return new HS2ConnectorImpl(service, hiveServiceHandler);
      }
    };
  }
}
