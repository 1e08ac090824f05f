package com.wellerix.enterprise.ssl;

import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.configuration.Configuration;

/**
 * Trust managers from a truststore file named in the settings
 * (com.wellerix.enterprise.ssl.{mode}.truststore.location, .password and
 * .type; the type defaults to "jks").
 */
public class FileBasedKeyStoresFactory {
  static final String TRUSTSTORE_LOCATION = "com.wellerix.enterprise.ssl.{0}.truststore.location";
  static final String TRUSTSTORE_PASSWORD = "com.wellerix.enterprise.ssl.{0}.truststore.password";
  static final String TRUSTSTORE_TYPE = "com.wellerix.enterprise.ssl.{0}.truststore.type";
  static final String DEFAULT_TYPE = "jks";

  private Configuration conf;
  private TrustManager[] trustManagers;

  /** The name of a setting for the mode: "{0}" becomes "client" or "server". */
  public static String resolvePropertyName(SSLFactory.Mode mode, String template) {
    return MessageFormat.format(template, mode.name().toLowerCase(Locale.ENGLISH));
  }

  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  /** Loads the truststore of the mode, if one is set. */
  public void init(SSLFactory.Mode mode) throws IOException, GeneralSecurityException {
    String location = conf.getString(resolvePropertyName(mode, TRUSTSTORE_LOCATION));
    if (Strings.isNullOrEmpty(location)) {
      trustManagers = null;
      return;
    }
    String password = conf.getString(resolvePropertyName(mode, TRUSTSTORE_PASSWORD));
    String type = conf.getString(resolvePropertyName(mode, TRUSTSTORE_TYPE), DEFAULT_TYPE);
    KeyStore ks = KeyStore.getInstance(Strings.isNullOrEmpty(type) ? DEFAULT_TYPE : type);
    try (InputStream in = new FileInputStream(location)) {
      ks.load(in, password == null ? null : password.toCharArray());
    }
    TrustManagerFactory tmf =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    trustManagers = tmf.getTrustManagers();
  }

  /** The trust managers of the truststore; null if none is set. */
  public TrustManager[] getTrustManagers() {
    return trustManagers;
  }
}
