/*
 * Builds an immutable, JSON-serialized snapshot of either a real process or a client-configuration
 * deployment, exposing name, id, program, arguments, output tails and exit code. Jackson
 * auto-detection is switched off for fields and getters, so only the getters marked @JsonProperty
 * are written. Service and host are kept for server-side callers but excluded from the output. The
 * reported entity type depends on the isClientConfig flag, which is set by whichever constructor
 * was used.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.model.DbClientConfigHeartbeat;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.protocol.ClientConfigStatus;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A light-weight representation of a process, used in JSON queries to
 * transfer the state of agent processes.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class JsonDbProcess implements TypedDbBase {

  /**
   * Copies identity and output from a stored process. The service comes from the process's role
   * when it has one, and host stays null in this form.
   */
  public JsonDbProcess(DbProcess delegate) {
    name = delegate.getName();
    id = delegate.getId();
    program = delegate.getProgram();
    args = delegate.getArguments();
    isClientConfig = false;

    DbRole role = delegate.getRole();
    service = role != null ? role.getService() : null;
    host = null;

    ProcessStatus ps = delegate.getProcessStatus();
    if (ps != null) {
      stdoutTail = ps.getStdoutTail();
      stderrTail = ps.getStderrTail();
      exitCode = ps.getExitCode();
    } else {
      stdoutTail = null;
      stderrTail = null;
      // When no process status has been reported yet, the exit code is -1 and both tails are null.
      exitCode = -1;
    }
  }

  /**
   * Construct a fake JsonDbProcess using a ClientConfig heartbeat, and the
   * host.
   */
  public JsonDbProcess(DbClientConfigHeartbeat hb, DbHost host) {
    // A client-config pseudo-process has no id or arguments. Its program carries a localized
    // progress message naming the host, and its name is empty.
    id = null;
    program = I18n.t("message.deployClientConfigProgress",
                     host.getDisplayName());
    args = null;
    name = "";
    isClientConfig = true;
    service = null;
    this.host = host;

    // A missing heartbeat, or one without a status, yields the same null tails and -1 exit code as
    // the process constructor.
    if (hb == null || hb.getStatus() == null) {
      stdoutTail = null;
      stderrTail = null;
      exitCode = -1;
    } else {
      ClientConfigStatus cs = hb.getStatus();
      stdoutTail = cs.getStdoutTail();
      stderrTail = cs.getStderrTail();
      exitCode = cs.getExitCode();
    }
  }

  private final String name;

  private final Long id;

  private final String program;

  private final String args;

  private final String stdoutTail;

  private final String stderrTail;

  private final boolean isClientConfig;

  private final int exitCode;

  @JsonIgnore
  private final DbService service;

  @JsonIgnore
  private final DbHost host;

  @Override
  @JsonProperty("id")
  public Long getId() {
    return id;
  }

  /**
   * No-op, because this snapshot has no lock version; getOptimisticLockVersion always returns
   * null.
   */
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
  }

  @JsonIgnore
  public Long getOptimisticLockVersion() {
    return null;
  }

  @JsonIgnore
  public DbService getService() {
    return service;
  }

  @JsonIgnore
  public DbHost getHost() {
    return host;
  }

  @Override
  @JsonProperty("type")
  public EntityType<?> getEntityType() {
    // Serialized as "type". CLIENTCONFIG is returned only for objects built by the heartbeat
    // constructor.
    if (isClientConfig) {
      return EntityType.CLIENTCONFIG;
    } else {
      return EntityType.PROCESS;
    }
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("program")
  public String getProgram() {
    return program;
  }

  @JsonProperty("args")
  public String getArgs() {
    return args;
  }

  @JsonProperty("stdout")
  public String getStdoutTail() {
    return stdoutTail;
  }

  @JsonProperty("stderr")
  public String getStderrTail() {
    return stderrTail;
  }

  @JsonProperty("exitCode")
  public int getExitCode() {
    return exitCode;
  }
}
