package com.wellerix.server.web.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;

/**
 * A view that writes given bytes, a string or the contents of a file, with the given content type
 * and any added headers (for example a Content-disposition that makes it a download).
 */
public class NonHtmlView extends AbstractNonHtmlView {
  private final byte[] data;
  private final File file;

  public NonHtmlView(String contentType, byte[] data) {
    super(contentType);
    this.data = data;
    this.file = null;
  }

  public NonHtmlView(String contentType, String data) {
    this(contentType, data.getBytes(Charsets.UTF_8));
  }

  /**
   * The file is read when the view renders; it must exist now.
   */
  public NonHtmlView(String contentType, File file) throws IOException {
    super(contentType);
    if (!file.isFile()) {
      throw new FileNotFoundException(file.getPath());
    }
    this.data = null;
    this.file = file;
  }

  @Override
  public void render(Map<String, ?> model, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    response.setContentType(getContentType());
    addHeadersToResponse(response);
    InputStream in = data != null ? new ByteArrayInputStream(data) : new FileInputStream(file);
    try {
      IOUtils.copy(in, response.getOutputStream());
    } finally {
      IOUtils.closeQuietly(in);
    }
  }
}
