/*
 * Defines the command that creates a named HDFS snapshot of a directory, on top of
 * AbstractHdfsSnapshotCommand, which receives the command name, event code and message infix.
 * Callers pass exactly two positional arguments, the directory path first and the snapshot name
 * second. constructWork checks the count and hands both values to HdfsShellCmdWork.createSnapshot.
 * Success and failure messages take three arguments, ordered snapshot name, directory, service
 * display name.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class HdfsCreateSnapshotCommand extends AbstractHdfsSnapshotCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "CreateSnapshot";
  
  /**
   * Enumeration of all the keys.
   */
  @VisibleForTesting
  public static enum I18nKeys implements I18nKey {
    DISPLAY_NAME("message.command.service.hdfs.createSnapshot.name"),
    /**
     * An argc of 3 matches the three-element lists built by getFailureMsgArgs and
     * getSuccessMsgArgs.
     */
    FAILURE("message.command.service.hdfs.createSnapshot.failure", 3),
    HELP("message.command.service.hdfs.createSnapshot.help"),
    SUCCESS("message.command.service.hdfs.createSnapshot.success", 3);
    
    private String key;
    private int argc;
    
    I18nKeys(String key) {
      this(key, 0);
    }
    
    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }
    
    @Override
    public String getKey() {
      return key;
    }
    
    @Override
    public int getNumArgs() {
      return argc;
    }
  }
  
  public HdfsCreateSnapshotCommand(HdfsServiceHandler sh, ServiceDataProvider sdp) {
    super(sh, sdp, COMMAND_NAME, CommandEventCode.EV_HDFS_CREATE_SNAPSHOT, "service.hdfs.createSnapshot");
  }
  
  @Override
  public CmdWork constructWork(DbService target,
      SvcCmdArgs cmdArgs) throws CmdNoopException {
    // Any count other than two throws IllegalArgumentException before the index-based getters run,
    // e.g. args [/data] fails here rather than with an index error.
    Preconditions.checkArgument(cmdArgs.args.size() == 2);
    return HdfsShellCmdWork.createSnapshot(sh, target,
        getDirPath(cmdArgs),
        getSnapshotName(cmdArgs));
  }

  @Override
  protected List<String> getFailureMsgArgs(DbService service,
      SvcCmdArgs cmdArgs) {
    // Reverses the argument order to name, path, display name; e.g. args [/data, s1] on service
    // HDFS-1 yields [s1, /data, HDFS-1]. ImmutableList.of throws NullPointerException on any null
    // element.
    return ImmutableList.of(getSnapshotName(cmdArgs), getDirPath(cmdArgs), service.getDisplayName());
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbService service,
      SvcCmdArgs cmdArgs) {
    return ImmutableList.of(getSnapshotName(cmdArgs), getDirPath(cmdArgs), service.getDisplayName());
  }
  
  /**
   * Position 0 holds the directory and position 1 the snapshot name; both getters assume the
   * two-element list checked in constructWork.
   */
  private String getDirPath(SvcCmdArgs cmdArgs) {
    return cmdArgs.args.get(0);
  }
  
  private String getSnapshotName(SvcCmdArgs cmdArgs) {
    return cmdArgs.args.get(1);
  }
}
