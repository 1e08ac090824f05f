/*
 * Internal, non-exclusive role command that collects metrics chart diagnostics. constructWork
 * checks that its arguments are present, then wraps the role and the requested storage directory
 * in a MetricsChartCollectionCmdWork. The nested args class adds that storage directory to
 * SvcCmdArgs and includes it in equality, hashing and toString, so two argument sets that differ
 * only in directory are distinct. The base timeout is 300 seconds, adjusted for heartbeats.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.datacollection.DataArchiverCategory;
import com.wellerix.cmf.command.datacollection.GlobalCollectHostStatCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.AbstractRoleCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that collects metrics chart diagnostics data
 */
public class HostMonitorMetricsCollectionCommand
    extends AbstractRoleCmdWorkCommand<HostMonitorMetricsCollectionCommand.HostMonitorMetricsCollectionCommandArgs> {

  private static final Logger LOG =
      LoggerFactory.getLogger(HostMonitorMetricsCollectionCommand.class);

  public static final String NAME = "HostMonitorMetricsCollection";

  /**
   * Names the single archiver category, data gathering, as a list.
   */
  private static final List<DataArchiverCategory> dataArchiverTypesToRun = ImmutableList.of(
      DataArchiverCategory.COLLECT_DATA_GATHERING
  );

  public HostMonitorMetricsCollectionCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_METRICS_CHART_DIAGNOSTICS_COLLECTION;
  }

  @Override
  public CmdWork constructWork(DbRole role, HostMonitorMetricsCollectionCommandArgs args) throws CmdNoopException {
    // Both the args object and its inherited argument list must be non-null; otherwise
    // checkNotNull throws NullPointerException before any work is built.
    Preconditions.checkNotNull(args);
    Preconditions.checkNotNull(args.getArgs());

    // Only the storage directory is taken from the args; the inherited argument list does not
    // affect the work.
    CmdWork metricsCmdWork = MetricsChartCollectionCmdWork.of(role, args.getStorageDir());

    return metricsCmdWork;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbRole role) {
    // Returns null for every role, without inspecting the role.
    return null;
  }

  @Override
  protected String getMsgKeyInfix() {
    // The message-key infix is the command name itself, "HostMonitorMetricsCollection".
    return getName();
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
  public long getTimeoutInSeconds(DbCommand command) {
    // 300 seconds is the base passed to the heartbeat-adjusted timeout.
    return getHBAdjustedTimeout(300);
  }

  @Override
  protected boolean useCustomFailureMsg() {
    return false;
  }

  /**
   * Argument holder that extends SvcCmdArgs with the directory where collected data is written.
   */
  static public class HostMonitorMetricsCollectionCommandArgs extends SvcCmdArgs {

    private String storageDir;

    /**
     * Leaves storageDir null; setStorageDir can fill it in afterwards.
     */
    public HostMonitorMetricsCollectionCommandArgs() {

    }

    /**
     * Only storageDir is assigned by this constructor.
     */
    public HostMonitorMetricsCollectionCommandArgs(GlobalCollectHostStatCmdArgs args, String storageDir) {
      this.storageDir = storageDir;
    }

    public String getStorageDir() {
      return storageDir;
    }

    public void setStorageDir(String storageDir) {
      this.storageDir = storageDir;
    }

    @Override
    public boolean equals(Object obj) {
      // The inherited fields are compared first; the storage directories are then compared
      // null-safely, so two null directories count as equal.
      if (!super.equals(obj)) {
        return false;
      }
      HostMonitorMetricsCollectionCommandArgs that = (HostMonitorMetricsCollectionCommandArgs) obj;
      return Objects.equal(this.storageDir, that.storageDir);
    }

    @Override
    public int hashCode() {
      // Combines the inherited hash with storageDir, consistent with equals.
      return Objects.hashCode(super.hashCode(), this.storageDir);
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
      // Appends storageDir to the inherited description.
      return super.toStringHelper()
          .add("storageDir", storageDir);
    }
  }
}
