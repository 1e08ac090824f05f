package com.wellerix.enterprise.ssl;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;

/**
 * TLS for the programs' HTTP clients, from settings of the form
 * com.wellerix.enterprise.ssl.{mode}.truststore.{location,password,type}.
 */
public class SSLFactory {

  /** Which side of a connection the settings are for. */
  public enum Mode {
    CLIENT,
    SERVER
  }

  private SSLFactory() {
  }

  /**
   * A configurator that makes HTTPS connections trust the certificates of
   * the client truststore; null when no truststore is set (the JVM's default
   * trust then applies).
   *
   * @param conf the program's settings.
   * @param sslConf the TLS settings; they win over the program's settings.
   */
  public static HttpConnectionConfigurator getHttpConnectionConfigurator(Configuration conf,
      Configuration sslConf) throws GeneralSecurityException, IOException {
    CompositeConfiguration all = new CompositeConfiguration();
    if (sslConf != null) {
      all.addConfiguration(sslConf);
    }
    if (conf != null) {
      all.addConfiguration(conf);
    }
    FileBasedKeyStoresFactory factory = new FileBasedKeyStoresFactory();
    factory.setConf(all);
    factory.init(Mode.CLIENT);
    TrustManager[] trustManagers = factory.getTrustManagers();
    if (trustManagers == null) {
      return null;
    }
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, trustManagers, null);
    final SSLSocketFactory socketFactory = context.getSocketFactory();
    return new HttpConnectionConfigurator() {
      @Override
      public void configure(HttpURLConnection conn) throws IOException {
        if (conn instanceof HttpsURLConnection) {
          ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
        }
      }
    };
  }
}
