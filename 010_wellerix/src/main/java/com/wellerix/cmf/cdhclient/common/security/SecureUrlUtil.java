package com.wellerix.cmf.cdhclient.common.security;

import com.wellerix.cmf.cdhclient.util.SecurityUtil;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for connecting to a service via an authenticated URL.
 */
public abstract class SecureUrlUtil {

  private static final Logger LOG =
    LoggerFactory.getLogger(SecureUrlUtil.class);
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));


  /**
   * Thrown when the Authentication fails.
   *
   */
  public static class AuthenticationException extends Exception {
    private static final long serialVersionUID = 8614255581951640691L;

    public AuthenticationException(final Throwable e) {
      super(e);
    }
  }

  /**
   * The expiry can be overridden by this system property and defaults to 30 minutes. A cached
   * token is dropped only after that long without use, so a URL that is polled often keeps its
   * token indefinitely.
   */
  private static final int CACHE_EXPIRATION_MINUTES =
      Integer.getInteger("com.wellerix.enterprise.UrlUtil.DEFAULT_CACHE_EXPIRATION_MINUTES", 30);

  /**
   * This is static, so one cache is shared by every subclass and instance. It is keyed by the
   * exact URL string, so two spellings of the same address get separate tokens.
   */
  @VisibleForTesting
  protected static final Cache<String, Object> tokenCache = CacheBuilder.newBuilder()
    .expireAfterAccess(CACHE_EXPIRATION_MINUTES, TimeUnit.MINUTES)
    .build();

  /**
   * The three-argument overload uses this so callers that add no headers need not build a map.
   */
  public static ImmutableMap<String, String> EMPTY_REQUEST_PROPERTIES = ImmutableMap.of();


  /**
   * Create an {@link HttpURLConnection}.
   */
  protected abstract HttpURLConnection openConnection(final String url, final Object authToken)
      throws MalformedURLException, IOException, AuthenticationException;

  /**
   * Create a new authentication token, used when no token is cached for a URL.
   * @return a newly created authenticated token.
   */
  protected abstract Object createNewToken();


  /**
   * Open a connection to a URL using authentication.
   * @param  url to connect to
   * @param connectionTimeout Duration to wait for the server to respond to a connection
   *        attempt (ie: the pause of server syn_send_ack). A value of zero means that
   *        there is no connection timeout.
   * @param readTimeout Duration to wait for data from the server. A value of zero
   *        means that the read timeout is inifinte -- reads will not terminate.
   * @return an {@link InputStream} to read the data from or <code>null</code>.
   */
  public InputStream readSecureUrlWithTimeouts(final String url,
      final Duration connectionTimeout,
      final Duration readTimeout,
      final ImmutableMap<String, String> requestProperties) {

    Preconditions.checkNotNull(url);
    Preconditions.checkNotNull(connectionTimeout);
    Preconditions.checkNotNull(readTimeout);
    Preconditions.checkNotNull(requestProperties);
    // A cached token is reused. Otherwise a fresh one is created, but the fresh token is cached
    // only after an HTTP 200.
    final Object lastToken = tokenCache.getIfPresent(url);
    final Object authToken = lastToken == null ? createNewToken() : lastToken;

    try {
      // The connection is opened and the request is sent under the user from the current security
      // context, so authentication happens as that user.
      HttpURLConnection conn = SecurityUtil.getUgiFromContext().doAs(
          new PrivilegedExceptionAction<HttpURLConnection>() {
            @Override
            public HttpURLConnection run() throws MalformedURLException, IOException {
              try {
                HttpURLConnection conn = openConnection(url, authToken);
                // The millisecond values are cast to int. Keep timeouts below Integer.MAX_VALUE
                // ms, about 24.8 days, or the value wraps.
                conn.setConnectTimeout((int) connectionTimeout.getMillis());
                conn.setReadTimeout((int) readTimeout.getMillis());
                for (Map.Entry<String, String> e : requestProperties.entrySet()) {
                  conn.addRequestProperty(e.getKey(), e.getValue());
                }
                // Calling getResponseCode forces the request to be sent here, inside doAs, instead
                // of lazily later outside the privileged block.
                conn.getResponseCode(); // to retrieve headers via call
                return conn;
              } catch (Exception e) {
                THROTTLED_LOG.error("Failed to authenticate to: " + url +
                    " Error:", e);
                throw new IOException("Failed to authenticate at: " + url, e);
              }
            }
          }
          );

        if (conn == null) {
          throw new IOException("Failed to connect to: " + url);
        }
        // Only 200 counts as success and caches the token. Any other status, even another 2xx,
        // falls through to error logging and token removal.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
          tokenCache.put(url, authToken);
          return conn.getInputStream();
        }
        // The error body is read only so it can be logged. Its lines are joined without
        // separators.
        BufferedReader reader = null;
        try {
          reader =
              new BufferedReader(new InputStreamReader(conn.getErrorStream()));
          StringBuilder error = new StringBuilder();
          while (true) {
            String line = reader.readLine();
            if (line == null) {
              break;
            }
            error.append(line);
          }
          THROTTLED_LOG.error("Cannot retrieve " + url + ". Error: " + error.toString());
        } finally {
          if (null != reader) {
            reader.close();
          }
        }
    } catch (IOException e) {
      // Connection and authentication failures are logged here and do not propagate. The caller
      // sees only a null return.
      THROTTLED_LOG.error("Failed to connect to: " + url + ". Error: ", e);
    } catch (InterruptedException e) {
      THROTTLED_LOG.error("Interrupted connecting to: " + url + ". Error: {}", e);
    }

    // Every path except a 200 reaches this line. It drops the cached token so the next call for
    // this URL creates a new one.
    tokenCache.invalidate(url);
    return null;

  }

  /**
   * Open a connection to a URL using authentication.
   * @param  url to connect to
   * @param connectionTimeout Duration to wait for the server to respond to a connection
   *        attempt (ie: the pause of server syn_send_ack). A value of zero means that
   *        there is no connection timeout.
   * @param readTimeout Duration to wait for data from the server. A value of zero
   *        means that the read timeout is inifinte -- reads will not terminate.
   * @return an {@link InputStream} to read the data from or <code>null</code>.
   */
  @VisibleForTesting
  public InputStream readSecureUrlWithTimeouts(final String url,
      final Duration connectionTimeout,
      final Duration readTimeout) {
    // No extra request headers are sent.
    return readSecureUrlWithTimeouts(url, connectionTimeout, readTimeout, EMPTY_REQUEST_PROPERTIES);
  }
}
