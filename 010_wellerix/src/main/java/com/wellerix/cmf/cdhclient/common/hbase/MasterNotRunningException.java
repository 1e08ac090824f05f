/*
 * A subtype of IOException, so it passes through any method declared to throw IOException, such as
 * those on HBaseAdmin. It carries an optional message and cause.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

import java.io.IOException;

public class MasterNotRunningException extends IOException {
  private static final long serialVersionUID = 3399242607198866581L;

  public MasterNotRunningException() {
    super();
  }

  public MasterNotRunningException(String message) {
    super(message);
  }

  public MasterNotRunningException(String message, Exception e) {
    super(message, e);
  }
}
