/*
 * Builds, once at construction, the list of time-series chart descriptors the role page may show.
 * The list is looked up by service type, service version, role type, a ROLE context named after
 * the role, and the caller's auxiliary contexts.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmon.Context;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.server.web.cmon.TimeSeriesChartDescriptor;

import java.util.Collection;
import java.util.List;

public class RoleChartSelectionModel {

  /**
   * This is a list of descriptors for charts that we might potentially display
   * on the role page.
   */
  private final List<TimeSeriesChartDescriptor> timeSeriesChartDescriptors;

  public RoleChartSelectionModel(DbRole role, Collection<Context> auxContexts) {
    // The role's service and its service version must be non-null, since both are dereferenced
    // here.
    timeSeriesChartDescriptors = ServiceMetricSet.getChartDescriptorsByRoleType(
        role.getService().getServiceType(),
        role.getService().getServiceVersion().longValue(),
        role.getRoleType(),
        new Context(role.getName(), ContextType.ROLE), auxContexts);
  }

  public List<TimeSeriesChartDescriptor> getTimeSeriesChartDescriptors() {
    return timeSeriesChartDescriptors;
  }

}
