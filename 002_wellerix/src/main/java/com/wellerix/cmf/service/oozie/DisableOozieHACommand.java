/*
 * Builds the sequential workflow that takes an HA Oozie service back to a single server.
 * constructWork first checks that the argument names a server role of this service. It then queues
 * steps in order: stop the running dependent services, delete every other Oozie server role, and,
 * when credentials are required, delete the kept server's keytab and regenerate credentials. It
 * then writes the plugin list without the HA plugins to both the base role config group and the
 * kept role, and restarts the dependents it stopped. checkAvailabilityImpl offers the command only
 * while the shared handler reports the service as HA.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteKeytabCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.HaUtils;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Command to disable Oozie HA. This removes all but the chosen active Oozie server and
 * removes the HA plugins from the configuration.
 */
public class DisableOozieHACommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  /**
   * Message keys for the step labels and errors; the optional second constructor argument is how
   * many arguments the message takes, such as the role display name for DELETE_KEYTAB or the
   * service name for the stop and start steps.
   */
  public static enum I18nKeys implements I18nKey {
    ALREADY_NON_HA("message.command.service.oozie.disableHA.alreadyNonHa.name"),
    BAD_ACTIVE_SERVER("message.command.service.oozie.disableHA.badActiveServer"),
    DELETE_KEYTAB("message.command.service.oozie.disableHA.deleteKeytab.name", 1),
    REMOVE_EXTRA_OOZIE_SERVERS("message.command.service.oozie.disableHA.removeExtraOozieServers.name"),
    REMOVE_HA_PLUGINS("message.command.service.oozie.disableHA.removeHaPlugins.name"),
    START_SERVICES("message.command.service.startDependentServices.name", 1),
    STOP_SERVICES("message.command.service.stopDependentServices.name", 1),
    GENERATE_CREDENTIALS("message.command.service.oozie.disableHA.generateCredentials.name"),
    REVISION_MESSAGE("message.configureForDisableOozieHa.warning");

    private final String key;
    private final int argc;

    private I18nKeys(String key) {
      this.key= key;
      this.argc = 0;
    }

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

  /**
   * Revision message attached to every configuration change this command makes.
   */
  private static final MessageWithArgs REV_MSG = MessageWithArgs.of(I18nKeys.REVISION_MESSAGE);

  /**
   * Role type name used to find Oozie server roles, their base config group and their role
   * handler.
   */
  private static final String OS = OozieServiceHandler.RoleNames.OOZIE_SERVER.name();
  public static final String COMMAND_NAME = "DisableOozieHA";

  private final OozieServiceHandler sh;

  protected DisableOozieHACommand(OozieServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_OOZIE_DISABLE_HA;
  }

  @Override
  public CmdWork constructWork(DbService oozie, SvcCmdArgs args) throws CmdNoopException {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // The first argument must be the numeric id of the server to keep, so an empty argument list
    // or a non-numeric string fails here, before any step is built.
    String activeOozieId = args.getArgs().get(0);
    DbRole activeOozie = em.findRole(Long.parseLong(activeOozieId));
    // Rejects an id that matches no role, or one belonging to a different service, so that the
    // later steps never keep a server from elsewhere.
    if (activeOozie == null || !oozie.equals(activeOozie.getService())) {
      throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.BAD_ACTIVE_SERVER));
    }

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    List<DbService> services = HaUtils.getRunningDependents(oozie, em, shr, false);
    List<CmdStep> steps = Lists.newLinkedList();

    // Dependents are stopped only if some are running; the same list drives the restart at the
    // end, so the command restarts exactly the services it stopped.
    if (!services.isEmpty()) {
      steps.add(CmdStep.of(
          CommandHelpers.createParallelServicesStopWork(oozie.getCluster(), services),
          MessageWithArgs.of(I18nKeys.STOP_SERVICES, oozie.getName())));
    }

    // Delete all but one oozie server
    Set<DbRole> oss = oozie.getRolesWithType(OS);
    List<CmdWork> deleteRoleWorks = Lists.newArrayList();
    for (DbRole os : oss) {
      // Ids are compared with Objects.equal, so every server except the chosen one is queued. With
      // three servers and the second one kept, for example, two delete works are scattered.
      if (!Objects.equal(os.getId(), activeOozie.getId())) {
        deleteRoleWorks.add(DeleteRoleCmdWork.of(os));
      }
    }
    steps.add(CmdStep.of(ScatterCmdWork.of(deleteRoleWorks),
        MessageWithArgs.of(I18nKeys.REMOVE_EXTRA_OOZIE_SERVERS)));

    // Set the config to disable the HA plugins, based on the active server's current plugins.
    List<String> existingPlugins = OozieParams.OOZIE_PLUGINS.extract(
        sh.getRoleHandler(OS).prepareConfiguration(activeOozie));
    // The HA plugin set removed depends on the service version; any plugin that is not in that set
    // stays in the list.
    if (oozie.getServiceVersion().lessThan(CdhReleases.CDH5_4_0)) {
      // Versions before CDH 5.4 use a different set of HA plugins
      existingPlugins.removeAll(OozieParams.OOZIE5_TO_5_3_HA_PLUGINS);
    } else {
      existingPlugins.removeAll(OozieParams.OOZIE_HA_PLUGINS);
    }

    // Delete the active server's keytab and regenerate credentials.
    if (sh.requiresCredentials(em, oozie)) {
      // The keytab is deleted before the global GenerateCredentials command runs, so the
      // regeneration step produces a fresh keytab for the kept server.
      steps.add(CmdStep.of(
          DeleteKeytabCmdWork.of(activeOozie),
          MessageWithArgs.of(I18nKeys.DELETE_KEYTAB, activeOozie.getDisplayName())));

      steps.add(CmdStep.of(ExecGlobalCmdWork.of("GenerateCredentials",
          BasicCmdArgs.of()),
          MessageWithArgs.of(I18nKeys.GENERATE_CREDENTIALS)));
    }

    List<CmdStep> setPluginsSteps = Lists.newArrayList();
    DbRoleConfigGroup baseOozieRcg = oozie.getBaseRoleConfigGroup(OS);
    // The list is written to the base group and also to the kept role itself, so a role-level
    // value cannot keep the HA plugins in place.
    setPluginsSteps.add(CmdStep.of(SetConfigCmdWork.forRCG(
        baseOozieRcg, OozieParams.OOZIE_PLUGINS, existingPlugins, REV_MSG)));

    setPluginsSteps.add(CmdStep.of(SetConfigCmdWork.forRole(
        activeOozie, OozieParams.OOZIE_PLUGINS, existingPlugins, REV_MSG)));
    // Both plugin writes run in sequence inside a single labelled step.
    steps.add(CmdStep.of(SeqCmdWork.of(setPluginsSteps),
        MessageWithArgs.of(I18nKeys.REMOVE_HA_PLUGINS)));


    if (!services.isEmpty()) {
      steps.add(CmdStep.of(
          CommandHelpers.createParallelServicesStartWork(oozie.getCluster(), services),
          MessageWithArgs.of(I18nKeys.START_SERVICES, oozie.getName())));
    }

    // All steps run one after another in the order added, so servers are removed while the
    // dependents are stopped and the plugins are reset before those dependents start again.
    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.oozie.disableHA";
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.OOZIE_DISABLE_HA;
  }

  /**
   * This command is available only if Oozie is HA-enabled currently.
   *
   * @param service the service to check
   * @return a MessageWithArgs object if not available, otherwise null.
   */
  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // A null result means the command is available; otherwise the returned message explains why it
    // is not.
    return sh.isOozieHA(service) ? null : MessageWithArgs.of(I18nKeys.ALREADY_NON_HA.key);
  }
}
