package com.wellerix.cmf.cdhclient.common.hbase;

/**
 * Receives what hbck reports, outside the HBase class loader. The HBase client installs a shim in
 * hbck that translates its error codes, tables and regions into these types.
 */
public interface ErrorReporterMirror {

  /**
   * The kinds of inconsistency hbck finds.
   */
  public enum ErrorCode {
    UNKNOWN, NO_META_REGION, NULL_ROOT_REGION, NO_VERSION_FILE, NOT_IN_META_HDFS, NOT_IN_META,
    NOT_IN_META_OR_DEPLOYED, NOT_IN_HDFS_OR_DEPLOYED, NOT_IN_HDFS, SERVER_DOES_NOT_MATCH_META,
    NOT_DEPLOYED, MULTI_DEPLOYED, SHOULD_NOT_BE_DEPLOYED, MULTI_META_REGION, RS_CONNECT_FAILURE,
    FIRST_REGION_STARTKEY_NOT_EMPTY, LAST_REGION_ENDKEY_NOT_EMPTY, DUPE_STARTKEYS,
    HOLE_IN_REGION_CHAIN, OVERLAP_IN_REGION_CHAIN, REGION_CYCLE, DEGENERATE_REGION,
    ORPHAN_HDFS_REGION, LINGERING_SPLIT_PARENT
  }

  void clear();

  void reportError(String message);

  void reportError(ErrorCode errorCode, String message);

  void reportError(ErrorCode errorCode, String message, TableInfo table);

  void reportError(ErrorCode errorCode, String message, TableInfo table, HbckInfo info);

  void reportError(ErrorCode errorCode, String message, TableInfo table, HbckInfo info1,
      HbckInfo info2);

  /**
   * Receives what hbck prints.
   */
  void capturePrint(String message);

  boolean tableHasErrors(TableInfo table);

  void resetErrors();
}
