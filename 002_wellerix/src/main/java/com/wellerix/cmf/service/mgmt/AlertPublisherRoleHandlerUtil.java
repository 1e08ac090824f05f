package com.wellerix.cmf.service.mgmt;

import com.google.common.base.Charsets;
import com.google.common.base.Throwables;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helpers for the Alert Publisher's configuration.
 */
public final class AlertPublisherRoleHandlerUtil {

  private AlertPublisherRoleHandlerUtil() {
  }

  /**
   * The value encoded for use in a URL query (UTF-8), so that characters such as '+' and '@'
   * in mail addresses survive: "user+alert@mail.example" becomes "user%2Balert%40mail.example".
   * A null value stays null.
   */
  public static String encodeURL(String value) {
    if (value == null) {
      return null;
    }
    try {
      return URLEncoder.encode(value, Charsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      throw Throwables.propagate(e);
    }
  }
}
