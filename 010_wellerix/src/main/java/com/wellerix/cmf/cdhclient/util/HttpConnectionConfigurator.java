package com.wellerix.cmf.cdhclient.util;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * HTTP connection configuration interface.
 *
 */
public interface HttpConnectionConfigurator {

  /**
   * Configure a URL connection.
   *
   * @param conn URL connection to configured.
   *
   * @throws IOException if an IO error occurred.
   */
  void configure(HttpURLConnection conn) throws IOException;

}
