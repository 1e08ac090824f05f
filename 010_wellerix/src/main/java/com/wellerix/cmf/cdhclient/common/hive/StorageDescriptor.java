/*
 * Describes how a table's or partition's data is stored: column schema, location, compression
 * flag, bucket count and bucket columns, serde info, sort columns and a parameter map. The full
 * constructor and the setters reject null for the collections and the serde info, while location
 * may be null. deepCopy builds an independent copy, which lets Partition take its parent table's
 * descriptor and change the location without touching the table.
 */
package com.wellerix.cmf.cdhclient.common.hive;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class StorageDescriptor {
  private List<FieldSchema> cols;
  private String location;
  private boolean compressed;
  private int numBuckets;
  private Map<String, String> parameters;
  private List<String> bucketCols;
  private SerDeInfo serDeInfo;
  private List<Order> sortCols;

  public StorageDescriptor() {}

  public StorageDescriptor(
      List<FieldSchema> cols,
      String location,
      boolean compressed,
      int numBuckets,
      Map<String, String> parameters,
      List<String> bucketCols,
      SerDeInfo serDeInfo,
      List<Order> sortCols) {
    Preconditions.checkNotNull(cols);
    Preconditions.checkNotNull(parameters);
    Preconditions.checkNotNull(bucketCols);
    Preconditions.checkNotNull(serDeInfo);
    Preconditions.checkNotNull(sortCols);

    this.cols = cols;
    this.compressed = compressed;
    this.numBuckets = numBuckets;
    this.parameters = parameters;
    this.bucketCols = bucketCols;
    this.serDeInfo = serDeInfo;
    this.sortCols = sortCols;
    this.location = location;
  }

  /**
   * Return a deep copy of this object.
   */
  public StorageDescriptor deepCopy() {
    // Each column is rebuilt from its name, type and comment, so the copy holds a new list of new
    // FieldSchema objects and later edits on either side do not reach the other.
    List<FieldSchema> cols = Lists.newArrayList();
    for (FieldSchema col : getCols()) {
      cols.add(new FieldSchema(
          col.getName(),
          col.getType(),
          col.getComment()));
    }

    // A null serde parameter map becomes an empty map in the copy. A non-null one is copied into a
    // new HashMap, so entries added later to either map stay separate.
    Map<String, String> serDeParameters = getSerDeInfo().getParameters();
    SerDeInfo serDeInfo = new SerDeInfo(
        getSerDeInfo().getName(),
        getSerDeInfo().getSerializationLib(),
        serDeParameters == null
            ? Maps.<String, String>newHashMap()
            : Maps.newHashMap(serDeParameters));

    // Sort columns are rebuilt one by one in the same way, giving the copy its own Order objects.
    List<Order> sortCols = Lists.newArrayList();
    for (Order order : getSortCols()) {
     sortCols.add(new Order(order.getCol(), order.getOrder()));
    }

    // Location is an immutable String and compressed and numBuckets are primitives, so they are
    // shared as they are, while the table parameters and bucket column names go into new
    // collections. A descriptor made with the no-arg constructor and never filled in has null
    // collections, and copying it throws NullPointerException.
    return new StorageDescriptor(
        cols,
        getLocation(),
        isCompressed(),
        getNumBuckets(),
        Maps.newHashMap(getParameters()),
        Lists.newArrayList(getBucketCols()),
        serDeInfo,
        sortCols);
  }

  public List<FieldSchema> getCols() {
    return cols;
  }

  public void setCols(List<FieldSchema> cols) {
    Preconditions.checkNotNull(cols);
    this.cols = cols;
  }

  public boolean isCompressed() {
    return compressed;
  }

  public void setCompressed(boolean compressed) {
    this.compressed = compressed;
  }

  public int getNumBuckets() {
    return numBuckets;
  }

  public void setNumBuckets(int numBuckets) {
    this.numBuckets = numBuckets;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, String> parameters) {
    Preconditions.checkNotNull(parameters);
    this.parameters = parameters;
  }

  public List<String> getBucketCols() {
    return bucketCols;
  }

  public void setBucketCols(List<String> bucketCols) {
    Preconditions.checkNotNull(bucketCols);
    this.bucketCols = bucketCols;
  }

  public SerDeInfo getSerDeInfo() {
    return serDeInfo;
  }

  public void setSerDeInfo(SerDeInfo serdeInfo) {
    Preconditions.checkNotNull(serdeInfo);
    this.serDeInfo = serdeInfo;
  }

  public List<Order> getSortCols() {
    return sortCols;
  }

  public void setSortCols(List<Order> sortCols) {
    Preconditions.checkNotNull(sortCols);
    this.sortCols = sortCols;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }
}
