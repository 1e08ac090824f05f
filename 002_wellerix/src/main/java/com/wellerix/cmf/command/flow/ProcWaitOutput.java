/*
 * Tracks a started process until its heartbeat reports EXITED or FATAL, and turns that into a
 * success or failure work output. Each update reloads the process by id and, if requested, fails
 * early when the host's health is BAD; otherwise it reads the heartbeat status. Until a final
 * state appears, success stays null and inWait reports true. The running-with-generation flag is
 * cleared when the wait ends on exit, fatal status or bad host health, and on abort. Equality and
 * hashing use only the process id and the accepted exit codes.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.Enums;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WorkOutput which holds the information required to track whether the process
 * wait condition has succeeded or failed.
 */
public class ProcWaitOutput implements WorkOutput {

  private static final Logger LOG = LoggerFactory
      .getLogger(ProcWaitOutput.class);

  private Long procId;
  /**
   * Exit codes that count as success. An EXITED process whose code is outside this set fails.
   */
  private Set<Integer> exitCodes;
  /**
   * Tri-state: null while waiting, then true or false once an outcome is decided.
   */
  private Boolean success;

  private MessageWithArgs msg;

  private String status;

  private Integer exitCode;

  private Boolean checkHostHealthBad;

  @VisibleForTesting
  public Long getProcId() {
    return procId;
  }

  /**
   * Return the exit code of the process, or null if it is not available yet.
   */
  public Integer getExitCode() {
    return exitCode;
  }

  /**
   * Whether the process wait fails when the host's health is bad.
   */
  public Boolean getCheckHostHealthBad() {
    return checkHostHealthBad;
  }

  private ProcWaitOutput() {
  }

  /**
   * checkHostHealth must not be null, because update unboxes it as soon as the process is found.
   */
  ProcWaitOutput(Long procId, Set<Integer> exitCodes,
      Boolean checkHostHealth) {
    this.procId = procId;
    this.exitCodes = exitCodes;
    this.checkHostHealthBad = checkHostHealth;
  }

  @Override
  public WorkOutputType getType() {
    // While waiting, the type is null. After that, success decides between SUCCESS and FAILURE.
    if (inWait()) {
      return null;
    }
    return success ? WorkOutputType.SUCCESS : WorkOutputType.FAILURE;
  }

  @Override
  public boolean inWait() {
    return success == null;
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    // If the process no longer exists, a new failure output is returned in place of this one, and
    // this object's fields are left unchanged.
    DbProcess proc = ctx.getCmfEM().findProcess(procId);
    if (proc == null) {
      return WorkOutputs.failure(ctx.getCommandId(),
          "message.command.flow.output.proc.notFound", procId.toString());
    }

    // The process must have a host; a null host throws before any status is read.
    DbHost host = Preconditions.checkNotNull(proc.getHost());
    // Host health is checked before the heartbeat, so a BAD host fails the wait even if the
    // process has already exited with an accepted code.
    if (checkHostHealthBad) {
      // Additionally fail if the host is bad.
      Enums.ScmHealth health =
          ctx.getServiceDataProvider().getServiceHandlerRegistry()
          .getHostHandler().health(proc.getHost());
      if (health.equals(Enums.ScmHealth.BAD)) {
        LOG.warn(
            "Failing process {}/{} as host {}/{} health is {}",
            procId.toString(), proc.getName(), host.getId().toString(),
            host.getName(), health.name());
        success = false;
        msg = MessageWithArgs.of("message.command.flow.output.proc.badHostHealth",
            proc.getName(), procId.toString(), host.getName(),
            host.getId().toString());
        proc.setRunningWithGeneration(false);
        return this;
      }
    }

    DbProcessHeartbeat hb = proc.getProcessHeartbeat();
    // If there is no heartbeat with a status string, nothing changes and the output stays in wait.
    if (hb != null && hb.getStatus() != null && hb.getStatus().getStatus() != null) {
      ProcessStatus ps = hb.getStatus();
      status = ps.getStatus();
      if (status.equals("EXITED")) { // exited.
        LOG.debug("Process {} exited with exitCode {}", ps.getName(), ps.getExitCode());
        exitCode = ps.getExitCode();
        // For example, with exitCodes {0, 1}, exit code 1 succeeds and 2 fails. The message lists
        // the accepted codes joined by commas.
        success = exitCodes.contains(ps.getExitCode());
        msg = MessageWithArgs.of("message.command.flow.output.proc.exited",
            proc.getName(), procId.toString(), host.getName(), host.getId()
                .toString(), exitCode.toString(),
            Joiner.on(',').join(exitCodes));

        proc.setRunningWithGeneration(false);
      } else if (status.equals("FATAL")) { // sometimes exit code can be 0, but it can be
                               // fatal. eg if a shell command in a process
                               // fails.
        LOG.warn("Process {} ended with FATAL status", ps.getName());
        // FATAL fails regardless of the exit code, even one that is in exitCodes.
        exitCode = ps.getExitCode();
        success = false;
        msg = MessageWithArgs.of("message.command.flow.output.proc.fatal",
            proc.getName(), procId.toString(), host.getName(), host.getId()
                .toString());
        proc.setRunningWithGeneration(false);
      } else {
        // Any other status leaves success null, so the wait continues and only the message is
        // refreshed.
        msg = MessageWithArgs.of("message.command.flow.output.proc.inWait",
            proc.getName(), procId.toString(), host.getName(), host.getId()
                .toString());
      }
    }
    return this;
  }

  /**
   * Clears the flag and returns false. The process must still exist, or checkNotNull throws.
   */
  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    // Because a process was started with a certain generation number, on a
    // command abort, make sure to stop the process.
    DbProcess proc = Preconditions.checkNotNull(ctx.getCmfEM().findProcess(procId));
    proc.setRunningWithGeneration(false);
    return false;
  }

  @Override
  public MessageWithArgs getMessage() {
    return msg;
  }

  @Override
  public int hashCode() {
    // Status, message and outcome are excluded, so two outputs for the same process and exit codes
    // compare equal at any stage.
    return Objects.hashCode(procId, exitCodes);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ProcWaitOutput that = (ProcWaitOutput) obj;

    return Objects.equal(this.procId, that.procId)
        && Objects.equal(this.exitCodes, that.exitCodes);
  }
}
