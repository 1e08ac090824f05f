/*
 * Lists the attributes a query can search on, paired with a matching Avro enum schema that is
 * parsed once when the class loads.
 */
package com.wellerix.navigator.ipc;

import com.wellerix.navigator.shaded.avro.Schema;

/** * Attribute to search for in a query. */
@SuppressWarnings("all")
public enum Attribute {
  EVENT_TIME, USERNAME, SOURCE, DESTINATION, OPERATION, IP_ADDRESS, ALLOWED, SERVICE_NAME, TABLE_NAME, FAMILY, QUALIFIER, OPERATION_TEXT, DATABASE_NAME, OBJECT_TYPE, IMPERSONATOR, RESOURCE_PATH  ;
  /**
   * Avro encodes an enum value as its symbol's index, so this list must keep the constants' order;
   * QAERequest's schema repeats the same list.
   */
  public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"enum\",\"name\":\"Attribute\",\"namespace\":\"com.wellerix.navigator.ipc\",\"symbols\":[\"EVENT_TIME\",\"USERNAME\",\"SOURCE\",\"DESTINATION\",\"OPERATION\",\"IP_ADDRESS\",\"ALLOWED\",\"SERVICE_NAME\",\"TABLE_NAME\",\"FAMILY\",\"QUALIFIER\",\"OPERATION_TEXT\",\"DATABASE_NAME\",\"OBJECT_TYPE\",\"IMPERSONATOR\",\"RESOURCE_PATH\"]}");
}
