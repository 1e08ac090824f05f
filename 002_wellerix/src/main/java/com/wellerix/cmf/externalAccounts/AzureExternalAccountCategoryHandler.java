/*
 * Registers the Azure category of external accounts with one account type: service-principal
 * access to the Azure Data Lake Store. Its name and description come from the nested enum's
 * message keys.
 */
package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbExternalAccountCategory;
import com.wellerix.enterprise.I18nKey;

/**
 * Microsoft Azure accounts, for the Azure Data Lake Store.
 */
public class AzureExternalAccountCategoryHandler extends ExternalAccountCategoryHandler {

  public enum I18nKeys implements I18nKey {
    DISPLAY_NAME("displayName"),
    DESCRIPTION("description");

    private final String suffix;

    private I18nKeys(String suffix) {
      this.suffix = suffix;
    }

    @Override
    public String getKey() {
      return "message.externalAccount.azure." + suffix;
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  public AzureExternalAccountCategoryHandler() {
    // Unlike the Altus and AWS categories, this category is tied to Feature.ADLS rather than
    // Feature.NONE.
    super(DbExternalAccountCategory.AZURE, ProductState.Feature.ADLS,
        I18nKeys.DISPLAY_NAME, I18nKeys.DESCRIPTION,
        new AdlsAdSvcPrincAuthorizationHandler());
  }
}
