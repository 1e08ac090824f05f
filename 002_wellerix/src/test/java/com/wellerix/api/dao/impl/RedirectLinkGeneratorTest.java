/*
 * Checks that RedirectLinkGenerator builds links as the base address plus
 * "/cmf/<kind>Redirect/<id>", with an optional trailing segment. Identifiers must be encoded
 * exactly as URLEncoder.encode with UTF-8 encodes them.
 */
package com.wellerix.api.dao.impl;

import static org.junit.Assert.assertEquals;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.junit.Test;

public class RedirectLinkGeneratorTest {

  @Test
  public void testRedirect() throws UnsupportedEncodingException {
    // The base address has no trailing slash, so the generator itself must supply the slash before
    // "cmf".
    RedirectLinkGenerator redirectLinkGenerator = new RedirectLinkGenerator("http://localhost:7180");
    assertEquals (
      "Invalid host redirect generated",
      "http://localhost:7180/cmf/hostRedirect/hostId",
      redirectLinkGenerator.hostRedirect ("hostId"));
    assertEquals (
      "Invalid role redirect generated",
      "http://localhost:7180/cmf/roleRedirect/roleId",
      redirectLinkGenerator.roleRedirect ("roleId"));
    assertEquals (
      "Invalid service redirect generated",
      "http://localhost:7180/cmf/serviceRedirect/serviceId",
      redirectLinkGenerator.serviceRedirect ("serviceId"));
    assertEquals (
      "Invalid cluster redirect generated",
      "http://localhost:7180/cmf/clusterRedirect/cluster1",
      redirectLinkGenerator.clusterRedirect ("cluster1"));
    // URLEncoder turns the space into "+", so the expected link uses form encoding rather than
    // "%20".
    assertEquals (
        "Invalid cluster redirect generated",
        "http://localhost:7180/cmf/clusterRedirect/" + URLEncoder.encode("cluster 1", "UTF-8"),
        redirectLinkGenerator.clusterRedirect ("cluster 1"));
    // The hosts and instances variants append a fixed segment after the encoded identifier.
    assertEquals (
      "Invalid cluster hosts redirect generated",
      "http://localhost:7180/cmf/clusterRedirect/cluster1/hosts",
      redirectLinkGenerator.clusterHostsRedirect ("cluster1"));
    assertEquals (
      "Invalid service role instances redirect generated",
      "http://localhost:7180/cmf/serviceRedirect/serviceId/instances",
      redirectLinkGenerator.serviceRoleInstancesRedirect ("serviceId"));

    // Mixes a non-ASCII character with reserved characters, including '/' and '\'; encoding them
    // keeps the name a single path segment.
    String trickyClusterName = "cluster \u1f60!@#$%^&*()-_=+/\\";
    assertEquals (
        "Invalid cluster redirect generated",
        "http://localhost:7180/cmf/clusterRedirect/" + URLEncoder.encode(trickyClusterName, "UTF-8"),
        redirectLinkGenerator.clusterRedirect (trickyClusterName));
  }
}
