/*
 * Declares the configuration parameters of Hue's load balancer role as static specs, each built
 * once through its builder and emitted only for that role type. Every i18n key starts with a
 * shared prefix, and the TLS specs share one display group. The safety valve is built by a common
 * helper instead of a builder.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Parameters of the Apache httpd that serves as Hue's load balancer: its port, its TLS
 * certificate, key and settings, and its configuration safety valve. The TLS defaults follow the
 * Mozilla intermediate server configuration.
 */
public final class HttpdParams {

  /**
   * Shared by every spec in this class, so changing it changes which role types receive all of
   * these parameters.
   */
  private static final Set<HueServiceHandler.RoleNames> ROLES =
      ImmutableSet.of(HueServiceHandler.RoleNames.HUE_LOAD_BALANCER);
  /**
   * Keys are built by concatenation, so the trailing dot matters: PREFIX + "listen" gives
   * "config.hue.hue_load_balancer.listen". The cookie spec's key suffix, "cookie_refresh", differs
   * from its template name.
   */
  private static final String PREFIX = "config.hue.hue_load_balancer.";
  /**
   * Used only by the cookie refresh spec; the listen port sets no display group.
   */
  private static final String MAIN_GROUP = "config.common.main.display_group";
  /**
   * Used by the five TLS specs: certificate, key, pass phrase file, protocol and cipher suite.
   */
  private static final String SECURITY_GROUP = "config.common.security.display_group";

  /**
   * Holds only constants and is never instantiated.
   */
  private HttpdParams() {
  }

  /**
   * Built as an inbound port spec; it is required and defaults to 8889.
   */
  public static final PortNumberParamSpec LISTEN_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("listen")
          .i18nKeyPrefix(PREFIX + "listen")
          .supportedVersions("Listen")
          .defaultValue(8889L)
          .roleTypesToEmitFor(ROLES)
          .required(true)
          .build();

  /**
   * Stored as a local data file path and labelled as the TLS certificate so it can be paired with
   * the private key below.
   */
  public static final PathParamSpec SSL_CERT =
      PathParamSpec.builder()
          .templateName("ssl_certificate")
          .i18nKeyPrefix(PREFIX + "ssl_certificate")
          .supportedVersions("SSLCertificateFile")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
          .displayGroupKey(SECURITY_GROUP)
          .roleTypesToEmitFor(ROLES)
          .label(ParamSpecLabel.TLS_CERT)
          .build();

  /**
   * Labelled as the TLS private key; it goes together with the certificate above.
   */
  public static final PathParamSpec SSL_PRIVATE_KEY =
      PathParamSpec.builder()
          .templateName("ssl_certificate_key")
          .i18nKeyPrefix(PREFIX + "ssl_certificate_key")
          .supportedVersions("SSLCertificateKeyFile")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
          .displayGroupKey(SECURITY_GROUP)
          .roleTypesToEmitFor(ROLES)
          .label(ParamSpecLabel.TLS_PKEY)
          .build();

  /** A file holding the pass phrase of the private key, if it has one. */
  public static final PathParamSpec SSL_PASSPHRASE_DIALOG =
      PathParamSpec.builder()
          .templateName("ssl_passphrase_file")
          .i18nKeyPrefix(PREFIX + "ssl_passphrase_file")
          .supportedVersions("SSLPassPhraseDialog")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
          .displayGroupKey(SECURITY_GROUP)
          .roleTypesToEmitFor(ROLES)
          .label(ParamSpecLabel.TLS_PASSPHRASE)
          .build();

  /**
   * In httpd's SSLProtocol syntax, "all" minus SSLv2, SSLv3, TLSv1 and TLSv1.1 leaves TLSv1.2 and
   * later enabled.
   */
  public static final StringParamSpec SSL_PROTOCOL =
      StringParamSpec.builder()
          .templateName("ssl_protocol")
          .i18nKeyPrefix(PREFIX + "ssl_protocol")
          .supportedVersions("")
          .defaultValue("all -SSLv2 -SSLv3 -TLSv1 -TLSv1.1")
          .displayGroupKey(SECURITY_GROUP)
          .roleTypesToEmitFor(ROLES)
          .label(ParamSpecLabel.TLS_PROTOCOL)
          .required(true)
          .build();

  /**
   * A colon-separated OpenSSL list of eight suites, all with ECDHE or DHE key exchange and
   * ChaCha20-Poly1305 or AES-GCM encryption.
   */
  public static final StringParamSpec SSL_CIPHERSUITE =
      StringParamSpec.builder()
          .templateName("ssl_cipher_suite")
          .i18nKeyPrefix(PREFIX + "ssl_cipher_suite")
          .supportedVersions("")
          .defaultValue("ECDHE-ECDSA-CHACHA20-POLY1305:ECDHE-RSA-CHACHA20-POLY1305:"
              + "ECDHE-ECDSA-AES128-GCM-SHA256:ECDHE-RSA-AES128-GCM-SHA256:"
              + "ECDHE-ECDSA-AES256-GCM-SHA384:ECDHE-RSA-AES256-GCM-SHA384:"
              + "DHE-RSA-AES128-GCM-SHA256:DHE-RSA-AES256-GCM-SHA384")
          .displayGroupKey(SECURITY_GROUP)
          .roleTypesToEmitFor(ROLES)
          .label(ParamSpecLabel.TLS_CIPHER_SUITE)
          .required(true)
          .build();

  /** Whether the balancer refreshes the route cookie, so that a client stays on its Hue server. */
  public static final BooleanParamSpec HUELB_COOKIE_REFRESH =
      BooleanParamSpec.builder()
          .templateName("huelb_cookie_refresh")
          .i18nKeyPrefix(PREFIX + "cookie_refresh")
          .supportedVersions("")
          .defaultValue(true)
          .displayGroupKey(MAIN_GROUP)
          .roleTypesToEmitFor(ROLES)
          .build();

  /** Lines added at the end of the load balancer's httpd configuration. */
  public static final ParamSpec<String> CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(HueServiceHandler.RoleNames.HUE_LOAD_BALANCER,
          "hue_load_balancer_safety_valve", "httpd.conf");
}
