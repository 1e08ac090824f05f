package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AgentResultFetcher;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorator which can be used on top of another work output to schedule a file
 * fetch upon a particular process exiting. If the fetch fails while the child
 * succeeded, this {@link WorkOutput} reports a failure.
 */
public class ResultFetcherWorkOutput implements WorkOutput {
  public static enum I18nKeys implements I18nKey {
    FETCH_FAILED("message.command.service.common.fetchFailed");

    private String key;

    I18nKeys(String key) {
      this.key = key;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  private static final AtomicLong KEY_ID = new AtomicLong();

  private static final Logger LOG = LoggerFactory
      .getLogger(ResultFetcherWorkOutput.class);

  /** Number of times we'll try to fetch on success. */
  @VisibleForTesting
  public static final int MAX_FETCHES = 10;

  /** Number of times we'll try to fetch on failure. */
  private static final int MAX_FETCHES_ON_FAILURE = 6;

  private long procId;
  private String fetcherKey;
  private String relPath;
  private String tempPath;
  private WrappedWorkOutput child;
  private boolean allDone;
  private boolean success;

  private ResultFetcherWorkOutput() {
  }

  /**
   * Creates a {@link WorkOutput} for the given child and process.
   * 
   * @param relPath The relative path to fetch within the process's files.
   */
  public ResultFetcherWorkOutput(WrappedWorkOutput child, long procId,
      String relPath) {
    this.child = child;
    // The counter makes each instance's key unique, so two fetchers over the same kind of child
    // never share a result slot.
    this.fetcherKey =
        getClass().getSimpleName() + "-" + child.getClass().getSimpleName()
            + "-" + KEY_ID.getAndIncrement();
    this.procId = procId;
    this.relPath = relPath;
  }

  public File getFile() {
    return tempPath != null ? new File(tempPath) : null;
  }

  @VisibleForTesting
  public long getProcessId() {
    return procId;
  }

  private void updateFetch(CmdWorkCtx ctx) {
    DbProcess process = ctx.getCmfEM().findProcess(procId);
    Preconditions.checkState(process != null);

    String urlSuffix =
        String.format("process/%d-%s/files/%s", process.getId(),
            process.getName(), relPath);
    AgentResultFetcher.ResultValue rv =
        ctx.getServiceDataProvider()
            .getAgentResultFetcher()
            .fetchAndEnqueue(ctx.getCmfEM(),
                ctx.getServiceDataProvider(),
                process.getCommand(),
                child.inWait() ? getInProgressKey() : fetcherKey, urlSuffix,
                process.getHost().getHeartbeat());

    // No result yet; nothing changes, and the next update tries again.
    if (rv == null) {
      LOG.debug(String.format(
          "No result available for process:%s(id:%s,cmd:%s) at url:%s",
          process.getName(), process.getId(), process.getCommand(), urlSuffix));
      return;
    }

    LOG.debug(String.format(
        "Result available for process:%s(id:%s,cmd:%s). Result:%s",
        process.getName(), process.getId(), process.getCommand(), rv));
    boolean fetchSuccesful = false;
    if (rv.error == null) { // success
      fetchSuccesful = true;
      tempPath = rv.path.getAbsolutePath();
    }

    if (!child.inWait()) {
      // Terminating condition of this WO is when we are done fetching this
      // file. For a successful child, allDone is set if we have fetched the
      // file OR the fetch count has crossed MAX_FETCHES. For an unsuccesful
      // child we wait only for MAX_FETCHES_ON_FAILURE.
      if (fetchSuccesful) {
        allDone = true;
      } else {
        if (child.getType() == WorkOutputType.SUCCESS) {
          // The check is strictly greater than, so a successful child gives up only after 11 fetch
          // attempts, and a failed child after 7.
          allDone = rv.fetchCount > MAX_FETCHES;
        } else {
          allDone = rv.fetchCount > MAX_FETCHES_ON_FAILURE;
        }
      }
    } else {
      LOG.debug(String.format(
          "Child is still in wait state for process:%s(id:%s,cmd:%s)",
          process.getName(), process.getId(), process.getCommand()));
    }

    if (allDone) {
      LOG.debug(String.format("All is done for process:%s(id:%s,cmd:%s)",
          process.getName(), process.getId(), process.getCommand()));

      final AgentResultFetcher fetcher =
          ctx.getServiceDataProvider().getAgentResultFetcher();
      final long cmdId = ctx.getCommandId();
      // The keys are expired only after the transaction commits, so a rollback keeps the fetched
      // results.
      ctx.getCmfEM().addPostCommitHandler(
          new CmfEntityManager.CmfEMEventHandler() {
            @Override
            public void handleCmfEmEvent(CmfEntityManager cmfEM) {
              fetcher.expire(cmdId, fetcherKey);
              fetcher.expire(cmdId, getInProgressKey());
            }
          });
      // Even a successful child is reported as a failure when its file could not be fetched.
      success = fetchSuccesful;
      if (rv.error != null) { // failure
        LOG.warn("Unable to fetch result from agent.", rv.error);
      }

      // Log the process that just finished.
      LOG.info(
          "Result fetcher complete; "
              + "process={}/{}, program={}, arguments={}, "
              + "user={}, group={} completed with message: {}",
          process.getId(), process.getName(), process.getProgram(),
          process.getArguments(), process.getUser(), process.getGroup(),
          I18n.t(child.getWrappedWorkOutput().getMessage()));
    }
  }

  @Override
  public WorkOutputType getType() {
    if (!allDone) {
      return null;
    }
    // The child's own type shows through only when the fetch worked.
    return success ? child.getType() : WorkOutputType.FAILURE;
  }

  @Override
  public MessageWithArgs getMessage() {
    // Before allDone, success is still false, so a successful child shows the fetch-failed message
    // until the fetch finishes.
    if (!success && child.getType() == WorkOutputType.SUCCESS) {
      MessageWithArgs msg = MessageWithArgs.of(I18nKeys.FETCH_FAILED);
      return msg;
    }

    return child.getMessage();
  }

  @Override
  public boolean inWait() {
    return !allDone;
  }

  @Override
  public ResultFetcherWorkOutput update(CmdWorkCtx ctx) {
    // The child is updated first, so updateFetch sees whether it has just left its wait state.
    child = child.update(ctx);
    updateFetch(ctx);
    return this;
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    try {
      return child.onAbort(ctx);
    } finally {
      // The fetch still runs in finally, even if aborting the child throws, so whatever output
      // exists is still collected.
      updateFetch(ctx);
    }
  }

  /**
   * Method to get the key to use for the fetch while we're still waiting
   * for the child to return the first time.
   */
  private String getInProgressKey() {
    return fetcherKey + ".inprogress";
  }

  /**
   * @return Return the wrapped work output that is under this result fetcher
   * work output.
   */
  public WorkOutput getChild() {
    return child;
  }
}
