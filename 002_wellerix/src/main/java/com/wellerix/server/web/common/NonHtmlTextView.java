/*
 * Serves a fixed string as a non-HTML response body with the given content type, writing headers
 * first and then copying the text to the servlet output stream.
 */
package com.wellerix.server.web.common;

import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class NonHtmlTextView extends AbstractNonHtmlView {
  private final String data;
  public NonHtmlTextView(String contentType, String data) {
    super(contentType);
    this.addHeader("Content-type", contentType);
    this.data = data;
  }

  public String getData() {
    return data;
  }

  @Override
  public void render(Map<String, ?> model, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    // Headers go out before the body, since the response may be committed once bytes reach the
    // stream.
    addHeadersToResponse(response);
    Reader reader = new StringReader(data);
    try {
      IOUtils.copy(reader, response.getOutputStream());
    } finally {
      IOUtils.closeQuietly(reader);
    }
  }

}
