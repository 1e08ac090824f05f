package com.wellerix.cmf.service.sqoop;

import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.Collection;
import java.util.Collections;

/**
 * Validator that always adds a warning message to the service, e.g. to flag
 * a deprecated service.
 */
public class DeprecatedServiceValidator extends AbstractValidator {

  private final String warningMessageId;

  /**
   * @param warningMessageId is the message ID of the warning message to be
   * displayed.
   */
  public DeprecatedServiceValidator(String warningMessageId, String notificationProducerId) {
    // The first argument is passed as true for every instance; the producer ID is handed through
    // unchanged.
    super(true, notificationProducerId);
    this.warningMessageId = warningMessageId;
  }

  @Override
  public Collection<Validation> validate(
    ServiceHandlerRegistry shr,
    ValidationContext context) {
    // The result never depends on the registry or the context's contents: every validation yields
    // exactly one warning built from the stored message ID, with no arguments.
    return Collections.singleton(
      Validation.warning(
        context,
        MessageWithArgs.of(warningMessageId)));
  }

  public String getWarningMessageId() {
    return warningMessageId;
  }
}
