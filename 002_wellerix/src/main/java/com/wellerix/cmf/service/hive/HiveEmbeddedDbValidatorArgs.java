package com.wellerix.cmf.service.hive;

/**
 * Value class holding the database and user for the embedded DB validation
 * of the Hive service.
 */
final class HiveEmbeddedDbValidatorArgs {
  /**
   * Fields are final and set only in the constructor, so instances cannot change after creation.
   */
  final String database;
  final String user;

  HiveEmbeddedDbValidatorArgs(String database, String user) {
    this.database = database;
    this.user = user;
  }
}
