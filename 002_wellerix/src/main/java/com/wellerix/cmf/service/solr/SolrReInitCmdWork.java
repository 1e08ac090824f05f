/*
 * Runs solr/solr.sh as a given role in a one-off process, using the argument list supplied by the
 * caller. The I18nKeys value both names the process and supplies its description. The constructor
 * carries JsonProperty names for its three fields and rejects a null role id, a null or empty
 * argument list and a null message.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * General cmdwork to run solr.sh with various args
 */
public class SolrReInitCmdWork extends OneOffRoleProcCmdWork {
  /**
   * Stored as given and passed unchanged to setArguments.
   */
  private final List<String> args;
  private final I18nKeys msg;

  public SolrReInitCmdWork(
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("args") List<String> args,
      @JsonProperty("msg") I18nKeys msg) {
    super(roleId);
    // Checked only after super(roleId), because the superclass constructor call must come first.
    Preconditions.checkNotNull(roleId);
    // A null or empty list fails with IllegalStateException, not IllegalArgumentException.
    Preconditions.checkState(null != args && !args.isEmpty());
    Preconditions.checkNotNull(msg);
    this.args = args;
    this.msg = msg;
  }

  @Override
  public String getProcessName() {
    // For example, HDFS_ZK_STATE gives the process name "solr-hdfs_zk_state".
    return String.format("solr-%s", msg.name().toLowerCase());
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
    // The process is set to run as the role before its program and arguments are set.
    ctx.getServiceDataProvider().getProcessHelper().runAsRole(proc, role);
    proc.setProgram("solr/solr.sh");
    proc.setArguments(args);
  }

  @Override
  protected RoleState getRoleStateDuringProcess() {
    return null;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    return null;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(msg);
  }

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    /** Re-initialize Solr ZK state(/clusterstate json) and fetch HDFS managed data */
    HDFS_ZK_STATE(0),
    /** Re-initialize Solr ZK state(/clusterstate json) and fetch data from the local filesystem */
    LOCAL_FS_STATE(0);

    private final int argc;

    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // For example, LOCAL_FS_STATE maps to
      // "message.command.service.solr.reinitializeState.local_fs_state".
      return String.format("message.command.service.solr.reinitializeState.%s", name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }
}
