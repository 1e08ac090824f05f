package com.wellerix.cmf.license;

/**
 * A stored licence made of two signed licence documents: an installed licence and the renewal
 * that continues it. It is what the database holds after a renewal, never an upload.
 */
public class AugmentedLicense {
  private byte[] oldLicense;
  private byte[] newLicense;

  /** The signed document of the licence that was renewed. */
  public byte[] getOldLicense() {
    return oldLicense;
  }

  public void setOldLicense(byte[] oldLicense) {
    this.oldLicense = oldLicense;
  }

  /** The signed document of the renewal. */
  public byte[] getNewLicense() {
    return newLicense;
  }

  public void setNewLicense(byte[] newLicense) {
    this.newLicense = newLicense;
  }
}
