package com.wellerix.cmf.model.migration.models;

/**
 * The values that the schema upgrades read from and write to the database, kept apart from the
 * model's enums so that an upgrade keeps working with the names the old schema holds.
 */
public class Enums {

  /**
   * The SERVICE_TYPE values of SERVICES that the upgrades look at.
   */
  public static enum ServiceType {
    HDFS,
    HIVE,
    MAPREDUCE,
    YARN,
    ZOOKEEPER,
  }
}
