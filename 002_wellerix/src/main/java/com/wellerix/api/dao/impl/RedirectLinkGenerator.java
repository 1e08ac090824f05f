package com.wellerix.api.dao.impl;

import com.google.common.base.Charsets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds links into the web UI for API objects: the server's base URL, "/cmf/", the redirect
 * page of the object's kind and its URL-encoded id. The redirect pages are served by the UI's
 * subject redirect controller. Without a base URL no link can be built, and null is returned.
 */
public class RedirectLinkGenerator {
  private final String baseUrl;

  public RedirectLinkGenerator(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public String hostRedirect(String hostId) {
    return link("hostRedirect", hostId, "");
  }

  public String roleRedirect(String roleName) {
    return link("roleRedirect", roleName, "");
  }

  public String serviceRedirect(String serviceName) {
    return link("serviceRedirect", serviceName, "");
  }

  public String serviceRoleInstancesRedirect(String serviceName) {
    return link("serviceRedirect", serviceName, "/instances");
  }

  public String clusterRedirect(String clusterName) {
    return link("clusterRedirect", clusterName, "");
  }

  public String clusterHostsRedirect(String clusterName) {
    return link("clusterRedirect", clusterName, "/hosts");
  }

  private String link(String page, String id, String suffix) {
    if (baseUrl == null) {
      return null;
    }
    try {
      return baseUrl + "/cmf/" + page + "/" + URLEncoder.encode(id, Charsets.UTF_8.name())
          + suffix;
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
