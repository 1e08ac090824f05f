/*
 * Launches the keystore indexer script once, as a process running under an indexer role, with the
 * arguments the caller supplied. The constructor validates its inputs. Before the process is
 * created, beforeProcessCreation checks the role type and then sets the run-as user, the program
 * and the arguments. Both role-state hooks return null, and the description uses a fixed message
 * key with no arguments.
 */
package com.wellerix.cmf.service.keystoreindexer;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.List;

public class InvokeSentryConfigToolCmdWork extends OneOffRoleProcCmdWork {
  private static final String MSG_KEY = "message.command.service.keystore_indexer.invokeSentryConfigToolCmdWork";

  private final List<String> args;

  public InvokeSentryConfigToolCmdWork(@JsonProperty("roleId") Long roleId,
      @JsonProperty("args") List<String> args) {
    super(roleId);
    Preconditions.checkNotNull(roleId);
    // An empty or null argument list is rejected here through Guava's checkState, so the failure
    // is an IllegalStateException, not an IllegalArgumentException.
    Preconditions.checkState(null != args && !args.isEmpty());
    this.args = args;
  }

  @Override
  public String getProcessName() {
    return "keystore_indexer-invoke-sentry-config-tool";
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc,
      DbRole role) {
    // Sanity checks
    Preconditions
        .checkArgument(role.getRoleType().equals(
            KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER.toString()),
            "invalid role type");

    // Run as keystore indexer
    ctx.getServiceDataProvider().getProcessHelper()
        .runAsRole(proc, role);

    // Set the program and arguments
    proc.setProgram("keystoreindexer/keystoreindexer.sh");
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
    return MessageWithArgs.of(MSG_KEY, new String[0]);
  }
}
