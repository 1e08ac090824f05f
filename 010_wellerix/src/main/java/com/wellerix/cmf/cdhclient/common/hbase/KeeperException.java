/*
 * Plain checked exception, not an IOException, so callers must declare or catch it. Its
 * constructors mirror Exception's and keep an optional message and cause.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

public class KeeperException extends Exception {
  private static final long serialVersionUID = 783463186228203192L;

  public KeeperException() {
    super();
  }

  public KeeperException(String message) {
    super(message);
  }

  public KeeperException(String message, Exception e) {
    super(message, e);
  }
}
