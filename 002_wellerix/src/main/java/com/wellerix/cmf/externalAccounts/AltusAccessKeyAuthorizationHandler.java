/*
 * Describes the Altus account type that authenticates with an access key id and a private key. It
 * gives its type constant, the two configs it takes, and a display name and description looked up
 * by message keys from the nested enum. The Altus category handler lists it as that category's
 * account type.
 */
package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableSet;

/**
 * An Altus account reached with an access key id and its private key.
 */
public class AltusAccessKeyAuthorizationHandler extends ExternalAccountTypeHandler {

  public static final ImmutableSet<ParamSpec<?>> PARAMS = ImmutableSet.<ParamSpec<?>>of(ExternalAccountParams.ALTUS_ACCESS_KEY_ID, ExternalAccountParams.ALTUS_PRIVATE_KEY);

  public enum I18nKeys implements I18nKey {
    DISPLAY_NAME("displayName"),
    DESCRIPTION("description");

    private final String suffix;

    private I18nKeys(String suffix) {
      this.suffix = suffix;
    }

    @Override
    public String getKey() {
      // DESCRIPTION resolves through message.externalAccount.altusAccessKeyAuth.description, and
      // getNumArgs of 0 means the text takes no arguments.
      return "message.externalAccount.altusAccessKeyAuth." + suffix;
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  public AltusAccessKeyAuthorizationHandler() {
    super(PARAMS);
  }

  @Override
  public DbExternalAccountType getType() {
    return DbExternalAccountType.ALTUS_ACCESS_KEY_AUTH;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.DISPLAY_NAME);
  }

  @Override
  public String getDescription() {
    return I18n.t(I18nKeys.DESCRIPTION);
  }
}
