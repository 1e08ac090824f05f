package com.wellerix.api.filter;

import com.wellerix.api.ApiErrorMessage;
import com.wellerix.api.filter.FilterContext.FilterAction;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.server.cmf.FeatureManager;
import com.google.common.annotations.VisibleForTesting;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * A filter that verifies whether a given API call is allowed.
 *
 * The filter looks for the @BelongsTo annotation in the declared method.
 * If found, the annotation value is used to obtain a flag from the
 * FeatureManager, and that flag is used to determine whether or not the
 * call is allowed.
 */
public class ApiFeatureFilter implements RequestFilter {

  private FeatureManager fm;

  /**
   * Create a new instance.
   *
   * @param fm The FeatureManager used to query the features.
   */
  public ApiFeatureFilter(FeatureManager fm) {
    this.fm = fm;
  }

  @VisibleForTesting
  boolean isAllowed(Method method) {
    // Method-level @BelongsTo overrides class-level, and the search walks superclasses and
    // interfaces.
    Annotation ann = AnnotationUtils.findAnnotation(
        method.getDeclaringClass(),
        method.getName(), method.getParameterTypes(),
        BelongsTo.class);
    BelongsTo belongsTo = (BelongsTo) ann;
    // Methods and classes without @BelongsTo are always allowed.
    return (belongsTo == null || fm.hasFeature(belongsTo.value()));
  }

  @Override
  public FilterAction preFilter(FilterContext ctx) {
    if (isAllowed(ctx.getResourceMethod())) {
      return FilterAction.NEXT;
    }

    ApiErrorMessage error = new ApiErrorMessage("This feature is only " +
        "available in Cloudera Enterprise.");
    // Disabled features answer 503 with a JSON error body rather than 403.
    ctx.setResponse(Response.status(Status.SERVICE_UNAVAILABLE)
        .type(MediaType.APPLICATION_JSON)
        .entity(error)
        .build());
    return FilterAction.STOP;
  }

}
