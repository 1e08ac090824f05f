package com.wellerix.api.filter;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * The object that is passed to filters with information about the current
 * request.
 */
public class FilterContext {

  /** The result of a filter method in a RequestFilter. */
  public static enum FilterAction { STOP, NEXT };

  // The API-relative part of the request URI.
  private final String requestUri;

  // An arbitrary map to be used by filters to communicate.
  private final Map<String, Object> properties;

  // The class declared for the JAX-RS resource method.
  private final Class<?> resourceClass;

  // The resource method invoked by the request.
  private final Method resourceMethod;

  // The parameters passed to the resource method.
  private final List<?> resourceParams;

  // The template params for the JAX-RS resource method.
  private final MultivaluedMap<String, String> templateParams;

  // Whether the resource method is a sub-resource locator.
  private final boolean isSubResourceLocator;

  // The mutable response for the request, if set.
  private Response response;

  /**
   * Create a new context.
   *
   * @param requestUri The API-relative part of the request URI.
   * @param resourceClass See resourceClass.
   * @param resourceMethod See resourceMethod.
   * @param resourceParams See resourceParams.
   * @param templateParams See templateParams.
   * @param isSubResourceLocator See isSubResourceLocator.
   * @param properties See properties.
   */
  public FilterContext(String requestUri,
      Class<?> resourceClass,
      Method resourceMethod,
      List<?> resourceParams,
      MultivaluedMap<String, String> templateParams,
      boolean isSubResourceLocator,
      Map<String, Object> properties) {
    // Nothing is copied or checked, so the caller's map and lists are shared as given.
    this.requestUri = requestUri;
    this.resourceClass = resourceClass;
    this.resourceMethod = resourceMethod;
    this.resourceParams = resourceParams;
    this.templateParams = templateParams;
    this.isSubResourceLocator = isSubResourceLocator;
    this.properties = properties;
  }

  /** Returns the API-relative part of the request URI. */
  public String getRequestUri() {
    return requestUri;
  }

  /** Returns the response set so far for the request. */
  public Response getResponse() {
    return response;
  }

  /**
   * Sets the response for the request.
   */
  public void setResponse(Response response) {
    // Later filters can overwrite a response set earlier, the last one set wins.
    this.response = response;
  }

  /**
   * Returns the list of properties stored for the request.
   *
   * This map may be modified by any filter.
   */
  public Map<String, Object> getProperties() {
    return properties;
  }

  public Class<?> getResourceClass() {
    return resourceClass;
  }

  public Method getResourceMethod() {
    return resourceMethod;
  }

  public List<?> getResourceParams() {
    return resourceParams;
  }

  public MultivaluedMap<String, String> getTemplateParams() {
    return templateParams;
  }

  public boolean isSubResourceLocator() {
    return isSubResourceLocator;
  }

}
