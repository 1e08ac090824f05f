package com.wellerix.parcel;

/**
 * Indicates a problem managing parcels.
 * 
 */
public class ParcelException extends Exception {

  /**
   * This keeps the cause so the underlying failure stays in the stack trace.
   */
  public ParcelException(String msg, Exception e) {
    super(msg, e);
  }

  public ParcelException(String msg) {
    super(msg);
  }

}
