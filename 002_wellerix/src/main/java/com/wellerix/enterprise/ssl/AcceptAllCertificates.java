/*
 * HttpConnectionConfigurator that builds one TLS socket factory in the constructor, whose trust
 * manager accepts every certificate chain. configure installs that shared factory on each HTTPS
 * connection, together with a host name verifier that accepts every name. Plain HTTP connections
 * pass through unchanged.
 */
package com.wellerix.enterprise.ssl;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes HTTPS connections trust any certificate and host name. Only for
 * peers whose certificates cannot be checked and that the callers choose to
 * trust anyway.
 */
public class AcceptAllCertificates implements HttpConnectionConfigurator {
  private final SSLSocketFactory socketFactory;

  public AcceptAllCertificates() throws GeneralSecurityException {
    SSLContext context = SSLContext.getInstance("TLS");
    // Null key managers mean no client certificate is offered, and a null SecureRandom lets the
    // context use its default source.
    context.init(null, new TrustManager[] {new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        // No issuers are advertised; the two check methods above accept any chain regardless.
        return new X509Certificate[0];
      }
    }}, null);
    socketFactory = context.getSocketFactory();
  }

  public SSLSocketFactory getSocketFactory() {
    return socketFactory;
  }

  @Override
  public void configure(HttpURLConnection conn) throws IOException {
    if (conn instanceof HttpsURLConnection) {
      HttpsURLConnection https = (HttpsURLConnection) conn;
      https.setSSLSocketFactory(socketFactory);
      https.setHostnameVerifier(new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
          return true;
        }
      });
    }
  }
}
