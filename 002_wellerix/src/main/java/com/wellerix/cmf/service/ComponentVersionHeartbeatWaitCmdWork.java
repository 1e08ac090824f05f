/*
 * Implements a command step that waits until the heartbeat of the host running one role reports a
 * version for every listed component. doWork returns the step itself as its output, and inWait is
 * true, so the step stays pending while update is called again. Each update looks up the role
 * again, fails if the role is gone, returns itself while any version is missing, and returns
 * success once all versions are present. Description and progress messages join the component
 * names with "/".
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.config.MapReduceApplicationFrameworkPathClassPathEvaluator;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentVersionHeartbeatWaitCmdWork extends AbstractCmdWork
  implements WorkOutput {
  private static final Logger LOG = LoggerFactory.getLogger(
    ComponentVersionHeartbeatWaitCmdWork.class.getName());
  public static final String CMD_NAME = "componentInfoHeartbeatWaitCmdWork";

  private final List<String> componentsToWaitFor;
  private final Long roleId;

  /**
   * The component list arrives under the JSON property cmdName; the constructor is private, so
   * code outside the class builds instances through of().
   */
  private ComponentVersionHeartbeatWaitCmdWork(
    @JsonProperty("cmdName") List<String> cmdName,
    @JsonProperty("roleId") Long roleId) {
    this.componentsToWaitFor = cmdName;
    this.roleId = roleId;
  }

  @VisibleForTesting
  public enum I18nKeys implements I18nKey {
    DESCRIPTION(1),
    MISSING_ROLE(1),
    WAITING(1),
    SUCCESS(1);
    private final int argc;

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    public String getKey() {
      // For example, WAITING gives "message.componentInfoHeartbeatWaitCmdWork.waiting".
      return String.format("message.%s.%s", CMD_NAME, name().toLowerCase());
    }

    public int getNumArgs() {
      return argc;
    }
  }

  private String getComponentsToWaitForAsString() {
    // For example, [a, b] becomes "a/b".
    return Joiner.on('/').join(componentsToWaitFor);
  }

  public WorkOutput doWork(CmdWorkCtx ctx) {
    LOG.debug("doWork is invoked");
    // Returns itself rather than a result, so the framework keeps waiting and the real checks
    // happen in update.
    return this;
  }

  public WorkOutput update(CmdWorkCtx ctx) {
    CmfEntityManager cmfEM = ctx.getCmfEM();
    // Only the role id is stored, so each update reloads the role; a role deleted in the meantime
    // ends the step as a failure with that id.
    DbRole role = cmfEM.findRole(this.roleId);
    if (role == null) {
      return WorkOutputs
        .failure(ctx.getCommandId(), I18nKeys.MISSING_ROLE.getKey(),
          this.roleId.toString());
    }

    boolean componentInfoAvailable = areAllComponentVersionsAvailable(role);

    if (!componentInfoAvailable) {
      LOG.warn("Component info is not available for components: {}",
        componentsToWaitFor);
      // Returning this keeps the step pending, so the check runs again on the next update.
      return this;
    }

    // success
    LOG.debug("CmdWork finished successfully");
    return WorkOutputs.success(I18nKeys.SUCCESS.getKey(),
      getComponentsToWaitForAsString());
  }

  private boolean areAllComponentVersionsAvailable(DbRole role) {
    LOG.debug("Finding component info: {} on role: {}", componentsToWaitFor,
      role);

    DbHost host = role.getHost();

    DbHostHeartbeat heartbeat = host.getHeartbeat();
    HostStatus hostStatus = heartbeat.getHostStatus();
    // A host with no status yet counts as not ready, so the wait continues instead of failing.
    if (hostStatus == null) {
      LOG.error(
        "Cannot determine versions of components: {}, as HostStatus object " +
          "is null for host: {}", componentsToWaitFor, role.getHost());
      return false;
    }

    // Each parse call might succeed or fail
    Set<String> validComponentsVersionsAvailable = Sets.newHashSet();
    // Checks each component on its own and logs every miss, so one missing version does not hide
    // the others.
    for (String component : componentsToWaitFor) {
      String version =
        MapReduceApplicationFrameworkPathClassPathEvaluator
          .extractVersionFromHeartBeat(host, heartbeat, component);

      if (version != null) {
        LOG.debug("Extracted version for component {} is: {}", component,
          version);
        validComponentsVersionsAvailable.add(component);
      } else {
        LOG.warn(
          "Expected a valid component info in HostStatus object for " +
            "component: {}", component);
      }
    }

    // Condition is satisfied if all components were found on heartbeat.
    return validComponentsVersionsAvailable.size() == componentsToWaitFor.size();
  }

  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(I18nKeys.DESCRIPTION,
      getComponentsToWaitForAsString());
  }

  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    LOG.debug("onFinish is invoked");
  }

  /**
   * Stores only the role's id, not the role object.
   */
  public static ComponentVersionHeartbeatWaitCmdWork of(DbRole r,
    List<String> componentsToWaitFor) {
    return new ComponentVersionHeartbeatWaitCmdWork(componentsToWaitFor,
      r.getId());
  }

  public ComponentVersionHeartbeatWaitCmdWork retry(CmdWorkCtx ctx,
    boolean dryRun) {
    // A retry reuses the same instance and its component list.
    return this;
  }

  public MessageWithArgs getMessage() {
    return MessageWithArgs.of(I18nKeys.WAITING, getComponentsToWaitForAsString());
  }

  public boolean onAbort(CmdWorkCtx ctx) {
    LOG.warn("Aborted while still waiting for heartbeat, including version " +
      "data for these components: {}.", getComponentsToWaitForAsString());
    // Logs the components still awaited and returns false.
    return false;
  }

  @Override
  public boolean inWait() {
    // Always true, which marks this step as one that waits.
    return true;
  }

  @Override
  public WorkOutputType getType() {
    return null;
  }
}
