package com.wellerix.cmf.cdhclient.common.hive;

/**
 * Thrown when a metastore object to be created (database, table, partition, catalog) exists.
 */
@SuppressWarnings("serial")
public class AlreadyExistsException extends Exception {
  private final String objectName;

  public AlreadyExistsException(String objectName, String message) {
    super(message);
    this.objectName = objectName;
  }

  /**
   * The name of the object that exists.
   */
  public String getObjectName() {
    return objectName;
  }
}
