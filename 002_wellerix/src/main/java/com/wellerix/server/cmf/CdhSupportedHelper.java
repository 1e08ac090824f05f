package com.wellerix.server.cmf;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.base.Preconditions;

import org.python.google.common.collect.Range;

/**
 * This class keeps track of supported CDH versions based on
 * CM versions.
 *
 */
public class CdhSupportedHelper {
  /**
   * Used only to match the running CM's minor line in checkCM60xCdhIsSupported.
   */
  private static final Release CM_6_0_0 = Release.of("CM", 6L, 0L, 0L);
  // CDH releases that CM 6.0.x does not support.
  private static final Range<Release> CM_6_0_0_UNSUPPORTED_CDH =
      Range.closedOpen(CdhReleases.CDH5_15_0, CdhReleases.CDH6_0_0);
  private static final Release MINIMUM_CDH_RELEASE = CdhReleases.CDH5_7_0;

  /**
   * Performs the following checks:
   * - CDH version is supported for install or parcel add in the current version
   *   of CM.
   *
   * @param cdhRelease The CDH release that is about to be installed.
   *
   * @return true if the release can be installed, false otherwise.
   */
  public static boolean checkCdhInstallSupported(Release cdhRelease) {
    ServiceDataProvider sdp = AppContext.getBeanByClass(ServiceDataProvider.class);
    return checkCdhInstallSupported(cdhRelease, sdp.getFeatureManager());
  }

  public static boolean checkCdhInstallSupported(Release cdhRelease, FeatureManager fm) {
    boolean installsBlocked = false;

    // installsBlocked is always false here, so this method always returns true.
    if (installsBlocked && cdhRelease.lessThan(CdhReleases.CDH7_0_0)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Performs the following checks:
   * - CDH version is newer than {@link #MINIMUM_CDH_RELEASE}
   *
   * @param cdhRelease The CDH release that is about to be installed.
   *
   * @return true if the release is older than the minimum release supported, false otherwise
   */
  public static boolean checkBelowMinimumCdhSupported(Release cdhRelease) {
    return cdhRelease.lessThan(MINIMUM_CDH_RELEASE);
  }


  /**
   * Check if a CDH version provided is compatible with Cm 6.0.x
   * @param cdhRelease
   * @return true if supported, false otherwise
   */
  public static boolean checkCM60xCdhIsSupported(Release cdhRelease) {
    Release cmRelease = VersionData.getRelease();
    // Outside the 6.0 line every release passes; on it, releases from 5.15.0 up to but not
    // including 6.0.0 fail.
    return !cmRelease.sameMinor(CM_6_0_0) || !CM_6_0_0_UNSUPPORTED_CDH.contains(cdhRelease);
  }

  /**
   * Checks if the CDH release is supported by this CM version
   *
   * @param cdhRelease The CDH release to be checked
   *
   * @return a message with optional arguments describing if the
   * release is not supported and why, null otherwise.
   */
  public static MessageWithArgs checkIfSupported(Release cdhRelease) {
    // Only CDH releases are accepted; any other product throws.
    Preconditions.checkArgument("CDH".equals(cdhRelease.getProduct()));

    Release cmRelease = VersionData.getRelease();

    // Checks run oldest limit first, so a too-old release never reports as too new.
    if (checkBelowMinimumCdhSupported(cdhRelease)) {
      return MessageWithArgs.of("message.cdh_release.too.old", cdhRelease.toString());
    }

    if (!checkCM60xCdhIsSupported(cdhRelease)) {
      return MessageWithArgs.of("message.cdh_release.too.new", cdhRelease.toString());
    }

    // The newest CDH allowed shares CM's major and minor; for CM 6.1.2 that is CDH 6.1.0, so CDH
    // 6.1.x passes and CDH 6.2.0 is too new.
    Release cmMinorRelease = cmRelease.roundDownMinor();
    Release cdhMaxRelease =
      CdhReleases.of(cmMinorRelease.major(), cmMinorRelease.minor(), cmMinorRelease.patch());

    if (cdhMaxRelease.lessThan(cdhRelease.roundDownMinor())) {
      return MessageWithArgs.of("message.cdh_release.too.new", cdhRelease.toString());
    }

    return null;
  }

  public static Release getMinimumReleaseSupported() {
    return MINIMUM_CDH_RELEASE;
  }
}
