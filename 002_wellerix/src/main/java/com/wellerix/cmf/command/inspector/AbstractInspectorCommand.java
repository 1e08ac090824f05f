package com.wellerix.cmf.command.inspector;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.inspector.Inspection;
import com.wellerix.cmf.inspector.InspectorMerge;
import com.wellerix.cmf.inspector.InspectorOutput;
import com.wellerix.cmf.inspector.InspectorSerialization;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractCommandHandler;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.AppContext;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.persistence.FlushModeType;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for {@link ClusterInspectorCommand}.
 *
 * @param <T> the target to run the inspection on
 */
public abstract class AbstractInspectorCommand<T extends DbBase>
    extends AbstractCommandHandler<T, CmdArgs> {
  private static final Logger LOG = LoggerFactory.getLogger(
      AbstractInspectorCommand.class);
  private final String helpString;
  private final String commandName;
  private final String displayName;

  public AbstractInspectorCommand(ServiceDataProvider sdp,
      String helpString,
      String commandName,
      String displayName) {
    super(sdp);
    this.helpString = helpString;
    this.commandName = commandName;
    this.displayName = displayName;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public String getHelp() {
    return helpString;
  }

  @Override
  public String getName() {
    return commandName;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  @Override
  public abstract boolean isAvailable(T target);

  @Override
  public abstract DbCommand execute(T target,
                                    CmdArgs arg,
                                    DbCommand grandparent);

  @Override
  public void update(CmfEntityManager cmfEM,
                     DbCommand command) throws CommandException {
    // Child state is collected first. Results are merged only once the parent has finished, and
    // postGather runs for each update call that sees FINISHED.
    CommandHelpers.scatterGatherUpdate(command);
    if (command.getStateEnum() == Enums.CommandState.FINISHED) {
      postGather(command);
    }
  }

  private void postGather(DbCommand command) {
    Preconditions.checkState(!command.isActive());

    // Even if there was a failure, we want to bundle all of
    // the child results into an inspector output file. So we
    // declare the command a success and populate the resultMessage
    // with more detail if needed.
    command.setSuccess(true);

    // Gather all of the individual host files into a cluster
    // inspector file. Process each child by pulling its result
    // information. If the result was successful, then we have
    // another inspector file that we can try to deserialize.
    // If it was not successful, then include the host in a list
    // for recording elsewhere.
    List<InspectorOutput> outputs = Lists.newArrayList();
    // A LinkedHashMap keeps hosts in child order. A host name that appears more than once keeps
    // only its last error.
    Map<String, String> missingHostsWithError = Maps.newLinkedHashMap();
    List<DbHost> hosts = Lists.newArrayList();
    for (DbCommand child : command.getChildren()) {
      hosts.add(child.getHost());
      if (child.isSuccess()) {
        try {
          // A child that succeeded but whose output cannot be parsed is recorded as missing with
          // the parse error. It does not fail the whole merge.
          outputs.add(InspectorSerialization.INSTANCE.toInspectorOutput(child
              .getResultData()));
        } catch (Exception e) {
          LOG.error("Unexpected error deserializing child output: {}", e.getMessage(), e);
          missingHostsWithError.put(child.getHost().getName(), e.getMessage());
        }
      } else {
        missingHostsWithError.put(child.getHost().getName(),
            child.getResultMessage());
      }
    }

    // Finally, retrieve the inspections that were requested.
    String arg = JsonUtil2.valueFromBytes(new TypeReference<String>() {},
        command.getInternalStateCoercingNull());
    Inspection.Inspections inspections = Inspection.Inspections.valueOf(arg);
    InspectorMerge m = InspectorMerge.gather(inspections,
        missingHostsWithError, hosts, outputs);

    // Record the results in the configured storage system.
    CommandStorage storage = AppContext.getBeanByClass(CommandStorage.class);
    try {
      String filename = String.format("inspector_output_%d.json",
          command.getId());
      // The merged output is written to a temp file first and then attached as the command result.
      // The file name includes the command id, for example "inspector_output_17.json".
      File resultFile = storage.getTempFile(
          CmfEntityManager.currentCmfEntityManager(), command, filename);
      OutputStream os = null;
      try {
        os = new FileOutputStream(resultFile);
        InspectorSerialization.INSTANCE.writeValue(os, m);
      } finally {
        // The stream is closed even if serialization fails. The resulting IOException still
        // reaches the catch below.
        IOUtils.closeQuietly(os);
      }

      storage.setCommandResult(CmfEntityManager.currentCmfEntityManager(),
          command,
          filename, "application/json", resultFile);
    } catch (IOException ioe) {
      throw new CommandException(ioe);
    }
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    CommandHelpers.recursiveAbort(sdp, command);
  }

  @Override
  public String getAuthority() {
    return "AUTH_INSPECT_HOSTS";
  }

  /**
   * Scatters the inspection across the supplied collection of hosts, and links
   * the new commands with grandparent (if not null).
   *
   * @param cmd the command
   * @param hosts the target hosts
   * @param arg the command arguments
   * @param grandparent the grandparent command, if any
   * @param inspectorCommand the command to run on the host
   */
  @SuppressWarnings("unchecked")
  protected void executeHostInspector(DbCommand cmd, Iterable<DbHost> hosts,
      CmdArgs arg, DbCommand grandparent, String inspectorCommand) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    // The command is linked to its grandparent before the flush, so the link is persisted along
    // with the children.
    if (grandparent != null) {
      grandparent.addChild(cmd);
    }
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    // Pending changes are flushed before switching to COMMIT mode, so that earlier work is not
    // mixed into the batched writes.
    cmfEM.flush();
    try {
      // Defer flushing until commit so that changes are written in batches.
      cmfEM.setFlushMode(FlushModeType.COMMIT);

      // Make a copy of the hosts.
      List<DbHost> targetHosts = ImmutableList.copyOf(hosts);
      // If hosts is empty, this stays null and setInternalState below throws a
      // NullPointerException.
      HostInspectorCmdArgs hostInspectorCmdArgs = null;
      for (DbHost host : hosts) {
        if (arg instanceof HostInspectorCmdArgs) {
          // Each host gets its own copy of the arguments, made by a JSON round trip, so that
          // updateHost does not change a shared instance.
          hostInspectorCmdArgs =
          JsonUtil2.valueFromString(HostInspectorCmdArgs.class,
                  JsonUtil2.valueAsString(arg));
          hostInspectorCmdArgs.updateHost(host);
        } else {
          // With plain arguments there must be exactly one, which is the inspection name.
          // getOnlyElement throws on zero or on more than one.
          hostInspectorCmdArgs = HostInspectorCmdArgs.of(host, targetHosts,
              Iterables.getOnlyElement(arg.getArgs()));
        }
        DbCommand child = shr.executeHostCommand(shr.getHostHandler(), host,
                                                  inspectorCommand,
                                                  hostInspectorCmdArgs);
        cmd.addChild(child);
      }

      // Record the desired inspection.
      cmd.setInternalState(JsonUtil2.valueAsBytes(hostInspectorCmdArgs.getInspection()));
    } finally {
      // The flush mode is restored even if scheduling a child fails.
      cmfEM.setFlushMode(FlushModeType.AUTO);
    }
    CmfEntityManager.currentCmfEntityManager().persistCommand(cmd);
  }
}
