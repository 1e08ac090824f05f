/*
 * Defines the command that allows snapshots on one HDFS directory, giving its name, event code and
 * message infix to AbstractHdfsSnapshotCommand. It takes a single directory path argument, which
 * constructWork passes to HdfsShellCmdWork.enableSnapshots. Success and failure messages take two
 * values, the directory followed by the service display name.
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
import com.google.common.collect.Iterables;

import java.util.List;

public class HdfsEnableSnapshotCommand extends AbstractHdfsSnapshotCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "EnableSnapshot";
  
  /**
   * Enumeration of all the keys.
   */
  @VisibleForTesting
  public static enum I18nKeys implements I18nKey {
    DISPLAY_NAME("message.command.service.hdfs.enableSnapshot.name"),
    /**
     * The 2 must stay equal to the length of the lists from getFailureMsgArgs and
     * getSuccessMsgArgs.
     */
    FAILURE("message.command.service.hdfs.enableSnapshot.failure", 2),
    HELP("message.command.service.hdfs.enableSnapshot.help"),
    SUCCESS("message.command.service.hdfs.enableSnapshot.success", 2);
    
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
  
  public HdfsEnableSnapshotCommand(HdfsServiceHandler sh, ServiceDataProvider sdp) {
    super(sh, sdp, COMMAND_NAME, CommandEventCode.EV_HDFS_ENABLE_SNAPSHOT, "service.hdfs.enableSnapshot");
  }
  
  @Override
  public CmdWork constructWork(DbService target, SvcCmdArgs cmdArgs) throws CmdNoopException {
    // Zero or several arguments throw IllegalArgumentException here, before getOnlyElement reads
    // the path.
    Preconditions.checkArgument(cmdArgs.args.size() == 1);
    return HdfsShellCmdWork.enableSnapshots(sh, target, Iterables.getOnlyElement(cmdArgs.args));
  }

  @Override
  protected List<String> getFailureMsgArgs(DbService service, SvcCmdArgs cmdArgs) {
    // getOnlyElement fails on an empty or longer list, and ImmutableList.of on a null; e.g.
    // [/warehouse] on HDFS-1 gives [/warehouse, HDFS-1].
    return ImmutableList.of(Iterables.getOnlyElement(cmdArgs.args), service.getDisplayName());
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbService service, SvcCmdArgs cmdArgs) {
    return ImmutableList.of(Iterables.getOnlyElement(cmdArgs.args), service.getDisplayName());
  }
}
