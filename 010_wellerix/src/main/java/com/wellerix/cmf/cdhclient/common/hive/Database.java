/*
 * Mutable bean with a no-argument constructor and a getter/setter pair per field; every field
 * starts null until set, and no setter validates or normalises its value.
 */
package com.wellerix.cmf.cdhclient.common.hive;

/**
 * A Hive database.
 */
public class Database {
  private String name;
  private String description;
  private String locationUri;
  /**
   * Left null when never set; nothing defaults it to any catalog.
   */
  private String catalogName;

  public Database() {}

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getLocationUri() {
    return locationUri;
  }

  public void setLocationUri(String locationUri) {
    this.locationUri = locationUri;
  }

  public String getCatalogName() {
    return catalogName;
  }

  public void setCatalogName(String catalogName) {
    this.catalogName = catalogName;
  }
}
