/*
 * Pairs a process with the host or role that will own it and prepares it to run once. Callers get
 * an instance from of, which makes a new named process, or from, which wraps an existing one. They
 * then call create, which runs configure and persists the process. The context overload of create
 * also attaches the persisted process to the work context. configure changes both the process and
 * its owner, setting the process's environment and flags and registering it with the owner.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.ProcessOwner;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.parcel.ParcelHelpers;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * This is merely a convenience wrapper to handle creation of new DbProcess
 * instances that are attached to {@link ProcessOwner}s.
 */
public class OneOffProc {
  private final ProcessOwner owner;
  private final DbProcess proc;

  public DbProcess getProc() {
    return proc;
  }

  private OneOffProc(ProcessOwner owner, DbProcess proc) {
    this.owner = owner;
    this.proc = proc;
  }

  public ProcessOwner getOwner() {
    return owner;
  }

  public static OneOffProc of(ProcessOwner owner, String procName) {
    Preconditions.checkNotNull(owner);
    Preconditions.checkNotNull(procName);
    return new OneOffProc(owner, new DbProcess(procName));
  }

  public static OneOffProc from(ProcessOwner owner, DbProcess process) {
    Preconditions.checkNotNull(owner);
    Preconditions.checkNotNull(process);
    return new OneOffProc(owner, process);
  }

  /**
   * Merges the process's existing environment with the owning host's JAVA_HOME override, and
   * override entries win on a key clash. An owner that is neither a role nor a host raises
   * RuntimeException before the process is changed.
   */
  public void configure(ServiceDataProvider sdp) {
    // Inherit the environment from the process and add JAVA_HOME from the given
    // host.
    Map<String, String> env = Maps.newHashMap();
    env.putAll(proc.getEnvironment());
    if (owner instanceof DbRole) {
      env.putAll(CommandHelpers.getJavaHomeOverride(((DbRole) owner).getHost()));
    } else if (owner instanceof DbHost) {
      env.putAll(CommandHelpers.getJavaHomeOverride(((DbHost) owner)));
    } else {
      throw new RuntimeException("Invalid owner for the DbProcess.");
    }

    // The merged environment replaces the old one, and the process is flagged to run with its
    // generation, as a one-off, with no auto-restart.
    proc.setEnvironment(env);
    proc.setRunningWithGeneration(true);
    proc.setOneOff(true);
    proc.setAutoRestart(false);
    // Stopped processes with the same name are cleared from the owner before this one is added to
    // it.
    owner.clearStoppedProcesses(proc.getName());
    owner.addProcess(proc);

    // Parcel and console root-logger setup apply only to role-owned processes. The logger settings
    // are written into the environment that was just set.
    if (owner instanceof DbRole) {
      ParcelHelpers.setParcelsForProcess(proc);
      HadoopCommonHelpers.setConsoleRootLogger(sdp, proc.getEnvironment(),
          (DbRole) owner);
    }
  }

  /**
   * Delegates to the entity-manager overload using the context's manager and provider, then
   * attaches the persisted process to the context.
   */
  public DbProcess create(CmdWorkCtx ctx) {
    DbProcess process = create(ctx.getCmfEM(), ctx.getServiceDataProvider());
    ctx.attach(process);
    return process;
  }

  /**
   * Create the process and attach to the owner.
   */
  public DbProcess create(CmfEntityManager em, ServiceDataProvider sdp) {
    configure(sdp);
    em.persistEntity(proc);
    // Persisting must have assigned an id; a null id here throws NullPointerException.
    Preconditions.checkNotNull(proc.getId());
    return proc;
  }

}
