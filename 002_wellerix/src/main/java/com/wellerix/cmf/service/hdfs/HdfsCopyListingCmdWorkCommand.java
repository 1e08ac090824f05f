/*
 * Registers an internal command named HdfsCopyListing that takes DistCp arguments and turns them
 * into one HdfsCopyListingCmdWork for the target HDFS service. That work runs dr/copylisting.sh on
 * a DataNode chosen by ReplicationUtils and stores the script's summary.json as the command
 * result. The command counts as available only when ReplicationUtils.findTargetRole finds a role
 * for the service. Message keys are built by joining I18N_PREFIX with a short suffix held in each
 * enum constant.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;

/**
 * Command for generating the Copy Listing.
 */
public class HdfsCopyListingCmdWorkCommand
  extends AbstractServiceCmdWorkCommand<DistCpCommand.DistCpCommandArgs> {

  /**
   * getKey prepends this to each suffix, so SUCCESS resolves to
   * message.command.service.hdfs.copylisting.success.
   */
  private static String I18N_PREFIX = "message.command.service.hdfs.copylisting.";

  public static final String COMMAND_NAME = "HdfsCopyListing";

  /**
   * Enumeration of all the keys.
   */
  public enum I18nKeys implements I18nKey {
    SUCCESS("success"),
    FAILURE("failure"),
    HELP("help"),
    /**
     * UNAVAILABLE is returned by getUnavailableMessage for the case where isAvailable finds no
     * target role.
     */
    UNAVAILABLE("unavailable");

    private String key;
    private int argc;

    /**
     * Every constant goes through this constructor, so each of the four messages takes zero
     * arguments.
     */
    I18nKeys(String key) {
      this(key, 0);
    }

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // Concatenates at call time rather than storing the full key, so the prefix is shared by all
      // constants.
      return I18N_PREFIX + key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * Create a new {@link HdfsCopyListingCmdWorkCommand} object.
   *
   * @param sdp the {@link com.wellerix.cmf.service.ServiceDataProvider} to query for information
   */
  protected HdfsCopyListingCmdWorkCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_COPYLISTING;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hdfs.copylisting";
  }

  /**
   * "Available" means that a target role for replication can be found.
   */
  @Override
  public boolean isAvailable(DbService target) {
    // Find the target host for replication.
    // That target host must exist.
    return (null != ReplicationUtils.findTargetRole(sdp, target, null));
  }

  @Override
  protected boolean isExclusive() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of(I18nKeys.UNAVAILABLE);
  }

  @Override
  public String getAuthority() {
    return "ROLE_USER";
  }

  @Override
  public CmdWork constructWork(DbService target, DistCpCommand.DistCpCommandArgs cmdArgs)
      throws CmdNoopException {
    // Delegates to HdfsCopyListingCmdWork.of, which throws NullPointerException if the service or
    // its id is null; cmdArgs is passed through without any check.
    return HdfsCopyListingCmdWork.of(target, cmdArgs);
  }
}
