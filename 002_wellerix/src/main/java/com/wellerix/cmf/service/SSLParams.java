/*
 * Supplies unbuilt parameter builders for the shared TLS settings, which callers finish and build.
 * The path builders go through one private helper and the password builders through another. Each
 * helper sets the common i18n prefix plus a suffix, and passes the entity label as both the
 * display-name and the description argument. Each public method then adds the labels that classify
 * the parameter by format (JKS or PEM) and by kind. The version and cipher builders take no entity
 * label. The nested enum supplies the validator message keys under their own prefix.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.TLSCipherParamSpec;
import com.wellerix.cmf.service.config.TLSProtocolParamSpec;
import com.wellerix.enterprise.I18nKey;

/**
 * Builders of the TLS/SSL parameters that many roles share (TLS on or off, the JKS keystore and
 * truststore, the PEM certificate, key and CA files, the TLS versions and ciphers), and the
 * messages of the validators that require them. Each builder names the entity (a role or a
 * service, such as "HBase REST Server") in the parameter's display name and description; callers
 * override the template name and set the property names.
 */
public class SSLParams {

  /**
   * Prefix of the validator message keys, so KEYSTORE_FILE_REQUIRED resolves to
   * message.ssl.keystoreFileRequired.
   */
  private static final String MSG_PREFIX = "message.ssl.";
  /**
   * Each builder appends its own suffix to this prefix, so the enabled switch uses the key prefix
   * config.common.ssl.enabled.
   */
  private static final String I18N_PREFIX = "config.common.ssl.";
  /**
   * Every builder in this class puts its parameter in this one display group.
   */
  private static final String SECURITY_DISPLAY_GROUP = "config.common.security.display_group";

  /**
   * TLS is off by default. The same entity label fills the display name and the description, so
   * one message template serves every role or service.
   */
  public static BooleanParamSpec.Builder<?> sslEnabledBuilder(String entityLabel) {
    return BooleanParamSpec.builder()
        .templateName("ssl_enabled")
        .i18nKeyPrefix(I18N_PREFIX + "enabled")
        .displayNameArguments(entityLabel)
        .descriptionArguments(entityLabel)
        .displayGroupKey(SECURITY_DISPLAY_GROUP)
        .defaultValue(false)
        .label(ParamSpecLabel.TLS_ENABLED);
  }

  /**
   * The two labels mark this path as the JKS keystore. It is returned as a builder, so the caller
   * can still change any setting before build.
   */
  public static PathParamSpec.Builder<?> serverJksKeystorePathBuilder(String entityLabel) {
    return path("ssl_server_keystore_location", "server_keystore_location", entityLabel)
        .label(ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_KEYSTORE);
  }

  public static PasswordParamSpec.Builder<?> serverJksKeystorePasswordBuilder(String entityLabel) {
    return password("ssl_server_keystore_password", "server_keystore_password", entityLabel)
        .label(ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_KS_PASSWORD);
  }

  /**
   * The store password and the password of the key inside the store are separate parameters, told
   * apart by TLS_KS_PASSWORD and TLS_KS_KEYPASSWORD.
   */
  public static PasswordParamSpec.Builder<?> serverJksKeystoreKeyPasswordBuilder(
      String entityLabel) {
    return password("ssl_server_keystore_keypassword", "server_keystore_keypassword", entityLabel)
        .label(ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_KS_KEYPASSWORD);
  }

  public static PathParamSpec.Builder<?> serverPemCertificatePathBuilder(String entityLabel) {
    return path("ssl_server_certificate_location", "server_certificate_location", entityLabel)
        .label(ParamSpecLabel.TLS_PEM, ParamSpecLabel.TLS_CERT);
  }

  public static PathParamSpec.Builder<?> serverPemPrivateKeyPathBuilder(String entityLabel) {
    return path("ssl_server_privatekey_location", "server_privatekey_location", entityLabel)
        .label(ParamSpecLabel.TLS_PEM, ParamSpecLabel.TLS_PKEY);
  }

  public static PasswordParamSpec.Builder<?> serverPemPrivateKeyPasswordBuilder(
      String entityLabel) {
    return password("ssl_server_privatekey_password", "server_privatekey_password", entityLabel)
        .label(ParamSpecLabel.TLS_PEM, ParamSpecLabel.TLS_PKEY_PASSWORD);
  }

  /**
   * Carries the same TLS_PEM and TLS_CACERTS labels as the client PEM truststore path, but has its
   * own template name and i18n key.
   */
  public static PathParamSpec.Builder<?> serverPemCaCertificatePathBuilder(String entityLabel) {
    return path("ssl_server_ca_certificate_location", "server_ca_certificate_location",
        entityLabel)
        .label(ParamSpecLabel.TLS_PEM, ParamSpecLabel.TLS_CACERTS);
  }

  public static PathParamSpec.Builder<?> clientJksTruststorePathBuilder(String entityLabel) {
    return path("ssl_client_truststore_location", "client_truststore_location", entityLabel)
        .label(ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_TRUSTSTORE);
  }

  public static PasswordParamSpec.Builder<?> clientJksTruststorePasswordBuilder(
      String entityLabel) {
    return password("ssl_client_truststore_password", "client_truststore_password", entityLabel)
        .label(ParamSpecLabel.TLS_JKS, ParamSpecLabel.TLS_TS_PASSWORD);
  }

  /** A PEM truststore is a file of the trusted CA certificates. */
  public static PathParamSpec.Builder<?> clientPemTruststorePathBuilder(String entityLabel) {
    // Uses the same template name as the JKS truststore path builder, but a different i18n suffix
    // and the PEM labels instead of the JKS ones.
    return path("ssl_client_truststore_location", "client_pem_truststore_location", entityLabel)
        .label(ParamSpecLabel.TLS_PEM, ParamSpecLabel.TLS_CACERTS);
  }

  /**
   * Takes no entity label, so its display name and description have no arguments. It is marked
   * required, with TLSV1_2 as the default.
   */
  public static TLSProtocolParamSpec.Builder<?> tlsVersionBuilder() {
    return TLSProtocolParamSpec.builder()
        .templateName("supported_tls_versions")
        .i18nKeyPrefix(I18N_PREFIX + "supported_tls_versions")
        .displayGroupKey(SECURITY_DISPLAY_GROUP)
        .defaultValue(TLSProtocolParamSpec.TLSEnum.TLSV1_2)
        .required(true)
        .label(ParamSpecLabel.TLS_PROTOCOL);
  }

  /**
   * Like the version builder, this is required and label-free, defaulting to INTERMEDIATE2018.
   */
  public static TLSCipherParamSpec.Builder<?> tlsCipherBuilder() {
    return TLSCipherParamSpec.builder()
        .templateName("tls_ciphers")
        .i18nKeyPrefix(I18N_PREFIX + "tls_ciphers")
        .displayGroupKey(SECURITY_DISPLAY_GROUP)
        .defaultValue(TLSCipherParamSpec.TLSEnum.INTERMEDIATE2018)
        .required(true)
        .label(ParamSpecLabel.TLS_CIPHER_SUITE);
  }

  /**
   * Template name and i18n suffix are passed separately because they differ, for example
   * ssl_server_keystore_location pairs with server_keystore_location. Every path is a local data
   * file and not a monitored directory.
   */
  private static PathParamSpec.Builder<?> path(String templateName, String keySuffix,
      String entityLabel) {
    return PathParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix(I18N_PREFIX + keySuffix)
        .displayNameArguments(entityLabel)
        .descriptionArguments(entityLabel)
        .displayGroupKey(SECURITY_DISPLAY_GROUP)
        .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
        .isMonitoredDirectory(false);
  }

  /**
   * Sets the same common fields as path() but no path type. The labels are left to each caller.
   */
  private static PasswordParamSpec.Builder<?> password(String templateName, String keySuffix,
      String entityLabel) {
    return PasswordParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix(I18N_PREFIX + keySuffix)
        .displayNameArguments(entityLabel)
        .descriptionArguments(entityLabel)
        .displayGroupKey(SECURITY_DISPLAY_GROUP);
  }

  /** Messages of the validators that require keystore, truststore or PEM files once TLS is on. */
  public enum I18nKeys implements I18nKey {
    /**
     * Each of the six messages is declared with zero arguments, so getNumArgs returns 0 for all of
     * them.
     */
    KEYSTORE_FILE_REQUIRED("keystoreFileRequired", 0),
    KEYSTORE_PASS_REQUIRED("keystorePasswordRequired", 0),
    TRUSTSTORE_FILE_REQUIRED("truststoreFileRequired", 0),
    TRUSTSTORE_PASS_REQUIRED("truststorePasswordRequired", 0),
    PEM_CERTIFICATE_REQUIRED("pemCertificateRequired", 0),
    PEM_PRIVATE_KEY_REQUIRED("pemPrivateKeyRequired", 0);

    private final String suffix;
    private final int numArgs;

    private I18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      // Builds the full key on each call by prefixing the suffix given to the constructor.
      return MSG_PREFIX + suffix;
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }
}
