package com.wellerix.cmon.firehose;

import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.google.common.base.Charsets;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;

/**
 * Helpers around Impala queries and their runtime profiles.
 */
public class ImpalaQueryUtils {

  private ImpalaQueryUtils() {
  }

  /**
   * Reads a runtime profile from a file in the form of Impala's profile log: a line whose last
   * field is the Base64 text of the compressed profile (the fields before it, the time and the
   * query id, are not needed; a file holding only the Base64 text is read as well).
   */
  public static ImpalaRuntimeProfile getRuntimeProfile(URL url, String serviceName,
      String frontEndHostId) throws IOException {
    Preconditions.checkNotNull(url);
    String text = CharMatcher.whitespace().trimFrom(Resources.toString(url, Charsets.UTF_8));
    int lastSpace = CharMatcher.whitespace().lastIndexIn(text);
    String encoded = lastSpace < 0 ? text : text.substring(lastSpace + 1);
    byte[] compressed;
    try {
      compressed = BaseEncoding.base64().decode(encoded);
    } catch (IllegalArgumentException e) {
      throw new IOException("Not a Base64-encoded Impala runtime profile: " + url, e);
    }
    return new ImpalaRuntimeProfile(compressed, serviceName, frontEndHostId);
  }
}
