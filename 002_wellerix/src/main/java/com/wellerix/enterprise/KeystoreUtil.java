/*
 * Opens a keystore file with a given type and password and checks it. validateKeyStore turns every
 * problem into an IllegalArgumentException with a readable message. getExpiryDays reports how many
 * whole days remain before the soonest-expiring X.509 certificate in the keystore. Both go through
 * load, which reads the whole file again on each call, since nothing is cached.
 */
package com.wellerix.enterprise;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Checks of Java keystores.
 */
public class KeystoreUtil {

  private KeystoreUtil() {
  }

  /**
   * Reads the file into a new keystore of the given type. The stream is closed even when loading
   * fails, and a null password reaches KeyStore.load as a null array.
   */
  private static KeyStore load(String path, String password, String type)
      throws IOException, GeneralSecurityException {
    KeyStore ks = KeyStore.getInstance(type);
    try (InputStream in = new FileInputStream(path)) {
      ks.load(in, password == null ? null : password.toCharArray());
    }
    return ks;
  }

  /**
   * Makes sure the keystore can be opened with the password and holds a key.
   *
   * @throws IllegalArgumentException saying what is wrong otherwise.
   */
  public static void validateKeyStore(String path, String password, String type) {
    if (path == null || path.isEmpty()) {
      throw new IllegalArgumentException("No keystore path is set");
    }
    try {
      KeyStore ks = load(path, password, type);
      for (String alias : Collections.list(ks.aliases())) {
        if (ks.isKeyEntry(alias)) {
          return;
        }
      }
      // The catch clause below only takes I/O and security exceptions, so it does not catch this
      // exception, and this message reaches the caller unchanged.
      throw new IllegalArgumentException("Keystore " + path + " holds no key");
    } catch (IOException | GeneralSecurityException e) {
      throw new IllegalArgumentException("Cannot open keystore " + path + ": " + e.getMessage(), e);
    }
  }

  /**
   * The days until the first certificate of the keystore expires (negative
   * once it has).
   */
  public static long getExpiryDays(String path, String password, String type)
      throws IOException, GeneralSecurityException {
    KeyStore ks = load(path, password, type);
    // Long.MAX_VALUE marks that no X.509 certificate has been seen yet; otherwise the smallest
    // expiry time in milliseconds wins.
    long first = Long.MAX_VALUE;
    for (String alias : Collections.list(ks.aliases())) {
      Certificate cert = ks.getCertificate(alias);
      if (cert instanceof X509Certificate) {
        first = Math.min(first, ((X509Certificate) cert).getNotAfter().getTime());
      }
    }
    if (first == Long.MAX_VALUE) {
      throw new GeneralSecurityException("Keystore " + path + " holds no certificate");
    }
    // Truncates to whole days: 36 hours left gives 1.
    return TimeUnit.MILLISECONDS.toDays(first - System.currentTimeMillis());
  }
}
