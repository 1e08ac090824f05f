package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.PassThruCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.AbstractCreateDirCommand;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.CreateHdfsDirDescriptor;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;

import java.util.List;

/**
 * {@code CreateHdfsDirCommand} creates an HDFS directory described by a
 * {@link CreateHdfsDirDescriptor}.
 */
public class CreateHdfsDirCommand extends AbstractCreateDirCommand {

  private final CreateHdfsDirDescriptor descriptor;
  private final StringInterpolator stringInterpolator;

  public CreateHdfsDirCommand(AbstractServiceHandler serviceHandler,
      ServiceDataProvider sdp,
      CreateHdfsDirDescriptor descriptor,
      StringInterpolator stringInterpolator) {
    super(serviceHandler, sdp);
    this.descriptor = descriptor;
    this.stringInterpolator = stringInterpolator;
  }

  @Override
  public String getName() {
    return descriptor.getName();
  }

  @Override
  public String getDisplayName() {
    return descriptor.getLabel();
  }

  @Override
  public String getPublicName() {
    return getName();
  }

  @Override
  public String getHelp() {
    return descriptor.getDescription();
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_DIR_CREATED;
  }

  @Override
  public String getDirectoryName(DbService service) {
    // The descriptor path may contain variables resolved for the service.
    String path = descriptor.getPath();
    CsdVariableProvider variableProvider =
        createCsdVariableProvider(service);
    // Variables are resolved against the whole service, with no role, so role-level variables such
    // as host are not set here.
    return stringInterpolator.interpolate(path, variableProvider, true);
  }

  @VisibleForTesting
  CsdVariableProvider createCsdVariableProvider(DbService service) {
    // The null role keeps the context at service scope, which CsdVariableProvider.of needs to take
    // its SERVICE branch.
    return CsdVariableProvider.of(ConfigEvaluationContext.of(sdp, service, null));
  }

  @Override
  public String getPerms(DbService service) {
    return descriptor.getPermissions();
  }

  @Override
  public String getDirectoryDescription(DbService service) {
    return descriptor.getDirectoryDescription();
  }

  /**
   * {@code getDfsConnector} returns the appropriate HDFS connector for the
   * target service.
   * <p/>
   * If the descriptor specifies an inverted dependency and no remote HDFS is
   * requested, this method obtains the list of DfsConnectors of the current
   * or dependent services and selects the first.
   * <p/>
   * Otherwise, this method delegates to the implementation in
   * {@link AbstractCreateDirCommand}.
   */
  @Override
  protected DfsConnector getDfsConnector(DbService service,
      boolean getRemoteHdfs) {
    // Only local lookups follow the inverted dependency; a remote request always goes to the base
    // class, so a remote cluster is never searched through dependents.
    if (!getRemoteHdfs && descriptor.isInvertedDFSDependency()) {
      List<DfsConnector> dependents = ConfigEvaluatorHelpers.getAllCurrentOrDependentConnectors(
          sdp.getServiceHandlerRegistry(),
          sdp.getConfigHelper(),
          service,
          DfsConnector.TYPE);
      // An empty list yields null, and createCmdWork then turns null into a no-op success instead
      // of a failure.
      return Iterables.getFirst(dependents, null /* not found, default */);
    }
    return super.getDfsConnector(service, getRemoteHdfs);
  }

  @Override
  protected CmdWork createCmdWork(DfsConnector dfs, DbService target,
      SvcCmdArgs args) {
    // Without a DFS there is nothing to create, so the command reports success and adds a reminder
    // naming the directory, user, group and permissions it would have used.
    if (dfs == null) {
      String dir = null;
      String user = null;
      String group = null;
      String perm = null;
      // The command made a "success" even though it accomplished no action.
      // Inform the user in case they expect an action to be taken.
      try {
        dir = getDirectoryName(target);
        user = getUser(target);
        group = getGroup(target);
        perm = getPerms(target);
      } catch (ParamParseException e) {
        // ParamParseException is checked; it is wrapped here so the overridden signature can stay
        // unchanged.
        throw new RuntimeException(e);
      }
      return PassThruCmdWork.of(WorkOutputs.success("message.command.dfs.createDir.noopReminder",
              dir, user, group, perm),
          MessageWithArgs.of("message.command.dfs.createDir.nodfs",
              new String[]{target.getDisplayName()}));
    }
    return super.createCmdWork(dfs, target, args);
  }

  @Override
  public MessageWithArgs checkAvailabilityImpl(DbService service) {
    // If the dependency is not defined, the command will return 'Success'
    DfsConnector dfs;
    // This lookup repeats the one in getDfsConnector but without the remote flag, so availability
    // reflects the local DFS only.
    if (descriptor.isInvertedDFSDependency()) {
      List<DfsConnector> dependents = ConfigEvaluatorHelpers.getAllCurrentOrDependentConnectors(
          sdp.getServiceHandlerRegistry(),
          sdp.getConfigHelper(),
          service,
          DfsConnector.TYPE);
      dfs = Iterables.getFirst(dependents, null /* not found, default */);
    } else {
      dfs = DependencyUtils.getDfsConnectorForService(
          service, sdp.getServiceHandlerRegistry(), CmfEntityManager.currentCmfEntityManager());
    }
    // A null message means the command is available; with no DFS it stays runnable so that it can
    // finish as the no-op success above.
    if (dfs == null) {
      return null;
    }
    return super.checkAvailabilityImpl(service);
  }
}
