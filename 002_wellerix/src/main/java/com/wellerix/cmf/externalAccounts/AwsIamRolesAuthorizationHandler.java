/*
 * Describes the AWS account type that takes an empty config set. It gives its type constant and a
 * display name and description resolved from the nested enum's message keys. The AWS category
 * handler lists it second, after access-key authentication.
 */
package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableSet;

/**
 * An AWS account reached through the IAM role of the instances the cluster runs on; it needs no keys.
 */
public class AwsIamRolesAuthorizationHandler extends ExternalAccountTypeHandler {

  /**
   * Empty, so an account of this type has no type params to fill in.
   */
  public static final ImmutableSet<ParamSpec<?>> PARAMS = ImmutableSet.<ParamSpec<?>>of();

  public enum I18nKeys implements I18nKey {
    DISPLAY_NAME("displayName"),
    DESCRIPTION("description");

    private final String suffix;

    private I18nKeys(String suffix) {
      this.suffix = suffix;
    }

    @Override
    public String getKey() {
      // DISPLAY_NAME, for example, gives message.externalAccount.awsIamRolesAuth.displayName.
      return "message.externalAccount.awsIamRolesAuth." + suffix;
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  public AwsIamRolesAuthorizationHandler() {
    super(PARAMS);
  }

  @Override
  public DbExternalAccountType getType() {
    return DbExternalAccountType.AWS_IAM_ROLES_AUTH;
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
