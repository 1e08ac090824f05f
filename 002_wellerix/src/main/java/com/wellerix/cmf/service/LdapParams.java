package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.google.common.collect.ImmutableSet;

/**
 * Configuration parameters needed to connect to an LDAP server.
 */
public class LdapParams {

  /**
   * Parameter that indicates whether LDAP authentication is enabled.
   */
  public static BooleanParamSpec.Builder<?> enabled() {
    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.ldap.enable_ldap_auth")
        .displayGroupKey("config.common.security.display_group")
        .defaultValue(false)
        .label(ParamSpecLabel.LDAP_ENABLED);
  }

  /**
   * Parameter specifying the URLs of the LDAP servers to connect to.
   */
  public static URIParamSpec.Builder<?> url() {
    return URIParamSpec.builder()
        .i18nKeyPrefix("config.common.ldap.url")
        .allowedSchemes(ImmutableSet.of("ldap", "ldaps"))
        .allowSpaceSeparated(true)
        .label(ParamSpecLabel.LDAP_URL);
  }

  /**
   * Parameter specifying whether TLS should be used on LDAP connections to the
   * server.
   *
   * <p>Using this with "ldap://" server URLs to perform an StartTLS handshake.
   * For "ldaps://" this setting is irrelevant.
   */
  public static BooleanParamSpec.Builder<?> startTls() {
    // No default value is set here, unlike enabled(), which defaults to false.
    return BooleanParamSpec.builder()
        .i18nKeyPrefix("config.common.ldap.starttls")
        .displayGroupKey("config.common.security.display_group")
        .label(ParamSpecLabel.LDAP_STARTTLS);
  }

  /**
   * Parameter specifying LDAP domain for bind.
   */
  public static StringParamSpec.Builder<?> adDomain() {
    return StringParamSpec.builder()
        .i18nKeyPrefix("config.common.ldap.ad_domain")
        .conformRegex("^(([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-\\_]*[A-Za-z0-9])\\.)*"
            + "([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-\\_]*[A-Za-z0-9])$")
        .label(ParamSpecLabel.LDAP_AD_DOMAIN);
  }

  /**
   * Parameter specifying LDAP "userDN" for bind.
   */
  public static StringParamSpec.Builder<?> bindDN() {
    return StringParamSpec.builder()
        .i18nKeyPrefix("config.common.ldap.bind_dn")
        .label(ParamSpecLabel.LDAP_BIND_DN);
  }

  /**
   * Parameter specifying LDAP password for bind.
   */
  public static PasswordParamSpec.Builder<?> bindPw() {
    return PasswordParamSpec.builder()
        .i18nKeyPrefix("config.common.ldap.bind_pw")
        .label(ParamSpecLabel.LDAP_BIND_PW);
  }

  /**
   * Parameter specifying the LDAP search base for the server.
   */
  public static StringParamSpec.Builder<?> baseDN() {
    return StringParamSpec.builder()
        .i18nKeyPrefix("config.common.ldap.base_dn")
        .displayGroupKey("config.common.security.display_group")
        .label(ParamSpecLabel.LDAP_BASE_DN);
  }

  /**
   * A parameter specifying the certificate for {@code PKIX} of {@code TLS}.
   */
  public static PathParamSpec.Builder<?> caCert() {
    return PathParamSpec.builder()
        .i18nKeyPrefix("config.common.ldap.ca_cert")
        .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
        .displayGroupKey("config.common.security.display_group")
        .isMonitoredDirectory(false)
        .label(ParamSpecLabel.LDAP_CACERT, ParamSpecLabel.TLS_PEM, ParamSpecLabel.TLS_CACERTS);
  }
}
