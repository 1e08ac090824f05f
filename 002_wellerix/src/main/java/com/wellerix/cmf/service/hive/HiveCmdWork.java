package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.flow.CmdWork;

import java.io.File;

/**
 * Commands that relate to running a Hive command.
 */
public interface HiveCmdWork extends CmdWork {
  /**
   * A shared empty-path file, built from the empty string.
   */
  File _EMPTY_FILE = new File("");

  /**
   * @return the file holding the work's results, if any
   */
  File getResultFile();

  Type getHiveWorkType();

  /**
   * Type of hive work, with its message key.
   */
  public enum Type {
    EXPORT("message.command.service.hive.replication.export"),
    INCR_EXPORT("message.command.service.hive.replication.incrExport"),
    IMPORT("message.command.service.hive.replication.import"),
    CHECK("message.command.service.hive.replication.checkMetadata"),
    /**
     * Types with an empty message key have no message of their own.
     */
    DATA(""),
    XFER_META_FILE(""),
    INVALIDATE_IMPALA_METADATA(""),
    RENAME_SNAPSHOTS(""),
    EXPORT_SENTRY("message.command.service.sentry.cloud.export.name"),
    IMPORT_SENTRY("message.command.service.ranger.cloud.import.name");

    private final String msgKey;

    Type(String key) {
      msgKey = key;
    }

    public String getMsgKey() {
      return msgKey;
    }
  }
}
