package com.wellerix.cmf.model;

/**
 * This enum lists the states a parcel can be in, as seen by this model.
 */
public enum ParcelStatus {
  AVAILABLE,
  AVAILABLE_REMOTELY,
  MISSING,
  INVALID_HASH,
  DELETED,
  /** The parcel file is there, but not the file with its hash. */
  HASH_FILE_NOT_FOUND
}
