package com.wellerix.server.web.common;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jamon.Renderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class JamonModelAndView {

  private final static Logger LOG = LoggerFactory.getLogger(JamonModelAndView.class);

  /**
   * View class for Jamon templates. The template is rendered into a buffer
   * first, which is then written to the servlet's response.
   */
  public static class JamonView implements View {

    public static final String CONTENT_TYPE_TEXT_HTML = "text/html";
    public static final String CONTENT_TYPE_TEXT_CSV = "text/csv";
    public static final String CONTENT_TYPE_TEXT_JSON = "application/json";

    // Use a buffer during the actual rendering in case an error occurs.
    private final CharArrayWriter buffer = new CharArrayWriter();
    private Exception ex;

    private String contentType = CONTENT_TYPE_TEXT_HTML;

    // List of headers to modify the way the resulting HTML is rendered by the
    // clients.
    private Map<String, String> customHeaders;

    /**
     * Rendering happens eagerly in the constructor. An IOException is kept and rethrown from
     * render(), so nothing reaches the response when the template fails.
     */
    private JamonView(Renderer renderer, String contentType,
        Map<String, String> customHeaders) {
      try {
        renderer.renderTo(buffer);
        // Assigned only after a successful render. On failure contentType keeps its HTML default
        // and customHeaders stays null, which does no harm because render() throws before using
        // them.
        this.contentType = contentType;
        this.customHeaders = customHeaders;
      } catch (IOException e) {
        ex = e;
      }
    }

    public String getContentType() {
      return contentType;
    }

    @Override
    public void render(Map<String, ?> dummy,
                       HttpServletRequest request,
                       HttpServletResponse response) throws Exception {
      if (ex != null) {
        throw ex;
      }

      // Headers are added, not set, so anything already on the response stays alongside these.
      response.addHeader("Content-Type", contentType);

      // Force the browser to always get pages from the server.
      response.addHeader("Cache-Control", "max-age=0, no-cache, no-store");
      response.addHeader("Pragma", "no-cache");
      // A fixed past date marks the response as already expired for caches that ignore
      // Cache-Control.
      response.addHeader("Expires", "Tue, 01 Jan 1980 1:00:00 GMT");

      // Add custom headers.
      for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
        response.addHeader(entry.getKey(), entry.getValue());
      }

      // Ask IE to render in its latest document mode. This only matters for
      // HTML content.
      if (CONTENT_TYPE_TEXT_HTML.equals(contentType)) {
        response.addHeader("X-UA-Compatible", "IE=edge");
      }

      try {
        buffer.writeTo(response.getWriter());
      } catch (IllegalStateException e) {
        // The writer is not available if getOutputStream() was already called
        // on the response, so fall back to the output stream.
        try {
          // Uses the platform default charset, which may differ from what the writer path would
          // use.
          OutputStreamWriter streamWriter = new OutputStreamWriter(response.getOutputStream());
          buffer.writeTo(streamWriter);
          streamWriter.flush();
        } catch (RuntimeException e2) {
          // The first exception is only logged, and the second one is what propagates.
          LOG.debug("Stream attempt failed. Original writer attempt exception: ", e);
          throw e2;
        }
      }
    }

    public String renderString() {
      return buffer.toString();
    }
  }

  public static ModelAndView of(Renderer r) {
    return new ModelAndView(new JamonView(r,
                                          JamonView.CONTENT_TYPE_TEXT_HTML,
                                          Collections.<String, String> emptyMap()));
  }

  public static ModelAndView of(Renderer r, String contentType) {
    return new ModelAndView(new JamonView(r, contentType,
                                          Collections.<String, String> emptyMap()));
  }

  public static ModelAndView of(Renderer r, Map<String, String> customHeaders) {
    return new ModelAndView(new JamonView(r, JamonView.CONTENT_TYPE_TEXT_HTML,
                                          customHeaders));
  }
}
