package com.wellerix.server.web.cmf.impala;

/**
 * Impala profiles can be downloaded in one of two ways, either as a pretty printed
 * text file, or as a Thrift encoded binary file
 */
public enum ProfileFormat {
  /**
   * Selects which download form getDownloadProfileUrl produces.
   */
  PRETTY_PRINT, THRIFT_ENCODED;
}
