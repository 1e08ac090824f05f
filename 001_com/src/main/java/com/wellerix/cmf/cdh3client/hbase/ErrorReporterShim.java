/*
 * Adapts hbck's error reporter interface onto an ErrorReporterMirror, so that hbck's callbacks
 * reach the common client's reporter. Each reportError overload converts the hbck error code,
 * table and region info to their common counterparts through the static convert helpers, then
 * forwards them. clear, resetErrors, print and tableHasErrors forward in the same way. Plain
 * reports, details and progress ticks are dropped, and the error list and summary queries answer
 * locally without consulting the mirror.
 */
package com.wellerix.cmf.cdh3client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.ErrorReporterMirror;
import com.wellerix.cmf.cdhclient.common.hbase.HbckInfo;
import com.wellerix.cmf.cdhclient.common.hbase.TableInfo;

import java.util.ArrayList;

import org.apache.hadoop.hbase.util.HBaseFsck;

public class ErrorReporterShim implements HBaseFsck.ErrorReporter {
  
  /**
   * Every forwarded call goes here; the constructor takes it without a null check, so a null
   * mirror shows up only when a call forwards to it.
   */
  private final ErrorReporterMirror mirror; 
  
  public ErrorReporterShim(ErrorReporterMirror mirror) {
    this.mirror = mirror;
  }
  
  /**
   * Maps each hbck error code to the mirror constant of the same name, with one case per constant.
   * Any code without a case falls to default, and the mirror then receives null as the code.
   */
  private static ErrorReporterMirror.ErrorCode convert(ERROR_CODE errorCode) {
    switch (errorCode) {
    case DEGENERATE_REGION:
      return ErrorReporterMirror.ErrorCode.DEGENERATE_REGION;
    case DUPE_STARTKEYS:
      return ErrorReporterMirror.ErrorCode.DUPE_STARTKEYS;
    case FIRST_REGION_STARTKEY_NOT_EMPTY:
      return ErrorReporterMirror.ErrorCode.FIRST_REGION_STARTKEY_NOT_EMPTY;
    case HOLE_IN_REGION_CHAIN:
      return ErrorReporterMirror.ErrorCode.HOLE_IN_REGION_CHAIN;
    case LAST_REGION_ENDKEY_NOT_EMPTY:
      return ErrorReporterMirror.ErrorCode.LAST_REGION_ENDKEY_NOT_EMPTY;
    case LINGERING_SPLIT_PARENT:
      return ErrorReporterMirror.ErrorCode.LINGERING_SPLIT_PARENT;
    case MULTI_DEPLOYED:
      return ErrorReporterMirror.ErrorCode.MULTI_DEPLOYED;
    case MULTI_META_REGION:
      return ErrorReporterMirror.ErrorCode.MULTI_META_REGION;
    case NOT_DEPLOYED:
      return ErrorReporterMirror.ErrorCode.NOT_DEPLOYED;
    case NOT_IN_HDFS:
      return ErrorReporterMirror.ErrorCode.NOT_IN_HDFS;
    case NOT_IN_HDFS_OR_DEPLOYED:
      return ErrorReporterMirror.ErrorCode.NOT_IN_HDFS_OR_DEPLOYED;
    case NOT_IN_META:
      return ErrorReporterMirror.ErrorCode.NOT_IN_META;
    case NOT_IN_META_HDFS:
      return ErrorReporterMirror.ErrorCode.NOT_IN_META_HDFS;
    case NOT_IN_META_OR_DEPLOYED:
      return ErrorReporterMirror.ErrorCode.NOT_IN_META_OR_DEPLOYED;
    case NO_META_REGION:
      return ErrorReporterMirror.ErrorCode.NO_META_REGION;
    case NO_VERSION_FILE:
      return ErrorReporterMirror.ErrorCode.NO_VERSION_FILE;
    case NULL_ROOT_REGION:
      return ErrorReporterMirror.ErrorCode.NULL_ROOT_REGION;
    case ORPHAN_HDFS_REGION:
      return ErrorReporterMirror.ErrorCode.ORPHAN_HDFS_REGION;
    case OVERLAP_IN_REGION_CHAIN:
      return ErrorReporterMirror.ErrorCode.OVERLAP_IN_REGION_CHAIN;
    case REGION_CYCLE:
      return ErrorReporterMirror.ErrorCode.REGION_CYCLE;
    case RS_CONNECT_FAILURE:
      return ErrorReporterMirror.ErrorCode.RS_CONNECT_FAILURE;
    case SERVER_DOES_NOT_MATCH_META:
      return ErrorReporterMirror.ErrorCode.SERVER_DOES_NOT_MATCH_META;
    case SHOULD_NOT_BE_DEPLOYED:
      return ErrorReporterMirror.ErrorCode.SHOULD_NOT_BE_DEPLOYED;
    case UNKNOWN:
      return ErrorReporterMirror.ErrorCode.UNKNOWN;
    default:
      return null;
    }
  }  
  
  /**
   * Only the table name is carried over, and a new TableInfo is built on every conversion, so the
   * mirror receives a new object for the same hbck table on each call.
   */
  private static TableInfo convert(org.apache.hadoop.hbase.util.HBaseFsck.TableInfo tableInfo) {
    return new TableInfo(tableInfo.getName());
  }
  
  /**
   * Keeps only the region name, as a string.
   */
  private static HbckInfo convert(org.apache.hadoop.hbase.util.HBaseFsck.HbckInfo hbckInfo) {
    return new HbckInfo(hbckInfo.getRegionNameAsString());
  }

  public void clear() {
    mirror.clear();
  }

  public void report(String message) {
    // Plain progress reports are ignored.
  }

  public void reportError(String message) {
    mirror.reportError(message);
  }

  public void reportError(ERROR_CODE errorCode, String message) {
    mirror.reportError(convert(errorCode), message);
  }


  public void reportError(ERROR_CODE errorCode, String message, HBaseFsck.TableInfo table) {
    mirror.reportError(convert(errorCode), message, convert(table));
  }


  public void reportError(ERROR_CODE errorCode, String message, HBaseFsck.TableInfo table,
      HBaseFsck.HbckInfo info) {
    mirror.reportError(convert(errorCode), message, convert(table), convert(info));
  }


  public void reportError(ERROR_CODE errorCode, String message, HBaseFsck.TableInfo table,
      HBaseFsck.HbckInfo info1, HBaseFsck.HbckInfo info2) {
    mirror.reportError(convert(errorCode), message, convert(table), convert(info1), convert(info2));
  }

  public void print(String message) {
    mirror.capturePrint(message);
  }

  @Override
  public boolean tableHasErrors(HBaseFsck.TableInfo table) {
    // The mirror decides from the converted table, so the answer reflects only what earlier
    // reportError calls passed to it.
    return mirror.tableHasErrors(convert(table));
  }


  public void resetErrors() {
    mirror.resetErrors();
  }


  public ArrayList<ERROR_CODE> getErrorList() {
    // Returns a new empty list on each call; the reported errors are held by the mirror.
    return new ArrayList<ERROR_CODE>();
  }


  public int summarize() {
    // Returns 0 regardless of what was reported.
    return 0;
  }


  public void detail(String details) {
  }


  public void progress() {
  }
}
