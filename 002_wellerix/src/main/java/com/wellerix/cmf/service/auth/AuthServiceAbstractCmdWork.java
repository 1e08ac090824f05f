/*
 * Base for command steps that talk to the auth service. doWork looks up the service by serviceId,
 * obtains a KeycloakClient for it and hands the client to the subclass's doWorkWithClient. If the
 * client cannot be created, the step fails with the NO_KEYCLOAK message carrying the exception
 * text, and the subclass is never called.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.I18nKey;
import com.google.common.annotations.VisibleForTesting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract command work that sets up configuration such
 * that the command can speak with the auth service.
 */
abstract class AuthServiceAbstractCmdWork extends AbstractCmdWork {

  /**
   * Whether to create the initial keycloak users.  Defaults to false; enabled by setting the
   * environment variable CMF_SSO_CREATE_INITIAL_USERS to true.
   */
  static boolean shouldCreateInitialUsers() {
    // Boolean.valueOf returns true only for "true" in any letter case, and an unset variable gives
    // null and so false.
    return Boolean.valueOf(System.getenv("CMF_SSO_CREATE_INITIAL_USERS"));
  }

  /**
   * Must be set before doWork runs, because it is the id used to find the service.
   */
  Long serviceId;

  @VisibleForTesting
  public static enum I18nKeys implements I18nKey {
    NO_KEYCLOAK(1);

    final int numArgs;

    private I18nKeys(int numArgs) {
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return "message.command.service.auth." + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    DbService authService = ctx.getCmfEM().findService(serviceId);
    KeycloakClient kc;
    try {
      kc = AuthServiceUtil.getKeycloakClient(ctx.getCmfEM(), authService, true);
    } catch (KeycloakClientException kce) {
      LOG.error("Unable to communicate with keycloak", kce);
      // The exception message fills the one argument that NO_KEYCLOAK declares.
      return WorkOutputs.failure(ctx.getCommandId(),
          I18nKeys.NO_KEYCLOAK.getKey(),
          kce.getMessage());
    }

    return doWorkWithClient(ctx, kc);
  }

  abstract WorkOutput doWorkWithClient(CmdWorkCtx ctx, KeycloakClient kc);

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }

  private static final Logger LOG = LoggerFactory.getLogger(AuthServiceAbstractCmdWork.class);
}
