/*
 * Pre-upgrade validation that returns an error for each activated SPARK2 parcel whose version is
 * above the highest Spark2 version allowed for the CDH release this handler is registered for. It
 * reads the cluster's parcel inventory and picks the maximum allowed version from the first CDH
 * range that contains the registered release. It then compares each SPARK2 parcel's parsed version
 * against that maximum. If no range matches, the check is skipped with a warning.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelStage;
import com.wellerix.server.web.cmf.parcel.ClusterProductVersionAndState;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CDH6: the upgrade is disallowed while an activated Spark2 parcel is newer than the
 * maximum Spark2 version supported by the target CDH release.
 */
public class DisallowedSpark2Downgrade60 extends AbstractUpgradeHandler {
  /**
   * The registered release; it alone chooses which CDH range, and so which Spark2 maximum,
   * applies.
   */
  private final Release release;
  private ServiceDataProvider sdp;
  /**
   * Used both to pick SPARK2 entries from the inventory and as the product name of every Release
   * built here.
   */
  private static String SPARK2_PRODUCT_NAME = "SPARK2";

  private static final Logger LOG =
    LoggerFactory.getLogger(DisallowedSpark2Downgrade60.class);

  /**
   * Message key for spark2 backrev error message.
   */
  @VisibleForTesting protected static final String SPARK2_DOWNGRADE_ERROR_KEY =
    "message.upgrade.disallowedC6Spark2Downgrade.error";

  /**
   * All CDH6 releases.
   */
  public static final Range<Release> ALL_CDH6_RELEASES = Constants.SERVICE_VERSIONS_SINCE_CDH6;

  /**
   * CDH version range to max-supported Spark2 version.
   */
  public static final ImmutableMap<Range<Release>, Release> cdhRangeToMaxSupportedSpark =
    ImmutableMap.of(
      Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_1_0, Release.of(SPARK2_PRODUCT_NAME, 2, 2, 0),
      Constants.SERVICE_VERSIONS_SINCE_CDH6_1_0, Release.of(SPARK2_PRODUCT_NAME, 2, 4, 0));

  /**
   * serviceType goes to the base handler; release and sdp are only used by the validation below.
   */
  public DisallowedSpark2Downgrade60(Release release, String serviceType, ServiceDataProvider sdp) {
    super(serviceType);
    this.release = release;
    this.sdp = sdp;
  }

  @Override
  public ValidationCollection getPreUpgradeValidations(DbService spark2,
                                                       CmfEntityManager em) {
    ValidationCollection validations = new ValidationCollection();
    List<ClusterProductVersionAndState.ProductVersionAndState> productVersionStates = null;
    try {
      // A ParcelException is rethrown unchecked, so an unreadable inventory stops the validation
      // instead of letting it pass.
      productVersionStates =
        sdp.getParcelManager().getParcelInventory(em).getProductVersionAndStates(spark2.getCluster());
    } catch (ParcelException e) {
      throw new RuntimeException(e);
    }

    Release maxSupportedSpark2Release = null;
    // ImmutableMap keeps insertion order, so the range before CDH 6.1.0 is tested first; a release
    // in the range since 6.1.0 gets a maximum of 2.4.0.
    for (Range<Release> cdhRange : cdhRangeToMaxSupportedSpark.keySet()) {
      if (cdhRange.contains(getRegisteredVersion())) {
        maxSupportedSpark2Release = cdhRangeToMaxSupportedSpark.get(cdhRange);
        break;
      }
    }

    // With no matching range, the validation collection comes back empty and nothing blocks the
    // upgrade.
    if (maxSupportedSpark2Release == null) {
      LOG.warn(String.format("Cannot detect max supported Spark2 version in %s. Skipping DisallowedSpark2Downgrade60" +
          " validation.", getRegisteredVersion().toString()));
      return validations;
    }

    for (ClusterProductVersionAndState.ProductVersionAndState pvState : productVersionStates) {
      if (SPARK2_PRODUCT_NAME.equals(pvState.getProduct())) {
        // Only the first three dot-separated parts are parsed, for any SPARK2 entry whatever its
        // stage: "2.4.0.p1" gives 2, 4, 0. A version with fewer than three parts, or a non-numeric
        // part among the first three, throws.
        Release Spark2Release = Release.of(SPARK2_PRODUCT_NAME,
            Long.parseLong(pvState.getVersion().split("\\.")[0]),
            Long.parseLong(pvState.getVersion().split("\\.")[1]),
            Long.parseLong(pvState.getVersion().split("\\.")[2])
            );
        // Example: an activated 2.4.0 parcel against a 2.2.0 maximum fails atMost and yields an
        // error; a parcel at 2.4.0 that is only distributed does not. Each offending parcel adds
        // its own error.
        if ((pvState.getState().getStage() == ParcelStage.ACTIVATED) &&
                !Spark2Release.atMost(maxSupportedSpark2Release)) {
          MessageWithArgs msg = MessageWithArgs.of(SPARK2_DOWNGRADE_ERROR_KEY,
              Spark2Release.toString(),
              getRegisteredVersion().toString(),
              maxSupportedSpark2Release.toString());
          Validation error = Validation.error(ValidationContext.of(spark2), msg);
          validations.add(ImmutableList.of(error));
        }
      }
    }

    return validations;

  }

  @Override
  public Release getRegisteredVersion() {
    return release;
  }
}
