package com.wellerix.cmf.paywall;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a Utility class which handles requests regarding paywall access.
 *
 * This class handles all the logic around getting parcel repos
 * 1. If the URL already contains a username/password, then use that
 * 2. If the SCM Config REPO_ENABLE_AUTO_AUTH is true,
 *    then try to get credentials from overrides.
 *    If no credentials can be found from overrides,
 *    then construct credentials from the license id + sha hash.
 * 3. If the SCM Config REPO_ENABLE_AUTO_AUTH is false, then don't use credentials to access paywall
 * 4. When looking up user info for a URL, before applying credentials, will verify the following:
 *    1. Verify the repo we're trying to access matches the
 *       regex in the SCM Config
 *       CLOUDEREA_REPO_AUTH_LICENSE_REGEX
 *    2. Verify we have a license, so we can build the
 *       credentials from it.
 */
public class PaywallHelper {

  private static Logger LOG =
          LoggerFactory.getLogger(PaywallHelper.class);

  // This length is 48 bits, which allows for ~= 281 trillion combinations in base16.
  public static final int UUID_HEXSHA_LENGTH = 12;
  public static final Logger THROTTLED_LOG =
        new ThrottlingLogger(LOG, Duration.standardMinutes(30L));

  /**
   * Credentials embedded in the URL always win; overrides and then the license are consulted only
   * when automatic auth is enabled.
   */
  public String getUserInfo(String url, CmfEntityManager em)
          throws URISyntaxException {

    boolean doAutomaticAuth = getScmConfig(ScmParams.REPO_ENABLE_AUTO_AUTH, em);

    String userInfo = getUserInfoFromUrl(url);
    if (userInfo == null && doAutomaticAuth) {
      if ((userInfo = getUserInfoFromOverrides(url, em)) == null) {
        userInfo = getUserInfoFromLicense(url, em);
      }
    }
    return userInfo;
  }

  public String getCredentialsFromOverridesOrLicense(CmfEntityManager em) {
    boolean doAutomaticAuth = getScmConfig(ScmParams.REPO_ENABLE_AUTO_AUTH, em);
    String userCredentials = null;
    if (doAutomaticAuth) {
      // Unlike getUserInfo, this path does not check the URL regex, since no URL is involved.
      if ((userCredentials = getCredentialsFromOverrides(em)) == null) {
        userCredentials = getCredentialsFromLicense();
      }
    }

    return userCredentials;
  }

  public String getUserInfoFromUrl(String url) throws URISyntaxException {
    return new URI(url).getUserInfo();
  }

  public String getUserInfoFromOverrides(String url, CmfEntityManager em) {

    if (!checkMatchesUrlRegex(url, em)) {
      THROTTLED_LOG.debug("Unable to use global authentication since "
                      + "URL {} does not match parcel auth URL regex",
              url);
      return null;
    }
    return getCredentialsFromOverrides(em);
  }

  private String getCredentialsFromOverrides(CmfEntityManager em) {
    String globalUsername = getScmConfig(ScmParams.REPO_OVERRIDE_GLOBAL_USERNAME, em);
    String globalPassword = getScmConfig(ScmParams.REPO_OVERRIDE_GLOBAL_PASSWORD, em);
    // Both the username and password must be set; a partial override is ignored and the license is
    // used instead.
    if (globalUsername == null || globalPassword == null) {
      return null;
    }
    return String.format("%1$s:%2$s", globalUsername, globalPassword);
  }

  public boolean checkMatchesUrlRegex(String url, CmfEntityManager em) {
    // If it doesn't match, we can't use our license to authenticate
    String repoUrlRegex = getScmConfig(ScmParams.CLOUDEREA_REPO_AUTH_LICENSE_REGEX, em);
    // String.matches requires the whole URL to match the pattern, not just a substring.
    return url.matches(repoUrlRegex);
  }


  /**
   * Just because we have a license file doesn't mean we can generate a valid password;
   * the license may lack its UUID or name.
   * @param url - repo url to authenticate against
   * @param em - CMF Entity Manager
   * @return credentials built from the license, or null
   */
  public String getUserInfoFromLicense(String url, CmfEntityManager em) {
    if (!checkMatchesUrlRegex(url, em)) {
      THROTTLED_LOG.debug("Unable to use license authentication since "
              + "URL {} does not match parcel auth URL regex",
              url);
      return null;
    }

    // If we have a license, we can generate a valid password
    String ret = getCredentialsFromLicense();
    // Distinguishes an incomplete license, which is logged, from having no license at all, which
    // returns null silently.
    if (LicenseData.getLicense() != null && ret == null) {
      THROTTLED_LOG.info(
              "License incomplete; unable to use it for authentication UUID={}, name={}",
              LicenseData.getLicense().getUUID(), LicenseData.getLicense().getName());
      return null;
    }
    return ret;

  }

  private String getCredentialsFromLicense() {
    // An expired license still yields credentials; any other state yields none.
    if (LicenseData.getState() == LicenseData.State.LICENSED ||
            LicenseData.getState() == LicenseData.State.EXPIRED) {
      UUID licenseUUID = LicenseData.getLicense().getUUID();
      String name = LicenseData.getLicense().getName();
      if (name != null && licenseUUID != null) {
        String sha = generatePasswordHash(licenseUUID.toString(), name);
        return String.format("%1$s:%2$s", licenseUUID.toString(), sha);
      }
    }
    return null;
  }

  @VisibleForTesting
  public String generatePasswordHash(String uuid, String name) {
    Preconditions.checkNotNull(uuid, "uuid cannot be null");
    Preconditions.checkNotNull(name, "name cannot be null");
    return DigestUtils.sha256Hex(name.concat(uuid)).substring(0, UUID_HEXSHA_LENGTH);
  }

  /**
   * CDH and CM releases from 7.1.0 on are behind the paywall.
   * @param release CDH or CM release
   * @return boolean whether or not we need a paywall
   */
  private Boolean isPaidRelease(Release release) {
    if (release.getProduct().equals("CDH")) {
      return release.atLeast(CdhReleases.CDH7_1_0);
    } else if (release.getProduct().equals("CM")) {
      return release.atLeast(Release.of("CM", 7L, 1L, 0L));
    } else {
      throw new IllegalArgumentException(release.toString() +
              " is not supported by Paywall.");
    }
  }

  public String getBaseArchiveUrlWithCredentials(Release release, CmfEntityManager em) {
    return getBaseArchiveUrlWithCredentials(release,
            CDHResources.BASE_PAYWALL_ARCHIVE_URL_FORMAT_STR,
            CDHResources.BASE_ARCHIVE_URL, em);
  }

  public String getBaseArchiveUrlWithCredentials(Release release,
                                           String basePaywallUrlFormat,
                                           String baseArchiveUrl,
                                           CmfEntityManager em) {
    // A format with no placeholder is treated as a complete URL and returned unchanged.
    if (!basePaywallUrlFormat.contains("%s")) {
      return basePaywallUrlFormat;
    }
    boolean doAutomaticAuth = getScmConfig(ScmParams.REPO_ENABLE_AUTO_AUTH, em);
    String licenseCredentials = getCredentialsFromLicense();

    // Free releases, or paid ones without usable license credentials, fall back to the plain
    // archive URL even when overrides exist.
    if (isPaidRelease(release) && licenseCredentials != null) {
      // With automatic auth, override credentials take precedence over the license ones;
      // without it, the paywall url is built without credentials.
      if (doAutomaticAuth) {
        String credentials = getCredentialsFromOverrides(em);
        if (credentials == null) {
          credentials = licenseCredentials;
        }
        return String.format(basePaywallUrlFormat, credentials + "@");
      } else {
        THROTTLED_LOG.warn("Unable to generate credentials to authenticate to" +
                " paywall; will presume no authentication necessary");
        // Without automatic auth the placeholder is filled with an empty string, giving the
        // paywall URL without credentials.
        return String.format(basePaywallUrlFormat, "");
      }
    } else {
      return baseArchiveUrl;
    }
  }

  /**
   * The license credentials only decide which base is returned; they are never inserted into the
   * URL.
   */
  public String getBaseArchiveUrl(Release release) {
    if (isPaidRelease(release)) {
      String credentials = getCredentialsFromLicense();
      if (credentials != null) {
        // Both placeholders, if present, receive empty strings, giving the paywall URL without
        // credentials.
        return String.format(CDHResources.BASE_PAYWALL_ARCHIVE_URL_FORMAT_STR,
                "", "");
      }
    }
    return CDHResources.BASE_ARCHIVE_URL;
  }


  private <T> T getScmConfig(ParamSpec<T> ps, CmfEntityManager em) {
    return ScmHandler.getScmConfigValue(ps, em.getScmConfigProvider());
  }
}
