/*
 * Runs client checks against an ApiTestServer started per test over HTTP, HTTPS or local
 * transport. withTestServer initializes the DAO factory, starts the server, hands it to one
 * RunnableWithApiTestServer strategy and stops it in a finally block. The proxy runner checks both
 * a generated proxy and an ApiClient. The local runner sends raw requests through a CXF WebClient.
 * checkClient holds the shared expectations: an unknown cluster yields 404 and the current version
 * reads "v43".
 */
package com.wellerix.api;

import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.test.ApiTestServer;
import com.wellerix.api.v1.RootResourceV1;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.local.LocalConduit;
import org.junit.Assert;
import org.junit.Test;

public class ApiClientTest extends BaseTest {
  /**
   * Helper interface to run a test using an API test server, in multiple ways.
   */
  private static interface RunnableWithApiTestServer {
    /**
     * The server passed in is already started, and withTestServer stops it after run returns or
     * throws.
     */
    void run(ApiTestServer server);
  }

  /**
   * Uses the given root resource and asserts behavior for an invalid request.
   */
  private static void checkClient(RootResourceV1 rootResourceV1, String version) {
    // Assert.fail throws AssertionError, which this catch does not handle, so the test fails if
    // readCluster returns instead of throwing.
    try {
      rootResourceV1.getClustersResource().readCluster("not-a-valid-cluster");
      Assert.fail();
    } catch (WebApplicationException e) {
      Assert.assertEquals(Response.Status.NOT_FOUND.getStatusCode(), e.getResponse().getStatus());
    }
    // The version string is fetched separately by each caller, so a client whose root resource
    // works but whose version call is wrong still fails here.
    Assert.assertEquals("v43", version);
  }

  /**
   * Tests access to the test server using proxies.
   */
  private static final RunnableWithApiTestServer PROXY_TEST_RUNNER =
      new RunnableWithApiTestServer() {
    @Override
    public void run(ApiTestServer server) {
      ApiRootResource proxy = server.newProxyForExternalAPI();
      try {
        checkClient(proxy.getRootV1(), proxy.getCurrentVersion());
      } finally {
        // Closing in finally releases the proxy even when an assertion in checkClient fails.
        ClouderaManagerClientBuilder.closeClient(proxy);
      }

      // Use API client now.
      ApiClient client = new ApiClient(server.getUrl(), null, null, null, null,
          false);
      // The client is built from the server URL alone, with every other argument null or false,
      // and is closed in finally like the proxy.
      try {
        checkClient(client.getRootV1(), client.getCurrentVersion());
      } finally {
        client.close();
      }
    }
  };

  /**
   * Tests access to the test server using a web client directly.
   */
  private static final RunnableWithApiTestServer LOCAL_WEB_CLIENT_TEST_RUNNER =
      new RunnableWithApiTestServer() {
        @Override
        public void run(ApiTestServer server) {
          // Direct dispatch below is a local-transport setting, so any other transport is rejected
          // with IllegalArgumentException.
          Preconditions.checkArgument(
              server.getTransportType() == ApiTestServer.TransportType.LOCAL);
          WebClient webClient = WebClient.create(server.getUrl());
          // The flag goes into this WebClient's request context, so it applies to both requests
          // below.
          WebClient.getConfig(webClient).getRequestContext().put(
              LocalConduit.DIRECT_DISPATCH, Boolean.TRUE);
          webClient.path("v1/clusters/not-a-cluster");
          // Unlike the proxies, WebClient.get returns the error Response instead of throwing, so
          // the 404 is read from the status.
          Response resp = webClient.get();
          Assert.assertEquals(Response.Status.NOT_FOUND.getStatusCode(), resp.getStatus());
          // replacePath discards the earlier path, so the request goes to /version and not to
          // v1/clusters/not-a-cluster/version.
          webClient.replacePath("/version");
          resp = webClient.get();
          Assert.assertEquals(Response.Status.OK.getStatusCode(), resp.getStatus());
          String version = resp.readEntity(String.class);
          Assert.assertEquals("v43", version);
        }
      };

  /**
   * Runs the given runnable against an API test server set up with the given
   * transport mechanism.
   */
  private void withTestServer(RunnableWithApiTestServer runnable,
      ApiTestServer.TransportType tType) throws IOException {
    // The factory singleton is initialized with the base test's sdp before the server is built on
    // top of it.
    ScmDAOFactory.getSingleton().initialize(sdp);
    ApiTestServer server =
        new ApiTestServer(tType, currentUserMgr, fm, ctx);
    server.start();
    try {
      runnable.run(server);
    } finally {
      server.stop();
    }
  }

  @Test
  public void testVanilla() throws IOException {
    withTestServer(PROXY_TEST_RUNNER, ApiTestServer.TransportType.HTTP);
  }

  @Test
  public void testTls() throws IOException {
    withTestServer(PROXY_TEST_RUNNER, ApiTestServer.TransportType.HTTPS);
  }

  @Test
  public void testLocal() throws IOException {
    withTestServer(LOCAL_WEB_CLIENT_TEST_RUNNER, ApiTestServer.TransportType.LOCAL);
  }

  @Test
  /*
   * Tests the API client created in thread-safe mode alongside regular proxies.
   */
  public void testThreadSafeClient() throws IOException {
    RunnableWithApiTestServer runnable =
        new RunnableWithApiTestServer() {
          @Override
          public void run(ApiTestServer server) {
            ApiRootResource proxy = server.newProxyForExternalAPI();
            // This client stays open until its own check below, so the invalid client's close runs
            // while it is still live.
            ApiClient threadSafeClient = new ApiClient(server.getUrl(), null, null,
                null, null, false, true, true, true, true, false);
            // create and close a client pointing at an invalid server URL
            ApiClient invliadThreadSafeClient = new ApiClient("http://test-thread-safe-url.com",
                null, null, null, null, false, true, true, true, true, false);
            // The invalid client is closed before any request is made; closeQuietly swallows an
            // IOException from close.
            IOUtils.closeQuietly(invliadThreadSafeClient);
            try {
              checkClient(proxy.getRootV1(), proxy.getCurrentVersion());
            } finally {
              ClouderaManagerClientBuilder.closeClient(proxy);
            }
            try {
              checkClient(threadSafeClient.getRootV1(), threadSafeClient.getCurrentVersion());
            } finally {
              IOUtils.closeQuietly(threadSafeClient);
            }
            // check a new proxy still works after the thread-safe client is closed
            proxy = server.newProxyForExternalAPI();
            try {
              checkClient(proxy.getRootV1(), proxy.getCurrentVersion());
            } finally {
              ClouderaManagerClientBuilder.closeClient(proxy);
            }
          }
        };
      withTestServer(runnable, ApiTestServer.TransportType.HTTP);
    }
}
