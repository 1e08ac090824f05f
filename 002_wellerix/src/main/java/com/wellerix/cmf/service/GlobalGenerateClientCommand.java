/*
 * Builds one client-configuration archive covering several services named in the arguments. For
 * each name it resolves the service, its handler and that handler's GenerateClient service
 * command. It runs that command as a child of this one and collects the child's Zip bytes. Once
 * every child succeeds, the archives are merged with ZipUtil.mergeZip and stored as
 * global-clientconfig.zip. The command is finished before execute returns, so update and abort
 * have nothing left to do.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.web.cmf.MessageException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Global command for generating client configuration. */
public class GlobalGenerateClientCommand
    extends AbstractGenerateClientCommand<ServiceHandlerRegistry>
    implements ServiceHandler.GlobalCommand {

  private static final Logger LOG =
      LoggerFactory.getLogger(GlobalGenerateClientCommand.class);

  @Override
  public DbCommand execute(ServiceHandlerRegistry shr, List<String> arguments,
      DbCommand parent) {

    // With no names there is nothing to merge, so a failed command from createFailedCommand is
    // returned instead of a new one.
    if (arguments.isEmpty()) {
      String msg = "No services were specified.";
      LOG.warn(msg);
      return createFailedCommand(null, msg, parent);
    }

    DbCommand cmd = new DbCommand(getName());
    cmd.setParent(parent);

    List<ZipInputStream> configs = Lists.newArrayList();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    for (String name : arguments) {
      DbService service = em.findServiceByName(name);
      if (service == null) {
        String msg = String.format("'%s' is not a valid service.", name);
        LOG.warn(msg);
        // Before any child exists, the failure is reported on a fresh command from
        // createFailedCommand. Once a child has been added, this command itself is failed, so
        // earlier children stay attached. For arguments [a, b] with b unknown, cmd is returned
        // failed and holds a's child.
        return cmd.getChildren().isEmpty()
            ? createFailedCommand(null, msg, parent) : failCmd(cmd, msg);
      }

      ServiceHandler sh = shr.get(service.getServiceType());
      if (sh == null) {
        String msg =
            String.format("'%s' does not have a service handler.", name);
        LOG.warn(msg);
        return cmd.getChildren().isEmpty()
            ? createFailedCommand(null, msg, parent) : failCmd(cmd, msg);
      }

      // The handler is asked for a command under this class's own name, GenerateClient, so each
      // service supplies its own generator.
      ServiceHandler.ServiceCommand sc = sh.getServiceCommand(getName());
      if (sc == null) {
        String msg =
            String.format("'%s' does not provide a client configuration.", name);
        LOG.warn(msg);
        return cmd.getChildren().isEmpty()
            ? createFailedCommand(null, msg, parent) : failCmd(cmd, msg);
      }

      if (!sc.isAvailable(service)) {
        String msg = String.format(
            "'%s' cannot generate a client configuration at this time.", name);
        LOG.warn(msg);
        return cmd.getChildren().isEmpty()
            ? createFailedCommand(null, msg, parent) : failCmd(cmd, msg);
      }

      // Each child runs with no arguments and this command as its parent.
      DbCommand child = sc.execute(service, ImmutableList.<String>of(), cmd);
      cmd.getChildren().add(child);
      // The child must already be finished, because its success flag and result data are read
      // straight away; a still-active child makes checkArgument throw IllegalArgumentException.
      Preconditions.checkArgument(!child.isActive());

      if (!child.isSuccess()) {
        String msg = String.format(
            "'%s' failed to generate a client configuration", name);
        return failCmd(cmd, msg);
      }

      byte[] resultData = child.getResultData();
      // A child that succeeds without result data still fails the whole command.
      if (resultData == null) {
        String msg = String.format(
            "'%s' generated an empty client configuration", name);
        return failCmd(cmd, msg);
      }

      ByteArrayInputStream bs = new ByteArrayInputStream(resultData);
      // Streams are gathered until the loop ends, so that every archive is merged in one call.
      configs.add(new ZipInputStream(bs));
    }

    byte[] merged;
    try {
      merged = ZipUtil.mergeZip(configs);
    } catch (IOException e) {
      String msg =
          "An I/O error occured while generating the client configuration";
      return failCmd(cmd, msg);
    } catch (MessageException e) {
      // A message exception already has a suitable message
      return failCmd(cmd, e.getMessage());
    }

    // The base class sets the zip MIME type and builds the file name from the "global" prefix.
    setResultData(cmd, merged);
    cmd.finish(com.wellerix.cmf.model.Enums.CommandState.FINISHED, /*success=*/true,
        "Successfully created global client configuration");
    return cmd;
  }

  @Override
  protected String getFilenamePrefix(DbCommand command) {
    return "global";
  }

  @Override
  public boolean isAvailable(ServiceHandlerRegistry target) {
    return true; // always available
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    // do nothing
  }

  @Override
  public void update(DbCommand command) throws CommandException {
    // do nothing
  }

  /**
   * Returns the command, so callers can fail it and return it in one statement.
   */
  private DbCommand failCmd(DbCommand cmd, String message) {
    LOG.warn(message);
    cmd.finish(com.wellerix.cmf.model.Enums.CommandState.FINISHED, /*success=*/false, message);
    return cmd;
  }
}
