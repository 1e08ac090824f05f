/*
 * Turns the already-parsed HDFS client trash parameter into exactly one validation result. A true
 * value gives a check and a false value gives a warning. performValidation only picks the branch;
 * the two message builders pair a fixed message key with the value written as a string. The base
 * class is given the parameter spec, a flag and the validator name
 * "hdfs_trash_disabled_validator".
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ClientUseTrashValidator extends AbstractParamSpecValidator<Boolean> {

  public static final String MESSAGE_KEY_SUCCESS = "message.clientUseTrashValidator.trashEnabled";
  public static final String MESSAGE_KEY_WARNING = "message.clientUseTrashValidator.trashDisabled";

  public ClientUseTrashValidator() {
    super(HdfsParams.HDFS_CLIENT_USE_TRASH, true, "hdfs_trash_disabled_validator");
  }

  @Override
  public Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion, Map<String, String> configsMap,
      Boolean paramValue) throws ParamParseException {

    Validation v;
    // paramValue is a boxed Boolean and is unboxed here, so a null value throws
    // NullPointerException instead of choosing a branch.
    if (paramValue) { // Trash enabled.
      v = Validation.check(context, buildSuccessMessage(paramValue));
    } else { // Trash disabled.
      v = Validation.warning(context, buildWarnMessage(paramValue));
    }

    // Both branches return an immutable one-element collection, so callers always get exactly one
    // result.
    return Collections.singleton(v);
  }

  @VisibleForTesting
  MessageWithArgs buildSuccessMessage(boolean isTrashEnabled) {
    // From performValidation this is only reached when the value is true, so the argument is
    // always "true" on that path.
    return MessageWithArgs.of(MESSAGE_KEY_SUCCESS, Boolean.toString(isTrashEnabled));
  }

  @VisibleForTesting
  MessageWithArgs buildWarnMessage(boolean isTrashEnabled) {
    // From performValidation this is only reached when the value is false, so the argument is
    // "false" on that path.
    return MessageWithArgs.of(MESSAGE_KEY_WARNING, Boolean.toString(isTrashEnabled));
  }
}
