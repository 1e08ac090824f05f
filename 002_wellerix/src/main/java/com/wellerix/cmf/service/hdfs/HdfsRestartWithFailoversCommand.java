/*
 * Restarts an HDFS service as a parent command that stores a list of child-command steps as JSON
 * internal state and then runs them one at a time through the shared step helpers. If the failover
 * check says the chosen roles need a failover after start, the steps are a bring-down followed by
 * the failover-aware start. Otherwise there is a single generic restart step. Each later update
 * call reads the steps back, and the inner step caller reloads the service and roles by stored id
 * and launches the named child command. Availability, confirmation and validation answers come
 * from the wrapped restart command.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.type.TypeReference;

/**
 * This command restarts HDFS, and manages failovers.
 */
public class HdfsRestartWithFailoversCommand extends AbstractServiceCommand<SvcCmdArgs> {
  public static final String COMMAND_NAME = "HdfsRestartWithFailovers";

  private final NameNodeRoleHandler nnRH;
  /**
   * The three wrapped commands give the steps only their names (restart also gives the
   * availability answers). The steps run them by name through the handler registry.
   */
  private final AbstractBringUpBringDownCommands.GenericBringDownServiceCommand bringDown;
  private final HdfsStartWithFailoversCommand start;
  private final AbstractRestartCommands.GenericRestartServiceCommand restart;

  /**
   * argc is the number of arguments each message takes. FAILED takes the child command name and
   * service name, and NO_SERVICE takes the service id.
   */
  public static enum I18nKeys implements I18nKey {
    STOP_DESC(
        "message.command.service.hdfs.hdfsRestartWithFailovers.desc.stopService",
        0),
    START_DESC(
        "message.command.service.hdfs.hdfsRestartWithFailovers.desc.startService",
        0),
    RESTART_DESC(
        "message.command.service.hdfs.hdfsRestartWithFailovers.desc.restartService",
        0),
    NAME(
        "message.command.service.hdfs.hdfsRestartWithFailovers.name",
        0),
    HELP(
        "message.command.service.hdfs.hdfsRestartWithFailovers.help",
        0),
    SUCCESS(
        "message.command.service.hdfs.hdfsRestartWithFailovers.success",
        0),
    FAILED(
        "message.command.service.generic.failed",
        2),
    NO_SERVICE(
        "message.command.cluster.generic.noService",
        1);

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


  /**
   * Jackson reads and writes only the fields, so renaming a field changes the JSON that update and
   * getProgress read back.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY)
  private static class Step implements CommandHelpers.StateStep {
    private String cmdName;
    private String cmdDesc;

    private long entityId;
    /**
     * Roles are kept as ids so the step can be serialized; startChild turns them back into roles.
     */
    private Set<Long> roleIds;
    /**
     * Stays -1 until setCmdId records the id of the child command started for this step.
     */
    private long cmdId;

    private Step(String cmdName, String cmdDesc, long entityId, Set<Long> roleIds) {
      this.cmdName = cmdName;
      this.cmdDesc = cmdDesc;
      this.entityId = entityId;
      this.roleIds = roleIds;
      this.cmdId = -1;
    }

    private Step() {
      // Jackson
    }

    public long getCmdId() {
      return cmdId;
    }

    public void setCmdId(long id) {
      this.cmdId = id;
    }

    @Override
    public String getCmdDesc() {
      return cmdDesc;
    }
  }

  public HdfsRestartWithFailoversCommand(HdfsServiceHandler sh, ServiceDataProvider sdp,
                                         AbstractBringUpBringDownCommands.GenericBringDownServiceCommand bringDown,
                                         HdfsStartWithFailoversCommand start,
                                         AbstractRestartCommands.GenericRestartServiceCommand restart) {
    super(sdp);
    this.nnRH = sh.getNameNodeRoleHandler();
    this.bringDown = bringDown;
    this.start = start;
    this.restart = restart;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService s, final Set<DbRole> roles,
                             SvcCmdArgs arg) {
    Preconditions.checkNotNull(s);

    // Roles become a set of ids, so duplicate ids collapse into one entry.
    Set<Long> roleIds = Sets.newHashSet(Collections2.transform(roles,
        new Function<DbRole, Long>() {
          @Override
          public Long apply(DbRole input) {
            return input.getId();
          }
        }));
    List<Step> steps;
    // Picks the plan. If the check returns true there are two steps, stop then failover-aware
    // start; if false there is one restart step, all over the same role ids.
    if (HdfsStartWithFailoversCommandHelpers.needFailoverAfterStart(nnRH, s, roles)) {
      steps = Lists.newArrayList(
          new Step(bringDown.getName(), I18n.t(I18nKeys.STOP_DESC.getKey()), s.getId(), roleIds),
          new Step(start.getName(), I18n.t(I18nKeys.START_DESC.getKey()), s.getId(), roleIds));
    } else {
      steps = Lists.newArrayList(
          new Step(restart.getName(), I18n.t(I18nKeys.RESTART_DESC.getKey()), s.getId(), roleIds));
    }
    // Nothing runs here; the stored steps are carried out later by update.
    cmd.setInternalStateToJson(steps);
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command) throws CommandException {
    // The anonymous TypeReference keeps the generic LinkedList<Step> type for deserializing, and
    // it must match the one used in getProgress.
    CommandHelpers.listOfStepsUpdate(cmfEM, command, new StepUpdateCallerImpl(),
        new TypeReference<LinkedList<Step>>() {});
  }


  @Override
  public void abort(DbCommand command) throws CommandException {
    CommandHelpers.recursiveAbort(sdp, command);
  }

  @Override
  public boolean isAvailable(DbService s) {
    // Availability is whatever the generic restart command reports for the service.
    return restart.isAvailable(s);
  }

  @Override
  public boolean isApplicableToAllRoleInstances() {
    return restart.isApplicableToAllRoleInstances();
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService s, SvcCmdArgs arg) {
    return restart.getConfirmCommandInfo(s, arg);
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public boolean isValidationNeeded() {
    return restart.isValidationNeeded();
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SERVICE_RESTARTED;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.RESTART;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.NAME.getKey());
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP.getKey());
  }

  @Override
  public List<ProgressSummary> getProgress(CmfEntityManager em, DbCommand command) {
    return CommandHelpers.getListOfStepsProgress(em, command, new TypeReference<LinkedList<Step>>() {});
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  private class StepUpdateCallerImpl implements CommandHelpers.StepUpdateCaller<Step> {
    @Override
    public DbCommand startChild(CmfEntityManager em, DbCommand parent, Step step) {
      // The service is reloaded by the id stored in the step. If it is gone, the parent is failed
      // with that id in the NO_SERVICE message, and the result of failCmd is returned.
      DbService service = em.findService(step.entityId);
      if (service == null) {
        return CommandHelpers.failCmd(parent,
            I18n.t(I18nKeys.NO_SERVICE.getKey(), String.valueOf(step.entityId)));
      }
      // Collections2.transform gives a lazy view, so newHashSet forces every role lookup now,
      // through the current thread's entity manager.
      Set<DbRole> roles = Sets.newHashSet(Collections2.transform(step.roleIds, new Function<Long, DbRole>() {
        @Override
        public DbRole apply(Long input) {
          CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
          return em.findRole(input);
        }
      }));
      // Starts the child by command name with the reloaded roles, passing this command as parent.
      DbCommand oneStepChild = sdp.getServiceHandlerRegistry().executeCommand(service, step.cmdName,
          SvcCmdArgs.of(roles), parent);

      em.flush();
      parent.getChildren().add(oneStepChild);
      return oneStepChild;
    }

    @Override
    public String getSuccessMessage(DbCommand parent) {
      return I18n.t(I18nKeys.SUCCESS.getKey());
    }

    @Override
    public String getChildFailureMessage(DbCommand child) {
      // Supplies the two arguments FAILED expects: the child's name, then its service's name.
      return I18n.t(I18nKeys.FAILED.getKey(), child.getName(), child.getService().getName());
    }

    /**
     * Returning true means the parent fails whenever a child fails.
     */
    @Override
    public boolean getFailIfChildFailed(DbCommand child) {
      // Abort on failure
      return true;
    }
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    // This key is passed as a literal string, not through I18nKeys.
    return MessageWithArgs.of("message.command.service.hdfs.hdfsRestartWithFailovers.unavailable");
  }
}
