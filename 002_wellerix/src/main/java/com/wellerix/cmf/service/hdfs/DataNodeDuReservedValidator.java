/*
 * Checks the DataNode reserved-space parameter and returns one validation result. A positive value
 * gives a check whose message carries the number, and zero or a negative value gives a warning.
 * The parsed Long comes from the abstract base, and two builders produce the message for each
 * case.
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

public class DataNodeDuReservedValidator extends AbstractParamSpecValidator<Long> {

  public static final String MESSAGE_KEY_SUCCESS = "message.dataNodeDuReservedValidatorSuccess";
  public static final String MESSAGE_KEY_WARNING = "message.dataNodeDuReservedValidatorWarning";

  public DataNodeDuReservedValidator() {
    super(HdfsParams.DATANODE_RESERVED_SPACE, true, "datanode_reserved_space_validator");
  }

  @Override
  public Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion, Map<String, String> configsMap,
      Long paramValue) throws ParamParseException {
    // Unboxing here throws NullPointerException if a null value is passed.
    long reserved = paramValue;

    Validation v;
    // Zero counts as not reserved. For example, 0 gives a warning, and 10737418240 gives a check
    // whose message argument is "10737418240".
    if (reserved > 0) {
      v = Validation.check(context, buildSuccessMessage(reserved));
    } else {
      v = Validation.warning(context, buildWarnMessage(reserved));
    }
    return Collections.singleton(v);
  }

  @VisibleForTesting
  MessageWithArgs buildSuccessMessage(long reserved) {
    return MessageWithArgs.of(MESSAGE_KEY_SUCCESS, Long.toString(reserved));
  }

  @VisibleForTesting
  MessageWithArgs buildWarnMessage(long reserved) {
    // The warning message carries only its key, with no arguments.
    return MessageWithArgs.of(MESSAGE_KEY_WARNING);
  }
}
