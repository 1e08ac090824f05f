package com.wellerix.cmf.cdhclient.common.hive;

import java.io.Closeable;

/**
 * Interface for interacting with a Hive metastore.
 *
 * All methods throw exceptions if things go wrong. This is so the caller can
 * know when things have gone awry.
 */
public interface MetastoreClient extends Closeable {
  /**
   * Named values for the boolean flags of dropTable, dropDatabase and dropCatalog, so call sites
   * read as intent rather than bare true.
   */
  boolean DELETE_DATA = true;
  /**
   * Passed as ignoreUnknownTbl or ignoreUnknownDB to tolerate a missing table or database instead
   * of failing.
   */
  boolean IGNORE_UNKNOWN = true;
  /**
   * Passed as the cascade flag of dropDatabase.
   */
  boolean CASCADE = true;

  /**
   * Create the given database.
   */
  void createDatabase(Database db)
      throws AlreadyExistsException, MetaException;

  /**
   * Retrieve the given database.
   */
  Database getDatabase(String catalogName,
      String database) throws NoSuchObjectException, MetaException;

  /**
   * Create the given table.
   */
  void createTable(Table table)
      throws AlreadyExistsException, MetaException;

  /**
   * Get the given table.
   */
  Table getTable(String catalogName,
      String dbname, String tblname)
      throws NoSuchObjectException, MetaException;

  /**
   * Drop the given table.
   */
  void dropTable(String catalogName,
      String dbname, String tblname, boolean deleteData,
      boolean ignoreUnknownTbl) throws MetaException, NoSuchObjectException;

  /**
   * Drop the given database.
   */
  void dropDatabase(String catalogName, String name,
      boolean ignoreUnknownDB, boolean deleteData, boolean cascade)
      throws NoSuchObjectException, MetaException;

  /**
   * Create the given partition.
   */
  public Partition addPartition(Partition partition) throws AlreadyExistsException,
      MetaException;

  /**
   * Create the given Hive catalog.
   */
  void createCatalog(Catalog catalog) throws AlreadyExistsException, MetaException;

  /**
   * Get the given Hive catalog.
   */
  Catalog getCatalog(String catalogName) throws NoSuchObjectException, MetaException;

  /**
   * Drop the given Hive catalog.
   */
  void dropCatalog(String catalogName, boolean deleteData) throws NoSuchObjectException, MetaException;
}
