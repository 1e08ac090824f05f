package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.google.common.collect.RangeMap;

import java.util.List;

/**
 * Memory check of the Service Monitor, whose needs grow with the number of hosts and are higher
 * when a service of the high memory group (see FirehoseServiceMonitoringRoleHandler) is managed.
 */
public abstract class AbstractFirehoseServiceMonitoringMemoryValidator
    extends AbstractFirehoseMemoryValidator {

  protected AbstractFirehoseServiceMonitoringMemoryValidator(NumericParamSpec paramSpec,
      String notificationProducerId) {
    super(paramSpec, notificationProducerId);
  }

  protected abstract long getMemoryRecommendation(long numberOfHosts, List<DbService> services);

  /** The recommendation from the high group's table if a service is in that group, else the low. */
  protected long getMemoryRecommendation(long numberOfHosts, List<DbService> services,
      RangeMap<Long, Long> lowGroup, RangeMap<Long, Long> highGroup) {
    return (FirehoseServiceMonitoringRoleHandler.inHighMemoryGroup(services)
        ? highGroup : lowGroup).get(numberOfHosts);
  }

  @Override
  protected long getRecommendation(long numberOfHosts) {
    return getMemoryRecommendation(numberOfHosts,
        CmfEntityManager.currentCmfEntityManager().findAllServices());
  }
}
