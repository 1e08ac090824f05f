/*
 * Decides whether the external authentication service is in use, reads a service's SSO adapter
 * JSON, builds adapter JSON for one client, and builds a KeycloakClient for the auth service. The
 * client points at the auth service's load balancer role, or at its first server role if there is
 * no balancer. useAuthService(ScmParamTrackerStore) is the single switch: the predicate and
 * getAuthServiceClientJson both defer to it. The package-level constants name the realms, accounts
 * and client names that the realm- and client-creation command works share.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ParagraphParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

public class AuthServiceUtil {
  static final String CM_ADMIN_ACCOUNT = "cmadmin";
  static final String MASTER_REALM = "master";
  static final String REALM_NAME = "Default";
  static final String MONITORING_USER = "cm-monitor";
  static final String DEV_MASTER_USER = "cloudera";
  static final String DEV_MASTER_PASS = "cloudera";
  static final String DEV_ADMIN_USER = "admin";
  static final String DEV_ADMIN_PASS = "admin";

  public static final String CM_SERVER_CLIENT_NAME = "Cloudera Manager Server";
  public static final String CM_DAEMONS_CLIENT_NAME = "Cloudera Manager Daemons";
  /**
   * Compares enums with ==, so an unset (null) auth type gives false rather than an exception.
   */
  public static boolean useAuthService(ScmParamTrackerStore spts) {
    ScmParams.ExternalAuthType authInUse = spts.get(ScmParams.EXTERNAL_AUTH_TYPE);
    return ScmParams.ExternalAuthType.AUTHSERVICE == authInUse;
  }
  /**
   * The predicate ignores its service, role, handler and config arguments. It reads the tracker
   * store from the data provider each time it is evaluated, so it follows later changes to the
   * auth type.
   */
  public static ConfigEvaluationPredicate useAuthService() {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
                                    RoleHandler rh, Map<String, Object> configs)
          throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        return useAuthService(sdp.getScmParamTrackerStore());
      }
    };
  }

  /**
   * Returns null rather than throwing in four cases: any argument is null, the auth service is
   * off, the stored value is missing or empty, or parsing fails. The type and label preconditions
   * are checked only after the auth service is known to be on, and they throw
   * IllegalStateException.
   */
  public static String getAuthServiceClientJson(ScmParamTrackerStore spts, ParamSpec<?> ps, DbService service) {
    if (spts == null || ps == null || service == null) {
      // this is not the service we are looking for
      return null;
    }
    if (!useAuthService(spts)) {
      return null;
    }
    Preconditions.checkState(ps instanceof ParagraphParamSpec);
    Preconditions.checkState(ps.getLabels().contains(ParamSpecLabel.SSO_CONFIG));
    ParagraphParamSpec pps = (ParagraphParamSpec) ps;
    try {
      // Reads the value from the service's own config map, interpreted for that service's version.
      String authServiceJson = pps.extractFromStringMap(service.getServiceConfigsMap(),
          service.getServiceVersion());
      if (authServiceJson == null || authServiceJson.isEmpty()) {
        return null;
      } else {
        return authServiceJson;
      }
    } catch (ParamParseException e) {
      return null;
    }
  }

  static String getKeycloakAdapterConfig(String service, String url, String secret, String trustStore,
                                         String trustStorePassword) {
    boolean useSsl = url.startsWith("https");
    String sslRequired = useSsl ? "external" : "none";
    JsonObjectBuilder jsonBuilder = Json.createObjectBuilder()
        .add("realm", AuthServiceUtil.REALM_NAME)
        .add("auth-server-url", url)
        .add("ssl-required", sslRequired)
        .add("resource", service)
        .add("credentials", Json.createObjectBuilder()
            .add("secret", secret)
            .build())
        .add("confidential-port", 0);

    // A truststore is written only for https URLs and is dropped silently for http. When one is
    // written, an empty or null password fails the state check.
    if (useSsl && trustStore != null && !trustStore.isEmpty()) {
      Preconditions.checkState((trustStorePassword != null && !trustStorePassword.isEmpty()));
      jsonBuilder.add("truststore", trustStore);
      jsonBuilder.add("truststore-password", trustStorePassword);
    }
    return jsonBuilder.build().toString();
  }

  /**
   * Turns the checked ParamParseException into a RuntimeException, so getKeycloakClient can chain
   * reads without its own try blocks.
   */
  private static <T> T getParamValue(ParamSpec<T> paramSpec, ConfigValueProvider cvp) {
    try {
      T value = paramSpec.extract(cvp);
      return value;
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Constructs the client
   * @param cmfEM - Db access
   * @param authService - db service
   * @param asAdmin - connect as the admin or CM monitor
   * @return a keycloak client
   */
  static KeycloakClient getKeycloakClient(CmfEntityManager cmfEM, DbService authService, boolean asAdmin)
      throws KeycloakClientException {
    KeycloakClient.Builder kcBuilder = new KeycloakClient.Builder();
    if (asAdmin) {
      kcBuilder.setUsername(CM_ADMIN_ACCOUNT);
      kcBuilder.setPassword(getParamValue(AuthParams.ADMIN_PASSWORD, authService));
    } else {
      kcBuilder.setUsername(MONITORING_USER);
      kcBuilder.setPassword(getParamValue(AuthParams.MONITOR_USER_PASSWORD, authService));
    }
    // The first role whose type is AUTH_LOAD_BALANCER wins, and its port comes from AUTH_LB_PORT.
    List<DbRole> authRoles = cmfEM.findRolesByService(authService);
    DbRole lbRole = null;
    for (DbRole r : authRoles) {
      if (r.getRoleType().equals(AuthServiceHandler.RoleNames.AUTH_LOAD_BALANCER.name())) {
        lbRole = r;
        break;
      }
    }
    if(lbRole != null) {
      kcBuilder.setHostname(lbRole.getHost().getName());
      kcBuilder.setPort(getParamValue(AuthParams.AUTH_LB_PORT, lbRole));
    } else {
      // if there is no load balancer, just connect to the KeyCloak server role
      // in principle, there are many of those ...
      DbRole kcRole = authRoles.get(0);
      Preconditions.checkState(kcRole.getRoleType().equals(AuthServiceHandler.RoleNames.AUTHSERVER.name()));
      kcBuilder.setHostname(kcRole.getHost().getName());
      kcBuilder.setPort(getParamValue(AuthParams.AUTHSRV_PORT, kcRole));
    }

    // TLS is a setting of the auth service, but the truststore path and password come from the
    // server-wide SCM configuration.
    boolean isHttps = getParamValue(AuthParams.ENABLE_TLS, authService).booleanValue();
    kcBuilder.setUseHttps(isHttps);
    if (isHttps) {
      kcBuilder.setTruststore(ScmHandler.getScmConfigValue(ScmParams.TRUSTSTORE_PATH,
          cmfEM.getScmConfigProvider()));
      kcBuilder.setTrustpass(ScmHandler.getScmConfigValue(ScmParams.TRUSTSTORE_PASSWORD,
          cmfEM.getScmConfigProvider()));
    }
    return kcBuilder.build();
  }
}
