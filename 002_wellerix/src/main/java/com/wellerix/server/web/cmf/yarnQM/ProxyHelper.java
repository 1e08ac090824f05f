package com.wellerix.server.web.cmf.yarnQM;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * The parts of relaying a request through the server: reading the request's body, and writing a
 * target's response (headers and body) back to the client.
 */
public final class ProxyHelper {
  /**
   * Headers that belong to one connection, or that the servlet container sets itself for the
   * relayed body; they are not copied.
   */
  private static final Set<String> RESPONSE_EXCLUDE_HEADERS = ImmutableSet.of(
      "content-length", "transfer-encoding", "connection", "keep-alive");

  private ProxyHelper() {
  }

  public static byte[] getBytesFromInputStream(InputStream in) throws IOException {
    return IOUtils.toByteArray(in);
  }

  public static void processResponse(List<Map.Entry<String, String>> headers, InputStream body,
      HttpServletResponse response) throws IOException {
    for (Map.Entry<String, String> header : headers) {
      if (!RESPONSE_EXCLUDE_HEADERS.contains(header.getKey().toLowerCase())) {
        response.addHeader(header.getKey(), header.getValue());
      }
    }
    try {
      IOUtils.copy(body, response.getOutputStream());
    } finally {
      IOUtils.closeQuietly(body);
    }
  }
}
