/*
 * One unit of command work that starts a sync of all parcel repositories in the background and
 * reports the outcome when polled. Each instance keys its status by a string id, a random UUID
 * unless Jackson supplies one, in a static map shared by every instance. The first update records
 * PENDING and offers the sync task to the parcel update service, whose callback later sets the
 * entry to SUCCESS or FAILURE. Later updates return the work itself while pending, and a success
 * or failure output once settled. onFinish drops the entry, and retry builds a new instance with a
 * fresh id.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncRepos implements CmdWork, WorkOutput {

  public static final Logger LOG = LoggerFactory.getLogger(SyncRepos.class);

  private enum ReposSyncStatus {
    PENDING,
    SUCCESS,
    FAILURE;
  }

  /**
   * Shared by all instances and threads; the concurrent map lets the future's callback write while
   * update reads. An entry lives from the first update for its id until onFinish.
   */
  private static final ConcurrentMap<String, ReposSyncStatus> syncCompletionNotifications = Maps.newConcurrentMap();
  private static final String MSG_INFIX = "cluster.syncRepos";
  private static final String MSG_PREFIX = "message.command.cluster.syncRepos";

  /**
   * The {@link SyncRepos} identifier that is used to mark the results in {@link #syncCompletionNotifications}.
   */
  private final String id;

  public enum I18nKeys implements I18nKey {
    NAME(".name", 0),
    SYNC_REPOS_SUCCESS(".syncReposSuccess", 0),
    SYNC_REPOS_FAILURE(".syncReposFailure", 0),
    ;

    private final String suffix;
    private final int numArgs;

    private I18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      // Joins prefix and suffix; NAME, for example, gives message.command.cluster.syncRepos.name.
      return String.format("%s%s", MSG_PREFIX, suffix);
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  @JsonCreator
  public SyncRepos(@JsonProperty("id") String id) {
    this.id = id;
  }

  public SyncRepos() {
    // A random UUID keeps this instance's entry apart from others in the shared map.
    this(UUID.randomUUID().toString());
  }

  @Override
  public WorkOutputType getType() {
    throw new IllegalStateException();
  }

  @Override
  public MessageWithArgs getMessage() {
    return MessageWithArgs.of(I18nKeys.NAME);
  }

  @Override
  public boolean inWait() {
    return true;
  }

  @Override
  public WorkOutput update(final CmdWorkCtx ctx) {
    final ServiceDataProvider sdp = ctx.getServiceDataProvider();

    // No entry means this is the first call for this id. The entry is marked PENDING before the
    // task is offered, so a callback that finishes at once finds a key to replace.
    if (!syncCompletionNotifications.containsKey(id)) {
      syncCompletionNotifications.put(id, ReposSyncStatus.PENDING);
      DatabaseTask<List<DbParcel>> task = sdp.getParcelManager().syncAllReposTask();
      Futures.addCallback(sdp.getParcelUpdateService().offerTask(task),
          new FutureCallback<List<DbParcel>>() {
            @Override
            public void onSuccess(List<DbParcel> explosion) {
              // replace writes only while the key is present, so a callback arriving after
              // onFinish removed the entry does not bring it back.
              syncCompletionNotifications.replace(id, ReposSyncStatus.SUCCESS);
            }

            @Override
            public void onFailure(Throwable thrown) {
              LOG.info("Failed to sync parcels", thrown);
              syncCompletionNotifications.replace(id, ReposSyncStatus.FAILURE);
            }
          }, MoreExecutors.directExecutor());
      // Returning this keeps the work in progress until a later update sees a settled status.
      return this;
    } else {
      // The key was present above; if onFinish removed it in between, checkNotNull throws
      // NullPointerException instead of passing on a null status.
      ReposSyncStatus status = Preconditions.checkNotNull(syncCompletionNotifications.get(id));
      if (status == ReposSyncStatus.PENDING) {
        return this;
      } else {
        return status == ReposSyncStatus.SUCCESS
            ? WorkOutputs.success(I18nKeys.SYNC_REPOS_SUCCESS.getKey())
            : WorkOutputs.failure(ctx.getCommandId(), I18nKeys.SYNC_REPOS_FAILURE.getKey());
      }
    }
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    return false;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // doWork simply runs update, so whichever of the two is called first starts the sync.
    return update(ctx);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return getMessage();
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // Removes this id's status whatever the output, so the static map does not keep entries for
    // finished runs.
    syncCompletionNotifications.remove(id);
  }

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // A new instance with a fresh random id, so the retried sync starts again instead of reading
    // the old entry.
    return new SyncRepos();
  }
}
