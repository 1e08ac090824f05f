/*
 * Checked exception carrying only a message; the client's get and drop operations declare it.
 */
package com.wellerix.cmf.cdhclient.common.hive;

@SuppressWarnings("serial")
public class NoSuchObjectException extends Exception {
  public NoSuchObjectException(String message) {
    super(message);
  }
}
