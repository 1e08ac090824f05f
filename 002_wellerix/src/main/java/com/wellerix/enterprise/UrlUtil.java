package com.wellerix.enterprise;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.joda.time.Duration;

/**
 * Reading URLs with time limits.
 */
public class UrlUtil {

  public static final Duration DEFAULT_CONNECTION_TIMEOUT = Duration.standardSeconds(10);
  public static final Duration DEFAULT_READ_TIMEOUT = Duration.standardSeconds(60);
  public static final HttpConnectionConfigurator NO_CONNECTION_CONFIGURATOR = null;
  public static final ImmutableMap<String, String> EMPTY_REQUEST_PROPERTIES =
      ImmutableMap.of();

  private UrlUtil() {
  }

  /**
   * Opens the URL and returns its body; the caller closes it.
   *
   * @param connectionTimeout how long to wait for the connection; zero waits forever.
   * @param readTimeout how long to wait for data; zero waits forever.
   * @param configurator configures the connection before use; may be null.
   * @param requestProperties request headers.
   * @param compressed whether the body is gzipped (it is then unpacked).
   * @throws IOException if the URL cannot be read or an HTTP URL does not
   *         answer 200.
   */
  public static InputStream readUrlWithTimeouts(String url, Duration connectionTimeout,
      Duration readTimeout, HttpConnectionConfigurator configurator,
      ImmutableMap<String, String> requestProperties, boolean compressed)
      throws IOException {
    Preconditions.checkNotNull(url);
    URLConnection conn = new URL(url).openConnection();
    conn.setConnectTimeout((int) connectionTimeout.getMillis());
    conn.setReadTimeout((int) readTimeout.getMillis());
    for (Map.Entry<String, String> e : requestProperties.entrySet()) {
      conn.setRequestProperty(e.getKey(), e.getValue());
    }
    if (conn instanceof HttpURLConnection) {
      HttpURLConnection http = (HttpURLConnection) conn;
      if (configurator != null) {
        configurator.configure(http);
      }
      int status = http.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        http.disconnect();
        throw new IOException("Cannot read " + url + ": HTTP status " + status);
      }
    }
    InputStream in = conn.getInputStream();
    return compressed ? new GZIPInputStream(in) : in;
  }
}
