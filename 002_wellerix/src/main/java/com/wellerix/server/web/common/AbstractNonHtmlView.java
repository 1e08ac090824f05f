/*
 * Base for Spring MVC views that send non-HTML content with a fixed content type, collecting extra
 * response headers that subclasses write out.
 */
package com.wellerix.server.web.common;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/** abstract view class for views that are not HTML. Includes the ability to add custom headers */
public abstract class AbstractNonHtmlView implements View {
  private final String contentType;
  /**
   * Adding the same key twice keeps only the last value, and the HashMap writes headers in no
   * fixed order.
   */
  private final Map<String, String> headers = Maps.newHashMap();

  public AbstractNonHtmlView(String contentType) {
    this.contentType = contentType;
  }
  @Override
  public final String getContentType() {
    return contentType;
  }
  protected void addHeadersToResponse(HttpServletResponse response) {
    for (Map.Entry<String, String> header : headers.entrySet()) {
      response.addHeader(header.getKey(), header.getValue());
    }
  }
  public void addHeader(String key, String value) {
    headers.put(key, value);
  }
}
