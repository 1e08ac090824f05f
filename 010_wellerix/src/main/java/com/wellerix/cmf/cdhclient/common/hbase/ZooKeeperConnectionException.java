/*
 * A subtype of IOException with an optional message and cause. Unlike KeeperException, which
 * extends Exception directly, it is caught by any catch of IOException.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

import java.io.IOException;

public class ZooKeeperConnectionException extends IOException {
  private static final long serialVersionUID = -1848296439367972491L;

  public ZooKeeperConnectionException() {
    super();
  }

  public ZooKeeperConnectionException(String message) {
    super(message);
  }

  public ZooKeeperConnectionException(String message, Exception e) {
    super(message, e);
  }
}
