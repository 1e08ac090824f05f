/*
 * Copies Hive metadata files from one cluster to another by reusing the HDFS file copy work, keyed
 * by the target HDFS service's id and the given distcp arguments. It adds a fixed description, the
 * metadata-transfer Hive work type, a process name per run and a retry that returns the same
 * object.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hdfs.HdfsFileCopyCmdWork;
import com.wellerix.enterprise.MessageWithArgs;

import java.io.File;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * A {@link CmdWork} to copy Hive meta Jsonfiles from one cluster to another.
 */
class HiveXferMetaFileWork
  extends HdfsFileCopyCmdWork
  implements HiveCmdWork {

  private static final String PROCESS_NAME_BASE = "hive-xfermetafile-";

  protected HiveXferMetaFileWork() {
  }

  HiveXferMetaFileWork(DbService hdfs, DistCpCommand.DistCpCommandArgs args) {
    super(hdfs.getId(), args);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(HiveReplicationCommand.I18nKeys.HIVE_META_XFER.getKey());
  }

  @Override
  public File getResultFile() {
    // Null until output is set, then always the shared empty file.
    return (output == null) ? null : _EMPTY_FILE;
  }

  @Override
  public Type getHiveWorkType() {
    return Type.XFER_META_FILE;
  }

  @Override
  protected String makeProcessName() {
    // The suffix is the first dash-separated group of a random UUID, which is eight hex digits,
    // giving names such as hive-xfermetafile-3f2a9c1d.
    return PROCESS_NAME_BASE + StringUtils.substringBefore(UUID.randomUUID().toString(), "-");
  }

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    return this;
  }
}
