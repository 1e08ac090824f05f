/*
 * Step records one command to run against a service, with role, host and argument lists, plus the
 * id of the child command it produced. AbstractHostServiceCommandStepUpdateCaller turns a Step
 * into a child of a parent command. It looks up the service and asks the subclass hook
 * getChildCommand for an existing child. If there is none, it persists a new child that is
 * finished at once as skipped. Success and skip messages come from I18n keys built around the
 * infix given to the constructor, and getFailIfChildFailed answers true for every child.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Host and service-oriented command helpers.
 *
 */
public class HostsServiceCommandHelper {

  /**
   * A helper class for dealing with services and hosts steps in a step manager.
   *
   */
  @JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.ANY)
  public static class Step implements CommandHelpers.StateStep {

    /**
     * Jackson reads and writes these fields directly, since the class annotation hides getters and
     * exposes every field, so renaming a field changes the serialized form.
     */
    String cmdName;
    Long serviceId;
    List<Long> roleIds;
    Long cmdId;
    List<Long> hostIds;
    List<String> args;

    /**
     * Lets Jackson create an empty Step and then fill its fields.
     */
    Step() {
    }

    Step(String cmdName, long serviceId, List<Long> roleIds,
        List<Long> hostIds, List<String> args) {
      this.cmdName = cmdName;
      this.serviceId = serviceId;
      this.roleIds = roleIds;
      this.hostIds = hostIds;
      this.args = args;
      // -1 means no child command id has been recorded yet; setCmdId overwrites it.
      this.cmdId = -1L;
    }

    Step(String cmdName, long serviceId, List<Long> roleIds) {
      // Fresh empty lists take the place of hosts and arguments, so those fields are not null on
      // this path.
      this(cmdName, serviceId, roleIds, Lists.<Long> newArrayList(),
          Lists.<String> newArrayList());
    }

    Step(String cmdName, long serviceId, List<Long> roleIds, List<String> args) {
      this(cmdName, serviceId, roleIds, Lists.<Long> newArrayList(), args);
    }

    public long getCmdId() {
      return cmdId;
    }

    public void setCmdId(long id) {
      this.cmdId = id;
    }

    public String getCmdDesc() {
      return null;
    }
  }

  /**
   * A class to deal with host/service resource commands.
   */
  public static abstract class AbstractHostServiceCommandStepUpdateCaller
  implements CommandHelpers.StepUpdateCaller<Step> {

    private final String cmdMsgInfix;

    public AbstractHostServiceCommandStepUpdateCaller(String cmdMsgInfix) {
      this.cmdMsgInfix = cmdMsgInfix;
    }

    @Override
    public DbCommand startChild(CmfEntityManager em, DbCommand parent, Step step) {
      // If the service is missing, the parent is failed and returned in place of a child.
      Long id = step.serviceId;
      DbService service = em.findService(id);
      if (service == null) {
        return CommandHelpers.failCmd(
            parent,
            I18n.t("message.command.cluster.generic.noService", id.toString()));
      }

      // A null result means the subclass found no child to report, which leads to the skipped
      // placeholder below.
      DbCommand child = getChildCommand(em, parent, step);
      if (child == null) {
        child = CommandUtils.createCommand(service, step.cmdName);
        em.persistCommand(child);
        // The parent link is set only after the new command has been persisted.
        child.setParent(parent);
        // No existing child command was found, so record this step as skipped.
        child.finish(CommandState.FINISHED, true, getSkippedMessage(cmdMsgInfix));
      }
      em.flush();
      parent.getChildren().add(child);
      return child;
    }

    protected abstract DbCommand getChildCommand(CmfEntityManager em, DbCommand parent, Step step);

    @Override
    public String getSuccessMessage(DbCommand parent) {
      // With an infix of "restart" this looks up "message.command.restart.success".
      return I18n.t("message.command." + cmdMsgInfix + ".success");
    }

    @Override
    public String getChildFailureMessage(DbCommand child) {
      return I18n.t(
        "message.command.service.generic.failed",
        child.getName(),
        child.getService().getName());
    }

    @Override
    public boolean getFailIfChildFailed(DbCommand child) {
      return true;
    }

    @VisibleForTesting
    public static String getSkippedMessage(String infix) {
      // Follows the same pattern as the success key, ending in ".skipStep" instead.
      return I18n.t("message.command." + infix + ".skipStep");
    }
  }
}
