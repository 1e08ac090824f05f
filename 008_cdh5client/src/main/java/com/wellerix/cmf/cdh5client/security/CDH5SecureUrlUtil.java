/*
 * Opens HTTP connections through Hadoop's AuthenticatedURL and keeps the authentication token that
 * those connections share. createNewToken supplies an empty AuthenticatedURL.Token. openConnection
 * uses that token, and getUpdatedToken refreshes it from each response. Every token this class
 * receives is cast to AuthenticatedURL.Token, so a token built anywhere else fails with a
 * ClassCastException.
 */
package com.wellerix.cmf.cdh5client.security;

import com.wellerix.cmf.cdhclient.common.security.SecureUrlUtil;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.hadoop.security.authentication.client.AuthenticatedURL;
import org.apache.hadoop.security.authentication.client.ConnectionConfigurator;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cdh5 Client specific implementation of the SecureUrlUtil class.
 */
public class CDH5SecureUrlUtil extends SecureUrlUtil {
  private static final Logger LOG = LoggerFactory.getLogger(CDH5SecureUrlUtil.class);

  @Override
  protected HttpURLConnection openConnection(
      final URL url,
      Object authToken,
      final Duration connectionTimeout,
      final Duration readTimeout,
      final HttpConnectionConfigurator connectionConfigurator,
      final ImmutableMap<String, String> requestProperties)
      throws IOException, SecureUrlUtil.AuthenticationException {
    try {
      // The configurator sets the timeouts first, so a caller-supplied configurator can override
      // them. It then adds the request properties with addRequestProperty, which appends values
      // instead of replacing headers that are already set.
      ConnectionConfigurator configurator = new ConnectionConfigurator() {
        public HttpURLConnection configure(HttpURLConnection conn) throws IOException
        {
          conn.setConnectTimeout((int) connectionTimeout.getMillis());
          conn.setReadTimeout((int) readTimeout.getMillis());
          if (connectionConfigurator != null) {
            connectionConfigurator.configure(conn);
          }
          for (Map.Entry<String, String> e : requestProperties.entrySet()) {
            conn.addRequestProperty(e.getKey(), e.getValue());
          }
          return conn;
        }
      };
      // A null authenticator lets AuthenticatedURL use its default one. Hadoop's own
      // AuthenticationException is rewrapped in the SecureUrlUtil type that callers expect.
      return new AuthenticatedURL(null, configurator).openConnection(url,
          (AuthenticatedURL.Token) authToken);
    } catch (org.apache.hadoop.security.authentication.client.AuthenticationException e) {
      throw new SecureUrlUtil.AuthenticationException(e);
    }
  }

  @Override
  protected Object createNewToken() {
    // Return an auth token specifically for this client to use.
    return new AuthenticatedURL.Token();
  }

  @Override
  protected Object getUpdatedToken(HttpURLConnection conn, Object token) {
    // Get the updated authentication token from the http connection object,
    // if any new info is provided.
    try {
      // extractToken fills the caller's token in place from the response, so the same object is
      // returned. On failure, an empty token is returned instead, which forces the next request to
      // authenticate from scratch.
      AuthenticatedURL.extractToken(conn, (AuthenticatedURL.Token) token);
      return token;
    } catch (Exception e) {
      LOG.warn("Unable to extract token from connection", e.getMessage());
      // In case of extraction issues, ignore the authentication and return a
      // new AuthenticatedURL.Token()
      return new AuthenticatedURL.Token();
    }
  }
}
