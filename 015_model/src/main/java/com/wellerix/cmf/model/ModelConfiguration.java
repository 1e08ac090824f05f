/*
 * Supplies JPA properties as an immutable map whose single entry sets Hibernate's transaction
 * isolation to JDBC read-committed.
 */
package com.wellerix.cmf.model;

import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.util.Map;

import org.hibernate.cfg.Environment;

/**
 * Helper for model configuration values.
 */
public class ModelConfiguration {

  /**
   * Builds a new map on each call and stores the isolation level as the decimal string of the JDBC
   * constant.
   */
  public static Map<String, String> getJPAProperties() {
    ImmutableMap.Builder<String, String> properties = ImmutableMap.builder();

    // use read-committed transaction isolation
    properties.put(
        Environment.ISOLATION,
        String.valueOf(Connection.TRANSACTION_READ_COMMITTED));

    return properties.build();
  }
}
