/*
 * Builds the URL at which CM is reached and emits it as a config. getCmUrl uses a parseable
 * frontend URL when asked for one. Otherwise it assembles scheme, port and host from SCM settings,
 * falling back to the local canonical hostname resolved once at class load. getCmHostnameOverride
 * reads the same settings but returns only the host part of the override. evaluateConfig calls
 * getCmUrl without the frontend URL.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.RangeMap;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emit the URL pointing to CM
 */
public class CMURLEvaluator extends AbstractConfigEvaluator {
  private static Logger LOG = LoggerFactory.getLogger(CMURLEvaluator.class);
  /**
   * Rate-limits repeated malformed-frontend-URL errors over a 30-minute window.
   */
  private static ThrottlingLogger THROTTLED_LOG =
    new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  private static String LOCAL_HOSTNAME;
  static {
    try {
      // Resolved once; if the local host cannot be resolved the class fails to initialize, and
      // every later use of it throws NoClassDefFoundError.
      LOCAL_HOSTNAME = InetAddress.getLocalHost().getCanonicalHostName();
    } catch (UnknownHostException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public CMURLEvaluator(String propertyName) {
    this(null, ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE,
        propertyName));
  }

  /**
   * Constructor with control over the role types and property names.
   *
   * @param roleTypesToEmitFor is a set of role types which will apply this
   * evaluation.
   * @param versionToPropertyName is a mapping from version to property name.
   */
  public CMURLEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
                        RangeMap<Release, String> versionToPropertyName) {
    super(roleTypesToEmitFor, versionToPropertyName);
  }

  public static URL getCmUrl(CmfEntityManager cmfEntityManager)
      throws MalformedURLException {
    return getCmUrl(cmfEntityManager, false /* no frontendUrl */);
  }

  /**
   * Returns the URL of the Cloudera Manager to use.
   *
   * @param cmfEntityManager the entity manager used to read the CM settings
   * @param useFrontendUrl If true, prefer any frontend.url setting over the URL-like from the internal address settings.
   * @return the CM URL
   * @throws MalformedURLException if the URL cannot be built
   */
  public static URL getCmUrl(CmfEntityManager cmfEntityManager, boolean useFrontendUrl)
      throws MalformedURLException {
    DbConfigContainerConfigProvider provider = cmfEntityManager.getScmConfigProvider();
    if (useFrontendUrl) {
      String frontendUrl = ScmHandler.getScmConfigValue(ScmParams.FRONTEND_URL, provider);
      if (StringUtils.isNotBlank(frontendUrl)) {
        LOG.debug("Using frontend URL " + frontendUrl + " as CM's hostname");
        URL url = validateCMFrontendUrl(frontendUrl);
        // A malformed frontend URL yields null here, so the method falls back to the address
        // settings instead of failing.
        if (null != url) {
          return url;
        }
      }
    }
    // The TLS flag picks both the scheme and which port setting is read; for example, TLS on with
    // HTTPS port 7183 and no host override gives https on the local canonical hostname at port
    // 7183, with an empty path.
    boolean isWebTLS = ScmHandler.getScmConfigValue(ScmParams.WEB_TLS, provider);
    long port = isWebTLS ?
        ScmHandler.getScmConfigValue(ScmParams.HTTPS_PORT, provider) :
        ScmHandler.getScmConfigValue(ScmParams.HTTP_PORT, provider);

    String hostnameOverride =
        ScmHandler.getScmConfigValue(ScmParams.CM_HOST_NAME, provider);
    // Only a null or zero-length override falls back to the local hostname; any other string is
    // used as given.
    String hostname = StringUtils.isEmpty(hostnameOverride) ?
        LOCAL_HOSTNAME : hostnameOverride;
    LOG.debug("Using " + hostname + " as CM's hostname");
    return new URL((isWebTLS ? "https" : "http"), hostname, (int)port, "");
  }

  public static URL validateCMFrontendUrl(String frontendUrl) {
    try {
      return new URL(frontendUrl);
    } catch (MalformedURLException e) {
      THROTTLED_LOG.error(String.format("Malformed URL String: %s", frontendUrl), e);
      // Callers must handle null, which means the string did not parse.
      return null;
    }
  }

  public static String getCmHostnameOverride(CmfEntityManager cmfEntityManager) {
    DbConfigContainerConfigProvider provider = cmfEntityManager.getScmConfigProvider();

    String hostnameOverride =
        ScmHandler.getScmConfigValue(ScmParams.CM_HOST_NAME, provider);

    // Returns an empty string, not null, both when no override is set and when it cannot form a
    // URL.
    if (StringUtils.isEmpty(hostnameOverride)) {
      return "";
    }

    // Return only the hostname (instead of the whole URL)
    try {
      boolean isWebTLS = ScmHandler.getScmConfigValue(ScmParams.WEB_TLS, provider);
      long port = isWebTLS ?
          ScmHandler.getScmConfigValue(ScmParams.HTTPS_PORT, provider) :
          ScmHandler.getScmConfigValue(ScmParams.HTTP_PORT, provider);

      // The URL is built only to extract its host, so scheme and port do not change the result.
      return new URL(isWebTLS ? "https" : "http", hostnameOverride,
          (int)port, "").getHost();
    } catch (MalformedURLException e) {
      LOG.warn("Malformed URL {}", hostnameOverride);
      return "";
    }
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh,
      Map<String, Object> configs, String propertyName) throws ConfigGenException {
    try {
      // Uses the entity manager bound to the current context rather than the service, role or
      // configs passed in; any failure becomes ConfigGenException.
      URL url = getCmUrl(CmfEntityManager.currentCmfEntityManager());
      return ImmutableList.of(
          new EvaluatedConfig(propertyName, url.toString()));
    } catch (Exception e) {
      throw new ConfigGenException("Unable to generate CM URL", e);
    }
  }
}
