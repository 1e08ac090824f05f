/*
 * Checked exception that carries only a message; every metastore client operation declares it.
 */
package com.wellerix.cmf.cdhclient.common.hive;

@SuppressWarnings("serial")
public class MetaException extends Exception {
  public MetaException(String message) {
    super(message);
  }
}
