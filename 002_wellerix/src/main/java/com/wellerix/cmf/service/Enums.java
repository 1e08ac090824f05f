package com.wellerix.cmf.service;

/**
 * A collection of Enumeration data types used by the CMF code
 */
public class Enums {
  /** Health states */
  public enum Health {
    GOOD, PENDING, CONCERNING, BAD, UNKNOWN;
  }

  /**
   * The health that the server computes for a host, role or service from its states. Declared
   * from best to worst: callers take the highest ordinal as the worst health. Each has the int
   * value that it is reported as in metrics.
   */
  public enum ScmHealth {
    GOOD(0),
    PENDING(1),
    CONCERNING(2),
    BAD(3),
    UNKNOWN(4);

    public final int value;

    ScmHealth(int value) {
      this.value = value;
    }

    /** The health of an int value; UNKNOWN for values that no health has. */
    public static ScmHealth safeFromInt(int value) {
      for (ScmHealth h : values()) {
        if (h.value == value) {
          return h;
        }
      }
      return UNKNOWN;
    }
  }

  /**
   * File system URI schemes; toString gives the scheme as it stands in a URI.
   */
  public enum Scheme {
    HDFS_SCHEME("hdfs"),
    RAW_LOCAL_SCHEME("file"),
    AWS_SCHEME("s3a"),
    AZURE_BLOB_SCHEME("wasb"),
    AZURE_DATA_LAKE_SCHEME("adl"),
    AZURE_BLOB_FS_SCHEME("abfs"),
    AZURE_BLOB_FS_SECURE_SCHEME("abfss");

    private final String scheme;

    Scheme(String scheme) {
      this.scheme = scheme;
    }

    @Override
    public String toString() {
      return scheme;
    }
  }
}
