package com.wellerix.server.cmf.config.components;

import com.wellerix.server.cmf.components.RequestRecastService;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.NotFoundException;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * This filter checks HTTP requests that should be recast and lets the recast service handle them.
 *
 * This filter also stores the recast header of requests that were already recast, and clears it
 * once the request is done.
 */
public class RequestRecastFilter implements Filter {
  /**
   * Set once in init from the Spring web context; doFilter relies on init having run first.
   */
  private RequestRecastService recastService;

  @Override
  public void init(FilterConfig filterConfig) {
    // Throws if no web application context is registered, so a missing context fails filter
    // startup rather than each request.
    final ApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(filterConfig.getServletContext());
    recastService = ctx.getBean(RequestRecastService.class);
  }

  @Override
  public void destroy() {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    // The casts assume an HTTP container; any other request type would throw ClassCastException
    // here.
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    HttpServletResponse httpResponse = (HttpServletResponse) response;

    // Both paths sit inside this try so clearRecastHeader runs after a recast, after the chain,
    // and on any exception, and no stored header outlives this request.
    try {

      // Check to see if we should recast, in which case the recast service handles the request
      Optional<RequestRecastService.RECAST_TYPE>  recastableCastType = recastService.recastable(httpRequest);

      if (recastableCastType.isPresent()) {
        try {
          recastService.recast(httpRequest, httpResponse, recastableCastType.get());
        } catch (NotFoundException ex){
          // Only NotFoundException becomes a 404 carrying its message; other exceptions from
          // recast propagate.
          httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND, ex.getMessage());
        }
        // A recast request never reaches the rest of the chain; the recast service owns the
        // response.
        return;
      }

      // We're here b/c we should continue to filter so ...

      // store recast info if we should so that the resource can run it
      Optional<RequestRecastService.RECAST_TYPE> recastedCastType = recastService.recasted(httpRequest);
      // Stored before the chain runs so the downstream resource can read it; requests that were
      // not recast store nothing.
      if (recastedCastType.isPresent()) {
        recastService.storeRecastHeader(httpRequest);
      }

      // call next forward responsibility 
      chain.doFilter(request, response);

    } finally {
      // Clean up afterwards even if an error happens
      recastService.clearRecastHeader();
    }

  }

}
