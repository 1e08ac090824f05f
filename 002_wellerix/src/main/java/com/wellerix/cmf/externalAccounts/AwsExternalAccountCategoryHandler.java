/*
 * Registers the AWS category of external accounts under Feature.NONE, with two account types:
 * access-key and IAM-role authentication. Its name and description come from the nested enum's
 * message keys.
 */
package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbExternalAccountCategory;
import com.wellerix.enterprise.I18nKey;

/**
 * Amazon Web Services accounts, reached with keys or through IAM roles.
 */
public class AwsExternalAccountCategoryHandler extends ExternalAccountCategoryHandler {

  public enum I18nKeys implements I18nKey {
    DISPLAY_NAME("displayName"),
    DESCRIPTION("description");

    private final String suffix;

    private I18nKeys(String suffix) {
      this.suffix = suffix;
    }

    @Override
    public String getKey() {
      return "message.externalAccount.aws." + suffix;
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  public AwsExternalAccountCategoryHandler() {
    // The argument order sets the order of getTypeHandlers. A handler whose type is outside the
    // AWS category, or a repeated type, makes construction throw.
    super(DbExternalAccountCategory.AWS, ProductState.Feature.NONE,
        I18nKeys.DISPLAY_NAME, I18nKeys.DESCRIPTION,
        new AwsAccessKeyAuthorizationHandler(), new AwsIamRolesAuthorizationHandler());
  }
}
