/*
 * Builds the chart descriptors for a service page when it is constructed and keeps them for the
 * page's lifetime. The context key is the service name, optionally followed by a chart group id.
 * That key, the service type and the version pick the descriptors.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.Context;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.server.web.cmon.TimeSeriesChartDescriptor;

import java.util.List;

public class ServiceChartSelectionModel {

  public ServiceChartSelectionModel(DbService service, String chartGroupId) {
    // The service must not be null. For example, a service named "svc1" with group "io" gives
    // "svc1:io", and a null group leaves just "svc1".
    String context = service.getName();
    if (chartGroupId != null) {
      context += ":" + chartGroupId;
    }

    timeSeriesChartDescriptors =
        ServiceMetricSet.getChartDescriptorsByServiceType(
            service.getServiceType(), service.getServiceVersion(),
            new Context(context, ContextType.SERVICE));
  }

  /**
   * Returns the list built in the constructor, not a copy.
   */
  public List<TimeSeriesChartDescriptor> getTimeSeriesChartDescriptors() {
    return timeSeriesChartDescriptors;
  }

  private final List<TimeSeriesChartDescriptor> timeSeriesChartDescriptors;
}
