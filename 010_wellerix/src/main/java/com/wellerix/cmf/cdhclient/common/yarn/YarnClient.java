/*
 * Declares YARN client operations to kill an application, fetch its report and close the client,
 * with failures wrapped in YarnException.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import java.io.IOException;

/**
 * A client for communicating with YARN.
 */
public interface YarnClient {
  public class YarnException extends Exception {
    public YarnException(Exception e) {
      super(e);
    }
  }

  public void close() throws IOException;

  public void killApplication(String appId) throws YarnException;

  public ApplicationReport getApplicationReport(String appId) throws YarnException;
}
