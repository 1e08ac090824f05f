package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * A command that waits for a given set of data nodes to start serving reads
 * after a restart.
 *
 * One internal command work is run for each NameNode.
 */
public class HdfsDnLiveWaitCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
  public static final String COMMAND_NAME = "HdfsDnLiveWaitCommand";

  private static final String MSG_KEY_INFIX = "service.hdfs.dnLiveWait";

  private static final String HDFS_ST = "HDFS";

  /**
   * The I18nKeys for this command are of the type:
   *
   * message.command.service.hdfs.dnLiveWait.&lt;key&gt;
   *
   * And the enum defines &lt;key&gt; in lower cases with _ used as separator.
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    NO_DNS_TO_WAIT_FOR(0);

    private final int argc;

    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // Key derived from the constant name, e.g. NO_DNS_TO_WAIT_FOR gives
      // "message.command.service.hdfs.dnLiveWait.no_dns_to_wait_for".
      return String.format("message.command.%s.%s", MSG_KEY_INFIX, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  private final HdfsServiceHandler sh;

  /**
   * Create a new {@link HdfsDnLiveWaitCommand} object.
   *
   * @param sdp the {@link ServiceDataProvider} to query for information
   */
  public HdfsDnLiveWaitCommand(HdfsServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  /**
   * Hook for subclasses to pick the wait mode; this class waits in rolling restart mode.
   */
  protected NameNodeDnLiveWaitOrchestrationCmdWork constructWork(DbRole nnRole,
                                                                 Set<DbRole> targetRoles) {
    return NameNodeDnLiveWaitOrchestrationCmdWork.forRollingRestart(nnRole, targetRoles);
  }

  @Override
  public CmdWork constructWork(DbService hdfs, SvcCmdArgs args) throws CmdNoopException {
    // Only HDFS services are accepted; the service type must be exactly "HDFS".
    Preconditions.checkArgument(HDFS_ST.equals(hdfs.getServiceType()));
    Preconditions.checkNotNull(args.targetRoles);

    // An empty DataNode set makes the command a no-op rather than a wait that has nothing to
    // check.
    if (args.targetRoles.isEmpty()) {
      throw new CmdNoopException(MessageWithArgs.of(I18nKeys.NO_DNS_TO_WAIT_FOR));
    }

    // Add a wait work for each NameNode.
    Set<DbRole> nns = sh.getNameNodes(hdfs);
    // At least one NameNode must exist, otherwise the scatter would hold no work and wait for
    // nothing.
    Preconditions.checkState(!nns.isEmpty());

    List<CmdWork> dnWaitWorks = Lists.newArrayList();
    for (DbRole nn : nns) {
      // Every NameNode gets the same full DataNode set, since each must see them serving.
      dnWaitWorks.add(constructWork(nn, args.targetRoles));
    }
    
    // Structure this so we use one command but multiple work objects.
    return ScatterCmdWork.of(dnWaitWorks);
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // Zero timeout; how the framework reads zero is decided by the caller.
    return 0L;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    // No event code, so this command emits no command event of its own.
    return null;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // Null means always available.
    return null;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

}
