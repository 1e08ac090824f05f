/*
 * Opens connections from the server to host agents. getAgentUrlConnection configures a
 * URLConnection with the saved SSL factory, the agent token cookie, timeouts and extra headers,
 * and the stream overloads then open it. The String-URL overloads turn the outcome into an
 * AgentResponse carrying either a stream or an error message with an HTTP status code. The SSL
 * factory is shared static state set through saveSSLContextFactory; until it is saved, HTTPS
 * connections keep their default socket factory.
 */
package com.wellerix.server.common;

import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.enterprise.UrlUtil;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions around connecting to hosts in the cluster.
 */
public class ConnectionUtils {
  /**
   * Log instance.
   */
  private static Logger LOG = LoggerFactory.getLogger(ConnectionUtils.class);

  /** SSL Context for making agent connections. */
  private static SslContextFactory sslCtxFactory;

  /**
   * Get the context factory used for agent connections.
   *
   * @return The SSLContextFactory.
   */
  public static SslContextFactory getSSLContextFactory() {
    return sslCtxFactory;
  }

  /** Save off the SSL context factory. */
  public static void saveSSLContextFactory(SslContextFactory ctxFactory) {
    sslCtxFactory = ctxFactory;
  }

  /**
   * Open a stream and do a read from to agent. Will timeout if the read takes
   * longer than configured {@code readTimeout}.
   *
   * @param url URL of agent
   * @param hb  DbHostHeartbeat
   * @param readTimeout  timeout for read request
   * @throws java.io.IOException on read error.
   */
  public static InputStream readAgentUrlWithTimeouts(URL url, DbHostHeartbeat hb,
                                                     Duration readTimeout)
      throws IOException {
    // Uses the default connection timeout and no extra request properties; the overload below also
    // takes the default read timeout.
    return readAgentUrlWithTimeouts(url, hb, UrlUtil.DEFAULT_CONNECTION_TIMEOUT,
        readTimeout, ImmutableMap.<String, String>of());
  }

  public static InputStream readAgentUrlWithTimeouts(URL url, DbHostHeartbeat hb)
      throws IOException {
    return readAgentUrlWithTimeouts(url, hb, UrlUtil.DEFAULT_CONNECTION_TIMEOUT,
        UrlUtil.DEFAULT_READ_TIMEOUT, ImmutableMap.<String, String>of());
  }

  public static InputStream readAgentUrlWithTimeouts(URL url, DbHostHeartbeat hb, Duration connectionTimeout, Duration readTimeout,
                                                     Map<String, String> extraRequestProperties)
      throws IOException {
    URLConnection connection = getAgentUrlConnection(url, hb, connectionTimeout, readTimeout, extraRequestProperties);
    // Nothing is sent before this call. For an HTTP error status, HttpURLConnection throws an
    // IOException here instead of returning a stream, and readAgentUrlWithTimeouts(String, ...)
    // maps that to 403.
    return connection.getInputStream();
  }

  public static URLConnection getAgentUrlConnection(
      URL url, DbHostHeartbeat hb,
      Duration connectionTimeout, Duration readTimeout,
      Map<String, String> extraRequestProperties) throws IOException {

    // openConnection does not connect, so the socket factory, cookie and timeouts set below take
    // effect when the stream is first requested.
    URLConnection connection = url.openConnection();

    if (connection instanceof HttpsURLConnection && sslCtxFactory != null) {
      HttpsURLConnection c = (HttpsURLConnection) connection;
      c.setSSLSocketFactory(sslCtxFactory.getSslContext().getSocketFactory());
    }
    setAgentTokenCookie(connection, hb);
    // Durations are cast from long milliseconds to int, so a value beyond Integer.MAX_VALUE ms
    // (about 24.8 days) wraps and can turn negative.
    connection.setConnectTimeout((int) connectionTimeout.getMillis());
    connection.setReadTimeout((int) readTimeout.getMillis());

    for (Map.Entry<String, String> e : extraRequestProperties.entrySet()) {
      // addRequestProperty appends rather than replaces, so an extra Cookie entry sits beside the
      // token cookie instead of overwriting it.
      connection.addRequestProperty(e.getKey(), e.getValue());
    }
    return connection;
  }

  public static void setAgentTokenCookie(URLConnection uc, DbHostHeartbeat hb) {
    Preconditions.checkNotNull(uc);
    Preconditions.checkNotNull(hb);
    // Agents below protocol version 3 get no cookie at all.
    if (hb.getAgentProtocolVersion() < 3) {
      return;
    }

    // The whole backing array of the token buffer is hex-encoded at two lowercase digits per byte,
    // so the bytes {0x0a, 0xff} send token=0aff.
    uc.setRequestProperty("Cookie",
        "token=" + Hex.encodeHexString(hb.getHostStatus().getAgentToken().array()));
  }

  /**
   * Class representing a response from the agent.
   */
  public static class AgentResponse {
    /**
     * success always carries code 200 and a stream, while failure carries a message and a null
     * stream.
     */
    public final String message;
    public final int responseCode;
    public final InputStream inputStream;

    private AgentResponse(String message, int responseCode, InputStream inputStream) {
      this.message = message;
      this.responseCode = responseCode;
      this.inputStream = inputStream;
    }

    public static AgentResponse success(InputStream inputStream) {
      Preconditions.checkNotNull(inputStream);
      return new AgentResponse(null, HttpServletResponse.SC_OK, inputStream);
    }

    public static AgentResponse failure(String message, int responseCode) {
      Preconditions.checkNotNull(message);
      return new AgentResponse(message, responseCode, null);
    }

    public boolean succeeded() {
      return responseCode == HttpServletResponse.SC_OK;
    }

    public boolean fileNotFound() {
      // Any IOException in readAgentUrlWithTimeouts maps to 403, which is the code this method
      // tests for.
      return responseCode == HttpServletResponse.SC_FORBIDDEN;
    }
  }

  /**
   * Get the input stream from the agent URL.
   *
   * @param url          the url to read from
   * @param compressed   whether or not the data is compressed
   * @param hostHearbeat the heartbeat of the host to read from
   * @return the agent response
   */
  public static AgentResponse readAgentUrl(String url, boolean compressed, DbHostHeartbeat hostHearbeat) {
    return readAgentUrlWithTimeouts(url, compressed, hostHearbeat,
        UrlUtil.DEFAULT_READ_TIMEOUT);
  }

  public static AgentResponse readAgentUrlWithTimeouts(String url,
                                                       boolean compressed,
                                                       DbHostHeartbeat hostHearbeat,
                                                       Duration readTimeout) {
    Preconditions.checkNotNull(url);
    Preconditions.checkNotNull(hostHearbeat);
    Preconditions.checkNotNull(readTimeout);
    InputStream is = null;
    try {
      is = ConnectionUtils.readAgentUrlWithTimeouts(new URL(url), hostHearbeat,
          readTimeout);
      if (compressed) {
        is = new GZIPInputStream(is);
      }
      // The stream passes to the caller and is then cleared so that finally does not close it. On
      // any failure, is still points at whatever was opened, such as the raw stream when the gzip
      // header cannot be read, and that stream is closed.
      AgentResponse response = AgentResponse.success(is);
      is = null;
      return response;
    } catch (ConnectException e) {
      // ConnectException and NoRouteToHostException are IOExceptions too, so they must be caught
      // before the IOException branch to get 502. A malformed URL or an HTTP error status falls
      // through to the 403 branch.
      return AgentResponse.failure(e.getMessage() + "\n" + I18n.t("message.noConnectionToHost"),
          HttpServletResponse.SC_BAD_GATEWAY);
    } catch (NoRouteToHostException e) {
      return AgentResponse.failure(e.getMessage() + "\n" + I18n.t("message.connectionMayBeBlockedByHostsFirewall"),
          HttpServletResponse.SC_BAD_GATEWAY);
    } catch (IOException e) {
      return AgentResponse.failure(e.getMessage() + "\n" + I18n.t("message.http.error.forbidden"),
          HttpServletResponse.SC_FORBIDDEN);
    } catch (Exception e) {
      // Runtime exceptions raised while setting up the connection land here and map to 500.
      return AgentResponse.failure(e.getMessage() + "\n" + I18n.t(
          "message.http.error.internalServerError"), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

}
