/*
 * Single-method contract for anything that can supply a description.
 */
package com.wellerix.parcel;

public interface ParcelInfo {
  public String getDescription();
}
