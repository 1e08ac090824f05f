package com.wellerix.enterprise.dbutil;

/**
 * The size of a table of the program's database: bytes on the database
 * servers, the estimated number of rows on the in-memory database.
 */
public class TableInfo {
  private final String name;
  private final Long size;

  public TableInfo(String name, Long size) {
    this.name = name;
    this.size = size;
  }

  public String getName() {
    return name;
  }

  public Long getSize() {
    return size;
  }

  @Override
  public String toString() {
    return name + "=" + size;
  }
}
