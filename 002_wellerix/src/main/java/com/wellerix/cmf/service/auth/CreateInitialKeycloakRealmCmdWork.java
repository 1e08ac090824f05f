/*
 * Seeds the authentication server through a KeycloakClient supplied by the base class. It creates
 * the default realm from a bundled JSON resource, adds the monitoring user to the master realm,
 * and, when shouldCreateInitialUsers() allows, adds development admin users to both realms. If the
 * realm already exists, it reports ALREADY_EXISTS and changes nothing. A client failure after the
 * realm was made rolls back what this run added before it reports CANT_CREATE_REALM with the
 * exception message.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigGeneratorHelpers;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateInitialKeycloakRealmCmdWork extends AuthServiceAbstractCmdWork {
  private static final Logger LOG =
      LoggerFactory.getLogger(CreateInitialKeycloakRealmCmdWork.class);


  @VisibleForTesting
  public enum I18nKeys implements I18nKey {
    /**
     * numArgs is the number of message arguments. Only CANT_CREATE_REALM takes one, the failure
     * message.
     */
    SUCCESS(0),
    ALREADY_EXISTS(0),
    DESCRIPTION(0),
    CANT_CREATE_REALM(1);
    final int numArgs;

    private I18nKeys(int numArgs) {
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      // For example, ALREADY_EXISTS yields
      // "message.command.service.auth.realm-creation.already_exists".
      return "message.command.service.auth.realm-creation." + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }


  /**
   * Jackson binds the constructor argument from the "serviceId" property into the field inherited
   * from the base class.
   */
  CreateInitialKeycloakRealmCmdWork(@JsonProperty("serviceId") Long serviceId) {
    this.serviceId = serviceId;
  }

  @Override
  WorkOutput doWorkWithClient(CmdWorkCtx ctx, KeycloakClient kc) {
    String realmContent = ConfigGeneratorHelpers.loadFileToString("/com/wellerix/cmf/service/config/auth/" +
        "initial-realm.json");
    // Set only after makeRealm succeeds, so the rollback never deletes a realm that existed before
    // this run.
    boolean madeRealm = false;
    try {
      if (kc.realmExists(AuthServiceUtil.REALM_NAME)) {
        return WorkOutputs.success(I18nKeys.ALREADY_EXISTS.getKey());
      } else {
        kc.makeRealm(AuthServiceUtil.REALM_NAME, realmContent);
        madeRealm = true;
      }
      try {
        // The monitoring user's password comes from the auth service's configuration. A parse
        // failure escapes as a RuntimeException and bypasses the KeycloakClientException rollback
        // below.
        DbService authService = ctx.getCmfEM().findService(serviceId);
        kc.createUser(AuthServiceUtil.MASTER_REALM, AuthServiceUtil.MONITORING_USER,
            AuthParams.MONITOR_USER_PASSWORD.extract(authService));
      } catch (ParamParseException ppe) {
        throw new RuntimeException(ppe);
      }

      if (shouldCreateInitialUsers()) {
        kc.createAdminUser(AuthServiceUtil.MASTER_REALM, AuthServiceUtil.DEV_MASTER_USER,
            AuthServiceUtil.DEV_MASTER_PASS);
        kc.createAdminUser(AuthServiceUtil.REALM_NAME, AuthServiceUtil.DEV_ADMIN_USER,
            AuthServiceUtil.DEV_ADMIN_PASS);
      }
    } catch (KeycloakClientException kce) {
      // A Keycloak failure after this run made the realm deletes the realm and the master-realm
      // users this step adds, so a retry does not take the ALREADY_EXISTS path and makes them again.
      if (madeRealm) {
        try {
          kc.deleteRealm(AuthServiceUtil.REALM_NAME);
          deleteMasterUser(kc, AuthServiceUtil.MONITORING_USER);
          // The development admin lives in the default realm and goes with it. Only the
          // master-realm development user needs its own delete.
          if (shouldCreateInitialUsers()) {
            deleteMasterUser(kc, AuthServiceUtil.DEV_MASTER_USER);
          }
        } catch (KeycloakClientException e) {
          // Keeps the original failure as the reported cause, with the cleanup failure attached as
          // suppressed.
          kce.addSuppressed(e);
        }
      }
      LOG.error("Unable to populate initial keycloak realm", kce);
      return WorkOutputs.failure(ctx.getCommandId(), I18nKeys.CANT_CREATE_REALM.getKey(), kce.getMessage());
    }
    return WorkOutputs.success(I18nKeys.SUCCESS.getKey());
  }

  /** Deletes the master-realm user of the given name, if there is one. */
  private static void deleteMasterUser(KeycloakClient kc, String username)
      throws KeycloakClientException {
    String userId = kc.getUserIdByName(AuthServiceUtil.MASTER_REALM, username);
    // A null id means the user was never created, so nothing is deleted.
    if (userId != null) {
      kc.deleteUser(AuthServiceUtil.MASTER_REALM, userId);
    }
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(I18nKeys.DESCRIPTION.getKey());
  }
}
