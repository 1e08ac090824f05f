/*
 * Checks the web server keystore when web TLS is on in the SCM config. The keystore path, password
 * and type go to KeystoreUtil.validateKeyStore. An IllegalArgumentException from it becomes one
 * error carrying its message, while a normal return gives one check validation. When web TLS is
 * off or unset, or outside an SCM context, nothing is returned.
 */
package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.KeystoreUtil;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * With TLS on the web server, the server's keystore must open with its password and hold a key.
 */
public class KeystoreValidator extends AbstractValidator {
  static final String MSG_CHECK = "message.keystoreValidator.check";
  static final String MSG_ERROR = "message.keystoreValidator.error";

  public KeystoreValidator() {
    super(false, "keystore_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    if (!ScmValidators.isScmContext(context)) {
      return ImmutableList.of();
    }
    DbConfigContainerConfigProvider provider = context.getConfigContainer();
    // A null setting counts as off.
    if (!Boolean.TRUE.equals(ScmHandler.getScmConfigValue(ScmParams.WEB_TLS, provider))) {
      return ImmutableList.of();
    }
    String path = ScmHandler.getScmConfigValue(ScmParams.KEYSTORE_PATH, provider);
    String password = ScmHandler.getScmConfigValue(ScmParams.KEYSTORE_PASSWORD, provider);
    ScmParams.KeyStoreType type = ScmHandler.getScmConfigValue(ScmParams.KEYSTORE_TYPE, provider);
    try {
      // A null type is passed on as null rather than dereferenced.
      KeystoreUtil.validateKeyStore(path, password, type == null ? null : type.getString());
    } catch (IllegalArgumentException e) {
      return ImmutableList.of(Validation.error(context,
          MessageWithArgs.of(MSG_ERROR, e.getMessage())));
    }
    return ImmutableList.of(Validation.check(context, MessageWithArgs.of(MSG_CHECK)));
  }
}
