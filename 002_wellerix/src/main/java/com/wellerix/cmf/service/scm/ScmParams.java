/*
 * Declares each configuration parameter of the server's own SCM config container as a static spec,
 * built once at class initialization and shared by all readers, along with the enums and string
 * constants those specs take their values from. Each spec sets a template name, an i18n key
 * prefix, a display group, an authority string and often a default, bounds and a required flag.
 * Static fields initialize in textual order, so values that are not compile-time constants, such
 * as PARCEL_DEFAULT_REPOS and FEATURE_FLAGS, are declared above the specs and the set that read
 * them. SCM_PARAMS then gathers the feature flags and the named specs into one immutable set.
 */
package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.CommandSchedule;
import com.wellerix.cmf.service.LdapParams;
import com.wellerix.cmf.service.config.ADAccountPropertiesParamSpec;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.CrossEntityAggregatesFiltersParamSpec;
import com.wellerix.cmf.service.config.DateTimeParamSpec;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.ExternalAccountParamSpec;
import com.wellerix.cmf.service.config.KerberosEncTypesParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParagraphParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PasswordPropertiesParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.TLSProtocolParamSpec;
import com.wellerix.cmf.service.config.URIListParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.config.UtilizationReportConfigParamSpec;
import com.wellerix.cmf.service.config.scm.ScmParamConstants;
import com.wellerix.enterprise.SupportedLocale;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The parameters of the server itself, stored in the SCM config container. Every parameter is
 * listed in {@link #SCM_PARAMS}, which {@link ScmHandler} serves.
 */
public class ScmParams {

  /**
   * Authority string given to each spec built here outside the authentication block and the two
   * specs with literal authorities (AUTH_PARCEL_OPERATOR and AUTH_REDACTION). As a compile-time
   * constant it is inlined, so its position among the fields has no effect on initialization
   * order.
   */
  private static final String DEFAULT_AUTHORITY = "ROLE_ADMIN";
  /**
   * Authority shared by each spec in CommonParamSpecs.AUTH_DISPLAY_GROUP, from KRB_AUTH_ENABLE
   * through KEYCLOAK_ADAPTER_CONFIG. This keeps those specs under a different authority from the
   * general settings that use DEFAULT_AUTHORITY.
   */
  private static final String AUTH_USERS_CONFIG = "AUTH_USERS_CONFIG";

  /**
   * Display group keys are message keys passed to displayGroupKey. Specs that pass the same key
   * are placed in the same group, so the key text is what binds them together, and a typo would
   * split off a group of its own.
   */
  private static final String PORTS_DISPLAY_GROUP = "config.scm.ports.display_group";
  private static final String SECURITY_DISPLAY_GROUP = "config.scm.security.display_group";
  /**
   * The Kerberos group key uses the config.common prefix, unlike the config.scm prefix of the
   * other group keys declared here.
   */
  private static final String KERBEROS_DISPLAY_GROUP = "config.common.kerberos.display_group";
  private static final String PARCEL_DISPLAY_GROUP = "config.scm.parcel.display_group";
  private static final String PROXY_DISPLAY_GROUP = "config.scm.proxy.display_group";
  private static final String SUPPORT_DISPLAY_GROUP = "config.scm.support.display_group";
  private static final String TELEMETRY_DISPLAY_GROUP = "config.scm.telemetry.display_group";
  private static final String PERFORMANCE_DISPLAY_GROUP = "config.scm.performance.display_group";
  private static final String ADVANCED_DISPLAY_GROUP = "config.scm.advanced.display_group";
  /**
   * Catch-all group for locale, banner, header color, tag limit, license and environment specs.
   * Four of these (LICENSE_KEY, LICENSE_FIRST_APPLIED, PUBLIC_CLOUD_STATUS, CDP_ENV) are hidden.
   */
  private static final String OTHER_DISPLAY_GROUP = "config.scm.other.display_group";

  /** The environment the server manages clusters in. */
  public enum CdpEnv {
    PUBLIC_CLOUD,
    PRIVATE_CLOUD,
    /**
     * DATA_CENTER is the defaultValue of the hidden CDP_ENV spec.
     */
    DATA_CENTER
  }

  /** Which services get TLS configured automatically. */
  public enum AutoTLSServicesType {
    /**
     * NONE is the defaultValue of AUTO_TLS_SERVICES. With only two constants, the parameter
     * selects either no services or all of them, with nothing in between.
     */
    NONE,
    ALL
  }

  /** Where users that are not in the server's database are authenticated. */
  public enum ExternalAuthType {
    /**
     * LDAP is the defaultValue of EXTERNAL_AUTH_TYPE. Several constants have matching blocks of
     * specs below, such as the LDAP_* specs, AUTH_SCRIPT, PAM_SERVICE_NAME and the SAML_* specs.
     */
    LDAP,
    ACTIVE_DIRECTORY,
    SCRIPT,
    PAM,
    SAML,
    AUTHSERVICE
  }

  /** Which authentication backends are asked, in which order. */
  public enum AuthBackendOrder {
    /**
     * DB_ONLY is the defaultValue of AUTH_BACKEND_ORDER. In the two-backend constants, the backend
     * named first is the one listed first in the order.
     */
    DB_ONLY,
    DB_THEN_LDAP,
    LDAP_THEN_DB,
    LDAP_ONLY,
    EXTERNAL_ONLY_WITHOUT_DB_ADMINS
  }

  /** Where the roles of externally authenticated users come from. */
  public enum AuthorizationBackendOrder {
    DB_ONLY,
    EXTERNAL_ONLY,
    /**
     * EXTERNAL_AND_DB is the defaultValue of AUTHOR_BACKEND, the authorization counterpart of
     * AUTH_BACKEND_ORDER.
     */
    EXTERNAL_AND_DB
  }

  /** Whether the server runs on a public cloud; UNKNOWN until determined. */
  public enum PublicCloudStatus {
    /**
     * UNKNOWN is the defaultValue of the hidden PUBLIC_CLOUD_STATUS, so readers must handle it as
     * a third state distinct from both answers.
     */
    UNKNOWN,
    ON_PUBLIC_CLOUD,
    NOT_ON_PUBLIC_CLOUD
  }

  /** How the roles of a SAML user are found. */
  public enum SAMLRoleMapper {
    /**
     * ATTRIBUTE is the defaultValue of SAML_ROLE_MAPPER.
     */
    ATTRIBUTE,
    SCRIPT
  }

  /** Where the name of a SAML user is taken from. */
  public enum SAMLUserSource {
    /**
     * ATTRIBUTE is also the defaultValue of SAML_USER_SOURCE. This is a separate enum type, so the
     * two ATTRIBUTE constants cannot be used in place of each other.
     */
    ATTRIBUTE,
    NAMEID
  }

  /** The protocol of the proxy used to reach parcel repositories. */
  public enum ParcelProxyProtocol {
    /**
     * HTTP is the defaultValue of PROXY_PROTOCOL.
     */
    HTTP,
    HTTPS
  }

  /** The binding of SAML responses. */
  public enum SAMLBinding {
    ARTIFACT,
    /**
     * POST is the defaultValue of SAML_RESPONSE_BINDING.
     */
    POST
  }

  /** The algorithm of SAML signatures. */
  public enum SAMLSignAlgo {
    RSA_SHA1,
    /**
     * RSA_SHA256 is the defaultValue of SAML_SIGNATURE_ALGO.
     */
    RSA_SHA256,
    RSA_SHA384,
    RSA_SHA512
  }

  /** The type of the server's keystores, named as the JDK names them. */
  public enum KeyStoreType {
    /**
     * The constants are in lower case, so name() already yields the strings that getString
     * returns. jks is the defaultValue of KEYSTORE_TYPE.
     */
    jks,
    pkcs12,
    bcfks;

    /** @return the keystore type as {@link java.security.KeyStore#getInstance} takes it. */
    public String getString() {
      // Returns name() unchanged, with no separate mapping table, so renaming a constant also
      // changes the keystore type string that callers receive.
      return name();
    }
  }

  /** The color of the header of the pages (and of the favicon). */
  public enum HeaderColor {
    /**
     * BLACK is the defaultValue of CUSTOM_HEADER_COLOR.
     */
    BLACK,
    BLUE,
    GREEN,
    ORANGE,
    PURPLE,
    RED
  }

  /**
   * These three strings make up the whole validValues set of KDC_TYPE, and KDC_TYPE_MIT is its
   * default. The stored value is one of these exact strings, so changing the text of a constant
   * changes which stored values are accepted.
   */
  public static final String KDC_TYPE_MIT = "MIT KDC";
  public static final String KDC_TYPE_AD = "Active Directory";
  public static final String KDC_TYPE_IPA = "Red Hat IPA";

  /**
   * The parcel repositories used when none are configured: the latest supported release of the
   * current major version in the paid archive.
   */
  public static final List<String> PARCEL_DEFAULT_REPOS = ImmutableList.of(
      CDHResources.BASE_ARCHIVE_URL + "/p/cdh" + VersionData.getRelease().major()
          + "/{latest_supported}/parcels/");

  /**
   * Redacts passwords, secrets, keys, tokens and credentials from diagnostic bundles.
   */
  private static final String DIAG_BUNDLE_REDACTION_POLICY_DEFAULT =
      "{\n  \"version\": 1,\n  \"rules\": [\n    {\n      \"description\": \"Redact passwords from json files\",\n      \"caseSensitive\": false,\n      \"trigger\": \"password\",\n      \"search\": \"\\\"password\\\"[ ]*:[ ]*\\\"[^\\\"]+\\\"\",\n      \"replace\": \"\\\"password\\\": \\\"BUNDLE-REDACTED\\\"\"\n    },\n    {\n      \"description\": \"Redact password= and password:\",\n      \"caseSensitive\": false,\n      \"trigger\": \"password\",\n      \"search\": \"password[:=][^ \\\"\\\\\\\\]+\",\n      \"replace\": \"password=BUNDLE-REDACTED\"\n    },\n    {\n      \"description\": \"Redact passwd= and passwd:\",\n      \"caseSensitive\": false,\n      \"trigger\": \"passwd\",\n      \"search\": \"passwd[:=][^ \\\"\\\\\\\\]+\",\n      \"replace\": \"passwd=BUNDLE-REDACTED\"\n    },\n    {\n      \"description\": \"Redact pass= and pass:\",\n      \"caseSensitive\": false,\n      \"trigger\": \"pass\",\n      \"search\": \"pass[:=][^ \\\"\\\\\\\\]+\",\n      \"replace\": \"pass=BUNDLE-REDACTED\"\n    },\n    {\n      \"description\": \"Redact PASSWORD,\",\n      \"caseSensitive\": false,\n      \"trigger\": \"PASSWORD,\",\n      \"search\": \"PASSWORD,[^\\\"\\\\\\\\]+\",\n      \"replace\": \"PASSWORD, BUNDLE-REDACTED\"\n    },\n    {\n      \"description\": \"Redact key= and key:\",\n      \"caseSensitive\": false,\n      \"trigger\": \"key\",\n      \"search\": \"key[:=][^ \\\"\\\\\\\\]+\",\n      \"replace\": \"key=BUNDLE-REDACTED\"\n    },\n    {\n      \"description\": \"Redact secret= and secret:\",\n      \"caseSensitive\": false,\n      \"trigger\": \"secret\",\n      \"search\": \"secret[:=][^ \\\"\\\\\\\\]+\",\n      \"replace\": \"secret=BUNDLE-REDACTED\"\n    },\n    {\n      \"description\": \"Redact credential= and credential:\",\n      \"caseSensitive\": false,\n      \"trigger\": \"credential\",\n      \"search\": \"credential[:=][^ \\\"\\\\\\\\]+\",\n      \"replace\": \"credential=BUNDLE-REDACTED\"\n    },\n    {\n      \"description\": \"Redact token= and token:\",\n      \"caseSensitive\": false,\n      \"trigger\": \"token\",\n      \"search\": \"token[:=][^ \\\"\\\\\\\\]+\",\n      \"replace\": \"token=BUNDLE-REDACTED\"\n    },\n    {\n      \"description\": \"Redact keyid= and keyid:\",\n      \"caseSensitive\": false,\n      \"trigger\": \"keyid\",\n      \"search\": \"keyid[:=][^ \\\"\\\\\\\\]+\",\n      \"replace\": \"keyid=BUNDLE-REDACTED\"\n    }\n  ]\n}\n";

  /**
   * No statistical aggregates of Kudu replicas per tablet.
   */
  private static final String CROSS_ENTITY_AGGREGATE_FILTERS_DEFAULT =
      "{\"blacklist\": {\"types\": [\"KUDU_REPLICA::KUDU_TABLET::STATISTICAL\"], \"streams\": []},"
      + " \"whitelist\": {\"types\": [], \"streams\": []}}";

  /**
   * Built with PortNumberParamSpec.builderForInboundPort, as are HTTPS_PORT and AGENT_PORT.
   * Outbound ports such as AD_LDAP_PORT and PROXY_PORT use builderForOutboundPort. The three
   * inbound defaults, 7180, 7183 and 7182, are all different, so the defaults do not collide.
   */
  public static final NumericParamSpec HTTP_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("http_port")
      .i18nKeyPrefix("config.scm.httpPort")
      .displayGroupKey(PORTS_DISPLAY_GROUP)
      .defaultValue(7180L)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Required and given a default like HTTP_PORT, so it holds a value whether or not WEB_TLS is on.
   */
  public static final NumericParamSpec HTTPS_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("https_port")
      .i18nKeyPrefix("config.scm.httpsPort")
      .displayGroupKey(PORTS_DISPLAY_GROUP)
      .defaultValue(7183L)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Like the other two inbound ports, it is required, has a default and sets
   * changesIncreaseConfigGeneration.
   */
  public static final NumericParamSpec AGENT_PORT = PortNumberParamSpec.builderForInboundPort()
      .templateName("agent_port")
      .i18nKeyPrefix("config.scm.agentPort")
      .displayGroupKey(PORTS_DISPLAY_GROUP)
      .defaultValue(7182L)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Has no defaultValue and is not required, so it can be unset. It still sets
   * changesIncreaseConfigGeneration, so changing it counts like changing a port.
   */
  public static final StringParamSpec CM_HOST_NAME = StringParamSpec.builder()
      .templateName("cm_host_name")
      .i18nKeyPrefix("config.scm.cmHostName")
      .displayGroupKey(PORTS_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Declared as a StringParamSpec, not a URIParamSpec like LDAP_URL. Unlike CM_HOST_NAME in the
   * same group, it does not set changesIncreaseConfigGeneration.
   */
  public static final StringParamSpec FRONTEND_URL = StringParamSpec.builder()
      .templateName("frontend_url")
      .i18nKeyPrefix("config.scm.frontendUrl")
      .displayGroupKey(PORTS_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Measured in seconds. The default of 1800 is 30 minutes, and min 60 keeps the timeout at one
   * minute or more.
   */
  public static final NumericParamSpec SESSION_TIMEOUT = NumericParamSpec.builder()
      .templateName("session_timeout")
      .i18nKeyPrefix("config.scm.sessionTimeout")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(1800L)
      .min(60L)
      .units(ParamUnits.SECONDS)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Both the default and the min are 0, so zero is a valid value and is the value a server starts
   * with. Code that reads this spec must give 0 a meaning of its own.
   */
  public static final NumericParamSpec SESSION_LIMIT_CONCURRENCY = NumericParamSpec.builder()
      .templateName("session_limit_concurrency")
      .i18nKeyPrefix("config.scm.sessionLimitConcurrency")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(0L)
      .min(0L)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * On by default. Of the session settings, this one and SESSION_LIMIT_CONCURRENCY set
   * changesIncreaseConfigGeneration, while SESSION_TIMEOUT does not.
   */
  public static final BooleanParamSpec SESSION_REMEMBER_ME = BooleanParamSpec.builder()
      .templateName("session_remember_me")
      .i18nKeyPrefix("config.scm.sessionRememberMe")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Off by default. It sets changesIncreaseConfigGeneration and is placed in the advanced group,
   * not the security group, even though it is declared among the security specs.
   */
  public static final BooleanParamSpec SHOW_STACKTRACES = BooleanParamSpec.builder()
      .templateName("show_stacktraces")
      .i18nKeyPrefix("config.scm.showStacktraces")
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * On by default and required. Unlike the session and TLS flags, it does not set
   * changesIncreaseConfigGeneration.
   */
  public static final BooleanParamSpec REFERER_CHECK = BooleanParamSpec.builder()
      .templateName("referer_check")
      .i18nKeyPrefix("config.scm.refererCheck")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Off by default and required, and like REFERER_CHECK it does not set
   * changesIncreaseConfigGeneration.
   */
  public static final BooleanParamSpec ENABLED_LAST_LOGIN = BooleanParamSpec.builder()
      .templateName("enabled_last_login")
      .i18nKeyPrefix("config.scm.enabledLastLogin")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Off by default, as is AGENT_TLS. Both are required booleans that set
   * changesIncreaseConfigGeneration, as do KEYSTORE_PATH, KEYSTORE_PASSWORD and KEYSTORE_TYPE.
   */
  public static final BooleanParamSpec WEB_TLS = BooleanParamSpec.builder()
      .templateName("web_tls")
      .i18nKeyPrefix("config.scm.webTls")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec AGENT_TLS = BooleanParamSpec.builder()
      .templateName("agent_tls")
      .i18nKeyPrefix("config.scm.agentTls")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Off by default, as is NEED_AGENT_HOSTNAME_VALIDATION. The two are independent booleans, so
   * these specs do not prevent hostname validation from being on while this flag is off.
   */
  public static final BooleanParamSpec NEED_AGENT_VALIDATION = BooleanParamSpec.builder()
      .templateName("need_agent_validation")
      .i18nKeyPrefix("config.scm.needAgentValidation")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec NEED_AGENT_HOSTNAME_VALIDATION = BooleanParamSpec.builder()
      .templateName("need_agent_hostname_validation")
      .i18nKeyPrefix("config.scm.needAgentHostnameValidation")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Uses the CM_SERVER_FILE path type, while directory specs such as PARCEL_REPO_PATH use
   * CM_SERVER_DIR. Like most path specs here it calls isMonitoredDirectory(false) explicitly, and
   * it has no default.
   */
  public static final PathParamSpec KEYSTORE_PATH = PathParamSpec.builder()
      .templateName("keystore_path")
      .i18nKeyPrefix("config.scm.keystorePath")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .pathType(PathParamSpec.PathType.CM_SERVER_FILE)
      .isMonitoredDirectory(false)
      .changesIncreaseConfigGeneration(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * A PasswordParamSpec. PASSWORD_HASH instead uses a StringParamSpec marked sensitive(true).
   * Neither form has a default here.
   */
  public static final PasswordParamSpec KEYSTORE_PASSWORD = PasswordParamSpec.builder()
      .templateName("keystore_password")
      .i18nKeyPrefix("config.scm.keystorePassword")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Required with default jks, so a KeyStoreType constant is available for getString to convert to
   * the JDK type string.
   */
  public static final EnumParamSpec<KeyStoreType> KEYSTORE_TYPE = EnumParamSpec.builder(KeyStoreType.class)
      .templateName("keystore_type")
      .i18nKeyPrefix("config.scm.keystoreType")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(KeyStoreType.jks)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Unlike KEYSTORE_PATH, it does not set changesIncreaseConfigGeneration, and neither does
   * TRUSTSTORE_PASSWORD.
   */
  public static final PathParamSpec TRUSTSTORE_PATH = PathParamSpec.builder()
      .templateName("truststore_path")
      .i18nKeyPrefix("config.scm.truststorePath")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .pathType(PathParamSpec.PathType.CM_SERVER_FILE)
      .isMonitoredDirectory(false)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final PasswordParamSpec TRUSTSTORE_PASSWORD = PasswordParamSpec.builder()
      .templateName("truststore_password")
      .i18nKeyPrefix("config.scm.truststorePassword")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Holds a TLSProtocolParamSpec.TLSEnum value instead of free text. It is required with default
   * TLSV1_2.
   */
  public static final TLSProtocolParamSpec TLS_VERSIONS = TLSProtocolParamSpec.builder()
      .templateName("tls_versions")
      .i18nKeyPrefix("config.scm.tlsVersions")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(TLSProtocolParamSpec.TLSEnum.TLSV1_2)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Optional, with no default and no changesIncreaseConfigGeneration.
   */
  public static final StringParamSpec SSL_CERTIFICATE_HOSTNAME = StringParamSpec.builder()
      .templateName("ssl_certificate_hostname")
      .i18nKeyPrefix("config.scm.sslCertificateHostname")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * A server-side file path, unset by default and not required.
   */
  public static final PathParamSpec HOST_CERT_GENERATOR = PathParamSpec.builder()
      .templateName("host_cert_generator")
      .i18nKeyPrefix("config.scm.hostCertGenerator")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .pathType(PathParamSpec.PathType.CM_SERVER_FILE)
      .isMonitoredDirectory(false)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * The template name auto_tls_type does not follow the field name the way most template names
   * here do. Code that looks this spec up by template name must use auto_tls_type.
   */
  public static final EnumParamSpec<AutoTLSServicesType> AUTO_TLS_SERVICES = EnumParamSpec.builder(AutoTLSServicesType.class)
      .templateName("auto_tls_type")
      .i18nKeyPrefix("config.scm.autoTlsServices")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(AutoTLSServicesType.NONE)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * This auto-TLS keystore password and the auto-TLS truststore password below have no default and
   * are not required, even though AUTO_TLS_SERVICES is.
   */
  public static final PasswordParamSpec AUTO_TLS_KEYSTORE_PASSWORD = PasswordParamSpec.builder()
      .templateName("auto_tls_keystore_password")
      .i18nKeyPrefix("config.scm.autoTlsKeystorePassword")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final PasswordParamSpec AUTO_TLS_TRUSTSTORE_PASSWORD = PasswordParamSpec.builder()
      .templateName("auto_tls_truststore_password")
      .i18nKeyPrefix("config.scm.autoTlsTruststorePassword")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Off by default and required.
   */
  public static final BooleanParamSpec CLIENT_CONFIG_AUTH = BooleanParamSpec.builder()
      .templateName("client_config_auth")
      .i18nKeyPrefix("config.scm.clientConfigAuth")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Measured in seconds, with a default of 15. Min 1 rules out a zero or negative interval. It
   * does not set changesIncreaseConfigGeneration.
   */
  public static final NumericParamSpec HEARTBEAT_INTERVAL = NumericParamSpec.builder()
      .templateName("heartbeat_interval")
      .i18nKeyPrefix("config.scm.heartbeatInterval")
      .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
      .defaultValue(15L)
      .min(1L)
      .units(ParamUnits.SECONDS)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * On by default and, unlike HEARTBEAT_INTERVAL, it sets changesIncreaseConfigGeneration.
   */
  public static final BooleanParamSpec HEARTBEAT_REQUESTER = BooleanParamSpec.builder()
      .templateName("heartbeat_requester")
      .i18nKeyPrefix("config.scm.heartbeatRequester")
      .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * A CM_SERVER_DIR path in the advanced group with no default, unlike SERVER_STORAGE_PATH, which
   * has a fixed default directory.
   */
  public static final PathParamSpec HEARTBEAT_LOGGING_DIR = PathParamSpec.builder()
      .templateName("heartbeat_logging_dir")
      .i18nKeyPrefix("config.scm.heartbeatLoggingDir")
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .pathType(PathParamSpec.PathType.CM_SERVER_DIR)
      .isMonitoredDirectory(false)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Counted in TIMES. The default of 5 is below the default of 10 for MISSED_HB_BAD, but each spec
   * only has min 1, so these specs do not keep the concerning count below the bad count. For
   * example, 12 and 8 would both be accepted.
   */
  public static final NumericParamSpec MISSED_HB_CONCERNING = NumericParamSpec.builder()
      .templateName("missed_hb_concerning")
      .i18nKeyPrefix("config.scm.missedHbConcerning")
      .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
      .defaultValue(5L)
      .min(1L)
      .units(ParamUnits.TIMES)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final NumericParamSpec MISSED_HB_BAD = NumericParamSpec.builder()
      .templateName("missed_hb_bad")
      .i18nKeyPrefix("config.scm.missedHbBad")
      .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
      .defaultValue(10L)
      .min(1L)
      .units(ParamUnits.TIMES)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Its default is the empty string, not absent like most optional string specs here.
   */
  public static final StringParamSpec EXTRA_JVM_OPTS = StringParamSpec.builder()
      .templateName("extra_jvm_opts")
      .i18nKeyPrefix("config.scm.extraJvmOpts")
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue("")
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Hidden and sensitive, like PASSWORD_SALT. Neither has a default or a required flag, so both
   * can be unset.
   */
  public static final StringParamSpec PASSWORD_HASH = StringParamSpec.builder()
      .templateName("password_hash")
      .i18nKeyPrefix("config.scm.passwordHash")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .sensitive(true)
      .hidden(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * A NumericParamSpec, so the salt holds a Long, the same type as the Long defaults given to the
   * other numeric specs.
   */
  public static final NumericParamSpec PASSWORD_SALT = NumericParamSpec.builder()
      .templateName("password_salt")
      .i18nKeyPrefix("config.scm.passwordSalt")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .sensitive(true)
      .hidden(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * The four password-rule counts all default to 0 with min 0. Each is checked only against its
   * own min, so length 4 with 3 letters, 2 digits and 1 special character passes all four specs
   * even though 3+2+1 is 6.
   */
  public static final NumericParamSpec PASSWORD_MIN_LENGTH = NumericParamSpec.builder()
      .templateName("password_min_length")
      .i18nKeyPrefix("config.scm.passwordMinLength")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(0L)
      .min(0L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final NumericParamSpec PASSWORD_MIN_NO_OF_LETTERS = NumericParamSpec.builder()
      .templateName("password_min_no_of_letters")
      .i18nKeyPrefix("config.scm.passwordMinNoOfLetters")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(0L)
      .min(0L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final NumericParamSpec PASSWORD_MIN_NO_OF_DIGITS = NumericParamSpec.builder()
      .templateName("password_min_no_of_digits")
      .i18nKeyPrefix("config.scm.passwordMinNoOfDigits")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(0L)
      .min(0L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final NumericParamSpec PASSWORD_MIN_NO_OF_SPECIAL_CHARS = NumericParamSpec.builder()
      .templateName("password_min_no_of_special_chars")
      .i18nKeyPrefix("config.scm.passwordMinNoOfSpecialChars")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(0L)
      .min(0L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Passes a supportedVersions string in addition to its template name, as the Kerberos lifetime,
   * DNS lookup, forwardable and timeout specs below also do. It is required, with a fixed default
   * realm.
   */
  public static final StringParamSpec SECURITY_REALM = StringParamSpec.builder()
      .templateName("security_realm")
      .supportedVersions("default_realm")
      .i18nKeyPrefix("config.scm.securityRealm")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .defaultValue("HADOOP.COM")
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * A StringEnumParamSpec over the three public KDC_TYPE_* strings, not a Java enum. The value
   * read back is one of those strings, so comparisons should use the constants rather than new
   * literals.
   */
  public static final StringEnumParamSpec KDC_TYPE = StringEnumParamSpec.builder()
      .templateName("kdc_type")
      .i18nKeyPrefix("config.scm.kdcType")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .validValues(ImmutableSet.of(KDC_TYPE_MIT, KDC_TYPE_AD, KDC_TYPE_IPA))
      .defaultValue(KDC_TYPE_MIT)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * The KDC host and admin host are optional strings with no default.
   */
  public static final StringParamSpec KDC_HOST = StringParamSpec.builder()
      .templateName("kdc_host")
      .i18nKeyPrefix("config.scm.kdcHost")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final StringParamSpec KDC_ADMIN_HOST = StringParamSpec.builder()
      .templateName("kdc_admin_host")
      .i18nKeyPrefix("config.scm.kdcAdminHost")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Hidden, as is KDC_ADMIN_PASSWORD. Neither has a default.
   */
  public static final StringParamSpec KDC_ADMIN_USER = StringParamSpec.builder()
      .templateName("kdc_admin_user")
      .i18nKeyPrefix("config.scm.kdcAdminUser")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .hidden(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final PasswordParamSpec KDC_ADMIN_PASSWORD = PasswordParamSpec.builder()
      .templateName("kdc_admin_password")
      .i18nKeyPrefix("config.scm.kdcAdminPassword")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .hidden(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final StringParamSpec KDC_ACCOUNT_CREATION_HOST_OVERRIDE = StringParamSpec.builder()
      .templateName("kdc_account_creation_host_override")
      .i18nKeyPrefix("config.scm.kdcAccountCreationHostOverride")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Its default is Collections.emptyList(), which is immutable, so a caller that wants to add
   * entries to the value must copy it first.
   */
  public static final StringListParamSpec KRB_DOMAIN = StringListParamSpec.builder()
      .templateName("krb_domain")
      .i18nKeyPrefix("config.scm.krbDomain")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .defaultValue(Collections.<String>emptyList())
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * A ParagraphParamSpec, so it takes multi-line text. It has no default.
   */
  public static final ParagraphParamSpec KERBEROS_TRUSTED_REALMS = ParagraphParamSpec.builder()
      .templateName("kerberos_trusted_realms")
      .i18nKeyPrefix("config.scm.kerberosTrustedRealms")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * The default list has one entry. minLen 1 rejects an empty list, and maxLen Integer.MAX_VALUE
   * leaves the length with no practical upper limit.
   */
  public static final KerberosEncTypesParamSpec KRB_ENC_TYPES = KerberosEncTypesParamSpec.builder()
      .templateName("krb_enc_types")
      .i18nKeyPrefix("config.scm.krbEncTypes")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .defaultValue(ImmutableList.of("rc4-hmac"))
      .minLen(1)
      .maxLen(Integer.MAX_VALUE)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Off by default and required.
   */
  public static final BooleanParamSpec KRB_MANAGE_KRB5_CONF = BooleanParamSpec.builder()
      .templateName("krb_manage_krb5_conf")
      .i18nKeyPrefix("config.scm.krbManageKrb5Conf")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Measured in seconds. The default of 86400 is 24 hours, and min 0 allows zero.
   */
  public static final NumericParamSpec KRB_TICKET_LIFETIME = NumericParamSpec.builder()
      .templateName("krb_ticket_lifetime")
      .supportedVersions("ticket_lifetime")
      .i18nKeyPrefix("config.scm.krbTicketLifetime")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .defaultValue(86400L)
      .min(0L)
      .units(ParamUnits.SECONDS)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * The default of 604800 seconds is 7 days. min 0 is the hard floor and softMin 60 is a separate
   * floor, so a value of 30 satisfies min but is below softMin.
   */
  public static final NumericParamSpec KRB_RENEW_LIFETIME = NumericParamSpec.builder()
      .templateName("krb_renew_lifetime")
      .supportedVersions("renew_lifetime")
      .i18nKeyPrefix("config.scm.krbRenewLifetime")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .defaultValue(604800L)
      .min(0L)
      .softMin(60L)
      .units(ParamUnits.SECONDS)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Has the same 604800-second default as KRB_RENEW_LIFETIME, but no supportedVersions string and
   * no softMin.
   */
  public static final NumericParamSpec MAX_RENEW_LIFE = NumericParamSpec.builder()
      .templateName("max_renew_life")
      .i18nKeyPrefix("config.scm.maxRenewLife")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .defaultValue(604800L)
      .min(0L)
      .units(ParamUnits.SECONDS)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Off by default, while KRB_FORWARDABLE below is on by default. Both are required.
   */
  public static final BooleanParamSpec KRB_DNS_LOOKUP_KDC = BooleanParamSpec.builder()
      .templateName("krb_dns_lookup_kdc")
      .supportedVersions("dns_lookup_kdc")
      .i18nKeyPrefix("config.scm.krbDnsLookupKdc")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec KRB_FORWARDABLE = BooleanParamSpec.builder()
      .templateName("krb_forwardable")
      .supportedVersions("forwardable")
      .i18nKeyPrefix("config.scm.krbForwardable")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Measured in milliseconds, unlike the Kerberos lifetimes, which are in seconds. The default of
   * 3000 is 3 seconds.
   */
  public static final NumericParamSpec KRB_KDC_TIMEOUT = NumericParamSpec.builder()
      .templateName("krb_kdc_timeout")
      .supportedVersions("kdc_timeout")
      .i18nKeyPrefix("config.scm.krbKdcTimeout")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .defaultValue(3000L)
      .min(0L)
      .units(ParamUnits.MILLISECONDS)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * This spec and the two safety valves after it set safetyValve(true), take free paragraph text
   * and have no default.
   */
  public static final ParagraphParamSpec KRB_LIBDEFAULTS_SAFETY_VALVE = ParagraphParamSpec.builder()
      .templateName("krb_libdefaults_safety_valve")
      .i18nKeyPrefix("config.scm.krbLibdefaultsSafetyValve")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .safetyValve(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final ParagraphParamSpec KRB_REALMS_SAFETY_VALVE = ParagraphParamSpec.builder()
      .templateName("krb_realms_safety_valve")
      .i18nKeyPrefix("config.scm.krbRealmsSafetyValve")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .safetyValve(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final ParagraphParamSpec KRB_OTHER_SAFETY_VALVE = ParagraphParamSpec.builder()
      .templateName("krb_other_safety_valve")
      .i18nKeyPrefix("config.scm.krbOtherSafetyValve")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .safetyValve(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * A plain string, not a PathParamSpec like SAML_ROLE_SCRIPT, so no path type is attached.
   */
  public static final StringParamSpec GEN_KEYTAB_SCRIPT = StringParamSpec.builder()
      .templateName("gen_keytab_script")
      .i18nKeyPrefix("config.scm.genKeytabScript")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Optional string with no default.
   */
  public static final StringParamSpec AD_KDC_DOMAIN = StringParamSpec.builder()
      .templateName("ad_kdc_domain")
      .i18nKeyPrefix("config.scm.adKdcDomain")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * This flag and the next two AD_* booleans are off by default and required.
   */
  public static final BooleanParamSpec AD_DELETE_ON_REGENERATE = BooleanParamSpec.builder()
      .templateName("ad_delete_on_regenerate")
      .i18nKeyPrefix("config.scm.adDeleteOnRegenerate")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec AD_SET_ENCRYPTION_TYPES = BooleanParamSpec.builder()
      .templateName("ad_set_encryption_types")
      .i18nKeyPrefix("config.scm.adSetEncryptionTypes")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec AD_USE_SIMPLE_AUTH = BooleanParamSpec.builder()
      .templateName("ad_use_simple_auth")
      .i18nKeyPrefix("config.scm.adUseSimpleAuth")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Outbound port with default 389. AD_LDAPS_PORT below defaults to 636. These are the standard
   * LDAP and LDAPS port numbers.
   */
  public static final NumericParamSpec AD_LDAP_PORT = PortNumberParamSpec.builderForOutboundPort()
      .templateName("ad_ldap_port")
      .i18nKeyPrefix("config.scm.adLdapPort")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .defaultValue(389L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final NumericParamSpec AD_LDAPS_PORT = PortNumberParamSpec.builderForOutboundPort()
      .templateName("ad_ldaps_port")
      .i18nKeyPrefix("config.scm.adLdapsPort")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .defaultValue(636L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * The only spec here that calls untrimmedWhitespaceAllowed(true), so leading or trailing spaces
   * are allowed as part of the prefix.
   */
  public static final StringParamSpec AD_ACCOUNT_PREFIX = StringParamSpec.builder()
      .templateName("ad_account_prefix")
      .i18nKeyPrefix("config.scm.adAccountPrefix")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .untrimmedWhitespaceAllowed(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Uses its own spec type, as does AD_ACCOUNT_PROPERTIES. Neither has a default.
   */
  public static final PasswordPropertiesParamSpec AD_PASSWORD_PROPERTIES = PasswordPropertiesParamSpec.builder()
      .templateName("ad_password_properties")
      .i18nKeyPrefix("config.scm.adPasswordProperties")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final ADAccountPropertiesParamSpec AD_ACCOUNT_PROPERTIES = ADAccountPropertiesParamSpec.builder()
      .templateName("ad_account_properties")
      .i18nKeyPrefix("config.scm.adAccountProperties")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * A principal name string paired with the keytab file path in the next spec. Both are optional.
   */
  public static final StringParamSpec BDR_REPLICATION_KERBEROS_PRINCIPAL_NAME = StringParamSpec.builder()
      .templateName("bdr_replication_kerberos_principal_name")
      .i18nKeyPrefix("config.scm.bdrReplicationKerberosPrincipalName")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final PathParamSpec BDR_REPLICATION_KERBEROS_KEYTAB_LOCATION = PathParamSpec.builder()
      .templateName("bdr_replication_kerberos_keytab_location")
      .i18nKeyPrefix("config.scm.bdrReplicationKerberosKeytabLocation")
      .displayGroupKey(KERBEROS_DISPLAY_GROUP)
      .pathType(PathParamSpec.PathType.CM_SERVER_FILE)
      .isMonitoredDirectory(false)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Starts the authentication block. From here through KEYCLOAK_ADAPTER_CONFIG, each spec uses
   * CommonParamSpecs.AUTH_DISPLAY_GROUP and AUTH_USERS_CONFIG.
   */
  public static final BooleanParamSpec KRB_AUTH_ENABLE = BooleanParamSpec.builder()
      .templateName("krb_auth_enable")
      .i18nKeyPrefix("config.scm.krbAuthEnable")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * Optional, with no default, like KRB_AUTH_KEYTAB below.
   */
  public static final StringParamSpec KRB_AUTH_PRINCIPAL = StringParamSpec.builder()
      .templateName("krb_auth_principal")
      .i18nKeyPrefix("config.scm.krbAuthPrincipal")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final PathParamSpec KRB_AUTH_KEYTAB = PathParamSpec.builder()
      .templateName("krb_auth_keytab")
      .i18nKeyPrefix("config.scm.krbAuthKeytab")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .pathType(PathParamSpec.PathType.CM_SERVER_FILE)
      .isMonitoredDirectory(false)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * A principal string, followed by three lists of groups, hosts and users. Each list defaults to
   * an empty immutable list, and all four set changesIncreaseConfigGeneration.
   */
  public static final StringParamSpec PROXYUSER_KNOX_PRINCIPAL = StringParamSpec.builder()
      .templateName("proxyuser_knox_principal")
      .i18nKeyPrefix("config.scm.proxyuserKnoxPrincipal")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final StringListParamSpec PROXYUSER_KNOX_GROUPS = StringListParamSpec.builder()
      .templateName("proxyuser_knox_groups")
      .i18nKeyPrefix("config.scm.proxyuserKnoxGroups")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .defaultValue(Collections.<String>emptyList())
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final StringListParamSpec PROXYUSER_KNOX_HOSTS = StringListParamSpec.builder()
      .templateName("proxyuser_knox_hosts")
      .i18nKeyPrefix("config.scm.proxyuserKnoxHosts")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .defaultValue(Collections.<String>emptyList())
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final StringListParamSpec PROXYUSER_KNOX_USERS = StringListParamSpec.builder()
      .templateName("proxyuser_knox_users")
      .i18nKeyPrefix("config.scm.proxyuserKnoxUsers")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .defaultValue(Collections.<String>emptyList())
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * Required with default LDAP, so one external mechanism is always selected even while
   * AUTH_BACKEND_ORDER stays at DB_ONLY.
   */
  public static final EnumParamSpec<ExternalAuthType> EXTERNAL_AUTH_TYPE = EnumParamSpec.builder(ExternalAuthType.class)
      .templateName("external_auth_type")
      .i18nKeyPrefix("config.scm.externalAuthType")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .defaultValue(ExternalAuthType.LDAP)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * Required with default DB_ONLY, and it sets changesIncreaseConfigGeneration.
   */
  public static final EnumParamSpec<AuthBackendOrder> AUTH_BACKEND_ORDER = EnumParamSpec.builder(AuthBackendOrder.class)
      .templateName("auth_backend_order")
      .i18nKeyPrefix("config.scm.authBackendOrder")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .defaultValue(AuthBackendOrder.DB_ONLY)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * The template name author_backend is shorter than the enum type it holds. Unlike
   * AUTH_BACKEND_ORDER, this spec does not set changesIncreaseConfigGeneration.
   */
  public static final EnumParamSpec<AuthorizationBackendOrder> AUTHOR_BACKEND = EnumParamSpec.builder(AuthorizationBackendOrder.class)
      .templateName("author_backend")
      .i18nKeyPrefix("config.scm.authorBackend")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .defaultValue(AuthorizationBackendOrder.EXTERNAL_AND_DB)
      .required(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * Starts from the LdapParams.url() builder instead of a plain one, so it keeps whatever
   * LdapParams sets up. The calls here only add the name, group, generation flag and authority.
   * LDAP_BIND_DN, LDAP_BIND_PW and NT_DOMAIN are built the same way.
   */
  public static final URIParamSpec LDAP_URL = LdapParams.url()
      .templateName("ldap_url")
      .i18nKeyPrefix("config.scm.ldapUrl")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final StringParamSpec LDAP_BIND_DN = LdapParams.bindDN()
      .templateName("ldap_bind_dn")
      .i18nKeyPrefix("config.scm.ldapBindDn")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final PasswordParamSpec LDAP_BIND_PW = LdapParams.bindPw()
      .templateName("ldap_bind_pw")
      .i18nKeyPrefix("config.scm.ldapBindPw")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * A separate bind DN and password pair, built from plain builders rather than from LdapParams,
   * and without changesIncreaseConfigGeneration.
   */
  public static final StringParamSpec LDAP_BIND_DN_MONITORING = StringParamSpec.builder()
      .templateName("ldap_bind_dn_monitoring")
      .i18nKeyPrefix("config.scm.ldapBindDnMonitoring")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final PasswordParamSpec LDAP_BIND_PW_MONITORING = PasswordParamSpec.builder()
      .templateName("ldap_bind_pw_monitoring")
      .i18nKeyPrefix("config.scm.ldapBindPwMonitoring")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final StringParamSpec NT_DOMAIN = LdapParams.adDomain()
      .templateName("nt_domain")
      .i18nKeyPrefix("config.scm.ntDomain")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * The DN pattern and the user and group search base and filter specs are optional strings with
   * no default, and each sets changesIncreaseConfigGeneration.
   */
  public static final StringParamSpec LDAP_DN_PATTERN = StringParamSpec.builder()
      .templateName("ldap_dn_pattern")
      .i18nKeyPrefix("config.scm.ldapDnPattern")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final StringParamSpec LDAP_USER_SEARCH_BASE = StringParamSpec.builder()
      .templateName("ldap_user_search_base")
      .i18nKeyPrefix("config.scm.ldapUserSearchBase")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final StringParamSpec LDAP_USER_SEARCH_FILTER = StringParamSpec.builder()
      .templateName("ldap_user_search_filter")
      .i18nKeyPrefix("config.scm.ldapUserSearchFilter")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final StringParamSpec LDAP_GROUP_SEARCH_BASE = StringParamSpec.builder()
      .templateName("ldap_group_search_base")
      .i18nKeyPrefix("config.scm.ldapGroupSearchBase")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final StringParamSpec LDAP_GROUP_SEARCH_FILTER = StringParamSpec.builder()
      .templateName("ldap_group_search_filter")
      .i18nKeyPrefix("config.scm.ldapGroupSearchFilter")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * A plain string, not a PathParamSpec, so no path type applies.
   */
  public static final StringParamSpec AUTH_SCRIPT = StringParamSpec.builder()
      .templateName("auth_script")
      .i18nKeyPrefix("config.scm.authScript")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * Optional string with no default.
   */
  public static final StringParamSpec PAM_SERVICE_NAME = StringParamSpec.builder()
      .templateName("pam_service_name")
      .i18nKeyPrefix("config.scm.pamServiceName")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * A CM_SERVER_FILE path with no default, like SAML_KEYSTORE below.
   */
  public static final PathParamSpec SAML_METADATA = PathParamSpec.builder()
      .templateName("saml_metadata")
      .i18nKeyPrefix("config.scm.samlMetadata")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .pathType(PathParamSpec.PathType.CM_SERVER_FILE)
      .isMonitoredDirectory(false)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * The SAML keystore path, keystore password, key alias and key password that follow all have no
   * default and all set changesIncreaseConfigGeneration.
   */
  public static final PathParamSpec SAML_KEYSTORE = PathParamSpec.builder()
      .templateName("saml_keystore")
      .i18nKeyPrefix("config.scm.samlKeystore")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .pathType(PathParamSpec.PathType.CM_SERVER_FILE)
      .isMonitoredDirectory(false)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final PasswordParamSpec SAML_KEYSTORE_PASSWORD = PasswordParamSpec.builder()
      .templateName("saml_keystore_password")
      .i18nKeyPrefix("config.scm.samlKeystorePassword")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final StringParamSpec SAML_KEY_ALIAS = StringParamSpec.builder()
      .templateName("saml_key_alias")
      .i18nKeyPrefix("config.scm.samlKeyAlias")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final PasswordParamSpec SAML_KEY_PASSWORD = PasswordParamSpec.builder()
      .templateName("saml_key_password")
      .i18nKeyPrefix("config.scm.samlKeyPassword")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * The entity ID, alias and base URL are optional plain strings.
   */
  public static final StringParamSpec SAML_ENTITY_ID = StringParamSpec.builder()
      .templateName("saml_entity_id")
      .i18nKeyPrefix("config.scm.samlEntityId")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final StringParamSpec SAML_ENTITY_ALIAS = StringParamSpec.builder()
      .templateName("saml_entity_alias")
      .i18nKeyPrefix("config.scm.samlEntityAlias")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final StringParamSpec SAML_ENTITY_BASE_URL = StringParamSpec.builder()
      .templateName("saml_entity_base_url")
      .i18nKeyPrefix("config.scm.samlEntityBaseUrl")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * Required with default POST. Like SAML_SIGNATURE_ALGO, it sets changesIncreaseConfigGeneration.
   */
  public static final EnumParamSpec<SAMLBinding> SAML_RESPONSE_BINDING = EnumParamSpec.builder(SAMLBinding.class)
      .templateName("saml_response_binding")
      .i18nKeyPrefix("config.scm.samlResponseBinding")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .defaultValue(SAMLBinding.POST)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final EnumParamSpec<SAMLSignAlgo> SAML_SIGNATURE_ALGO = EnumParamSpec.builder(SAMLSignAlgo.class)
      .templateName("saml_signature_algo")
      .i18nKeyPrefix("config.scm.samlSignatureAlgo")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .defaultValue(SAMLSignAlgo.RSA_SHA256)
      .required(true)
      .changesIncreaseConfigGeneration(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * This spec and the user-source and role specs after it do not set
   * changesIncreaseConfigGeneration, unlike the SAML specs above it.
   */
  public static final StringParamSpec SAML_LOGIN_URL = StringParamSpec.builder()
      .templateName("saml_login_url")
      .i18nKeyPrefix("config.scm.samlLoginUrl")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final EnumParamSpec<SAMLUserSource> SAML_USER_SOURCE = EnumParamSpec.builder(SAMLUserSource.class)
      .templateName("saml_user_source")
      .i18nKeyPrefix("config.scm.samlUserSource")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .defaultValue(SAMLUserSource.ATTRIBUTE)
      .required(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * Required, with a fixed OID string as its default.
   */
  public static final StringParamSpec SAML_OID_USER = StringParamSpec.builder()
      .templateName("saml_oid_user")
      .i18nKeyPrefix("config.scm.samlOidUser")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .defaultValue("urn:oid:0.9.2342.19200300.100.1.1")
      .required(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  public static final EnumParamSpec<SAMLRoleMapper> SAML_ROLE_MAPPER = EnumParamSpec.builder(SAMLRoleMapper.class)
      .templateName("saml_role_mapper")
      .i18nKeyPrefix("config.scm.samlRoleMapper")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .defaultValue(SAMLRoleMapper.ATTRIBUTE)
      .required(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * Has an OID string default but, unlike SAML_OID_USER, it is not required.
   */
  public static final StringParamSpec SAML_OID_ROLE = StringParamSpec.builder()
      .templateName("saml_oid_role")
      .i18nKeyPrefix("config.scm.samlOidRole")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .defaultValue("urn:oid:1.3.6.1.4.1.5923.1.1.1.7")
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * The only spec here that sets descriptionKey, and it points to a key outside its own
   * config.scm.samlRoleScript prefix.
   */
  public static final PathParamSpec SAML_ROLE_SCRIPT = PathParamSpec.builder()
      .templateName("saml_role_script")
      .i18nKeyPrefix("config.scm.samlRoleScript")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .pathType(PathParamSpec.PathType.CM_SERVER_FILE)
      .isMonitoredDirectory(false)
      .descriptionKey("config.mgmt.navigatormetaserver.saml.roleScript.description")
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * Its default is an immutable two-element list.
   */
  public static final StringListParamSpec SAML_ROLE_MAP = StringListParamSpec.builder()
      .templateName("saml_role_map")
      .i18nKeyPrefix("config.scm.samlRoleMap")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .defaultValue(ImmutableList.of("admin", "user"))
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * Hidden paragraph with no default. It ends the block that uses AUTH_USERS_CONFIG.
   */
  public static final ParagraphParamSpec KEYCLOAK_ADAPTER_CONFIG = ParagraphParamSpec.builder()
      .templateName("keycloak_adapter_config")
      .i18nKeyPrefix("config.scm.keycloakAdapterConfig")
      .displayGroupKey(CommonParamSpecs.AUTH_DISPLAY_GROUP)
      .hidden(true)
      .authority(AUTH_USERS_CONFIG)
      .build();

  /**
   * A required CM_SERVER_DIR with a fixed default. Like CSD_REPO_PATH and SERVER_STORAGE_PATH, it
   * does not call isMonitoredDirectory.
   */
  public static final PathParamSpec PARCEL_REPO_PATH = PathParamSpec.builder()
      .templateName("parcel_repo_path")
      .i18nKeyPrefix("config.scm.parcelRepoPath")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue("/opt/wellerix/parcel-repo")
      .pathType(PathParamSpec.PathType.CM_SERVER_DIR)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Measured in minutes, with a default of 60. min 0 allows zero.
   */
  public static final NumericParamSpec PARCEL_UPDATE_FREQUENCY_MINUTES = NumericParamSpec.builder()
      .templateName("parcel_update_frequency_minutes")
      .i18nKeyPrefix("config.scm.parcelUpdateFrequencyMinutes")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(60L)
      .min(0L)
      .units(ParamUnits.MINUTES)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Its default is PARCEL_DEFAULT_REPOS. That list is built by method calls, so it is not a
   * compile-time constant and must be initialized earlier in the file than this spec.
   * allowedSchemes limits each URI to http, https or file. The authority is the
   * AUTH_PARCEL_OPERATOR literal.
   */
  public static final URIListParamSpec PARCEL_REMOTE_REPO_URLS = URIListParamSpec.builder()
      .templateName("remote_parcel_repo_urls")
      .i18nKeyPrefix("config.scm.parcelRemoteRepoUrls")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(PARCEL_DEFAULT_REPOS)
      .allowedSchemes(ImmutableSet.of("http", "https", "file"))
      .authority("AUTH_PARCEL_OPERATOR")
      .build();

  /**
   * This flag and the next two parcel flags default to true and are required.
   */
  public static final BooleanParamSpec PARCEL_SYMLINKS = BooleanParamSpec.builder()
      .templateName("parcel_symlinks")
      .i18nKeyPrefix("config.scm.parcelSymlinks")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec MANAGES_PARCELS = BooleanParamSpec.builder()
      .templateName("manages_parcels")
      .i18nKeyPrefix("config.scm.managesParcels")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec PARCEL_USERS_GROUPS_PERMISSIONS = BooleanParamSpec.builder()
      .templateName("parcel_users_groups_permissions")
      .i18nKeyPrefix("config.scm.parcelUsersGroupsPermissions")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Off by default. The product list in PARCEL_AUTODOWNLOAD_PRODUCTS has a one-element default.
   */
  public static final BooleanParamSpec PARCEL_DOWNLOAD_AUTOMATICALLY = BooleanParamSpec.builder()
      .templateName("parcel_download_automatically")
      .i18nKeyPrefix("config.scm.parcelDownloadAutomatically")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final StringListParamSpec PARCEL_AUTODOWNLOAD_PRODUCTS = StringListParamSpec.builder()
      .templateName("parcel_autodownload_products")
      .i18nKeyPrefix("config.scm.parcelAutodownloadProducts")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(ImmutableList.of("CDH"))
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Off by default, like PARCEL_DOWNLOAD_AUTOMATICALLY.
   */
  public static final BooleanParamSpec PARCEL_DISTRIBUTE_AUTOMATICALLY = BooleanParamSpec.builder()
      .templateName("parcel_distribute_automatically")
      .i18nKeyPrefix("config.scm.parcelDistributeAutomatically")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Default 50 with min 1. Unlike the rate limit below, it sets no units.
   */
  public static final NumericParamSpec PARCEL_MAX_UPLOAD = NumericParamSpec.builder()
      .templateName("parcel_max_upload")
      .i18nKeyPrefix("config.scm.parcelMaxUpload")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(50L)
      .min(1L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * The units are KILOBYTES even though the name says per second. The default of 256000 is 250 MB
   * when a megabyte is 1024 kilobytes.
   */
  public static final NumericParamSpec PARCEL_DISTRIBUTE_RATE_LIMIT_KILOBYTES_PER_SECOND = NumericParamSpec.builder()
      .templateName("parcel_distribute_rate_limit_kilobytes_per_second")
      .i18nKeyPrefix("config.scm.parcelDistributeRateLimitKilobytesPerSecond")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(256000L)
      .min(1L)
      .units(ParamUnits.KILOBYTES)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Cache retention, relation validation and automatic cleanup all default to true and are
   * required.
   */
  public static final BooleanParamSpec PARCEL_RETAIN_PARCELS_IN_CACHE = BooleanParamSpec.builder()
      .templateName("parcel_retain_parcels_in_cache")
      .i18nKeyPrefix("config.scm.parcelRetainParcelsInCache")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec PARCEL_RELATION_VALIDATION = BooleanParamSpec.builder()
      .templateName("parcel_relation_validation")
      .i18nKeyPrefix("config.scm.parcelRelationValidation")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec PARCEL_CLEANUP_AUTOMATICALLY = BooleanParamSpec.builder()
      .templateName("parcel_cleanup_automatically")
      .i18nKeyPrefix("config.scm.parcelCleanupAutomatically")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Default 3 with min 0, so zero is allowed.
   */
  public static final NumericParamSpec PARCEL_CLEANUP_THRESHOLD = NumericParamSpec.builder()
      .templateName("parcel_cleanup_threshold")
      .i18nKeyPrefix("config.scm.parcelCleanupThreshold")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(3L)
      .min(0L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * The CSD repo URL flag and REPO_ENABLE_AUTO_AUTH both default to true.
   */
  public static final BooleanParamSpec PARCEL_INSTALL_CSD_REPO_URLS = BooleanParamSpec.builder()
      .templateName("parcel_install_csd_repo_urls")
      .i18nKeyPrefix("config.scm.parcelInstallCsdRepoUrls")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec REPO_ENABLE_AUTO_AUTH = BooleanParamSpec.builder()
      .templateName("repo_enable_auto_auth")
      .i18nKeyPrefix("config.scm.repoEnableAutoAuth")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * The username and the password in the next spec are optional, with no default.
   */
  public static final StringParamSpec REPO_OVERRIDE_GLOBAL_USERNAME = StringParamSpec.builder()
      .templateName("repo_override_global_username")
      .i18nKeyPrefix("config.scm.repoOverrideGlobalUsername")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final PasswordParamSpec REPO_OVERRIDE_GLOBAL_PASSWORD = PasswordParamSpec.builder()
      .templateName("repo_override_global_password")
      .i18nKeyPrefix("config.scm.repoOverrideGlobalPassword")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * The default wraps the base archive URL in Pattern.quote, so dots and slashes match literally,
   * and then appends .* to match any longer URL. For example, a base of x.y would give a pattern
   * that matches x.y/p but not xzy.
   */
  public static final StringParamSpec CLOUDEREA_REPO_AUTH_LICENSE_REGEX = StringParamSpec.builder()
      .templateName("clouderea_repo_auth_license_regex")
      .i18nKeyPrefix("config.scm.cloudereaRepoAuthLicenseRegex")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(Pattern.quote(CDHResources.BASE_ARCHIVE_URL) + ".*")
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Starts the proxy block of server, port, user, password and protocol. Of these, only
   * PROXY_PROTOCOL has a default.
   */
  public static final StringParamSpec PROXY_SERVER = StringParamSpec.builder()
      .templateName("proxy_server")
      .i18nKeyPrefix("config.scm.proxyServer")
      .displayGroupKey(PROXY_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * An outbound port with no default and not required, unlike AD_LDAP_PORT.
   */
  public static final NumericParamSpec PROXY_PORT = PortNumberParamSpec.builderForOutboundPort()
      .templateName("proxy_port")
      .i18nKeyPrefix("config.scm.proxyPort")
      .displayGroupKey(PROXY_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final StringParamSpec PROXY_USER = StringParamSpec.builder()
      .templateName("proxy_user")
      .i18nKeyPrefix("config.scm.proxyUser")
      .displayGroupKey(PROXY_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final PasswordParamSpec PROXY_PASSWORD = PasswordParamSpec.builder()
      .templateName("proxy_password")
      .i18nKeyPrefix("config.scm.proxyPassword")
      .displayGroupKey(PROXY_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final EnumParamSpec<ParcelProxyProtocol> PROXY_PROTOCOL = EnumParamSpec.builder(ParcelProxyProtocol.class)
      .templateName("proxy_protocol")
      .i18nKeyPrefix("config.scm.proxyProtocol")
      .displayGroupKey(PROXY_DISPLAY_GROUP)
      .defaultValue(ParcelProxyProtocol.HTTP)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * A required CM_SERVER_DIR with a fixed default, like PARCEL_REPO_PATH.
   */
  public static final PathParamSpec CSD_REPO_PATH = PathParamSpec.builder()
      .templateName("csd_repo_path")
      .i18nKeyPrefix("config.scm.csdRepoPath")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue("/opt/wellerix/csd")
      .pathType(PathParamSpec.PathType.CM_SERVER_DIR)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * On by default and required.
   */
  public static final BooleanParamSpec CSD_REPO_ENABLED = BooleanParamSpec.builder()
      .templateName("csd_repo_enabled")
      .i18nKeyPrefix("config.scm.csdRepoEnabled")
      .displayGroupKey(PARCEL_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * This flag and the next two support flags default to true and are required.
   */
  public static final BooleanParamSpec ALLOW_USAGE_DATA = BooleanParamSpec.builder()
      .templateName("allow_usage_data")
      .i18nKeyPrefix("config.scm.allowUsageData")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec PHONE_HOME = BooleanParamSpec.builder()
      .templateName("phone_home")
      .i18nKeyPrefix("config.scm.phoneHome")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec USING_ONLINE_HELP = BooleanParamSpec.builder()
      .templateName("using_online_help")
      .i18nKeyPrefix("config.scm.usingOnlineHelp")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * The builder calls may be made in any order before build, so setting the default after the
   * authority has no effect on the result.
   */
  public static final StringParamSpec SYSTEM_IDENTIFIER = StringParamSpec.builder()
      .templateName("system_identifier")
      .i18nKeyPrefix("config.scm.systemIdentifier")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .defaultValue("default")
      .build();

  /**
   * Uses the shared CommandSchedule enum, with default WEEKLY. AUDIT_RECORDS_EVICT_SCHEDULE uses
   * the same enum with default HOUR.
   */
  public static final EnumParamSpec<CommandSchedule> CLUSTER_STATS_SCHEDULE = EnumParamSpec.builder(CommandSchedule.class)
      .templateName("cluster_stats_schedule")
      .i18nKeyPrefix("config.scm.clusterStatsSchedule")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .defaultValue(CommandSchedule.WEEKLY)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * A DateTimeParamSpec with no default.
   */
  public static final DateTimeParamSpec CLUSTER_STATS_START_TIME = DateTimeParamSpec.builder()
      .templateName("cluster_stats_start_time")
      .i18nKeyPrefix("config.scm.clusterStatsStartTime")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Measured in megabytes. The default of 10240 MB is 10 GB at 1024 MB per GB, and min 1 rules out
   * zero.
   */
  public static final NumericParamSpec CLUSTER_STATS_DEFAULT_SIZE_MB = NumericParamSpec.builder()
      .templateName("cluster_stats_default_size_mb")
      .i18nKeyPrefix("config.scm.clusterStatsDefaultSizeMb")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .defaultValue(10240L)
      .min(1L)
      .units(ParamUnits.MEGABYTES)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Default 10 with min 0.
   */
  public static final NumericParamSpec CLUSTER_STATS_COUNT = NumericParamSpec.builder()
      .templateName("cluster_stats_count")
      .i18nKeyPrefix("config.scm.clusterStatsCount")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .defaultValue(10L)
      .min(0L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Both cluster-stats directories have no default and no required flag.
   */
  public static final PathParamSpec CLUSTER_STATS_PATH = PathParamSpec.builder()
      .templateName("cluster_stats_path")
      .i18nKeyPrefix("config.scm.clusterStatsPath")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .pathType(PathParamSpec.PathType.CM_SERVER_DIR)
      .isMonitoredDirectory(false)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final PathParamSpec CLUSTER_STATS_TMP_PATH = PathParamSpec.builder()
      .templateName("cluster_stats_tmp_path")
      .i18nKeyPrefix("config.scm.clusterStatsTmpPath")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .pathType(PathParamSpec.PathType.CM_SERVER_DIR)
      .isMonitoredDirectory(false)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec CLUSTER_STATS_HTTP = BooleanParamSpec.builder()
      .templateName("cluster_stats_http")
      .i18nKeyPrefix("config.scm.clusterStatsHttp")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Default 100 with min 0.
   */
  public static final NumericParamSpec CMD_RESULTS_RETENTION_COUNT = NumericParamSpec.builder()
      .templateName("cmd_results_retention_count")
      .i18nKeyPrefix("config.scm.cmdResultsRetentionCount")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .defaultValue(100L)
      .min(0L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * A required CM_SERVER_DIR with a fixed default.
   */
  public static final PathParamSpec SERVER_STORAGE_PATH = PathParamSpec.builder()
      .templateName("server_storage_path")
      .i18nKeyPrefix("config.scm.serverStoragePath")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .defaultValue("/var/lib/wellerix-scm-server")
      .pathType(PathParamSpec.PathType.CM_SERVER_DIR)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Its default is the JSON policy declared above. That is a compile-time constant, so its
   * position in the file does not matter. This is the only spec here with the AUTH_REDACTION
   * authority.
   */
  public static final ParagraphParamSpec DIAG_BUNDLE_REDACTION_POLICY = ParagraphParamSpec.builder()
      .templateName("diag_bundle_redaction_policy")
      .i18nKeyPrefix("config.scm.diagBundleRedactionPolicy")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .defaultValue(DIAG_BUNDLE_REDACTION_POLICY_DEFAULT)
      .authority("AUTH_REDACTION")
      .build();

  /**
   * Default 10 with min 1, so at least one thread is configured.
   */
  public static final NumericParamSpec DIAG_BUNDLE_MAX_THREADS = NumericParamSpec.builder()
      .templateName("diag_bundle_max_threads")
      .i18nKeyPrefix("config.scm.diagBundleMaxThreads")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .defaultValue(10L)
      .min(1L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * The only DoubleParamSpec here, with default 1.0 and min 0.0, so zero is allowed.
   */
  public static final DoubleParamSpec DIAG_BUNDLE_SCALE_OUT_FACTOR = DoubleParamSpec.builder()
      .templateName("diag_bundle_scale_out_factor")
      .i18nKeyPrefix("config.scm.diagBundleScaleOutFactor")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .defaultValue(1D)
      .min(0D)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final EnumParamSpec<CommandSchedule> AUDIT_RECORDS_EVICT_SCHEDULE = EnumParamSpec.builder(CommandSchedule.class)
      .templateName("audit_records_evict_schedule")
      .i18nKeyPrefix("config.scm.auditRecordsEvictSchedule")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .defaultValue(CommandSchedule.HOUR)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Measured in hours, with default 1 and min 1.
   */
  public static final NumericParamSpec AUDIT_RECORDS_EVICT_FREQUENCY = NumericParamSpec.builder()
      .templateName("audit_records_evict_frequency")
      .i18nKeyPrefix("config.scm.auditRecordsEvictFrequency")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .defaultValue(1L)
      .min(1L)
      .units(ParamUnits.HOURS)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Default 10000 with min 1.
   */
  public static final NumericParamSpec AUDIT_RECORDS_EVICT_NO_OF_RECORDS = NumericParamSpec.builder()
      .templateName("audit_records_evict_no_of_records")
      .i18nKeyPrefix("config.scm.auditRecordsEvictNoOfRecords")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .defaultValue(10000L)
      .min(1L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Measured in days. The default of 720 days is just under two years of 365 days.
   */
  public static final NumericParamSpec AUDIT_RECORDS_LIFE_TIME = NumericParamSpec.builder()
      .templateName("audit_records_life_time")
      .i18nKeyPrefix("config.scm.auditRecordsLifeTime")
      .displayGroupKey(SUPPORT_DISPLAY_GROUP)
      .defaultValue(720L)
      .min(1L)
      .units(ParamUnits.DAYS)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * This flag and the next three telemetry flags are off by default.
   * ENABLE_TELEMETRY_COLLECT_JOB_LOGS below is on by default.
   */
  public static final BooleanParamSpec ENABLE_MASTER_TELEMETRY = BooleanParamSpec.builder()
      .templateName("enable_master_telemetry")
      .i18nKeyPrefix("config.scm.enableMasterTelemetry")
      .displayGroupKey(TELEMETRY_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec ENABLE_SIGMA_TELEMETRY = BooleanParamSpec.builder()
      .templateName("enable_sigma_telemetry")
      .i18nKeyPrefix("config.scm.enableSigmaTelemetry")
      .displayGroupKey(TELEMETRY_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec ENABLE_NAVOPT_TELEMETRY = BooleanParamSpec.builder()
      .templateName("enable_navopt_telemetry")
      .i18nKeyPrefix("config.scm.enableNavoptTelemetry")
      .displayGroupKey(TELEMETRY_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec ENABLE_NAVIGATOR_TELEMETRY = BooleanParamSpec.builder()
      .templateName("enable_navigator_telemetry")
      .i18nKeyPrefix("config.scm.enableNavigatorTelemetry")
      .displayGroupKey(TELEMETRY_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec ENABLE_TELEMETRY_COLLECT_JOB_LOGS = BooleanParamSpec.builder()
      .templateName("enable_telemetry_collect_job_logs")
      .i18nKeyPrefix("config.scm.enableTelemetryCollectJobLogs")
      .displayGroupKey(TELEMETRY_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * A plain string with no default.
   */
  public static final StringParamSpec TELEMETRY_URL = StringParamSpec.builder()
      .templateName("telemetry_url")
      .i18nKeyPrefix("config.scm.telemetryUrl")
      .displayGroupKey(TELEMETRY_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * accountTypes limits the referenced external account to a single DbExternalAccountType.
   */
  public static final ExternalAccountParamSpec TELEMETRY_ALTUS_ACCOUNT = ExternalAccountParamSpec.builder()
      .templateName("telemetry_altus_account")
      .i18nKeyPrefix("config.scm.telemetryAltusAccount")
      .displayGroupKey(TELEMETRY_DISPLAY_GROUP)
      .accountTypes(ImmutableList.of(DbExternalAccountType.ALTUS_ACCESS_KEY_AUTH))
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Off by default, while AUTOASSIGN_RMAN below is on by default.
   */
  public static final BooleanParamSpec AUTOASSIGN_NAV = BooleanParamSpec.builder()
      .templateName("autoassign_nav")
      .i18nKeyPrefix("config.scm.autoassignNav")
      .displayGroupKey(OTHER_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec AUTOASSIGN_RMAN = BooleanParamSpec.builder()
      .templateName("autoassign_rman")
      .i18nKeyPrefix("config.scm.autoassignRman")
      .displayGroupKey(OTHER_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * A plain StringParamSpec, not an enum spec. Its default is the code of SupportedLocale.ENGLISH.
   */
  public static final StringParamSpec LOCALE = StringParamSpec.builder()
      .templateName("locale")
      .i18nKeyPrefix("config.scm.locale")
      .displayGroupKey(OTHER_DISPLAY_GROUP)
      .defaultValue(SupportedLocale.ENGLISH.getCode())
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Default 50 with min 0.
   */
  public static final NumericParamSpec HOME_PAGE_FULL_LIMIT = NumericParamSpec.builder()
      .templateName("home_page_full_limit")
      .i18nKeyPrefix("config.scm.homePageFullLimit")
      .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
      .defaultValue(50L)
      .min(0L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * On by default and required.
   */
  public static final BooleanParamSpec ENABLE_EMBEDDED_DB_CHECK = BooleanParamSpec.builder()
      .templateName("enable_embedded_db_check")
      .i18nKeyPrefix("config.scm.enableEmbeddedDbCheck")
      .displayGroupKey(OTHER_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec EVENTS_WIDGET_SEARCH_ON_LOAD = BooleanParamSpec.builder()
      .templateName("events_widget_search_on_load")
      .i18nKeyPrefix("config.scm.eventsWidgetSearchOnLoad")
      .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Paragraph with no default and not required.
   */
  public static final ParagraphParamSpec CUSTOM_BANNER_HTML = ParagraphParamSpec.builder()
      .templateName("custom_banner_html")
      .i18nKeyPrefix("config.scm.customBannerHtml")
      .displayGroupKey(OTHER_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final EnumParamSpec<HeaderColor> CUSTOM_HEADER_COLOR = EnumParamSpec.builder(HeaderColor.class)
      .templateName("custom_header_color")
      .i18nKeyPrefix("config.scm.customHeaderColor")
      .displayGroupKey(OTHER_DISPLAY_GROUP)
      .defaultValue(HeaderColor.BLACK)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Default 100 with min 0.
   */
  public static final NumericParamSpec TAGS_LIMIT = NumericParamSpec.builder()
      .templateName("tags_limit")
      .i18nKeyPrefix("config.scm.tagsLimit")
      .displayGroupKey(OTHER_DISPLAY_GROUP)
      .defaultValue(100L)
      .min(0L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * The four stream limits all have min 1. Line, scatter and table default to 250, and heatmap
   * defaults to 2500, ten times as many.
   */
  public static final NumericParamSpec STREAMS_PER_LINE_LIMIT = NumericParamSpec.builder()
      .templateName("streams_per_line_limit")
      .i18nKeyPrefix("config.scm.streamsPerLineLimit")
      .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
      .defaultValue(250L)
      .min(1L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final NumericParamSpec STREAMS_PER_HEATMAP_LIMIT = NumericParamSpec.builder()
      .templateName("streams_per_heatmap_limit")
      .i18nKeyPrefix("config.scm.streamsPerHeatmapLimit")
      .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
      .defaultValue(2500L)
      .min(1L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final NumericParamSpec STREAMS_PER_SCATTER_LIMIT = NumericParamSpec.builder()
      .templateName("streams_per_scatter_limit")
      .i18nKeyPrefix("config.scm.streamsPerScatterLimit")
      .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
      .defaultValue(250L)
      .min(1L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final NumericParamSpec STREAMS_PER_TABLE_LIMIT = NumericParamSpec.builder()
      .templateName("streams_per_table_limit")
      .i18nKeyPrefix("config.scm.streamsPerTableLimit")
      .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
      .defaultValue(250L)
      .min(1L)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Measured in milliseconds. The default of 60000 is 60 seconds.
   */
  public static final NumericParamSpec TIMESERIES_REQUEST_TIMEOUT = NumericParamSpec.builder()
      .templateName("timeseries_request_timeout")
      .i18nKeyPrefix("config.scm.timeseriesRequestTimeout")
      .displayGroupKey(PERFORMANCE_DISPLAY_GROUP)
      .defaultValue(60000L)
      .min(1L)
      .units(ParamUnits.MILLISECONDS)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Its default is the JSON above: one blacklisted type and empty stream and whitelist lists. It
   * is required.
   */
  public static final CrossEntityAggregatesFiltersParamSpec CROSS_ENTITY_AGGREGATE_FILTERS = CrossEntityAggregatesFiltersParamSpec.builder()
      .templateName("cross_entity_aggregate_filters")
      .i18nKeyPrefix("config.scm.crossEntityAggregateFilters")
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue(CROSS_ENTITY_AGGREGATE_FILTERS_DEFAULT)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Has its own spec type and no default.
   */
  public static final UtilizationReportConfigParamSpec REPORT_CONFIGURATIONS = UtilizationReportConfigParamSpec.builder()
      .templateName("report_configurations")
      .i18nKeyPrefix("config.scm.reportConfigurations")
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * TimeUnit.MINUTES.toSeconds(10) evaluates to 600, which matches the SECONDS units. A plain 10
   * here would mean ten seconds.
   */
  public static final NumericParamSpec OFFLINE_COMMAND_TIMEOUT = NumericParamSpec.builder()
      .templateName("offline_command_timeout")
      .i18nKeyPrefix("config.scm.offlineCommandTimeout")
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue(TimeUnit.MINUTES.toSeconds(10))
      .min(0L)
      .units(ParamUnits.SECONDS)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Measured in milliseconds. The default of 60000 is 60 seconds, the same as
   * TIMESERIES_REQUEST_TIMEOUT.
   */
  public static final NumericParamSpec SCM_PROXY_TIMEOUT = NumericParamSpec.builder()
      .templateName("scm_proxy_timeout")
      .i18nKeyPrefix("config.scm.scmProxyTimeout")
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue(60000L)
      .min(1L)
      .units(ParamUnits.MILLISECONDS)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Measured in hours. 17520 hours is 730 days, which is two years of 365 days.
   */
  public static final NumericParamSpec COMMAND_EVICTION_AGE = NumericParamSpec.builder()
      .templateName("command_eviction_age")
      .i18nKeyPrefix("config.scm.commandEvictionAge")
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue(17520L)
      .min(1L)
      .units(ParamUnits.HOURS)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Measured in days, with default 7 and min 1.
   */
  public static final NumericParamSpec STALE_PROCESS_THRESHOLD = NumericParamSpec.builder()
      .templateName("stale_process_threshold")
      .i18nKeyPrefix("config.scm.staleProcessThreshold")
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue(7L)
      .min(1L)
      .units(ParamUnits.DAYS)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * On by default and required.
   */
  public static final BooleanParamSpec ENABLE_FASTER_BOOTSTRAP = BooleanParamSpec.builder()
      .templateName("enable_faster_bootstrap")
      .i18nKeyPrefix("config.scm.enableFasterBootstrap")
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Measured in seconds, with default 60. min 0 allows zero.
   */
  public static final NumericParamSpec FFR_START_SECS = NumericParamSpec.builder()
      .templateName("ffr_start_secs")
      .i18nKeyPrefix("config.scm.ffrStartSecs")
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue(60L)
      .min(0L)
      .units(ParamUnits.SECONDS)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Off by default, as is ENABLE_SYSSQL.
   */
  public static final BooleanParamSpec ENABLE_FAST_DIR_CREATE = BooleanParamSpec.builder()
      .templateName("enable_fast_dir_create")
      .i18nKeyPrefix("config.scm.enableFastDirCreate")
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final BooleanParamSpec ENABLE_SYSSQL = BooleanParamSpec.builder()
      .templateName("enable_syssql")
      .i18nKeyPrefix("config.scm.enableSyssql")
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Its default is an immutable empty list.
   */
  public static final StringListParamSpec PRE_UPGRADE_CHECKS_EXCLUDE_LIST = StringListParamSpec.builder()
      .templateName("pre_upgrade_checks_exclude_list")
      .i18nKeyPrefix("config.scm.preUpgradeChecksExcludeList")
      .displayGroupKey(ADVANCED_DISPLAY_GROUP)
      .defaultValue(Collections.<String>emptyList())
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * The only spec here whose template name comes from a constant,
   * ScmParamConstants.LICENSE_KEY_TEMPLATE, rather than a literal. It is sensitive and hidden.
   */
  public static final ParagraphParamSpec LICENSE_KEY = ParagraphParamSpec.builder()
      .templateName(ScmParamConstants.LICENSE_KEY_TEMPLATE)
      .i18nKeyPrefix("config.scm.licenseKey")
      .displayGroupKey(OTHER_DISPLAY_GROUP)
      .sensitive(true)
      .hidden(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Hidden, with default false.
   */
  public static final BooleanParamSpec LICENSE_FIRST_APPLIED = BooleanParamSpec.builder()
      .templateName("license_first_applied")
      .i18nKeyPrefix("config.scm.licenseFirstApplied")
      .displayGroupKey(OTHER_DISPLAY_GROUP)
      .defaultValue(false)
      .hidden(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  public static final EnumParamSpec<PublicCloudStatus> PUBLIC_CLOUD_STATUS = EnumParamSpec.builder(PublicCloudStatus.class)
      .templateName("public_cloud_status")
      .i18nKeyPrefix("config.scm.publicCloudStatus")
      .displayGroupKey(OTHER_DISPLAY_GROUP)
      .defaultValue(PublicCloudStatus.UNKNOWN)
      .hidden(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Its template name is cdp_environment, not a form of the field name.
   */
  public static final EnumParamSpec<CdpEnv> CDP_ENV = EnumParamSpec.builder(CdpEnv.class)
      .templateName("cdp_environment")
      .i18nKeyPrefix("config.scm.cdpEnv")
      .displayGroupKey(OTHER_DISPLAY_GROUP)
      .defaultValue(CdpEnv.DATA_CENTER)
      .hidden(true)
      .required(true)
      .authority(DEFAULT_AUTHORITY)
      .build();

  /**
   * Each role's group mapping comes from CommonParamSpecs.ldapGroupMapping with a role suffix.
   * Template names, groups and authority for these specs are set there, not in this class.
   */
  public static final StringListParamSpec LDAP_ADMIN_GROUPS =
      CommonParamSpecs.ldapGroupMapping("Admin");
  public static final StringListParamSpec LDAP_USER_GROUPS =
      CommonParamSpecs.ldapGroupMapping("User");
  public static final StringListParamSpec LDAP_CLUSTER_ADMIN_GROUPS =
      CommonParamSpecs.ldapGroupMapping("ClusterAdmin");
  public static final StringListParamSpec LDAP_LIMITED_GROUPS =
      CommonParamSpecs.ldapGroupMapping("Limited");
  public static final StringListParamSpec LDAP_OPERATOR_GROUPS =
      CommonParamSpecs.ldapGroupMapping("Operator");
  public static final StringListParamSpec LDAP_CONFIGURATOR_GROUPS =
      CommonParamSpecs.ldapGroupMapping("Configurator");
  public static final StringListParamSpec LDAP_BDR_ADMIN_GROUPS =
      CommonParamSpecs.ldapGroupMapping("BdrAdmin");
  public static final StringListParamSpec LDAP_AUDITOR_GROUPS =
      CommonParamSpecs.ldapGroupMapping("Auditor");
  public static final StringListParamSpec LDAP_KEY_ADMIN_GROUPS =
      CommonParamSpecs.ldapGroupMapping("KeyAdmin");
  public static final StringListParamSpec LDAP_NAVIGATOR_ADMIN_GROUPS =
      CommonParamSpecs.ldapGroupMapping("NavigatorAdmin");
  public static final StringListParamSpec LDAP_USER_ADMIN_GROUPS =
      CommonParamSpecs.ldapGroupMapping("UserAdmin");
  public static final StringListParamSpec LDAP_DASHBOARD_USER_GROUPS =
      CommonParamSpecs.ldapGroupMapping("DashboardUser");

  /** The flag of each feature (CommonParamSpecs.featureFlag), which FeatureFlagTracker follows. */
  public static final ImmutableBiMap<ProductState.Feature, ParamSpec<Boolean>> FEATURE_FLAGS;
  static {
    // ImmutableBiMap requires unique keys and unique values. build() throws if two features map to
    // equal specs, and that would make initialization of this class fail.
    ImmutableBiMap.Builder<ProductState.Feature, ParamSpec<Boolean>> b = ImmutableBiMap.builder();
    // Iterates over every Feature constant, so a new Feature gets its flag here and, through
    // FEATURE_FLAGS.values(), in SCM_PARAMS too.
    for (ProductState.Feature f : ProductState.Feature.values()) {
      // Each flag is a ParamSpec<Boolean>, so it is read back as a Boolean.
      b.put(f, CommonParamSpecs.featureFlag(f));
    }
    // This block must stay above SCM_PARAMS. Static initializers run in textual order, and if
    // SCM_PARAMS came first, FEATURE_FLAGS would still be null when its values are read.
    FEATURE_FLAGS = b.build();
  }

  /**
   * ImmutableSet keeps insertion order and drops duplicates without error, so adding a spec twice
   * has no effect. A new spec that is never added here is left out of the set. The feature flags
   * come first, followed by the named specs.
   */
  public static final Set<ParamSpec<?>> SCM_PARAMS = ImmutableSet.<ParamSpec<?>>builder()
      .addAll(FEATURE_FLAGS.values())
      .add(HTTP_PORT)
      .add(HTTPS_PORT)
      .add(AGENT_PORT)
      .add(CM_HOST_NAME)
      .add(FRONTEND_URL)
      .add(SESSION_TIMEOUT)
      .add(SESSION_LIMIT_CONCURRENCY)
      .add(SESSION_REMEMBER_ME)
      .add(SHOW_STACKTRACES)
      .add(REFERER_CHECK)
      .add(ENABLED_LAST_LOGIN)
      .add(WEB_TLS)
      .add(AGENT_TLS)
      .add(NEED_AGENT_VALIDATION)
      .add(NEED_AGENT_HOSTNAME_VALIDATION)
      .add(KEYSTORE_PATH)
      .add(KEYSTORE_PASSWORD)
      .add(KEYSTORE_TYPE)
      .add(TRUSTSTORE_PATH)
      .add(TRUSTSTORE_PASSWORD)
      .add(TLS_VERSIONS)
      .add(SSL_CERTIFICATE_HOSTNAME)
      .add(HOST_CERT_GENERATOR)
      .add(AUTO_TLS_SERVICES)
      .add(AUTO_TLS_KEYSTORE_PASSWORD)
      .add(AUTO_TLS_TRUSTSTORE_PASSWORD)
      .add(CLIENT_CONFIG_AUTH)
      .add(HEARTBEAT_INTERVAL)
      .add(HEARTBEAT_REQUESTER)
      .add(HEARTBEAT_LOGGING_DIR)
      .add(MISSED_HB_CONCERNING)
      .add(MISSED_HB_BAD)
      .add(EXTRA_JVM_OPTS)
      .add(PASSWORD_HASH)
      .add(PASSWORD_SALT)
      .add(PASSWORD_MIN_LENGTH)
      .add(PASSWORD_MIN_NO_OF_LETTERS)
      .add(PASSWORD_MIN_NO_OF_DIGITS)
      .add(PASSWORD_MIN_NO_OF_SPECIAL_CHARS)
      .add(SECURITY_REALM)
      .add(KDC_TYPE)
      .add(KDC_HOST)
      .add(KDC_ADMIN_HOST)
      .add(KDC_ADMIN_USER)
      .add(KDC_ADMIN_PASSWORD)
      .add(KDC_ACCOUNT_CREATION_HOST_OVERRIDE)
      .add(KRB_DOMAIN)
      .add(KERBEROS_TRUSTED_REALMS)
      .add(KRB_ENC_TYPES)
      .add(KRB_MANAGE_KRB5_CONF)
      .add(KRB_TICKET_LIFETIME)
      .add(KRB_RENEW_LIFETIME)
      .add(MAX_RENEW_LIFE)
      .add(KRB_DNS_LOOKUP_KDC)
      .add(KRB_FORWARDABLE)
      .add(KRB_KDC_TIMEOUT)
      .add(KRB_LIBDEFAULTS_SAFETY_VALVE)
      .add(KRB_REALMS_SAFETY_VALVE)
      .add(KRB_OTHER_SAFETY_VALVE)
      .add(GEN_KEYTAB_SCRIPT)
      .add(AD_KDC_DOMAIN)
      .add(AD_DELETE_ON_REGENERATE)
      .add(AD_SET_ENCRYPTION_TYPES)
      .add(AD_USE_SIMPLE_AUTH)
      .add(AD_LDAP_PORT)
      .add(AD_LDAPS_PORT)
      .add(AD_ACCOUNT_PREFIX)
      .add(AD_PASSWORD_PROPERTIES)
      .add(AD_ACCOUNT_PROPERTIES)
      .add(BDR_REPLICATION_KERBEROS_PRINCIPAL_NAME)
      .add(BDR_REPLICATION_KERBEROS_KEYTAB_LOCATION)
      .add(KRB_AUTH_ENABLE)
      .add(KRB_AUTH_PRINCIPAL)
      .add(KRB_AUTH_KEYTAB)
      .add(PROXYUSER_KNOX_PRINCIPAL)
      .add(PROXYUSER_KNOX_GROUPS)
      .add(PROXYUSER_KNOX_HOSTS)
      .add(PROXYUSER_KNOX_USERS)
      .add(EXTERNAL_AUTH_TYPE)
      .add(AUTH_BACKEND_ORDER)
      .add(AUTHOR_BACKEND)
      .add(LDAP_URL)
      .add(LDAP_BIND_DN)
      .add(LDAP_BIND_PW)
      .add(LDAP_BIND_DN_MONITORING)
      .add(LDAP_BIND_PW_MONITORING)
      .add(NT_DOMAIN)
      .add(LDAP_DN_PATTERN)
      .add(LDAP_USER_SEARCH_BASE)
      .add(LDAP_USER_SEARCH_FILTER)
      .add(LDAP_GROUP_SEARCH_BASE)
      .add(LDAP_GROUP_SEARCH_FILTER)
      .add(AUTH_SCRIPT)
      .add(PAM_SERVICE_NAME)
      .add(SAML_METADATA)
      .add(SAML_KEYSTORE)
      .add(SAML_KEYSTORE_PASSWORD)
      .add(SAML_KEY_ALIAS)
      .add(SAML_KEY_PASSWORD)
      .add(SAML_ENTITY_ID)
      .add(SAML_ENTITY_ALIAS)
      .add(SAML_ENTITY_BASE_URL)
      .add(SAML_RESPONSE_BINDING)
      .add(SAML_SIGNATURE_ALGO)
      .add(SAML_LOGIN_URL)
      .add(SAML_USER_SOURCE)
      .add(SAML_OID_USER)
      .add(SAML_ROLE_MAPPER)
      .add(SAML_OID_ROLE)
      .add(SAML_ROLE_SCRIPT)
      .add(SAML_ROLE_MAP)
      .add(KEYCLOAK_ADAPTER_CONFIG)
      .add(PARCEL_REPO_PATH)
      .add(PARCEL_UPDATE_FREQUENCY_MINUTES)
      .add(PARCEL_REMOTE_REPO_URLS)
      .add(PARCEL_SYMLINKS)
      .add(MANAGES_PARCELS)
      .add(PARCEL_USERS_GROUPS_PERMISSIONS)
      .add(PARCEL_DOWNLOAD_AUTOMATICALLY)
      .add(PARCEL_AUTODOWNLOAD_PRODUCTS)
      .add(PARCEL_DISTRIBUTE_AUTOMATICALLY)
      .add(PARCEL_MAX_UPLOAD)
      .add(PARCEL_DISTRIBUTE_RATE_LIMIT_KILOBYTES_PER_SECOND)
      .add(PARCEL_RETAIN_PARCELS_IN_CACHE)
      .add(PARCEL_RELATION_VALIDATION)
      .add(PARCEL_CLEANUP_AUTOMATICALLY)
      .add(PARCEL_CLEANUP_THRESHOLD)
      .add(PARCEL_INSTALL_CSD_REPO_URLS)
      .add(REPO_ENABLE_AUTO_AUTH)
      .add(REPO_OVERRIDE_GLOBAL_USERNAME)
      .add(REPO_OVERRIDE_GLOBAL_PASSWORD)
      .add(CLOUDEREA_REPO_AUTH_LICENSE_REGEX)
      .add(PROXY_SERVER)
      .add(PROXY_PORT)
      .add(PROXY_USER)
      .add(PROXY_PASSWORD)
      .add(PROXY_PROTOCOL)
      .add(CSD_REPO_PATH)
      .add(CSD_REPO_ENABLED)
      .add(ALLOW_USAGE_DATA)
      .add(PHONE_HOME)
      .add(USING_ONLINE_HELP)
      .add(SYSTEM_IDENTIFIER)
      .add(CLUSTER_STATS_SCHEDULE)
      .add(CLUSTER_STATS_START_TIME)
      .add(CLUSTER_STATS_DEFAULT_SIZE_MB)
      .add(CLUSTER_STATS_COUNT)
      .add(CLUSTER_STATS_PATH)
      .add(CLUSTER_STATS_TMP_PATH)
      .add(CLUSTER_STATS_HTTP)
      .add(CMD_RESULTS_RETENTION_COUNT)
      .add(SERVER_STORAGE_PATH)
      .add(DIAG_BUNDLE_REDACTION_POLICY)
      .add(DIAG_BUNDLE_MAX_THREADS)
      .add(DIAG_BUNDLE_SCALE_OUT_FACTOR)
      .add(AUDIT_RECORDS_EVICT_SCHEDULE)
      .add(AUDIT_RECORDS_EVICT_FREQUENCY)
      .add(AUDIT_RECORDS_EVICT_NO_OF_RECORDS)
      .add(AUDIT_RECORDS_LIFE_TIME)
      .add(ENABLE_MASTER_TELEMETRY)
      .add(ENABLE_SIGMA_TELEMETRY)
      .add(ENABLE_NAVOPT_TELEMETRY)
      .add(ENABLE_NAVIGATOR_TELEMETRY)
      .add(ENABLE_TELEMETRY_COLLECT_JOB_LOGS)
      .add(TELEMETRY_URL)
      .add(TELEMETRY_ALTUS_ACCOUNT)
      .add(AUTOASSIGN_NAV)
      .add(AUTOASSIGN_RMAN)
      .add(LOCALE)
      .add(HOME_PAGE_FULL_LIMIT)
      .add(ENABLE_EMBEDDED_DB_CHECK)
      .add(EVENTS_WIDGET_SEARCH_ON_LOAD)
      .add(CUSTOM_BANNER_HTML)
      .add(CUSTOM_HEADER_COLOR)
      .add(TAGS_LIMIT)
      .add(STREAMS_PER_LINE_LIMIT)
      .add(STREAMS_PER_HEATMAP_LIMIT)
      .add(STREAMS_PER_SCATTER_LIMIT)
      .add(STREAMS_PER_TABLE_LIMIT)
      .add(TIMESERIES_REQUEST_TIMEOUT)
      .add(CROSS_ENTITY_AGGREGATE_FILTERS)
      .add(REPORT_CONFIGURATIONS)
      .add(OFFLINE_COMMAND_TIMEOUT)
      .add(SCM_PROXY_TIMEOUT)
      .add(COMMAND_EVICTION_AGE)
      .add(STALE_PROCESS_THRESHOLD)
      .add(ENABLE_FASTER_BOOTSTRAP)
      .add(FFR_START_SECS)
      .add(ENABLE_FAST_DIR_CREATE)
      .add(ENABLE_SYSSQL)
      .add(PRE_UPGRADE_CHECKS_EXCLUDE_LIST)
      .add(LICENSE_KEY)
      .add(LICENSE_FIRST_APPLIED)
      .add(PUBLIC_CLOUD_STATUS)
      .add(CDP_ENV)
      .add(LDAP_ADMIN_GROUPS)
      .add(LDAP_USER_GROUPS)
      .add(LDAP_CLUSTER_ADMIN_GROUPS)
      .add(LDAP_LIMITED_GROUPS)
      .add(LDAP_OPERATOR_GROUPS)
      .add(LDAP_CONFIGURATOR_GROUPS)
      .add(LDAP_BDR_ADMIN_GROUPS)
      .add(LDAP_AUDITOR_GROUPS)
      .add(LDAP_KEY_ADMIN_GROUPS)
      .add(LDAP_NAVIGATOR_ADMIN_GROUPS)
      .add(LDAP_USER_ADMIN_GROUPS)
      .add(LDAP_DASHBOARD_USER_GROUPS)
      .build();
}
