package com.wellerix.server.web.cmf;

import java.util.Map;

/**
 * A base class for building model API paths.
 *
 */
abstract class AbstractApiPath<T extends AbstractApiPath> {
  public static final String CONFIG_RESOURCE = "config";

  /** The prefix for the path */
  abstract String prefix();

  /** The resource within the prefix. May be {@code null} */
  private String resource;
  /** Optional URL parameters. May be {@code null} */
  private Map<String, ?> parameters;

  public T withResource(String resource) {
    this.resource = resource;
    // Unchecked cast so that chained calls keep the subclass type; T must be the subclass itself
    // for this to hold.
    return (T)this;
  }

  public T withParameters(Map<String, ?> parameters) {
    this.parameters = parameters;
    return (T)this;
  }

  private String prefixWithResource() {
    return prefix() + "/" + resource;
  }

  /**
   * Generates a URL to access the model API.
   */
  public String toUrl() {
    // With no resource the URL is just the prefix; otherwise it is prefix + "/" + resource.
    // Example: prefix "p" with resource "config" gives "p/config".
    if (resource != null) {
      return CmfPath.buildGetUrl(prefixWithResource(), parameters);
    }
    return CmfPath.buildGetUrl(prefix(), parameters);
  }
}
