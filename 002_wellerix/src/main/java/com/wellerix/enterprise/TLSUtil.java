package com.wellerix.enterprise;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * TLS settings of the programs' web servers.
 */
public class TLSUtil {

  /** Cipher suites that are not to be offered: weak or without authentication. */
  static final String[] INSECURE_CIPHER_SUITES = {
      ".*NULL.*", ".*RC4.*", ".*DES.*", ".*MD5.*", ".*EXPORT.*", ".*anon.*"};

  private TLSUtil() {
  }

  public static void disableInsecureCiphers(SslContextFactory factory) {
    factory.addExcludeCipherSuites(INSECURE_CIPHER_SUITES);
  }

  /** Offers only the protocols of the comma-separated list, e.g. "TLSv1.2,TLSv1.3". */
  public static void setSupportedTlsVersions(SslContextFactory factory, String tlsVersions) {
    factory.setIncludeProtocols(Iterables.toArray(
        Splitter.on(',').trimResults().omitEmptyStrings().split(tlsVersions), String.class));
  }

  /**
   * Adds an HTTPS connector on the port, with the keystore, to the server
   * that serves the web application.
   */
  public static void setupTLSConnection(int tlsPort, String keystorePath, String keystorePassword,
      String keystoreType, Server server, ServerConnector plainConnector,
      WebAppContext webAppContext, String tlsVersions, int headerSizeBytes) {
    SslContextFactory ssl = new SslContextFactory.Server();
    ssl.setKeyStorePath(keystorePath);
    ssl.setKeyStorePassword(keystorePassword);
    ssl.setKeyStoreType(keystoreType);
    disableInsecureCiphers(ssl);
    setSupportedTlsVersions(ssl, tlsVersions);

    // The TLS connector has the settings of the plain one, and TLS on top.
    HttpConnectionFactory plain = plainConnector.getConnectionFactory(HttpConnectionFactory.class);
    HttpConfiguration https = plain == null
        ? new HttpConfiguration() : new HttpConfiguration(plain.getHttpConfiguration());
    https.setSecureScheme("https");
    https.setSecurePort(tlsPort);
    https.setRequestHeaderSize(headerSizeBytes);
    https.addCustomizer(new SecureRequestCustomizer());
    ServerConnector tls = new ServerConnector(server,
        new SslConnectionFactory(ssl, HttpVersion.HTTP_1_1.asString()),
        new HttpConnectionFactory(https));
    tls.setPort(tlsPort);
    server.addConnector(tls);
  }
}
