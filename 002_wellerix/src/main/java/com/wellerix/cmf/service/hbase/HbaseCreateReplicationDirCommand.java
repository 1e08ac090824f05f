/*
 * Defines an internal command that creates the fixed HBase replication directory with fixed "755"
 * permissions. It does this by giving the shared create-directory base class a directory name, a
 * description and the permissions, and the base class builds the actual work. constructWork reads
 * the directory name first and returns a successful pass-through no-op when the name is blank.
 * Otherwise it hands off to the base class.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.PassThruCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal command that creates the /hbase-replication directory with 755 permissions.
 */
public class HbaseCreateReplicationDirCommand extends AbstractCreateDirCommand {

  private static final String DEFAULT_PERMISSIONS = "755";
  private static final String DEFAULT_DIRECTORY_NAME = "/hbase-replication";
  public static final Logger LOG =
      LoggerFactory.getLogger(HbaseCreateReplicationDirCommand.class);
  public static final String MSG_KEY_INFIX = "service.hbase.hbaseCreateReplicationDir";
  public static final String COMMAND_NAME = "CreateHBaseReplicationDir";

  /**
   * Each constant maps to a message key built from MSG_KEY_INFIX and its lowercased name, e.g.
   * NOOP gives "message.command.service.hbase.hbaseCreateReplicationDir.noop". Every constant uses
   * the no-argument constructor, so each key takes zero message arguments.
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    HELP,
    NAME,
    NOOP,
    UNAVAILABLE;

    private final int argc;

    I18nKeys(int argc) {
      this.argc = argc;
    }

    I18nKeys() {
      this(0);
    }

    @Override
    public String getKey() {
      return String.format("message.command.%s.%s",
          MSG_KEY_INFIX, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return this.argc;
    }
  }

  public HbaseCreateReplicationDirCommand(HbaseServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(serviceHandler, sdp);
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HBASE_CREATE_REPLICATION_DIR;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.NAME);
  }

  /**
   * Returns the same fixed path for every service; the service argument is not consulted.
   */
  @Override
  public String getDirectoryName(DbService service) {
    return DEFAULT_DIRECTORY_NAME;
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return "HBase Replication directory";
  }

  @Override
  public String getPerms(DbService service) {
    return DEFAULT_PERMISSIONS;
  }

  /**
   * The directory name is checked before the base class is involved, so a blank name never reaches
   * the base class's work construction.
   */
  @Override
  public CmdWork constructWork(DbService target, SvcCmdArgs args) throws CmdNoopException {
    String dir = null;
    dir = getDirectoryName(target);

    // A blank name yields work that reports success with the NOOP key as output and the NOOP
    // message, instead of failing the command.
    if (StringUtils.isBlank(dir)) {
      // No directory to create, skip
      return PassThruCmdWork.of(
          WorkOutputs.success(I18nKeys.NOOP.getKey()),
          MessageWithArgs.of(I18nKeys.NOOP));
    }

    // Call super.constructWork to construct and run the shell command
    return super.constructWork(target, args);
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
