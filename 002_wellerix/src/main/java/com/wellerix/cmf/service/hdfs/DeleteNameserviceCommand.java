/*
 * Removes one HDFS nameservice as a resumable workflow. prepareSteps builds an ordered step list
 * from the service's dependents, the roles' configured states and the arguments. update is then
 * called repeatedly: each call reads the saved state from the parent command, runs the step at
 * currentStep and writes the state back. checkArguments validates the active NameNode and the
 * optional standby or secondary NameNode before any steps are built. The roles removed are the
 * active NameNode, that optional partner role and the failover controllers of the NameNode's
 * nameservice.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class DeleteNameserviceCommand extends AbstractHaFedWorkflowCommand<HaFedCommandArguments> {

  public static final String COMMAND_NAME = "DeleteNameservice";

  @VisibleForTesting
  public static enum DeleteNameserviceStepDesc implements StepDesc {
    STOP_CLUSTER, STOP_ROLES, DELETE_ROLES, RESTART_DNS_HTTPFS, START_CLUSTER, DEPLOY_CLIENT_CONFIGS;

    @VisibleForTesting
    public static final String MSG_PREFIX = "message.deleteNameservice.step.";

    @Override
    public String getMsgId() {
      // The message id comes from the constant's name, for example RESTART_DNS_HTTPFS gives
      // "message.deleteNameservice.step.restart_dns_httpfs".
      return MSG_PREFIX + toString().toLowerCase();
    }

    @Override
    public boolean ignoreFailure() {
      return false;
    }
  }

  public static enum I18nKeys implements I18nKey {
    NAME("message.command.service.hdfs.deleteNameservice.name", 0), HELP(
        "message.command.service.hdfs.deleteNameservice.help", 0), UNAVILABLE(
        "message.command.service.hdfs.deleteNameservice.unavailable", 0), ILLEGAL(
        "message.command.service.hdfs.ha.illegalArgument", 0), SUCCESS(
        "message.command.service.hdfs.deleteNameservice.success", 0),

    MISSING_ROLE("message.command.service.hdfs.ha.missingRole", 1);

    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }

  }

  public DeleteNameserviceCommand(HdfsServiceHandler hdfsSH, ServiceDataProvider sdp) {
    super(hdfsSH, sdp);
  }

  @Override
  public boolean isAvailable(DbService target) {
    // Offered only while the service has more than one nameservice, so one always remains.
    return hdfsSH.getNameservices(target).size() > 1;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand parent) throws CommandException {
    // State is reloaded from the parent's internal JSON on every call, so all progress between
    // calls lives there.
    HaFedCommandState<HaFedCommandArguments> state = getInternalStateFromJson(parent);
    // A value of -1 means no steps were recorded for this command.
    if (state.currentStep == -1) {
      throw new CommandException("Command has no internal steps");
    }
    // Once the last step is past, the command finishes successfully and returns before the state
    // is rewritten.
    if (state.currentStep == state.steps.size()) {
      parent.finish(Enums.CommandState.FINISHED, true,
          I18n.t("message.command.service.hdfs.deleteNameservice.success"));
      return;
    }

    DbService service = cmfEM.findServiceByName(state.serviceName);

    // If the service is gone between calls, the command is marked failed rather than throwing.
    if (service == null) {
      CommandHelpers.failCmd(parent,
          I18n.t("message.command.service.hdfs.ha.missingService", state.serviceName));
      return;
    }

    DeleteNameserviceStepDesc desc =
        (DeleteNameserviceStepDesc) state.steps.get(state.currentStep).desc;

    // Get all required roles needed for this step.
    Set<DbRole> roles = Sets.newHashSet();

    DbRole nn = null;
    DbRole otherRole = null;
    // Only STOP_CLUSTER, STOP_ROLES and DELETE_ROLES resolve the roles. The later steps run after
    // DELETE_ROLES has removed them, so looking them up there would end the call. For STOP_CLUSTER
    // the lookup still makes a missing role stop the call early.
    if (desc != DeleteNameserviceStepDesc.RESTART_DNS_HTTPFS
        && desc != DeleteNameserviceStepDesc.START_CLUSTER
        && desc != DeleteNameserviceStepDesc.DEPLOY_CLIENT_CONFIGS) {
      nn = findRole(cmfEM, parent, state.arguments.getAnnName());
      if (nn == null) {
        // A null role ends this call without saving state, so currentStep does not advance.
        return;
      }
      roles.add(nn);
      roles.addAll(hdfsSH.getFailoverControllers(service, nnRH.getNameservice(nn)));
    }

    // The standby name takes precedence over the secondary name, and checkArguments rejects having
    // both.
    String otherRoleName =
        state.arguments.getSbnName() == null ? state.arguments.getSnnName() : state.arguments
            .getSbnName();

    if (desc != DeleteNameserviceStepDesc.RESTART_DNS_HTTPFS
        && desc != DeleteNameserviceStepDesc.START_CLUSTER
        && desc != DeleteNameserviceStepDesc.DEPLOY_CLIENT_CONFIGS && otherRoleName != null) {
      otherRole = findRole(cmfEM, parent, otherRoleName);
      if (otherRole == null) {
        return;
      }
      roles.add(otherRole);
    }

    switch (desc) {
      case STOP_CLUSTER:
        stopCluster(cmfEM, parent, state);
        break;
      case STOP_ROLES:
        stopRoles(cmfEM, parent, service, roles, state);
        break;
      case DELETE_ROLES:
        // Deletion runs inline, so this step advances currentStep itself.
        for (DbRole role : roles) {
          deleteRole(cmfEM, role.getName());
        }
        state.currentStep++;
        break;
      case RESTART_DNS_HTTPFS:
        // Unlike the earlier steps, this one acts on the roles from getDNsAndHttpfs rather than on
        // the collected roles set.
        restartRoles(cmfEM, parent, service, getDNsAndHttpfs(service), state);
        break;
      case START_CLUSTER:
        startCluster(cmfEM, parent, state);
        break;
      case DEPLOY_CLIENT_CONFIGS:
        deployClientConfigs(cmfEM, parent, state);
        break;
      default:
        // Unsupported step - something has gone completely wrong.
        throw new CommandException(String.format("Unknown command state %s",
            state.steps.get(state.currentStep).desc));
    }

    // Persists the state, including any advanced step, so the next update call resumes from it.
    parent.setInternalState(JsonUtil2.valueAsBytes(state));
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_DELETE_NAMESERVICE;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hdfs.deleteNameservice.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hdfs.deleteNameservice.help");
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.service.hdfs.deleteNameservice.unavailable");
  }

  @Override
  protected List<Step> prepareSteps(CmfEntityManager cmfEM, DbService service,
      HaFedCommandArguments args) {
    Preconditions.checkNotNull(args);

    ImmutableList.Builder<Step> b = ImmutableList.builder();

    // If any dependent services exist, the whole cluster is stopped first and, when requested,
    // started again near the end.
    boolean hasDependentServices =
        !DependencyUtils.getDependentServices(cmfEM, sdp.getServiceHandlerRegistry(), service,
            false).isEmpty();
    if (hasDependentServices) {
      b.add(new Step(DeleteNameserviceStepDesc.STOP_CLUSTER));
    }

    Set<DbRole> roles = Sets.newHashSet();

    // Unlike update, a missing active NameNode here throws NullPointerException. checkArguments
    // returns an error for that case.
    DbRole nn = cmfEM.findRoleByName(args.getAnnName());
    Preconditions.checkNotNull(nn);
    roles.add(nn);
    String otherRoleName =
        args.getSbnName() == null ? args.getSnnName() : args.getSbnName();
    DbRole otherRole = otherRoleName == null ? null : cmfEM.findRoleByName(otherRoleName);
    CollectionUtils.addIgnoreNull(roles, otherRole);

    roles.addAll(hdfsSH.getFailoverControllers(service, nnRH.getNameservice(nn)));

    // A single STOP_ROLES step covers every role, and the break keeps it from being added twice.
    // If all roles are already STOPPED, the step is left out.
    for (DbRole role : roles) {
      if (role.getConfiguredStatusEnum() != RoleState.STOPPED) {
        b.add(new Step(DeleteNameserviceStepDesc.STOP_ROLES));
        break;
      }
    }

    if (!roles.isEmpty()) {
      b.add(new Step(DeleteNameserviceStepDesc.DELETE_ROLES));
    }

    // This step is always added. With no dependents, the roles already stopped and no client
    // config deploy, the list has two steps: DELETE_ROLES and RESTART_DNS_HTTPFS. With dependents,
    // a running role and both flags set, all six steps are built.
    b.add(new Step(DeleteNameserviceStepDesc.RESTART_DNS_HTTPFS));

    if (hasDependentServices && args.isStartDependentServices()) {
      b.add(new Step(DeleteNameserviceStepDesc.START_CLUSTER));
    }

    if (args.isDeployClientConfigs()) {
      b.add(new Step(DeleteNameserviceStepDesc.DEPLOY_CLIENT_CONFIGS));
    }

    return b.build();
  }

  @Override
  protected String checkArguments(HaFedCommandArguments args) {
    // Returns null when the arguments are valid, otherwise a localized error message. The active
    // NameNode's name, host id and configs are all required.
    if (args.getAnnName() == null || args.getAnnHostId() == null
        || args.getAnnConfigs() == null) {
      return I18n.t("message.command.service.hdfs.ha.illegalArgument");
    }

    // No entity manager is passed in, so the current one is used for the role lookups.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

    DbRole ann = cmfEM.findRoleByName(args.getAnnName());
    if (ann == null) {
      return I18n.t("message.command.service.hdfs.ha.missingRole", args.getAnnName());
    }
    // The standby and secondary NameNode are mutually exclusive.
    if (args.getSnnName() != null && args.getSbnName() != null) {
      return I18n.t("message.command.service.hdfs.ha.illegalArgument");
    }

    String otherRoleName =
        args.getSbnName() == null ? args.getSnnName() : args.getSbnName();
    if (otherRoleName != null) {
      DbRole otherRole = cmfEM.findRoleByName(otherRoleName);
      if (otherRole == null) {
        return I18n.t("message.command.service.hdfs.ha.missingRole", otherRoleName);
      }
    }

    return null;
  }

  @Override
  protected
      TypeReference<HaFedCommandState<HaFedCommandArguments>> getInternalStateType() {
    // The anonymous subclass keeps the full generic type so Jackson can deserialize the saved
    // state.
    return new TypeReference<HaFedCommandState<HaFedCommandArguments>>() {
    };
  }
}
