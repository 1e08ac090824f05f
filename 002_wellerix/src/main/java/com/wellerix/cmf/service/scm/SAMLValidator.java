/*
 * Checks the SAML settings when the SCM config's external auth type is SAML. First, the metadata
 * and keystore files must be set and readable by this process. Then the keystore password, key
 * alias and key password must be non-empty. The first failure returns a single error naming that
 * setting, so each run reports at most one error. Passing every check gives one check validation.
 */
package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collection;

/**
 * With SAML as the external authentication, the settings SAML needs must be set and the
 * metadata and keystore files must be readable.
 */
public class SAMLValidator extends AbstractValidator {
  static final String MSG_CHECK = "message.samlValidator.check";
  static final String MSG_ERROR = "message.samlValidator.error";

  public SAMLValidator() {
    super(false, "saml_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    if (!ScmValidators.isScmContext(context)) {
      return ImmutableList.of();
    }
    DbConfigContainerConfigProvider provider = context.getConfigContainer();
    // A null auth type, or any type other than SAML, ends here with no validations.
    if (ScmHandler.getScmConfigValue(ScmParams.EXTERNAL_AUTH_TYPE, provider)
        != ScmParams.ExternalAuthType.SAML) {
      return ImmutableList.of();
    }
    for (ParamSpec<String> file : ImmutableList.of(ScmParams.SAML_METADATA,
        ScmParams.SAML_KEYSTORE)) {
      String path = ScmHandler.getScmConfigValue(file, provider);
      // The empty check runs first, so an unset path never reaches the file-system read test.
      if (Strings.isNullOrEmpty(path) || !new File(path).canRead()) {
        // Returns at the first failure. For example, an unreadable metadata file hides a missing
        // key alias until it is fixed.
        return error(context, file);
      }
    }
    for (ParamSpec<String> ps : ImmutableList.of(ScmParams.SAML_KEYSTORE_PASSWORD,
        ScmParams.SAML_KEY_ALIAS, ScmParams.SAML_KEY_PASSWORD)) {
      if (Strings.isNullOrEmpty(ScmHandler.getScmConfigValue(ps, provider))) {
        return error(context, ps);
      }
    }
    return ImmutableList.of(Validation.check(context, MessageWithArgs.of(MSG_CHECK)));
  }

  /**
   * Builds the single-error result shared by both loops, with the setting's display name as the
   * message argument.
   */
  private static Collection<Validation> error(ValidationContext context, ParamSpec<?> ps) {
    return ImmutableList.of(Validation.error(context,
        MessageWithArgs.of(MSG_ERROR, ps.getDisplayName())));
  }
}
