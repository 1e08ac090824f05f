package com.wellerix.cmf.service.hive;

import com.wellerix.enterprise.I18nKey;

/**
 * The command that replicates Hive metadata and data from a peer's Hive service. Unfinished: so
 * far this holds only the messages that the command and its steps report; the command itself is
 * still to be written.
 */
public class HiveReplicationCommand {

  private static final String MSG_PREFIX = "message.command.service.hive.replication.";

  /** Messages of the command and of its steps. */
  public enum I18nKeys implements I18nKey {
    ALREADY_RUNNING("alreadyRunning", 2),
    NO_METASTORE("noMetastore", 2),
    RUNTIME_EXCEPTION_CAUGHT("runtimeExceptionCaught", 1),
    EXPORT_STEP_SKIPPED("exportStepSkipped", 0),
    NO_EXPORTED_DATA("noExportedData", 0),
    NO_FILES("noFiles", 0),
    REMOTE_EXPORT_SUCCESS("remoteExportSuccess", 0),
    HIVE_META_XFER("hiveMetaXfer", 0),
    HIVE_META_XFER_SUCCESS("hiveMetaXferSuccess", 0),
    HIVE_META_XFER_FAILED("hiveMetaXferFailed", 1),
    HIVE_SENTRY_JSON_XFER("hiveSentryJsonXfer", 0),
    CUSTOM_KEYTAB_REQUIRED("customKeytabRequired", 0),
    CUSTOM_KEYTAB_LOAD_ERROR("customKeytabLoadError", 0);

    private final String suffix;
    private final int numArgs;

    private I18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return MSG_PREFIX + suffix;
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }
}
