package com.wellerix.cmf.cdhclient.common.security;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.cdhclient.util.SecurityUtil;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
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
   * server (host:port) of the URL and holds the token with the name of the user it was made for.
   */
  @VisibleForTesting
  protected static final Cache<String, Object> tokenCache = CacheBuilder.newBuilder()
    .expireAfterAccess(CACHE_EXPIRATION_MINUTES, TimeUnit.MINUTES)
    .build();

  /**
   * Opens a connection to the URL that presents the given authentication token. A client
   * library overrides either this method or {@link #openConnection(String, Object)}; this one
   * then applies the timeouts, the configurator and the request properties to the connection the
   * other one opened.
   */
  protected HttpURLConnection openConnection(final URL url,
      final Object authToken,
      final Duration connectionTimeout,
      final Duration readTimeout,
      final HttpConnectionConfigurator connectionConfigurator,
      final ImmutableMap<String, String> requestProperties)
      throws IOException, AuthenticationException {
    HttpURLConnection conn = openConnection(url.toString(), authToken);
    // The millisecond values are cast to int. Keep timeouts below Integer.MAX_VALUE ms, about
    // 24.8 days, or the value wraps.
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

  /**
   * Create an {@link HttpURLConnection} that presents the token; the connection is not
   * configured further.
   */
  protected HttpURLConnection openConnection(final String url, final Object authToken)
      throws MalformedURLException, IOException, AuthenticationException {
    throw new UnsupportedOperationException(getClass().getName()
        + " does not open connections by URL string.");
  }

  /**
   * Create a new authentication token, used when no token is cached for a server.
   * @return a newly created authenticated token.
   */
  protected abstract Object createNewToken();

  /**
   * The token to keep for later requests after a successful one; by default the token that was
   * sent.
   */
  protected Object getUpdatedToken(HttpURLConnection conn, Object currentToken) {
    return currentToken;
  }

  /**
   * Open a connection to a URL using authentication.
   * @param  url to connect to
   * @param connectionTimeout Duration to wait for the server to respond to a connection
   *        attempt (ie: the pause of server syn_send_ack). A value of zero means that
   *        there is no connection timeout.
   * @param readTimeout Duration to wait for data from the server. A value of zero
   *        means that the read timeout is inifinte -- reads will not terminate.
   * @param connectionConfigurator configures the connection before it is used; may be null.
   * @param requestProperties request headers to send.
   * @return an {@link InputStream} to read the data from.
   * @throws IOException if the URL cannot be read; no token stays cached for its server then.
   */
  public InputStream readSecureUrlWithTimeouts(final String url,
      final Duration connectionTimeout,
      final Duration readTimeout,
      final HttpConnectionConfigurator connectionConfigurator,
      final ImmutableMap<String, String> requestProperties) throws IOException {

    Preconditions.checkNotNull(url);
    Preconditions.checkNotNull(connectionTimeout);
    Preconditions.checkNotNull(readTimeout);
    Preconditions.checkNotNull(requestProperties);
    final URL target = new URL(url);
    // Tokens are kept per server (host and port), so every URL of one server shares its token.
    final String cacheKey = target.getAuthority();
    final UserGroupInformation ugi = SecurityUtil.getUgiFromContext();
    // A cached token is reused only by the user it was made for. Otherwise a fresh one is
    // created, but the fresh token is cached only after an HTTP 200.
    @SuppressWarnings("unchecked")
    final Map.Entry<String, Object> lastEntry =
        (Map.Entry<String, Object>) tokenCache.getIfPresent(cacheKey);
    final Object authToken =
        lastEntry == null || !Objects.equal(lastEntry.getKey(), ugi.getUserName())
        ? createNewToken() : lastEntry.getValue();

    boolean success = false;
    try {
      // The connection is opened and the request is sent under the user from the current security
      // context, so authentication happens as that user.
      HttpURLConnection conn = ugi.doAs(
          new PrivilegedExceptionAction<HttpURLConnection>() {
            @Override
            public HttpURLConnection run() throws IOException {
              try {
                HttpURLConnection conn = openConnection(target, authToken, connectionTimeout,
                    readTimeout, connectionConfigurator, requestProperties);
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
        InputStream in = conn.getInputStream();
        if (in == null) {
          throw new IOException("No data from: " + url);
        }
        tokenCache.put(cacheKey,
            Maps.immutableEntry(ugi.getUserName(), getUpdatedToken(conn, authToken)));
        success = true;
        return in;
      }
      // The error body is read only so it can be logged. Its lines are joined without
      // separators.
      StringBuilder error = new StringBuilder();
      InputStream errorStream = conn.getErrorStream();
      if (errorStream != null) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
        try {
          while (true) {
            String line = reader.readLine();
            if (line == null) {
              break;
            }
            error.append(line);
          }
        } finally {
          reader.close();
        }
      }
      THROTTLED_LOG.error("Cannot retrieve " + url + ". Error: " + error.toString());
      throw new IOException("Cannot retrieve " + url + ", HTTP status "
          + conn.getResponseCode() + ": " + error.toString());
    } catch (InterruptedException e) {
      THROTTLED_LOG.error("Interrupted connecting to: " + url + ". Error: {}", e);
      throw new InterruptedIOException("Interrupted connecting to: " + url);
    } finally {
      // Every path except a 200 drops the cached token so the next call for this server creates a
      // new one.
      if (!success) {
        tokenCache.invalidate(cacheKey);
      }
    }
  }

  /**
   * Open a connection to a URL using authentication, without request headers.
   *
   * @see #readSecureUrlWithTimeouts(String, Duration, Duration, HttpConnectionConfigurator,
   *      ImmutableMap)
   */
  @VisibleForTesting
  public InputStream readSecureUrlWithTimeouts(final String url,
      final Duration connectionTimeout,
      final Duration readTimeout) throws IOException {
    return readSecureUrlWithTimeouts(url, connectionTimeout, readTimeout, null,
        ImmutableMap.<String, String>of());
  }
}
