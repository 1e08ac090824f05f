package com.wellerix.cmf.security;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

/**
 * A password-protected key store (e.g. jceks) of named secrets, in the form that a credential
 * provider reads: each secret is stored as a secret key entry whose encoded bytes are the UTF-8
 * bytes of the value, protected by the store's password.
 */
public class CmfKeyStore {

  /** The algorithm name recorded with each secret; the bytes are the secret itself. */
  private static final String SECRET_ALGORITHM = "AES";

  private final char[] password;
  private final KeyStore keyStore;

  /**
   * An empty key store of the given type.
   */
  public CmfKeyStore(String password, String keyStoreType)
      throws IOException, GeneralSecurityException {
    this(password, keyStoreType, null);
  }

  /**
   * A key store read from its encrypted bytes. A wrong password throws IOException.
   */
  public CmfKeyStore(String password, String keyStoreType, byte[] data)
      throws IOException, GeneralSecurityException {
    this.password = Preconditions.checkNotNull(password).toCharArray();
    this.keyStore = KeyStore.getInstance(keyStoreType);
    keyStore.load(data == null ? null : new ByteArrayInputStream(data), this.password);
  }

  /**
   * Adds or replaces the secret stored under the alias.
   */
  public void add(String alias, String value) throws GeneralSecurityException {
    keyStore.setEntry(alias,
        new KeyStore.SecretKeyEntry(
            new SecretKeySpec(value.getBytes(Charsets.UTF_8), SECRET_ALGORITHM)),
        new KeyStore.PasswordProtection(password));
  }

  /**
   * The key store encrypted with its password.
   */
  public byte[] encrypt() throws IOException, GeneralSecurityException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    keyStore.store(out, password);
    return out.toByteArray();
  }

  /**
   * The entries of the key store, by alias.
   */
  public Map<String, Key> decrypt() throws GeneralSecurityException {
    Map<String, Key> result = Maps.newHashMap();
    for (String alias : Collections.list(keyStore.aliases())) {
      result.put(alias, keyStore.getKey(alias, password));
    }
    return result;
  }

  /**
   * Whether both stores hold the same aliases with the same secret bytes, whatever their encrypted
   * forms.
   */
  public boolean equalsDecrypted(CmfKeyStore other) throws GeneralSecurityException {
    Map<String, Key> mine = decrypt();
    Map<String, Key> theirs = other.decrypt();
    if (!mine.keySet().equals(theirs.keySet())) {
      return false;
    }
    for (Map.Entry<String, Key> e : mine.entrySet()) {
      Key otherKey = theirs.get(e.getKey());
      if (e.getValue() == null || otherKey == null) {
        if (e.getValue() != otherKey) {
          return false;
        }
      } else if (!Arrays.equals(e.getValue().getEncoded(), otherKey.getEncoded())) {
        return false;
      }
    }
    return true;
  }
}
