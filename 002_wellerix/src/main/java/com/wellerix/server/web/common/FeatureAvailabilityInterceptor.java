package com.wellerix.server.web.common;

import com.wellerix.cmf.BelongsTo;
import com.wellerix.server.cmf.FeatureManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Interceptor to block certain pages based on which features the end
 * user holds. The set of features is computed via the {@link FeatureManager}.
 */
public class FeatureAvailabilityInterceptor
    extends HandlerInterceptorAdapter {

  private final FeatureManager fm;

  @Autowired
  public FeatureAvailabilityInterceptor(FeatureManager fm) {
    this.fm = fm;
  }

  /**
   * Only handlers whose class is annotated with BelongsTo are checked; unannotated handlers always
   * pass.
   */
  @Override
  public boolean preHandle(
      HttpServletRequest request,
      HttpServletResponse response,
      Object handler) throws Exception {

    BelongsTo belongs = handler.getClass().getAnnotation(BelongsTo.class);

    // Sends 403 with the localized feature description, and returning false stops the request from
    // reaching the handler.
    if (belongs != null && !fm.hasFeature(belongs.value())) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN, "Feature unavailable : " +
          I18n.t(belongs.value().getDescID()));
      return false;
    }

    return true;
  }
}
