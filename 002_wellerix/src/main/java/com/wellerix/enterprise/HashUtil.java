package com.wellerix.enterprise;

import com.google.common.base.Charsets;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Hashes of texts, for telling whether something changed.
 */
public class HashUtil {

  private HashUtil() {
  }

  /** The SHA-256 hash of the UTF-8 text, in URL-safe Base64 without padding. */
  public static String calculateHashAsURLSafeString(String text)
      throws NoSuchAlgorithmException {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charsets.UTF_8));
    return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
  }
}
