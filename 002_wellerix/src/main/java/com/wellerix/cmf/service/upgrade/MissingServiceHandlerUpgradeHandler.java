package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Upgrade handler for services that have no ServiceHandler for the release
 * being upgraded to. Such services are reported to the user before the upgrade.
 */
public class MissingServiceHandlerUpgradeHandler extends AbstractUpgradeHandler {
  private static final Logger LOG =
      LoggerFactory.getLogger(MissingServiceHandlerUpgradeHandler.class);

  // Some services need to have a non-generic error message - this map specifies
  // the service type, and the range of CDH versions outside of which the
  // custom error message is used.
  @VisibleForTesting
  static final Map<String, Range<Release>> CUSTOM_SERVICES_COMPAT_MAP =
      ImmutableMap.of("SPARK", Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0,
          "ACCUMULO16", Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0,
          "MAPREDUCE", Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0,
          "SQOOP", Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0);

  // Service types that skip this check, with the CDH release that has to lie
  // within the upgrade range for the service to be skipped.
  private static final Map<String, Release> WHITELIST = ImmutableMap.of(
      "SPARK2_ON_YARN", CdhReleases.CDH6_0_0,
      "SENTRY", CdhReleases.CDH7_0_0,
      "FLUME", CdhReleases.CDH7_0_0
  );

  @VisibleForTesting
  static final String MSGKEY_PREFIX = "message.command.cluster.upgrade.missingHandler.";

  public enum I18nKeys implements I18nKey {
    /**
     * The CSD message takes four args: display name, humanized type, and the lower and upper gap
     * releases.
     */
    CSD_SERVICE_ERROR(4);

    private final int argc;

    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return MSGKEY_PREFIX + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  // The release(long version) to which this upgrade is being performed
  private final Release newRelease;

  // The range of releases (inclusive) for which this service was upgradeable,
  // but did not have a ServiceHandler
  private final Range<Release> releaseCoverageGap;
  private final ServiceDataProvider sdp;

  /**
   * @param serviceType The service for which the ServiceHandler is missing
   * @param newRelease The release(long version) for which the upgrade is being
   *                   performed
   * @param releaseCoverageGap Indicates the range of Releases(long versions)
   *                           from which the handler was removed
   * @param sdp ServiceDataProvider
   */
  protected MissingServiceHandlerUpgradeHandler(String serviceType,
                                                Release newRelease,
                                                Range<Release> releaseCoverageGap,
                                                ServiceDataProvider sdp) {
    super(serviceType);
    this.newRelease = newRelease;
    this.releaseCoverageGap = releaseCoverageGap;
    this.sdp = sdp;
  }

  /** Determine if the missing handler error message will be custom or generic */
  private boolean hasCustomErrorMessage(String serviceType) {
    // A type absent from the map always gets the generic message; a type present gets the custom
    // one only when newRelease falls outside its range.
    Range<Release> range = CUSTOM_SERVICES_COMPAT_MAP.get(serviceType);

    if (range == null) {
      return false;
    }
    return !range.contains(newRelease);
  }

  /**
   * Whitelisted services skip the compatibility check when their whitelisted
   * release lies between the current service version and the new release.
   */
  private boolean isWhitelisted(DbService service) {
    Release allowed = WHITELIST.get(service.getServiceType());
    if (allowed == null) {
      return false;
    }

    // Range.closed requires the service version to be no later than newRelease, otherwise Guava
    // throws IllegalArgumentException. Both ends are inclusive, so an allowed release equal to
    // either end still counts.
    Range<Release> upgradeRange = Range.closed(service.getServiceVersion(), newRelease);
    return upgradeRange.contains(allowed);
  }

  @Override
  public Release getRegisteredVersion() {
    return newRelease;
  }

  /**
   * Checks for ServiceHandler existence, and returns validation errors if missing.
   * Some services have custom error messages, others have generic messages.
   */
  @Override
  public ValidationCollection getPreUpgradeValidations(DbService service,
                                                       CmfEntityManager em) {
    // This handler is built for one service type and must only be asked about services of that
    // same type.
    Preconditions.checkArgument(getServiceType().equals(service.getServiceType()));

    // Whitelisting is checked first, so a whitelisted service never gets the custom or CSD error.
    if (isWhitelisted(service)) {
      return new ValidationCollection();
    }
    if (hasCustomErrorMessage(getServiceType())) {
      // The custom message key is the prefix plus the raw service type, for example
      // "...missingHandler.SPARK". It takes two args: the display name and the new release.
      MessageWithArgs msg = MessageWithArgs.of(MSGKEY_PREFIX + service.getServiceType(),
          service.getDisplayName(), newRelease.toString());
      Validation error = Validation.error(ValidationContext.of(service), msg);
      return new ValidationCollection(ImmutableList.of(error));
    }
    // A handler registered as a DynamicServiceHandler comes from a CSD, so the user is told which
    // releases lack support instead of the check failing.
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);
    if (sh instanceof DynamicServiceHandler) {
      Validation error = Validation.error(ValidationContext.of(service),
          MessageWithArgs.of(I18nKeys.CSD_SERVICE_ERROR,
              service.getDisplayName(),
              Humanize.humanizeServiceType(getServiceType()),
              releaseCoverageGap.lowerEndpoint().roundOff().toString(),
              releaseCoverageGap.upperEndpoint().roundOff().toString()));
      return new ValidationCollection(ImmutableList.of(error));
    }

    // A service without a CSD-provided handler cannot be upgraded here.
    LOG.warn("Service '{}', type={} does not have a ServiceHandler for versions" +
        " {} through {}", service.getDisplayName(), service.getServiceType(),
        releaseCoverageGap.lowerEndpoint().toString(),
        releaseCoverageGap.upperEndpoint().toString());
    // Any other handler type is treated as an internal inconsistency, and the whole validation
    // fails rather than reporting a validation error.
    throw new IllegalStateException("Missing service handler");
  }
}
