/*
 * Describes the Azure Data Lake Store account type that signs in as a service principal. It gives
 * its type constant, the three configs it takes, and a display name and description looked up by
 * message keys that the nested enum builds. The Azure category handler lists it, and that handler
 * checks that this type belongs to the Azure category.
 */
package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableSet;

/**
 * An Azure Data Lake Store account reached as an Azure Active Directory service principal.
 */
public class AdlsAdSvcPrincAuthorizationHandler extends ExternalAccountTypeHandler {

  public static final ImmutableSet<ParamSpec<?>> PARAMS = ImmutableSet.<ParamSpec<?>>of(ExternalAccountParams.ADLS_CLIENT_ID, ExternalAccountParams.ADLS_CLIENT_KEY, ExternalAccountParams.ADLS_TENANT_ID);

  public enum I18nKeys implements I18nKey {
    DISPLAY_NAME("displayName"),
    DESCRIPTION("description");

    private final String suffix;

    private I18nKeys(String suffix) {
      this.suffix = suffix;
    }

    @Override
    public String getKey() {
      // Builds the full message key: DISPLAY_NAME, for example, gives
      // message.externalAccount.adlsAdSvcPrincAuth.displayName.
      return "message.externalAccount.adlsAdSvcPrincAuth." + suffix;
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  public AdlsAdSvcPrincAuthorizationHandler() {
    super(PARAMS);
  }

  @Override
  public DbExternalAccountType getType() {
    return DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH;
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
