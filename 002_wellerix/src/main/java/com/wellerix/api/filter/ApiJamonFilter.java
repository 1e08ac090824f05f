package com.wellerix.api.filter;

import com.wellerix.api.filter.FilterContext.FilterAction;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import javax.ws.rs.core.Response;

/**
 * A filter that collects JAMON metrics for the HTTP API. The metrics
 * will be gathered per top-level JAX-RS resource method (methods that
 * are annotated in the resource class, as opposed to sub-resources),
 * separated by response type (normal vs. exception). That means the
 * filter ignores the sub-resources and waits until previous filters
 * have determined the final response to tabulate the stats.
 */
public class ApiJamonFilter implements RequestFilter, ResponseFilter {

  @Override
  public FilterAction preFilter(FilterContext ctx) {
    // Sub-resource locators get no monitor, so stats are kept only for the final resource method.
    if (!ctx.isSubResourceLocator()) {
      Monitor mon = MonitorFactory.start(ctx.getResourceMethod().toString());
      // Keyed by class name so postFilter can find this request's monitor in the shared map.
      ctx.getProperties().put(ApiJamonFilter.class.getName(), mon);
    }
    return FilterAction.NEXT;
  }

  @Override
  public FilterAction postFilter(FilterContext ctx) {
    Monitor mon = (Monitor) ctx.getProperties().get(ApiJamonFilter.class.getName());
    // No monitor exists when preFilter skipped the request or never ran, so nothing is closed.
    if (mon != null) {
      closeMonitor(mon, ctx);
    }
    return FilterAction.NEXT;
  }

  private void closeMonitor(Monitor mon, FilterContext ctx) {
    // Only a 500 response counts as an exception; other errors are tabulated as normal calls.
    if (ctx.getResponse() != null) {
      int status = ctx.getResponse().getStatus();
      if (status == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
        MonitorFactory.add("[Exception] " + mon.getLabel(), "Exception", 1);
      }
    }
    // Stopped after the exception count so both are recorded under the same label.
    mon.stop();
  }

}
