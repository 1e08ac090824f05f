/*
 * Decides whether an HDFS-backed role's web UI gets Kerberos HTTP authentication, and emits the
 * matching Hadoop HTTP settings. evaluateConfig first looks up the HDFS connector and computes
 * needsSecurityConfigs once. That flag drives both addFilterConfig, which picks the filter
 * initializer list by release, and the Kerberos block, which adds the authentication type, secret
 * file, cookie domain, principal and keytab. The param spec given at construction supplies both
 * the role types to emit for and the per-service switch.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Determine HDFS web user authentication type based on whether secure web UI is enabled or
 * not.
 *
 * Also outputs additional, Kerberos-specific configuration properties.
 *
 */
public class SecureWebUIEvaluator extends AbstractGenericConfigEvaluator {

  /**
   * Maps releases to the auth filter initializer used when secure configs are on. Guava's builder
   * rejects overlapping ranges, and get returns null for a release outside both ranges, in which
   * case no auth filter is added.
   */
  private final static ImmutableRangeMap<Release, String> SECURE_AUTH_FILTERS =
      (new ImmutableRangeMap.Builder<Release, String>())
          .put(
              Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0,
              "org.apache.hadoop.security.AuthenticationFilterInitializer")
          .put(
              Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0,
              "org.apache.hadoop.security.authentication.server.ProxyUserAuthenticationFilterInitializer")
          .build();

  /**
   * Holds a single range, so when secure configs are off, a release outside it gets no auth filter
   * initializer at all.
   */
  private final static ImmutableRangeMap<Release, String> UNSECURE_AUTH_FILTERS =
      (new ImmutableRangeMap.Builder<Release, String>())
          .put(
              Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0,
              "org.apache.hadoop.security.AuthenticationFilterInitializer")
          .build();

  /**
   * Read per service in needsSecurityConfigs; its role types also limit which roles this evaluator
   * emits for.
   */
  private final BooleanParamSpec secureWebUiParamSpec;

  public SecureWebUIEvaluator(BooleanParamSpec secureWebUiParamSpec) {
    super(secureWebUiParamSpec.getRoleTypesToEmitFor(), null);
    this.secureWebUiParamSpec = secureWebUiParamSpec;
  }

  /**
   * Defaults to SecurityParams.SECURE_WEB_UI.
   */
  public SecureWebUIEvaluator() {
    this(SecurityParams.SECURE_WEB_UI);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    ServiceDataProvider sdp = context.getSdp();
    DbService service = context.getService();
    DbRole role = context.getRole();
    RoleHandler rh = context.getRh();

    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Returns the service's own HDFS connector or one from a dependency; null when neither exists,
    // which turns secure configs off.
    HdfsConnector hdfs = ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(
        sdp.getServiceHandlerRegistry(), service, HdfsConnector.TYPE);
    List<EvaluatedConfig> ecs = Lists.newArrayList();
    boolean needsSecureConfigs = needsSecurityConfigs(hdfs, rh, em, role, service);
    // Runs whether or not secure configs are needed, so a non-secure role can still get CORS and
    // the non-secure auth filter.
    addFilterConfig(ecs, context, needsSecureConfigs);

    if (needsSecureConfigs) {
      // Used here only for the cookie domain.
      DfsConnector dfs = ConfigEvaluatorHelpers
          .getCurrentOrDependencyConnector(sdp.getServiceHandlerRegistry(), service, DfsConnector.TYPE);

      ecs.add(new EvaluatedConfig("hadoop.http.authentication.type", "kerberos"));
      ecs.add(new EvaluatedConfig("hadoop.http.authentication.signature.secret.file",
          "{{CMF_CONF_DIR}}/http-auth-signature-secret"));
      ecs.add(new EvaluatedConfig("hadoop.http.authentication.cookie.domain", dfs
          .getHttpAuthCookieDomain()));
      // Passes the _HOST token instead of a concrete host, and takes the HTTP principal entry from
      // the returned map.
      ecs.add(new EvaluatedConfig("hadoop.http.authentication.kerberos.principal",
          rh.getRequiredPrincipals(role, "_HOST").get(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL)));

      String keytabFileName = null;
      // Picks the output file of the first KerberosKeytabGenerator whose allowed principals are
      // unrestricted (null) or include HTTP; other generators are skipped.
      for (ConfigFileGenerator cfg : rh.getConfigSpec().getAllGenerators()) {
        if (!(cfg instanceof KerberosKeytabGenerator)) {
          continue;
        }
        Preconditions.checkState(keytabFileName == null);
        KerberosKeytabGenerator kerberosConf = (KerberosKeytabGenerator) cfg;
        Set<String> principals = kerberosConf.getAllowedPrincipals(context);
        if (principals == null || principals.contains("HTTP")) {
          keytabFileName = kerberosConf.getOutputFileName();
          break;
        }
      }
      // Fails with NullPointerException when no keytab generator matched, rather than emitting a
      // keytab property without a value.
      Preconditions.checkNotNull(keytabFileName);
      ecs.add(new EvaluatedConfig("hadoop.http.authentication.kerberos.keytab", keytabFileName));
    }

    return ecs;
  }

  private void addFilterConfig(List<EvaluatedConfig> ecs,
      ConfigEvaluationContext context, boolean needsSecureConfigs) {

    List<String> initializers = new ArrayList<>();
    if (needsCORSFilter(context)) {
      initializers.add("org.apache.hadoop.security.HttpCrossOriginFilterInitializer");
    }

    // For example, with secure configs on and CORS needed, the value becomes the CORS initializer
    // followed by the secure-map filter, joined with a comma in that order.
    String authFilter = needsSecureConfigs ?
        SECURE_AUTH_FILTERS.get(context.getRelease()) :
        UNSECURE_AUTH_FILTERS.get(context.getRelease());

    if (authFilter != null) {
      initializers.add(authFilter);
    }

    // No property is emitted when neither CORS nor an auth filter applies.
    if (!initializers.isEmpty()) {
      ecs.add(new EvaluatedConfig(
          "hadoop.http.filter.initializers",
          String.join(",", initializers)));
    }
  }

  private boolean needsCORSFilter(ConfigEvaluationContext context) {
    return context.getRelease().atLeast(CdhReleases.CDH7_0_0);
  }

  // Secure configs only when HDFS is present, the role needs credentials and the
  // secure web UI param is enabled.
  private boolean needsSecurityConfigs(HdfsConnector hdfs, RoleHandler rh,
      CmfEntityManager em, DbRole role, DbService service) {
    // Returns before calling requiresCredentials when HDFS is absent.
    if (hdfs == null || !rh.requiresCredentials(em, role)) {
      return false;
    }

    try {
      // A null extracted value counts as disabled, and so does a parse failure below.
      return Boolean.TRUE.equals(secureWebUiParamSpec.extract(service));
    } catch (ParamParseException e) {
      return false;
    }
  }
}
