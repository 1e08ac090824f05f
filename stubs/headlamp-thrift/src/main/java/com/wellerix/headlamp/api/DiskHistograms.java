/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): disk usage histograms of one owner; the tree reads none of their fields.
 */
package com.wellerix.headlamp.api;

public class DiskHistograms extends ThriftStruct<DiskHistograms> {
  private static final long serialVersionUID = 1L;

  private static final Field[] FIELDS = {};

  public DiskHistograms() {
  }

  @Override
  public Field[] fields() {
    return FIELDS;
  }

  @Override
  public Object getFieldValue(Field field) {
    throw new IllegalArgumentException(field.name);
  }

  @Override
  public void setFieldValue(Field field, Object value) {
    throw new IllegalArgumentException(field.name);
  }
}
