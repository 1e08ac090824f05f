/*
 * Registers the Altus category of external accounts under ProductState.Feature.NONE, with one
 * account type: access-key authentication. Its name and description come from the nested enum's
 * message keys.
 */
package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbExternalAccountCategory;
import com.wellerix.enterprise.I18nKey;

/**
 * Altus accounts, used to send data to the Altus services.
 */
public class AltusExternalAccountCategoryHandler extends ExternalAccountCategoryHandler {

  public enum I18nKeys implements I18nKey {
    DISPLAY_NAME("displayName"),
    DESCRIPTION("description");

    private final String suffix;

    private I18nKeys(String suffix) {
      this.suffix = suffix;
    }

    @Override
    public String getKey() {
      return "message.externalAccount.altus." + suffix;
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  public AltusExternalAccountCategoryHandler() {
    // The base constructor throws if this handler's type does not belong to the ALTUS category.
    super(DbExternalAccountCategory.ALTUS, ProductState.Feature.NONE,
        I18nKeys.DISPLAY_NAME, I18nKeys.DESCRIPTION,
        new AltusAccessKeyAuthorizationHandler());
  }
}
