package com.wellerix.cmf.command.datacollection;

/**
 * Categories of dataArchiver options.
 */
public enum DataArchiverCategory {
  /**
   * Names the archiver groups of diagnostic collection; each constant keys one work step's futures
   * and, lowercased, its description message.
   */
  COLLECT_DATA_GATHERING,
  COLLECT_LOGS,
  COLLECT_BASIC_METADATA,
  COLLECT_AUDITS_AND_CONFIGS,
  COLLECT_HEALTH,
  COLLECT_METRICS,
  COLLECT_EVENTS,
  COLLECT_MGMT_DEBUG_PAGES,
  COLLECT_HEARTBEAT_INFO,
  COLLECT_REPLICATION_HISTORY,
  COLLECT_SERVICE_DIAGNOSTICS,
  COLLECT_NAVIGATOR_DASHBOARD,
  COLLECT_UTILIZATION
}
