/*
 * Emits ZooKeeper authentication and ACL configs for a service, but only when its ZooKeeper
 * dependency reports that it requires credentials; otherwise the returned list is empty. The
 * secret is read through a password param spec from the current service or from its dependency of
 * a configured type, then joined with the configured user name. In SASL mode only an ACL naming
 * the service's Kerberos principal is emitted. Otherwise a digest auth property and a digest ACL
 * are emitted. Checked failures from parsing or hashing are rethrown as ConfigGenException.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;

/**
 * A basic evaluator that evaluates authentication and acl properties. The
 * evaluator first checks whether the ZooKeeper service requires credentials.
 * If so, it resolves the secret key from the given service type and emits
 * the configs. The valid configs are
 *
 * <p>authProperty:digest:<userName>:<secretKey>
 * <p>aclProperty:digest:<generateZKDigest>:rwcda
 * <p>saslAclProperty:sasl:<principal>:cdrwa
 * <p>saslBackCompatAclProperty:sasl:rm:cdrwa,sasl:<principal>:cdrwa
 *
 */
public class ZKFCAuthEvaluator extends AbstractGenericConfigEvaluator {
  // by default we allow all permissions
  private static final String DEFAULT_PERM = "cdrwa";
  /**
   * Spec used to pull the secret out of a service's config map; the six-argument constructor also
   * takes its default role types from it.
   */
  private final PasswordParamSpec secretKeyPS;
  private final String serviceTypeWithSecretKey;
  private final String authProperty;
  private final String aclProperty;
  private final String userName;
  private final boolean saslMode;

  /**
   * Keeps saslMode false, so this form always produces the digest auth and ACL pair.
   */
  public ZKFCAuthEvaluator(
      final PasswordParamSpec secretKeyPS,
      final String serviceTypeWithSecretKey,
      final String authProperty,
      final String aclProperty,
      final String userName) {
    this(secretKeyPS, serviceTypeWithSecretKey, authProperty, aclProperty,
        userName, false);
  }

  /**
   * Role types default to secretKeyPS.getRoleTypesToEmitFor(), so secretKeyPS must be non-null
   * here.
   */
  public ZKFCAuthEvaluator(
      final PasswordParamSpec secretKeyPS,
      final String serviceTypeWithSecretKey,
      final String authProperty,
      final String aclProperty,
      final String userName,
      final boolean saslMode
  ) {
    this(secretKeyPS, serviceTypeWithSecretKey, authProperty, aclProperty,
        userName, saslMode, secretKeyPS.getRoleTypesToEmitFor());
  }

  public ZKFCAuthEvaluator(
      final PasswordParamSpec secretKeyPS,
      final String serviceTypeWithSecretKey,
      final String authProperty,
      final String aclProperty,
      final String userName,
      final boolean saslMode,
      final Set<? extends Enum<?>> roleTypes) {
    super(roleTypes, null);
    this.secretKeyPS = secretKeyPS;
    this.serviceTypeWithSecretKey = serviceTypeWithSecretKey;
    this.authProperty = authProperty;
    this.aclProperty = aclProperty;
    this.userName = userName;
    this.saslMode = saslMode;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      final ConfigEvaluationContext context,
      final String propertyName) throws ConfigGenException {
    ServiceDataProvider sdp = context.getSdp();
    DbService service = context.getService();

    List<EvaluatedConfig> ecs = Lists.newArrayList();
    DbService zk = ConfigEvaluatorHelpers.getDependencyService(
        sdp.getConfigHelper(), service, "ZOOKEEPER");

    // No ZooKeeper dependency means nothing is emitted.
    if (zk != null) {
      ZooKeeperServiceHandler zkSH =
          (ZooKeeperServiceHandler) sdp.getServiceHandlerRegistry().get(zk);
      // Check if zookeeper require credentials.
      if (zkSH.requiresCredentials(CmfEntityManager.currentCmfEntityManager(),
          zk)) {
        try {
          // The secret key comes from either the current service or its
          // dependency of the given service type.
          DbService secretService = ConfigEvaluatorHelpers
              .getCurrentOrDependencyService(sdp.getConfigHelper(),
                  service, serviceTypeWithSecretKey);

          // The secret is parsed with the secret service's own version, which may differ from the
          // current service's version. This runs before the mode branch, so a ParamParseException
          // fails SASL mode too.
          String secretKey = secretKeyPS.extractFromStringMap(
              secretService.getServiceConfigsMap(),
              secretService.getServiceVersion());
          // For example, user name "user" and secret "key" give "user:key".
          String idPassword = String.format("%s:%s", userName, secretKey);

          if (saslMode) {
            ServiceHandler sh = sdp.getServiceHandlerRegistry().get(context.getService());

            String principal = sh.getKerberosPrincipalName(context.getService());
            // Releases before CDH7_1_5 get an extra sasl:rm entry ahead of the principal entry.
            // For principal "p" that gives "sasl:rm:cdrwa,sasl:p:cdrwa"; later releases get just
            // "sasl:p:cdrwa". The auth property is not emitted in this mode.
            if (service.getServiceVersion().lessThan(CdhReleases.CDH7_1_5)) {
              ecs.add(new EvaluatedConfig(
                  aclProperty,
                  String.format("sasl:rm:%s,sasl:%s:%s", DEFAULT_PERM, principal, DEFAULT_PERM)));
            } else {
              ecs.add(new EvaluatedConfig(aclProperty, String.format("sasl:%s:%s", principal, DEFAULT_PERM)));
            }
          } else {
            // Adding auth property as userName:secretKey verbatim(in plain text)
            // when sasl mode is off.
            ecs.add(new EvaluatedConfig(
                authProperty,
                String.format(
                    "digest:%s", idPassword)));
            // The ACL carries a digest derived from the user:secret pair rather than the plain
            // pair. Its permission string is the literal rwcda, not DEFAULT_PERM.
            ecs.add(new EvaluatedConfig(
                aclProperty,
                String.format(
                    "digest:%s:rwcda",
                    HadoopCommonHelpers.generateZKDigestAuthKey(idPassword))));
          }
        } catch (ParamParseException e) {
          // Only the message is carried over; the original exception is not attached as the cause.
          throw new ConfigGenException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
          throw new ConfigGenException(e.getMessage());
        } catch (UnsupportedEncodingException e) {
          throw new ConfigGenException(e.getMessage());
        }
      }
    }

    return ecs;
  }
}
