package com.wellerix.cmf.cdhclient.common.hive;

/**
 * A sort column and its direction, as the metastore stores it (1 ascending, 0 descending).
 */
public class Order {
  private final String col;
  private final int order;

  public Order(String col, int order) {
    this.col = col;
    this.order = order;
  }

  public String getCol() {
    return col;
  }

  public int getOrder() {
    return order;
  }
}
