package com.wellerix.enterprise.crypto;

import com.google.common.base.Charsets;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values handed to the management daemons with a password they
 * share with the server: AES-GCM with a key derived from the password and a
 * salt (PBKDF2). The result, "salt:iv:ciphertext" in Base64, carries what
 * decryption needs besides the password. Secrets are kept in char arrays,
 * which {@link #cleanse} wipes after use.
 */
public class EncryptUtil {
  private static final int ITERATIONS = 10000;
  private static final int KEY_BITS = 128;
  private static final int IV_BYTES = 12;
  private static final int TAG_BITS = 128;
  private static final SecureRandom RANDOM = new SecureRandom();

  private EncryptUtil() {
  }

  private static SecretKeySpec key(char[] password, byte[] salt) throws GeneralSecurityException {
    PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS);
    try {
      byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
          .generateSecret(spec).getEncoded();
      return new SecretKeySpec(key, "AES");
    } finally {
      spec.clearPassword();
    }
  }

  /** Encrypts the value with the password and the salt. */
  public static String encrypt(char[] password, String salt, char[] value)
      throws GeneralSecurityException {
    byte[] saltBytes = salt.getBytes(Charsets.UTF_8);
    byte[] iv = new byte[IV_BYTES];
    RANDOM.nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key(password, saltBytes), new GCMParameterSpec(TAG_BITS, iv));
    ByteBuffer plain = Charsets.UTF_8.encode(CharBuffer.wrap(value));
    byte[] plainBytes = new byte[plain.remaining()];
    plain.get(plainBytes);
    try {
      byte[] encrypted = cipher.doFinal(plainBytes);
      Base64.Encoder b64 = Base64.getEncoder();
      return b64.encodeToString(saltBytes) + ":" + b64.encodeToString(iv) + ":"
          + b64.encodeToString(encrypted);
    } finally {
      Arrays.fill(plainBytes, (byte) 0);
    }
  }

  /** Decrypts what {@link #encrypt} made with the same password. */
  public static char[] decrypt(char[] password, String encrypted) throws GeneralSecurityException {
    String[] parts = encrypted.split(":");
    if (parts.length != 3) {
      throw new GeneralSecurityException("Not an encrypted value");
    }
    Base64.Decoder b64 = Base64.getDecoder();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(password, b64.decode(parts[0])),
        new GCMParameterSpec(TAG_BITS, b64.decode(parts[1])));
    byte[] plainBytes = cipher.doFinal(b64.decode(parts[2]));
    try {
      CharBuffer chars = Charsets.UTF_8.decode(ByteBuffer.wrap(plainBytes));
      char[] ret = new char[chars.remaining()];
      chars.get(ret);
      Arrays.fill(chars.array(), '\0');
      return ret;
    } finally {
      Arrays.fill(plainBytes, (byte) 0);
    }
  }

  /** Overwrites the secret; null is allowed. */
  public static void cleanse(char[] secret) {
    if (secret != null) {
      Arrays.fill(secret, '\0');
    }
  }
}
