/*
 * Trust manager that checks a chain against a truststore file first and, if that rejects it,
 * against the JVM's default truststore. A chain passes if either one accepts it. Both delegates
 * are built once in the constructor from the platform TrustManagerFactory, and the accepted
 * issuers are the two lists joined.
 */
package com.wellerix.enterprise.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what a given truststore trusts, and what the JVM's default
 * truststore trusts.
 */
public class DefaultFallbackX509TrustManager implements X509TrustManager {
  private final X509TrustManager custom;
  private final X509TrustManager jvmDefault;

  public DefaultFallbackX509TrustManager(String trustStorePath, String trustStorePassword)
      throws IOException, GeneralSecurityException {
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = new FileInputStream(trustStorePath)) {
      // The password must be non-null. A missing file or a wrong password makes the constructor
      // fail with an IOException.
      ks.load(in, trustStorePassword.toCharArray());
    }
    custom = x509(ks);
    // Passing a null KeyStore to TrustManagerFactory.init makes the factory use the JVM's default
    // truststore.
    jvmDefault = x509(null);
  }

  private static X509TrustManager x509(KeyStore ks) throws GeneralSecurityException {
    TrustManagerFactory tmf =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    // The first X509TrustManager the factory returns is used; if there is none,
    // GeneralSecurityException is thrown.
    for (TrustManager tm : tmf.getTrustManagers()) {
      if (tm instanceof X509TrustManager) {
        return (X509TrustManager) tm;
      }
    }
    throw new GeneralSecurityException("No X.509 trust manager");
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    try {
      custom.checkClientTrusted(chain, authType);
    } catch (CertificateException e) {
      // Only the default manager's exception reaches the caller; the custom store's rejection is
      // dropped.
      jvmDefault.checkClientTrusted(chain, authType);
    }
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException {
    try {
      custom.checkServerTrusted(chain, authType);
    } catch (CertificateException e) {
      jvmDefault.checkServerTrusted(chain, authType);
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    X509Certificate[] a = custom.getAcceptedIssuers();
    X509Certificate[] b = jvmDefault.getAcceptedIssuers();
    // Custom issuers come first: with 2 custom and 150 default certificates the result has 152
    // entries, the default ones from index 2 on.
    X509Certificate[] all = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    return all;
  }
}
