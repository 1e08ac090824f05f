package com.wellerix.cmf.service;

import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.TempFileOutputStream;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches results from HTTP servers in a asynchronous manner. This keeps track
 * of current fetches as well as their status. The results will be saved to a
 * file so that it can be picked up.
 *
 */
public class AgentResultFetcher {

  private static final Logger LOG = LoggerFactory.getLogger(AgentResultFetcher.class);
  /**
   * A fixed pool of 5 daemon threads. The queue is unbounded, so extra fetches wait instead of
   * being rejected.
   */
  private static final int CORE_POOL_SIZE = 5;

  @VisibleForTesting
  private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
  /**
   * The queue field must be initialized before this line, because the pool takes it as its work
   * queue.
   */
  private ExecutorService clientPool = createClientPool();

  private ExecutorService createClientPool() {
    return new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE, 0L,
        TimeUnit.MILLISECONDS, queue, new ThreadFactoryBuilder().setDaemon(true)
        .setNameFormat(AgentResultFetcher.class.getSimpleName() + "-%d")
        .build());

  }

  /**
   * Key to identify the results.
   */
  private static class ResultKey {
    private final long commandId;
    private final String key;

    public ResultKey(long commandId, String key) {
      this.commandId = commandId;
      this.key = key;

    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ResultKey) {
        ResultKey that = (ResultKey) obj;
        // commandId is boxed here. Equality needs both the same command id and the same key.
        return Objects.equal(this.commandId, that.commandId)
            && Objects.equal(this.key, that.key);
      } else {
        return false;
      }
    }

    @Override
    public String toString() {
      return "ResultKey [commandId=" + commandId + ", key=" + key + "]";
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(commandId, key);
    }

  }

  /**
   * The result of a fetch.
   */
  public static class ResultValue {

    /**
     * Where the results were saved on the filesystem.
     */
    public final File path;

    /**
     * Throwable if there was an error fetching results.
     */
    public final Throwable error;

    /**
     * This is the # of attempts a fetcher took to succeed.
     */
    public final long fetchCount;

    /**
     * This is the timestamp for when this result was first discovered.
     */
    public final long timestamp;

    @VisibleForTesting
    public ResultValue(Throwable e, long fetchCount) {
      this(null, e, fetchCount);
    }

    @VisibleForTesting
    public ResultValue(File path, long fetchCount) {
      this(path, null, fetchCount);
    }

    ResultValue(File path, Throwable e, long fetchCount) {
      this.path = path;
      this.error = e;
      this.fetchCount = fetchCount;
      // The timestamp is set when the result is created, and expiry is measured from it.
      this.timestamp = System.currentTimeMillis();
    }

    public String toString() {
      return String
          .format(
              "ResultValue [path=%s, error=%s, fetchCount=%s, timestamp=%s]",
              path == null ? "null" : path.getAbsolutePath(), error,
              fetchCount, String.valueOf(timestamp));
    }
  }

  /**
   * Task to fetch a resource given a DbHostHeartbeat.
   */
  private class ResultFetcher implements Callable<ResultValue> {
    private final File target;
    private final URL url;
    private final ResultKey resultKey;
    private final DbHostHeartbeat hb;
    private final long fetchCount;

    public ResultFetcher(ResultKey resultKey, File target, URL url,
        DbHostHeartbeat hb, long fetchCount) {
      this.resultKey = resultKey;
      this.target = target;
      this.url = url;
      this.hb = hb;
      this.fetchCount = fetchCount;
    }

    @Override
    public ResultValue call() throws Exception {
      try {
        return callInternal();
      } catch (Throwable t) {
        LOG.error(String.format("Unknown error occured while executing %s",
            this), t);
        throw t;
      }
    }

    private ResultValue callInternal() {
      TempFileOutputStream out = null;
      InputStream is = null;
      ResultValue resultValue;
      try {
        is = read(url, hb);
        LOG.debug(String.format("Connected successfully for %s", this));
        // Data goes to a temporary file and only reaches the target on commit, so readers never
        // see a partial download.
        out = new TempFileOutputStream(target);
        ByteStreams.copy(is, out);
        LOG.debug(String.format("Successfully downloaded for %s", this));
        out.commit();
        resultValue = new ResultValue(target, fetchCount);
      } catch (Exception e) {
        LOG.debug(String.format("Exception while fetching for %s", this));
        if (out != null) {
          // Removes a partly written temporary file after a failed copy.
          out.discardTemp();
        }
        resultValue = new ResultValue(e, fetchCount);
        // No warning for FileNotFound (a 404).
        if (!(e instanceof FileNotFoundException)) {
          LOG.warn("Error fetching result from agent.", e);
        }
      } finally {
        // The input stream is always closed. The output is committed or discarded above.
        IOUtils.closeQuietly(is);
      }
      LOG.debug(String.format("ReturningValue %s", resultValue));
      return resultValue;
    }

    @Override
    public String toString() {
      return "ResultFetcher [target="
          + (target == null ? "null" : target.getAbsolutePath()) + ", url="
          + url + ", resultKey=" + resultKey + ", hb="
          + (hb == null ? "null" : hb.getHostId()) + "]";
    }
  }

  /**
   * Mainly for unittest support.
   */
  @VisibleForTesting
  InputStream read(URL url, DbHostHeartbeat hb) throws IOException {
    return ConnectionUtils.readAgentUrlWithTimeouts(url, hb);
  }

  @VisibleForTesting
  void submitTask(Runnable task) {
    clientPool.submit(task);
    LOG.debug(String.format("Current queue depth is %s", queue.size()));
  }

  /**
   * Entries are evicted 30 minutes after their last access, so forgotten fetches do not stay
   * cached forever.
   */
  private final Cache<ResultKey, Future<ResultValue>> data = CacheBuilder
      .newBuilder().expireAfterAccess(30, TimeUnit.MINUTES).build();

  /**
   * Retrieve the ResultValue for the given command id and key. Could be null if
   * the download has not been finished yet.
   *
   * @param cmd Command
   * @param key
   * @return ResultValue if present or null if does not exist yet.
   */
  public ResultValue getResultValue(DbCommand cmd, String key) {
    Preconditions.checkNotNull(cmd);
    Preconditions.checkNotNull(key);

    // getIfPresent returns null for an unknown key, which makes the next line throw. The catch
    // then returns null.
    Future<ResultValue> f = data.getIfPresent(new ResultKey(cmd.getId(), key));
    try {
      return f.isDone() ? f.get() : null;
    } catch (Exception e) {
      LOG.error(String.format("Unknown error occured while executing %s", this));
      return null;
    }
  }

  /**
   * Enqueue a task to fetch a url given the urlSuffix and DbHostHeartbeat.
   *
   * @param em
   * @param cmd
   * @param key
   * @param urlSuffix
   * @param hb
   * @throws IOException
   */
  public void enqueue(CmfEntityManager em, DbCommand cmd, String key,
      String urlSuffix, DbHostHeartbeat hb) throws IOException {
    URL url = createAgentUrl(hb, urlSuffix);
    if (url == null) {
      throw new RuntimeException("Agent URL could not be created.");
    }
    CommandStorage storage = AppContext.getBeanByClass(CommandStorage.class);
    // If the key is already cached, the cached future is replaced and the earlier fetch stays
    // unreferenced here.
    File target = storage.getTempFile(em, cmd, key);
    ResultKey resultKey = new ResultKey(cmd.getId(), key);
    // fetchCount is 1 since this is the first attempt and it is submitted
    // immediately.
    submitAndCacheIt(resultKey, new ResultFetcher(resultKey, target, url, hb,
        1));
  }

  /**
   * Fetch and enqueue a URL in the following manner:
   * <ul>
   * <li>If there is no task enqueued for the given key, then queue up task and
   * return null</li>
   * <li>If there is a finished task, then
   * <ul>
   * <li>If the value was successful, then return that value</li>
   * <li>If there is an error, resubmit fetch task and return previous
   * value</li>
   * </ul>
   * </li>
   * </ul>
   *
   * @param em
   * @param cmd
   * @param key
   * @param urlSuffix
   * @param hb
   * @return
   */
  public ResultValue fetchAndEnqueue(CmfEntityManager em,
      ServiceDataProvider sdp, DbCommand cmd, String key, String urlSuffix,
      DbHostHeartbeat hb) {

    // The heartbeat interval is read in seconds and converted to milliseconds in expired.
    long hbInterval = sdp.getScmParamTrackerStore().get(
        ScmParams.HEARTBEAT_INTERVAL).longValue();

    URL url = createAgentUrl(hb, urlSuffix);

    ResultKey resultKey = new ResultKey(cmd.getId(), key);
    Future<ResultValue> ret = data.getIfPresent(resultKey);
    // An already cached future takes precedence over the URL error, so the caller keeps seeing the
    // earlier result.
    if (url == null && ret == null) {

      final ResultValue resultValue = new ResultValue(null, new Exception(
          "Agent URL could not be created."), 1L);
      FutureTask<ResultValue> future = new FutureTask<ResultValue>(
          new Callable<ResultValue>() {
        @Override
        public ResultValue call() throws Exception {
          return resultValue;
        }
      });
      data.put(resultKey, future);
      // The future is run at once so it is already done, and later calls return this error through
      // the done-result path.
      future.run();

      return resultValue;
    }
    File target;
    try {
      CommandStorage storage = AppContext.getBeanByClass(CommandStorage.class);
      target = storage.getTempFile(em, cmd, key);
    } catch (IOException ioe) {
      LOG.error(String.format("Exception occured while handling tempfile %s",
          this));
      return null;
    }
    // The cache is read again after the temp file lookup, because another caller may have changed
    // the entry.
    ret = data.getIfPresent(resultKey);
    // This is the case where no task has been scheduled at all
    if (ret == null) {
      ResultFetcher task = new ResultFetcher(resultKey, target, url, hb,
          /* fetchCount */1);
      LOG.debug(String.format("Submitting task for %s", task));
      submitAndCacheIt(resultKey, task);
      return null;
    } else if (ret.isDone() == false) {
      return null;
    }
    ResultValue value;
    // This is the case where one is enqueued and done
    try {
      value = ret.get();
    } catch (Exception e) {
      LOG.debug(String.format("Unknown error occured while executing %s",
          e.getMessage()));
      return null;
    }
    // A successful result is returned even when it is stale. The refetch only replaces the cached
    // entry for later calls.
    if (value.error == null) {
      // Return value, but if it has expired requeue it
      if (expired(value, hbInterval)) {
        ResultFetcher task = new ResultFetcher(resultKey, target, url, hb,
            /* fetchCount */1);
        LOG.debug(String.format("Expire current, submitting next fetch for %s",
            task));
        submitAndCacheIt(resultKey, task);
      }
      return value;
    } else {
      // This happens when there is an error and we need to re-enqueue
      ResultFetcher task = new ResultFetcher(resultKey, target, url, hb,
          value.fetchCount + 1);
      LOG.debug(String.format(
          "Re-submitting and returning old one task for %s", task));
      submitAndCacheIt(resultKey, task);
      return value;
    }
  }

  private boolean expired(ResultValue value, long hbInterval) {
    // 3X heartbeat is the current wait time.
    if (System.currentTimeMillis() - value.timestamp > 3 * hbInterval * 1000) {
      return true;
    }
    return false;
  }

  private void submitAndCacheIt(ResultKey resultKey, ResultFetcher callable) {
    FutureTask<ResultValue> task = new FutureTask<ResultValue>(callable);
    data.put(resultKey, task);
    submitTask(task);
  }

  /**
   * Expire any references in commandId to key. This will cause a client to
   * re-submit a task unless the given entry is referenced elsewhere.
   *
   * @param commandId
   * @param key
   */
  public void expire(long commandId, String key) {
    ResultKey resultKey = new ResultKey(commandId, key);
    // After this, fetchAndEnqueue for the same key starts a new fetch. Any running task keeps
    // going but is no longer cached.
    data.invalidate(resultKey);
    LOG.debug(String.format("Invalidated mapping for %s", resultKey));
  }

  private static URL createAgentUrl(DbHostHeartbeat hb, String rest) {
    if (hb != null && hb.getHostStatus() != null
        && hb.getHostStatus().getAgentUrl() != null) {
      try {
        String agentUrl = hb.getHostStatus().getAgentUrl();
        if (!agentUrl.endsWith("/")) {
          throw new MalformedURLException("Unexpected agent url: " + agentUrl);
        }
        return new URL(agentUrl + rest);
      } catch (MalformedURLException e) {
        LOG.warn("Could not generate url: ", e);
        return null;
      }
    }
    LOG.warn("Could not generate agent url due to missing heartbeat or host status");
    return null;
  }

  @VisibleForTesting
  void drainForTesting() throws InterruptedException {
    clientPool.shutdown();
    clientPool.awaitTermination(1, TimeUnit.MINUTES);
    // recreate bc we may call this test multiple times.
    this.clientPool = createClientPool();
  }

}
