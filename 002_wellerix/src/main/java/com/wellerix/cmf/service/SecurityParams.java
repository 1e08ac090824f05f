package com.wellerix.cmf.service;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParagraphParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

/**
 * The security parameters that the Hadoop services share: authentication and authorization,
 * RPC protection, data transfer encryption, secure web UIs, service-level ACLs, log redaction
 * and the JCEKS credential store password of the roles.
 */
public class SecurityParams {

  private static final String SECURITY_DISPLAY_GROUP = "config.common.security.display_group";
  private static final String REDACTION_AUTHORITY = "AUTH_REDACTION";

  private SecurityParams() {
  }

  /** The values of {@link #SECURE_AUTHENTICATION}. */
  public static final Set<String> AUTHENTICATION_TYPE_SET = ImmutableSet.of(
      Authentication.AUTHENTICATION_TYPES.simple.name(),
      Authentication.AUTHENTICATION_TYPES.kerberos.name());

  /** The values of {@link #RPC_PROTECTION}, from the weakest to the strongest. */
  public static final Set<String> RPC_PROTECTION_TYPE_SET =
      ImmutableSet.of("authentication", "integrity", "privacy");

  /** The Sentry authorization providers a service may use. */
  public static final Set<String> SENTRY_PROVIDER_VALID_VALUES = ImmutableSet.of(
      "org.apache.sentry.provider.file.HadoopGroupResourceAuthorizationProvider",
      "org.apache.sentry.provider.file.LocalGroupResourceAuthorizationProvider");

  /** The roles that get the data transfer encryption algorithm and cipher settings. */
  public static final Set<HdfsServiceHandler.RoleNames> DFS_ENCRYPT_GATEWAY_ROLES =
      ImmutableSet.of(HdfsServiceHandler.RoleNames.GATEWAY);

  public static final StringEnumParamSpec SECURE_AUTHENTICATION = StringEnumParamSpec.builder()
      .templateName("hadoop_security_authentication")
      .i18nKeyPrefix("config.common.hadoop_security_authentication")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .supportedVersions("hadoop.security.authentication")
      .validValues(AUTHENTICATION_TYPE_SET)
      .defaultValue(Authentication.AUTHENTICATION_TYPES.simple.name())
      .required(true)
      .build();

  public static final BooleanParamSpec SECURE_AUTHORIZATION = BooleanParamSpec.builder()
      .templateName("hadoop_security_authorization")
      .i18nKeyPrefix("config.common.hadoop_security_authorization")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .supportedVersions("hadoop.security.authorization")
      .defaultValue(false)
      .required(true)
      .build();

  public static final StringEnumParamSpec RPC_PROTECTION = StringEnumParamSpec.builder()
      .templateName("hadoop_rpc_protection")
      .i18nKeyPrefix("config.common.hadoop_rpc_protection")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .supportedVersions("hadoop.rpc.protection")
      .validValues(RPC_PROTECTION_TYPE_SET)
      .defaultValue("authentication")
      .required(true)
      .build();

  public static final BooleanParamSpec DFS_ENCRYPT_DATA_TRANSFER_ENABLE = BooleanParamSpec.builder()
      .templateName("dfs_encrypt_data_transfer")
      .i18nKeyPrefix("config.common.dfs_encrypt_data_transfer")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .supportedVersions("dfs.encrypt.data.transfer")
      .defaultValue(false)
      .required(true)
      .build();

  public static final StringEnumParamSpec DFS_ENCRYPT_DATA_TRANSFER_ALGORITHM =
      StringEnumParamSpec.builder()
      .templateName("dfs_encrypt_data_transfer_algorithm")
      .i18nKeyPrefix("config.common.dfs_encrypt_data_transfer_algorithm")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .supportedVersions("dfs.encrypt.data.transfer.algorithm")
      .validValues(ImmutableSet.of("3des", "rc4", "AES/CTR/NoPadding"))
      .defaultValue("3des")
      .required(true)
      .build();

  public static final StringEnumParamSpec DFS_ENCRYPT_DATA_TRANSFER_CIPHER_KEYBITS =
      StringEnumParamSpec.builder()
      .templateName("dfs_encrypt_data_transfer_cipher_keybits")
      .i18nKeyPrefix("config.common.dfs_encrypt_data_transfer_cipher_keybits")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .supportedVersions("dfs.encrypt.data.transfer.cipher.key.bitlength")
      .validValues(ImmutableSet.of("128", "192", "256"))
      .defaultValue("256")
      .required(true)
      .build();

  public static final BooleanParamSpec DFS_NAMENODE_ACLS_ENABLE = BooleanParamSpec.builder()
      .templateName("dfs_namenode_acls_enabled")
      .i18nKeyPrefix("config.common.dfs_namenode_acls_enabled")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .supportedVersions("dfs.namenode.acls.enabled")
      .defaultValue(false)
      .required(true)
      .build();

  /** The builder of the Kerberos (SPNEGO) authentication switch of a web UI. */
  public static BooleanParamSpec.Builder<?> secureWebUiParamBuilder() {
    return BooleanParamSpec.builder()
        .templateName("hadoop_secure_web_ui")
        .i18nKeyPrefix("config.common.hadoop_secure_web_ui")
        .displayGroupKey(SECURITY_DISPLAY_GROUP)
        .defaultValue(false)
        .required(true);
  }

  /** Emitted only for the web-serving daemons; a gateway has no web UI and no role. */
  public static final BooleanParamSpec SECURE_WEB_UI = secureWebUiParamBuilder()
      .roleTypesToEmitFor(HadoopSSLParams.ALL_HADOOP_SSL_ROLES)
      .build();

  /** The secret that signs the HTTP authentication cookies; the server generates it. */
  public static final PasswordParamSpec HTTP_AUTH_SIGNATURE_SECRET = PasswordParamSpec.builder()
      .templateName("http_auth_signature_secret")
      .i18nKeyPrefix("config.common.hadoop_http_auth_signature_secret")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .hidden(true)
      .build();

  public static final StringParamSpec HADOOP_HTTP_AUTH_COOKIE_DOMAIN = StringParamSpec.builder()
      .templateName("hadoop_http_auth_cookie_domain")
      .i18nKeyPrefix("config.common.hadoop_http_auth_cookie_domain")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue("")
      .build();

  // The users and groups of the service-level ACLs: a comma separated list each, "*" for all.

  public static final StringParamSpec HADOOP_AUTHORIZED_USERS = StringParamSpec.builder()
      .templateName("hadoop_authorized_users")
      .i18nKeyPrefix("config.common.hadoop_authorized_users")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue("*")
      .required(true)
      .build();

  public static final StringParamSpec HADOOP_AUTHORIZED_GROUPS = StringParamSpec.builder()
      .templateName("hadoop_authorized_groups")
      .i18nKeyPrefix("config.common.hadoop_authorized_groups")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue("")
      .build();

  public static final StringParamSpec HADOOP_AUTHORIZED_ADMIN_USERS = StringParamSpec.builder()
      .templateName("hadoop_authorized_admin_users")
      .i18nKeyPrefix("config.common.hadoop_authorized_admin_users")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue("*")
      .required(true)
      .build();

  public static final StringParamSpec HADOOP_AUTHORIZED_ADMIN_GROUPS = StringParamSpec.builder()
      .templateName("hadoop_authorized_admin_groups")
      .i18nKeyPrefix("config.common.hadoop_authorized_admin_groups")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue("")
      .build();

  public static final BooleanParamSpec REDACTION_POLICY_ENABLED = BooleanParamSpec.builder()
      .templateName("redaction_policy_enabled")
      .i18nKeyPrefix("config.common.redaction_policy_enabled")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(ImmutableRangeMap.<Release, Boolean>builder()
          .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0, false)
          .put(Constants.SERVICE_VERSIONS_SINCE_CDH6, true).build())
      .required(true)
      .authority(REDACTION_AUTHORITY)
      .build();

  /** The rules that redact sensitive data from logs and query texts, as JSON. */
  public static final ParagraphParamSpec REDACTION_POLICY = ParagraphParamSpec.builder()
      .templateName("redaction_policy")
      .i18nKeyPrefix("config.common.redaction_policy")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue("{\n  \"version\": 1,\n  \"rules\": []\n}\n")
      .authority(REDACTION_AUTHORITY)
      .build();

  public static final BooleanParamSpec SECURITY_LOGGER_ENABLED = BooleanParamSpec.builder()
      .templateName("security_logger_enabled")
      .i18nKeyPrefix("config.common.security_logger_enabled")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(ImmutableRangeMap.<Release, Boolean>builder()
          .put(Constants.SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0, false)
          .put(Constants.SERVICE_VERSIONS_SINCE_CDH6, true).build())
      .required(true)
      .authority(REDACTION_AUTHORITY)
      .build();

  /** Whether the roles of the service get a generated JCEKS credential store password. */
  public static final BooleanParamSpec GENERATE_JCEKS_PASSWORD = BooleanParamSpec.builder()
      .templateName("generate_jceks_password")
      .i18nKeyPrefix("config.common.generate_jceks_password")
      .displayGroupKey(SECURITY_DISPLAY_GROUP)
      .defaultValue(false)
      .required(true)
      .build();

  /**
   * The password of a role's JCEKS credential store, generated by the server and hidden from the
   * configuration views; it may be changed by whoever may change the role's power state.
   */
  public static PasswordParamSpec jceksPasswordParamSpec(String authority) {
    return PasswordParamSpec.builder()
        .templateName("role_jceks_password")
        .i18nKeyPrefix("config.common.role_jceks_password")
        .displayGroupKey(SECURITY_DISPLAY_GROUP)
        .authority(authority)
        .hidden(true)
        .build();
  }

  /**
   * Environment of the processes started on the hosts that carries the server's security mode.
   */
  public static Map<String, String> getSecurityEnvVars() {
    if (!Constants.FIPS_COMPLIANT_MODE) {
      return ImmutableMap.of();
    }
    ImmutableMap.Builder<String, String> env = ImmutableMap.builder();
    env.put("FIPS_COMPLIANT_MODE", "true");
    if (!Constants.ALT_FIPS_KEYSTORE_TYPE.isEmpty()) {
      env.put("ALT_FIPS_KEYSTORE_TYPE", Constants.ALT_FIPS_KEYSTORE_TYPE);
    }
    return env.build();
  }

  /**
   * Appends the Java options that make the processes on the hosts run in the server's security
   * mode.
   */
  public static void addGenericJavaOpts(StringBuilder javaOpts) {
    for (Map.Entry<String, String> e : getSecurityEnvVars().entrySet()) {
      if (javaOpts.length() > 0) {
        javaOpts.append(' ');
      }
      javaOpts.append("-D").append(Constants.class.getName()).append('.')
          .append(e.getKey()).append('=').append(e.getValue());
    }
  }
}
