package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.service.config.NumericParamSpec;

/**
 * Memory check of the Host Monitor, whose needs grow with the number of hosts only.
 */
public abstract class AbstractFirehoseHostMonitoringMemoryValidator
    extends AbstractFirehoseMemoryValidator {

  protected AbstractFirehoseHostMonitoringMemoryValidator(NumericParamSpec paramSpec,
      String notificationProducerId) {
    super(paramSpec, notificationProducerId);
  }

  protected abstract long getMemoryRecommendation(long numberOfHosts);

  @Override
  protected long getRecommendation(long numberOfHosts) {
    return getMemoryRecommendation(numberOfHosts);
  }
}
