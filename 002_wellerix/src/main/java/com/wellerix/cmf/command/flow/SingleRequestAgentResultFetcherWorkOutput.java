package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.service.AgentResultFetcher;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorator on the output of a one-off process: once the process has
 * succeeded, a single request fetches a file of the process from its agent,
 * and the output waits for that fetch. A child that fails or is aborted is
 * passed through and nothing is fetched.
 */
public class SingleRequestAgentResultFetcherWorkOutput implements WorkOutput {

  private static final Logger LOG =
      LoggerFactory.getLogger(SingleRequestAgentResultFetcherWorkOutput.class);

  private static final AtomicLong KEY_ID = new AtomicLong();

  private WorkOutput child;
  private String relPath;
  /** Whether a failed fetch turns a successful child into a failure. */
  private boolean failOnFetchError;
  private String fetcherKey;
  private boolean inWait;
  private boolean requested;
  private boolean fetchFailed;
  private String tempPath;

  // For JSON.
  private SingleRequestAgentResultFetcherWorkOutput() {
  }

  /**
   * @param child the output of the process, or of a wrapper around it.
   * @param relPath the path of the file to fetch within the process's files.
   * @param failOnFetchError whether the output fails when the file can not be
   *        fetched although the process succeeded.
   */
  public SingleRequestAgentResultFetcherWorkOutput(WorkOutput child,
      String relPath, boolean failOnFetchError) {
    this.child = Preconditions.checkNotNull(child);
    this.relPath = Preconditions.checkNotNull(relPath);
    this.failOnFetchError = failOnFetchError;
    this.fetcherKey = getClass().getSimpleName() + "-"
        + child.getClass().getSimpleName() + "-" + KEY_ID.getAndIncrement();
    this.inWait = child.inWait();
  }

  /**
   * The fetched file, or null if none was fetched.
   */
  public File getFile() {
    return tempPath != null ? new File(tempPath) : null;
  }

  /**
   * The key of the fetch in the {@link AgentResultFetcher}, to expire it.
   */
  public String getFetcherKey() {
    return fetcherKey;
  }

  public WorkOutput getChild() {
    return child;
  }

  @Override
  public WorkOutputType getType() {
    if (fetchFailed && failOnFetchError
        && child.getType() == WorkOutputType.SUCCESS) {
      return WorkOutputType.FAILURE;
    }
    return child.getType();
  }

  @Override
  public MessageWithArgs getMessage() {
    if (fetchFailed && failOnFetchError
        && child.getType() == WorkOutputType.SUCCESS) {
      return MessageWithArgs.of(ResultFetcherWorkOutput.I18nKeys.FETCH_FAILED);
    }
    return child.getMessage();
  }

  @Override
  public boolean inWait() {
    return inWait;
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    if (!requested) {
      if (child.inWait()) {
        child = child.update(ctx);
      }
      if (child.inWait()) {
        inWait = true;
        return this;
      }
      if (child.getType() != WorkOutputType.SUCCESS) {
        inWait = false;
        return this;
      }
      request(ctx);
      return this;
    }
    DbCommand cmd = ctx.getCmfEM().findCommand(ctx.getCommandId());
    AgentResultFetcher.ResultValue rv = ctx.getServiceDataProvider()
        .getAgentResultFetcher().getResultValue(cmd, fetcherKey);
    if (rv == null) {
      return this;
    }
    if (rv.error == null) {
      tempPath = rv.path.getAbsolutePath();
    } else {
      LOG.warn("Unable to fetch " + relPath + " from agent.", rv.error);
      fetchFailed = true;
    }
    inWait = false;
    return this;
  }

  /**
   * Asks the agent of the process's host for the file, once.
   */
  private void request(CmdWorkCtx ctx) {
    requested = true;
    Long procId = findProcId(child);
    DbProcess proc = procId == null ? null : ctx.getCmfEM().findProcess(procId);
    DbHostHeartbeat hb = proc == null ? null : proc.getHost().getHeartbeat();
    if (hb == null) {
      LOG.warn("No process or agent to fetch {} from (process id {})", relPath, procId);
      fetchFailed = true;
      inWait = false;
      return;
    }
    String urlSuffix = String.format("process/%d-%s/files/%s", proc.getId(),
        proc.getName(), relPath);
    try {
      ctx.getServiceDataProvider().getAgentResultFetcher().enqueue(
          ctx.getCmfEM(), ctx.getCmfEM().findCommand(ctx.getCommandId()),
          fetcherKey, urlSuffix, hb);
      inWait = true;
    } catch (IOException | RuntimeException e) {
      LOG.warn("Unable to request " + urlSuffix + " from agent.", e);
      fetchFailed = true;
      inWait = false;
    }
  }

  /**
   * The id of the process whose output is (possibly wrapped) in the given one.
   */
  private static Long findProcId(WorkOutput out) {
    if (out instanceof ProcWaitOutput) {
      return ((ProcWaitOutput) out).getProcId();
    } else if (out instanceof WrappedWorkOutput) {
      return findProcId(((WrappedWorkOutput) out).getWrappedWorkOutput());
    } else if (out instanceof ResultFetcherWorkOutput) {
      return ((ResultFetcherWorkOutput) out).getProcessId();
    }
    return null;
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    if (!requested && child.inWait()) {
      return child.onAbort(ctx);
    }
    return false;
  }
}
