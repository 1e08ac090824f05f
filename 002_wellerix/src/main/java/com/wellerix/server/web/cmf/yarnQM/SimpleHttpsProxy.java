/*
 * Proxies one servlet request to a given URL and relays the reply. forward builds a fresh async
 * HTTP client for each call, copies the incoming method, headers (minus the excluded ones) and
 * body into a new request, and blocks for the response. It then sets the status and hands the
 * headers and body stream to ProxyHelper to write back. try-with-resources closes the client after
 * each call, so no connection state is shared between calls.
 */
package com.wellerix.server.web.cmf.yarnQM;

import com.wellerix.server.cmf.ArtifactDownloaderHelper;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Request;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.Response;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Forwards incoming requests to a target server, optionally over TLS/SSL,
 * and relays the target's response back.
 */
public class SimpleHttpsProxy {

  /**
   * Keep-alive is off, there are at most 5 connections per host, redirects are followed and there
   * are no retries. Connect and request timeouts are both TIMEOUT milliseconds. With a null
   * factory no custom SSL context is set.
   */
  private static AsyncHttpClient initHttpClient(SslContextFactory sslContextFactory) {
    DefaultAsyncHttpClientConfig.Builder builder = new DefaultAsyncHttpClientConfig.Builder()
        .setKeepAlive(false).setConnectTimeout(TIMEOUT)
        .setRequestTimeout(TIMEOUT).setMaxConnectionsPerHost(5).setFollowRedirect(true)
        .setMaxRequestRetry(0);
    if (sslContextFactory != null) {
      builder.setSslContext(new ArtifactDownloaderHelper().
          wrapSslContext(sslContextFactory.getSslContext())
      );
    }
    return Dsl.asyncHttpClient(builder.build());
  }

  private static final int TIMEOUT = 20000;
  /**
   * These framing headers are dropped because the body is re-sent as a fully read byte array
   * rather than streamed as received.
   */
  private static final Set<String> REQUEST_EXCLUDE_HEADERS =
      ImmutableSet.of(
          "Content-Length",
          "Transfer-Encoding"
      );


  /**
   * Forwards the response from target server.
   *
   * @param sslContextFactory ref to SSL context factory
   * @param url           The request's URI
   * @param origRequest   Original request
   * @param response      Outgoing response
   * @throws IOException
   */
  public static void forward(SslContextFactory sslContextFactory, String url, HttpServletRequest origRequest,
      HttpServletResponse response) throws IOException {
    try (AsyncHttpClient httpClient = initHttpClient(sslContextFactory)) {
      RequestBuilder rb = new RequestBuilder(origRequest.getMethod()).setUrl(url);

      // Copy the original headers, except the excluded ones
      Enumeration<String> headerNames = origRequest.getHeaderNames();
      while (headerNames.hasMoreElements()) {
        String headerName = headerNames.nextElement();
        // The set lookup is case-sensitive, so a header spelled differently, such as
        // "content-length", is still copied. getHeader yields only the first value of a repeated
        // header.
        if (!REQUEST_EXCLUDE_HEADERS.contains(headerName)) {
          rb.addHeader(headerName, origRequest.getHeader(headerName));
        }
      }

      // The whole request body is read into memory before sending.
      rb.setBody(ProxyHelper.getBytesFromInputStream(origRequest.getInputStream()));

      try {
        Request request = rb.build();
        Future<Response> whenResponse = httpClient.executeRequest(request);
        // Blocks until the response arrives or the request times out.
        Response asyncResponse = whenResponse.get();

        response.setStatus(asyncResponse.getStatusCode());
        // Relay the response back to the requesting client
        ProxyHelper.processResponse(
            asyncResponse.getHeaders().entries(), asyncResponse.getResponseBodyAsStream(), response
        );
      } catch (InterruptedException ex) {
        // Interruption, timeouts and connection failures all reach the client as a 400 carrying
        // the exception message.
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
      } catch (ExecutionException ex) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
      }
    }
  }
}
