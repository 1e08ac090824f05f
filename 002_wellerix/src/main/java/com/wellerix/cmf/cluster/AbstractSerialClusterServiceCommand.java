/*
 * Runs one service command per service in a cluster, one at a time, and keeps its progress as JSON
 * on the parent command. executeImpl runs after the base execute has persisted the command. It
 * picks the dependency-ordered services that are requested and available, and stores one Step for
 * each. update later passes that list to CommandHelpers.listOfStepsUpdate. StepUpdateCallerImpl
 * then starts each service's child command and supplies the success and failure messages.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.type.TypeReference;

/**
 * Applies the purpose of executing service commands serially on the entire
 * cluster. Using this base should be the last resort. Consider building real
 * Work commands.
 */
public abstract class AbstractSerialClusterServiceCommand extends AbstractClusterCommandHandler<CmdArgs> {

  private final CommandPurpose commandPurpose;
  private final boolean reverseOrder;
  private final boolean allServicesRequired;
  private final boolean failIfChildFailed;

  /**
   * POJO used to store the steps in the state.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  static class Step implements CommandHelpers.StateStep {
    /**
     * The annotation hides getters, so Jackson reads and writes these fields directly; renaming a
     * field changes the stored JSON. cmdId stays -1 until setCmdId records a child command.
     */
    Long serviceId;
    long cmdId;

    Step(long serviceId) {
      this.serviceId = serviceId;
      this.cmdId = -1L;
    }

    // Used by Jackson for deserialization.
    Step() { }

    @Override
    public long getCmdId() {
      return cmdId;
    }

    @Override
    public void setCmdId(long id) {
      this.cmdId = id;
    }

    @Override
    public String getCmdDesc() {
      return null;
    }
  }

  /**
   * This text is returned through StepUpdateCallerImpl when the step list reports success.
   */
  protected abstract String getSuccessMessage();

  protected AbstractSerialClusterServiceCommand(ServiceDataProvider sdp,
      CommandPurpose commandPurpose, boolean reverseOrder,
      boolean allServicesRequired,
      boolean failIfChildFailed) {
    super(sdp);
    this.commandPurpose = commandPurpose;
    this.reverseOrder = reverseOrder;
    this.allServicesRequired = allServicesRequired;
    this.failIfChildFailed = failIfChildFailed;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbCluster cluster, CmdArgs arg) {
    Preconditions.checkNotNull(cluster);

    List<String> arguments = arg.getArgs();

    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

    // Services arrive as one flat dependency-ordered list, with no grouping into levels.
    List<DbService> orderedServices = DependencyUtils.getDependencyOrderedServices(
        em.findServicesInCluster(cluster),
        sdp.getServiceHandlerRegistry(), em);

    if (reverseOrder) {
      orderedServices = Lists.reverse(orderedServices);
    }

    // Filter out any services that were not requested or are not available.
    for (DbService s : ImmutableList.copyOf(orderedServices)) {
      // An empty argument list means every service is requested; otherwise names must match
      // exactly.
      if (!arguments.isEmpty() && !arguments.contains(s.getName())) {
        orderedServices.remove(s);
        continue;
      }
      ServiceCommandHandler<?> ch;
      // A missing handler for the purpose throws only when allServicesRequired is set; otherwise
      // the service is simply removed.
      if ((ch = getCommandHandler(em, s, false)) == null) {
        if (allServicesRequired) {
          throw new CommandException(
              String.format("Could not find command handler for purpose %s for service %s",
                  commandPurpose.toString(), s.getName()));
        } else {
          orderedServices.remove(s);
          continue;
        }
      }
      // A service whose handler reports it unavailable is removed even when allServicesRequired is
      // set.
      if (!ch.isAvailable(s)) {
        orderedServices.remove(s);
      }
    }

    // Step order is the execution order later read back by update. Only ids are stored, so
    // startChild must reload each service.
    List<Step> state = Lists.newLinkedList();
    for (DbService s : orderedServices) {
      state.add(new Step(s.getId()));
    }

    // An empty list is stored when no service survives filtering.
    cmd.setInternalStateToJson(state);
  }

  @Override
  public CommandPurpose getPurpose() {
    return commandPurpose;
  }

  /**
   * True as soon as any service has an available handler for the purpose, and false for a cluster
   * with no services; allServicesRequired plays no part here.
   */
  @Override
  public boolean isAvailable(DbCluster cluster) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

    for (DbService service : em.findServicesInCluster(cluster)) {
      ServiceCommandHandler<?> ch;
      if ((ch = getCommandHandler(em, service, false)) != null &&
          ch.isAvailable(service)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public void update(CmfEntityManager cmfEM,
      DbCommand parent) throws CommandException {
    // The TypeReference must match the Step type written by executeImpl, so the stored JSON reads
    // back as a LinkedList of Step.
    CommandHelpers.listOfStepsUpdate(cmfEM, parent,
        new StepUpdateCallerImpl(),
        new TypeReference<LinkedList<Step>>() { });
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    CommandHelpers.recursiveAbort(sdp, command);
  }

  private class StepUpdateCallerImpl implements CommandHelpers.StepUpdateCaller<Step> {
    @Override
    public DbCommand startChild(CmfEntityManager em, DbCommand parent, Step step) {
      // The service may have been deleted since its id was stored; in that case the parent is
      // failed with a noService message. The handler lookup below is fatal, so a missing handler
      // throws.
      Long id = step.serviceId;
      DbService service = em.findService(id);
      if (service == null) {
        return CommandHelpers.failCmd(parent,
            I18n.t("message.command.cluster.generic.noService", id.toString()));
      }
      CommandHandler ch = getCommandHandler(em, service, true);
      DbCommand child = sdp.getServiceHandlerRegistry().executeCommand(service,
          ch.getName(),
          SvcCmdArgs.of(service.getRoles()),
          parent);
      // Flush so that updated parent info (message and if aborted) will be persisted.
      em.flush();
      // Adding the child here links it into the parent's children.
      parent.getChildren().add(child);
      return child;
    }

    @Override
    public String getSuccessMessage(DbCommand parent) {
      return AbstractSerialClusterServiceCommand.this.getSuccessMessage();
    }

    @Override
    public String getChildFailureMessage(DbCommand child) {
      return I18n.t("message.command.service.generic.failed", child.getName(), child.getService().getName());
    }

    @Override
    public boolean getFailIfChildFailed(DbCommand child) {
      // Every child gets the same answer, taken from the constructor flag.
      return failIfChildFailed;
    }
  }

  /**
   * A missing service handler always throws. A missing purpose handler returns null when fatal is
   * false, as in filtering and isAvailable, and throws when fatal is true, as in startChild.
   */
  private ServiceCommandHandler<?> getCommandHandler(CmfEntityManager em, DbService service, boolean fatal) {
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);
    if (sh == null) {
      throw new CommandException(
          String.format("Could not find service handler for service %s", service.getName()));
    }
    ServiceCommandHandler<?> ch = sh.getServiceCommand(commandPurpose);
    if (fatal && ch == null) {
      throw new CommandException(
          String.format("Could not find command handler for purpose %s for service %s",
              commandPurpose.toString(), service.getName()));
    }
    return ch;
  }
}
