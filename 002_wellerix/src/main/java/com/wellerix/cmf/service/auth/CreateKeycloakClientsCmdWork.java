/*
 * Registers one client per SSO-config parameter in the default realm and stores the generated
 * adapter JSON in that parameter. It covers each service, each role of the MGMT service, and the
 * management server itself. It then adds a client role per UserRole to the server client and, when
 * shouldCreateInitialUsers() allows, grants the development admin ROLE_ADMIN. The realm must
 * already exist, since the realm-creation step runs first, otherwise the step fails with NO_REALM.
 * Any client error ends the step with CANT_CREATE_CLIENT and the exception message.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParagraphParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateKeycloakClientsCmdWork extends AuthServiceAbstractCmdWork {
  private static final Logger LOG = LoggerFactory.getLogger(CreateKeycloakClientsCmdWork.class);

  @VisibleForTesting
  public enum I18nKeys implements I18nKey {
    SUCCESS(0),
    DESCRIPTION(0),
    NO_REALM(0),
    CANT_CREATE_CLIENT(1);
    final int numArgs;

    private I18nKeys(int numArgs) {
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      // For example, NO_REALM yields "message.command.service.auth.client-creation.no_realm".
      return "message.command.service.auth.client-creation." + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  CreateKeycloakClientsCmdWork(@JsonProperty("serviceId") Long serviceId) {
    this.serviceId = serviceId;
  }

  @Override
  WorkOutput doWorkWithClient(CmdWorkCtx ctx, KeycloakClient kc) {
    try {
      OperationsManager om = ctx.getServiceDataProvider().getOperationsManager();
      if (!kc.realmExists(AuthServiceUtil.REALM_NAME)) {
        LOG.error("Realm does not exist");
        return WorkOutputs.failure(ctx.getCommandId(), I18nKeys.NO_REALM.getKey());
      }
      for (DbService service : ctx.getCmfEM().findAllServices()) {
        ServiceHandler sh = ctx.getServiceDataProvider().getServiceHandlerRegistry().get(service);
        // MGMT settings live on its roles, so each role's config spec is scanned under the shared
        // daemons client name. Other services are scanned at service level, with the service type
        // used as the client name.
        if (service.getServiceType().equals("MGMT")) {
          for (DbRole role : service.getRoles()) {
            RoleHandler rh = ctx.getServiceDataProvider().getServiceHandlerRegistry().getRoleHandler(role);
            checkAllParams(rh.getConfigSpec().getParams(), kc, service, role, AuthServiceUtil.CM_DAEMONS_CLIENT_NAME,
                om, ctx.getCmfEM());
          }
        } else {
          checkAllParams(sh.getConfigSpec().getParams(), kc, service, null, service.getServiceType(), om,
              ctx.getCmfEM());
        }
      }
      // set the SSO configs for Cloudera Manager Server
      setKeycloakAdapterConfig(kc, null, null, AuthServiceUtil.CM_SERVER_CLIENT_NAME, om, ctx.getCmfEM(),
          ScmParams.KEYCLOAK_ADAPTER_CONFIG);
      createCMServerClientRoles(kc);
      // make sure the admin has rights to work with CM immediately after the initial setup
      if (shouldCreateInitialUsers()) {
        // Relies on createCMServerClientRoles having just added ROLE_ADMIN. It also relies on the
        // realm step having created the development admin user.
        kc.addUserClientRole(AuthServiceUtil.REALM_NAME,
            kc.getUserIdByName(AuthServiceUtil.REALM_NAME, AuthServiceUtil.DEV_ADMIN_USER),
            kc.getClientId(AuthServiceUtil.REALM_NAME, AuthServiceUtil.CM_SERVER_CLIENT_NAME),
            UserRole.ROLE_ADMIN.name());
      }
    } catch (KeycloakClientException kce) {
      LOG.error("Unable to add client to realm", kce);
      return WorkOutputs.failure(ctx.getCommandId(), I18nKeys.CANT_CREATE_CLIENT.getKey(), kce.getMessage());
    }

    return WorkOutputs.success(I18nKeys.SUCCESS.getKey());
  }

  /**
   * A spec set holds at most one SSO_CONFIG parameter, and it must be a ParagraphParamSpec; a
   * second one fails the state check. A set with none creates no client.
   */
  private void checkAllParams(Set<ParamSpec<?>> paramSpecs,
                              KeycloakClient kc, DbService service, DbRole role, String keycloakClientName,
                              OperationsManager om, CmfEntityManager cmfEM) throws KeycloakClientException {
    ParagraphParamSpec adapterConfigPPS = null;
    for (ParamSpec<?> ps : paramSpecs) {
      if (ps.getLabels().contains(ParamSpecLabel.SSO_CONFIG)) {
        Preconditions.checkState(adapterConfigPPS == null);
        Preconditions.checkState(ps instanceof ParagraphParamSpec);
        adapterConfigPPS = (ParagraphParamSpec) ps;
        setKeycloakAdapterConfig(kc, service, role, keycloakClientName, om, cmfEM, adapterConfigPPS);
      }
    }
  }

  private void setKeycloakAdapterConfig(KeycloakClient kc, DbService service, DbRole role,
                                        String keycloakClientName,
                                        OperationsManager om, CmfEntityManager cmfEM,
                                        ParagraphParamSpec pps) throws KeycloakClientException {
    String url = kc.getURI().toString();
    // addClient returns the client's id, which is needed to fetch that client's secret for the
    // adapter JSON.
    String clientId = kc.addClient(AuthServiceUtil.REALM_NAME, keycloakClientName);
    String secret = kc.getSecret(AuthServiceUtil.REALM_NAME, clientId);
    // Passes the client's own truststore settings, so the JSON carries a truststore only when this
    // client was built for https with one.
    String json = AuthServiceUtil.getKeycloakAdapterConfig(keycloakClientName, url, secret,
        kc.getTruststore(), kc.getTrustpass());
    String commitMessage = "Set Authentication Service client configuration for " + keycloakClientName;
    // Opens a config work with this commit message before the write, so each client's setting is
    // recorded under its own message.
    om.beginConfigWork(cmfEM, commitMessage, false);
    if (service != null) {
      // role is null for non-MGMT services, so the JSON is set at service level.
      om.setConfigUnsafe(cmfEM, pps, json, service, role, null, null, null);
    } else {
      om.setConfigUnsafe(cmfEM, pps, json, null, null, null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
    }
  }

  private void createCMServerClientRoles(KeycloakClient kc) throws KeycloakClientException {
    String clientId = kc.getClientId(AuthServiceUtil.REALM_NAME, AuthServiceUtil.CM_SERVER_CLIENT_NAME);
    for (UserRole role : UserRole.values()) {
      // Each description is the translated role description followed by the translated authority
      // descriptions. The first authority is separated by a space and the rest by "; ", so "Admin"
      // with authorities "A" and "B" becomes "Admin A; B".
      StringBuilder sb = new StringBuilder(I18n.t(role.getDescription()));
      Map<String, String> authorityDescriptions = role.getAuthorityDescriptions();
      boolean first = true;
      for (Map.Entry<String, String> entry : authorityDescriptions.entrySet()) {
        if (first) {
          sb.append(" ");
          first = false;
        } else {
          sb.append("; ");
        }
        sb.append(I18n.t(entry.getValue()));
      }
      // Text longer than 255 characters is cut to 252 characters plus "...".
      String desc = StringUtils.abbreviate(sb.toString(), 255);
      kc.addClientRole(AuthServiceUtil.REALM_NAME, clientId, role.name(), desc);
    }
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(I18nKeys.DESCRIPTION.getKey());
  }
}
