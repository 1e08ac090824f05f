/*
 * Describes the AWS account type that authenticates with an access key and a secret key. It gives
 * its type constant, the two configs it takes, and a display name and description resolved from
 * message keys that the nested enum builds. The AWS category handler lists it ahead of IAM-role
 * authentication, so it comes first in that category's type map.
 */
package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableSet;

/**
 * An AWS account reached with an access key and its secret key.
 */
public class AwsAccessKeyAuthorizationHandler extends ExternalAccountTypeHandler {

  public static final ImmutableSet<ParamSpec<?>> PARAMS = ImmutableSet.<ParamSpec<?>>of(ExternalAccountParams.AWS_ACCESS_KEY, ExternalAccountParams.AWS_SECRET_KEY);

  public enum I18nKeys implements I18nKey {
    DISPLAY_NAME("displayName"),
    DESCRIPTION("description");

    private final String suffix;

    private I18nKeys(String suffix) {
      this.suffix = suffix;
    }

    @Override
    public String getKey() {
      // DISPLAY_NAME, for example, gives message.externalAccount.awsAccessKeyAuth.displayName.
      return "message.externalAccount.awsAccessKeyAuth." + suffix;
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  public AwsAccessKeyAuthorizationHandler() {
    super(PARAMS);
  }

  @Override
  public DbExternalAccountType getType() {
    return DbExternalAccountType.AWS_ACCESS_KEY_AUTH;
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
