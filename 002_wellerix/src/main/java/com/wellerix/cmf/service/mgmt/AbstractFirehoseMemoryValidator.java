package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;

import java.util.Collection;
import java.util.Collections;

/**
 * Checks a memory parameter of a monitoring role against what the number of managed hosts
 * needs: below the minimum is an error (when an error message is given), below the
 * recommendation a warning, else a check.
 */
abstract class AbstractFirehoseMemoryValidator extends AbstractParamSpecValidator<Long> {

  protected AbstractFirehoseMemoryValidator(NumericParamSpec paramSpec,
      String notificationProducerId) {
    super(paramSpec, true, notificationProducerId);
  }

  /** The least memory the role can work with for that many hosts; 0 for no minimum. */
  protected abstract long getDefaultMemoryMinimum(long numberOfHosts);

  /** The memory recommended for that many hosts. */
  protected abstract long getRecommendation(long numberOfHosts);

  /**
   * @param errorKey message of the error below the minimum, or null to only warn
   * @param warnKey message of the warning below the recommendation
   */
  protected Collection<Validation> performValidation(ValidationContext context, Long value,
      String errorKey, String warnKey) {
    if (value == null) {
      return Collections.emptyList();
    }
    long numberOfHosts = CmfEntityManager.currentCmfEntityManager().findAllHosts().size();
    long minimum = getDefaultMemoryMinimum(numberOfHosts);
    long recommended = getRecommendation(numberOfHosts);
    String hosts = Long.toString(numberOfHosts);
    if (errorKey != null && value < minimum) {
      return Collections.singleton(Validation.error(context, MessageWithArgs.of(errorKey,
          Humanize.humanizeBytes(value), Humanize.humanizeBytes(minimum), hosts)));
    }
    if (value < recommended) {
      return Collections.singleton(Validation.warning(context, MessageWithArgs.of(warnKey,
          Humanize.humanizeBytes(value), Humanize.humanizeBytes(recommended), hosts)));
    }
    return Collections.singleton(Validation.check(context));
  }
}
