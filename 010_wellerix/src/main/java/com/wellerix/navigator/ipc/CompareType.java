package com.wellerix.navigator.ipc;

import com.wellerix.navigator.shaded.avro.Schema;

/** * How a query part compares an attribute with its value. */
@SuppressWarnings("all")
public enum CompareType {
  /**
   * Constant order must match the schema's symbol list, because Avro encodes an enum as its
   * position in that list.
   */
  LT, GT, EQ, EQ_WITH_OR, NE, LTE, GTE, LIKE  ;
  /**
   * The same symbols as the CompareType embedded in the QueryPart and QAERequest schemas.
   */
  public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"enum\",\"name\":\"CompareType\",\"namespace\":\"com.wellerix.navigator.ipc\",\"symbols\":[\"LT\",\"GT\",\"EQ\",\"EQ_WITH_OR\",\"NE\",\"LTE\",\"GTE\",\"LIKE\"]}");
}
