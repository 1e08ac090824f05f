/*
 * Tracks on the server whether one host has finished applying one client configuration, working
 * from the host's client config heartbeat. The work keeps only the two ids, and each update() call
 * loads both entities again. If either is missing, update() returns a failure output. If the host
 * is unhealthy, it returns success. Otherwise it records a result once the heartbeat reports the
 * configuration's current generation. Until a result is recorded, success stays null, so inWait()
 * is true and getType() gives null. onAbort() only adds a message when none was recorded, and
 * equality depends on the two ids alone.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbClientConfigHeartbeat;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Objects;

/**
 * Represents the result of running client configuration download. This is tracked on the server. It is used to implement timeout functionality
 * but also to determine success from the client config heartbeat reported for the host.
 */
public class DeployClientConfigWorkOutput implements WorkOutput {
  /**
   * Ids rather than entities are kept, so each update reads the current database state for the
   * configuration and host.
   */
  private long clientConfigId;
  private long hostId;

  /**
   * Null means no matching heartbeat has arrived yet; only update() sets it.
   */
  private Boolean success;
  private MessageWithArgs msg;

  private DeployClientConfigWorkOutput() {
  }

  public DeployClientConfigWorkOutput(long clientConfigId, long hostId) {
    this.clientConfigId = clientConfigId;
    this.hostId = hostId;
  }

  @Override
  public WorkOutputType getType() {
    // The wait check must come first, because the next line unboxes success and would throw
    // NullPointerException if success were null.
    if (inWait()) {
      return null;
    }
    return success ? WorkOutputType.SUCCESS : WorkOutputType.FAILURE;
  }

  @Override
  public MessageWithArgs getMessage() {
    return msg;
  }

  @Override
  public boolean inWait() {
    return success == null;
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    // A configuration deleted while waiting ends the work with a separate failure output rather
    // than with this object.
    DbClientConfig cc = ctx.getCmfEM().findClientConfig(clientConfigId);
    if (cc == null) {
      return WorkOutputs.failure(ctx.getCommandId(),
          "message.deployClientConfigCmdWork.clientConfigNotFound",
          String.valueOf(clientConfigId));
    }

    DbHost host = ctx.getCmfEM().findHost(hostId);
    if (host == null) {
      return WorkOutputs.failure(ctx.getCommandId(),
          "message.deployClientConfigCmdWork.hostNotFound", String.valueOf(hostId));
    }

    ServiceHandlerRegistry shr = ctx.getServiceDataProvider().getServiceHandlerRegistry();
    // Health is checked before the heartbeat, so an unhealthy host never leaves the work waiting.
    if (!shr.getHostHandler().isHostHealthy(host)) {
      // An unhealthy host is reported as success
      return WorkOutputs.success("message.deployClientConfigCmdWork.badHealth.success");
    }

    DbClientConfigHeartbeat hb = cc.getClientConfigHeartbeat(host);
    // The generation match ignores stale heartbeats: with configuration generation 5 and heartbeat
    // generation 4, nothing is set and the work keeps waiting.
    if (hb != null && hb.getStatus() != null &&
        hb.getStatus().getGeneration() == cc.getGeneration()) {

      // Exit code 0 gives SUCCESS; exit code 1 gives FAILURE, and the message carries "1".
      success = hb.getStatus().getExitCode() == 0;
      msg = MessageWithArgs.of(
          "message.deployClientConfigCmdWork.exited",
          String.valueOf(cc.getId()),
          host.getName(),
          String.valueOf(host.getId()),
          String.valueOf(hb.getStatus().getExitCode()));
    }
    // When no matching heartbeat exists, this same object comes back unchanged and still waiting.
    return this;
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    // No result arrived before the abort, so set an explanatory message
    if (null == msg) {
      // The host is looked up again at abort time because it may have been deleted since the last
      // update.
      DbHost host = ctx.getCmfEM().findHost(hostId);

      if (null == host) {
        msg = MessageWithArgs.of("message.deployClientConfigCmdWork.hostNotFound",
            String.valueOf(hostId));
      } else {
        msg = MessageWithArgs.of("message.deployClientConfigCmdWork.noResponse",
            host.getName());
      }
    }
    // Returns false whichever message was chosen.
    return false;
  }

  @Override
  public int hashCode() {
    // The hash uses only the two ids, matching equals, so success and msg never affect equality or
    // hashing.
    return Objects.hashCode(clientConfigId, hostId);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DeployClientConfigWorkOutput)) {
      return false;
    }

    DeployClientConfigWorkOutput other = (DeployClientConfigWorkOutput) obj;
    return Objects.equal(clientConfigId, other.clientConfigId) &&
        Objects.equal(hostId, other.hostId);
  }

  /**
   * Both entities must be non-null, since their ids are read directly.
   */
  public static DeployClientConfigWorkOutput of(DbClientConfig cc, DbHost host) {
    return new DeployClientConfigWorkOutput(cc.getId(), host.getId());
  }
}
