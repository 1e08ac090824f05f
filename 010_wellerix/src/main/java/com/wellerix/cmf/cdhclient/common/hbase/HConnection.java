/*
 * Base for a connection that finds region hosts and hands out admin and table handles. Subclasses
 * supply relocateRegion, close, getAdmin and getTable. safeGetRegionHost wraps relocateRegion so
 * that a failed lookup returns a sentinel hostname instead of throwing.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HConnection {
  private static Logger LOG = LoggerFactory.getLogger(HConnection.class);

  /**
   * Wraps LOG in a ThrottlingLogger built with a 30-minute duration. The region lookup warnings in
   * safeGetRegionHost go through it.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * safeGetRegionHost returns this when the lookup fails, so callers can compare the result
   * against it.
   */
  public static final String HOSTNAME_UNKNOWN = "__CM_UNKNOWN_HOSTNAME__";

  public abstract HRegionLocation relocateRegion(byte[] tableName,
      byte[] startKey) throws IOException;

  public abstract void close() throws IOException;

  public String safeGetRegionHost(byte[] tableName, String tableNameStr,
      HRegionInfo regionInfo) {
    Preconditions.checkNotNull(tableName);
    Preconditions.checkNotNull(tableNameStr);
    Preconditions.checkNotNull(regionInfo);
    String hostname;
    try {
      hostname = relocateRegion(tableName, regionInfo.getStartKey())
          .getHostname();
    } catch (Exception e) {
      hostname = HOSTNAME_UNKNOWN;

      THROTTLED_LOG.warn("Error finding host for region in table "
          + tableNameStr + ": {}", e.toString());
    }
    return hostname;
  }

  public abstract HBaseAdmin getAdmin();

  public abstract HTable getTable(byte[] tableName) throws IOException;
}
