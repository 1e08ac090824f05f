package com.wellerix.cmf.cdhclient.common.hive;

/**
 * A Hive catalog, the level above databases in newer metastores.
 */
public class Catalog {
  private String name;
  private String locationUri;

  public Catalog() {}

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLocationUri() {
    return locationUri;
  }

  public void setLocationUri(String locationUri) {
    this.locationUri = locationUri;
  }
}
