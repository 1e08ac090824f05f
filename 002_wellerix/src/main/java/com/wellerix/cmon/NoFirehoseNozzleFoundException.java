/*
 * Unchecked exception that carries only a message string.
 */
package com.wellerix.cmon;

public class NoFirehoseNozzleFoundException extends RuntimeException {

  public NoFirehoseNozzleFoundException(String msg) {
    super(msg);
  }
}
