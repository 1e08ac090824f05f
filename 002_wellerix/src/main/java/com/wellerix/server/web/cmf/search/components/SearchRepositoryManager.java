package com.wellerix.server.web.cmf.search.components;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.EntityUpdateListener;
import com.wellerix.cmf.service.RoleChange;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.search.LuceneSearchRepository;
import com.wellerix.server.web.cmf.search.SearchDocument;
import com.wellerix.server.web.cmf.search.SearchEntity;
import com.wellerix.server.web.cmf.search.SearchEntityManager;
import com.wellerix.server.web.cmf.search.SearchRepository;
import com.wellerix.server.web.cmf.search.SearchTemplateManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Timer;
import com.yammer.metrics.core.TimerContext;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Manages a SearchRepository per locale, rebuilding if necessary.
 */
@Component
public class SearchRepositoryManager {
  /**
   * The threshold (in seconds) that defines when a search repository is
   * overdue and should be rebuilt. The default value is 3600 seconds (1 hour).
   */
  private static final Duration REBUILD_INDEX_DURATION =
  Duration.standardSeconds(Long.getLong(
      "com.wellerix.server.web.cmf.search.components.SearchRepositoryManager.REBUILD_INDEX_DURATION_SECONDS",
      Duration.standardHours(1).getStandardSeconds()));
  private static final Logger LOG =
      LoggerFactory.getLogger(SearchRepositoryManager.class.getName());

  private final ScmParamTrackerStore paramTrackerStore;
  private final EntityManagerFactory emf;
  private final ServiceHandlerRegistry shr;
  private final ViewFactory viewFactory;

  public static final String INDEX_BUILDS_TIMER_NAME = "indexBuilds";
  public static final String INDEX_SEARCH_TIMER_NAME = "indexSearch";

  private final Timer indexBuilds =
      Metrics.newTimer(getClass(), INDEX_BUILDS_TIMER_NAME);
  private final Timer indexSearches =
      Metrics.newTimer(getClass(), INDEX_SEARCH_TIMER_NAME);

  /**
   * State kept for each individual locale.
   */
  @VisibleForTesting
  static class RepoState {
    // The most current valid repository or null.
    SearchRepository latest;

    // True if a rebuild for this repo is already queued...
    boolean hasQueuedBuild = false;

    // When the last successful build occurred or
    // null if a build has never successfully been run.
    Instant lastSuccessfulBuild;

    // Map associated repository with its (count of) active query running
    // against it. Individual query executions increment this value.
    Map<SearchRepository, Integer> repos = Maps.newHashMap();
  }

  // Must ALWAYS hold 'this' while accessing or modifying this.
  @VisibleForTesting
  final Map<Locale, RepoState> stateByLocale = Maps.newHashMap();

  // The Executor that actually does the build.
  @VisibleForTesting
  final ExecutorService executor;

  // The last time some entity that affects search changed. The Instant is
  // read/replaced atomically.
  private Instant lastDirtyInstant;

  @Autowired
  public SearchRepositoryManager(ScmParamTrackerStore paramTrackerStore,
                                 EntityManagerFactory emf,
                                 ServiceHandlerRegistry shr,
                                 ViewFactory viewFactory,
                                 OperationsManager om) {
    this.paramTrackerStore = paramTrackerStore;
    this.emf = emf;
    this.shr = shr;
    this.viewFactory = viewFactory;
    this.executor = Executors.newSingleThreadExecutor(
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat("SearchRepositoryManager-%d").build());
    om.addRoleUpdateListener(new EntityUpdateListener<RoleChange>() {
      @Override
      public void onEntityUpdate(CmfEntityManager cmfEM, List<RoleChange> roleChanges) {
        dirty();
      }
    });
    initializeState();
  }

  /**
   * Initializes the state based on what's on disk. If there are any invalid
   * directories, delete them.
   */
  @VisibleForTesting
  boolean initializeState() {
    File baseDir = getBaseDir();

    // can't initialize state, must have bad directory permissions, etc.
    if (baseDir == null) {
      return false;
    }

    for (File dir : baseDir.listFiles()) {
      try {
        // Index directories are named lucene.<language>.<country>.<millis>; anything else in the
        // base directory is left untouched.
        String[] parts = dir.getName().split("\\.");
        if (parts.length != 4) {
          continue;
        }

        String shouldBeLucene = parts[0];
        if (!"lucene".equals(shouldBeLucene)) {
          continue;
        }

        String language = parts[1];
        String country = parts[2];
        // A locale with empty country still yields four parts ("lucene.en..123"), because the
        // empty part sits between two dots and is kept by split.
        Locale locale = new Locale(language, country);

        String millisStr = parts[3];
        Instant timeStamp = new Instant(Long.parseLong(millisStr));

        LuceneSearchRepository repo = new LuceneSearchRepository(dir);

        // now update our state
        RepoState state = stateByLocale.get(locale);
        if (state == null) {
          state = new RepoState();
          stateByLocale.put(locale, state);
        }
        // Repositories found on disk start with no active queries, so every one except the newest
        // is reclaimed by deleteUnusedRepos below.
        Integer prev = state.repos.put(repo, 0);
        Preconditions.checkState(prev == null);
        if (state.lastSuccessfulBuild == null ||
            state.lastSuccessfulBuild.isBefore(timeStamp)) {
          state.lastSuccessfulBuild = timeStamp;
          state.latest = repo;
        }
      } catch (Exception e) {
        // Any directory that matches the naming scheme but fails to parse or open is deleted, so
        // it is not retried on every start.
        LOG.warn("Failed to initialize search dir, deleting it: {}", dir.getPath(), e);
        LuceneSearchRepository.delete(dir);
      }
    }

    deleteUnusedRepos();
    return true;
  }

  private void deleteUnusedRepos() {
    // close each repository and delete its directory. We put the directories
    // to delete in here so that we can delete them outside this synchronized block.
    List<LuceneSearchRepository> toDelete = Lists.newArrayList();
    synchronized (this) {
      for (RepoState state : stateByLocale.values()) {
        List<SearchRepository> staleRepos = Lists.newArrayList();
        // if there are no consumers and it's not the latest, delete it.
        for (Map.Entry<SearchRepository, Integer> entry : state.repos.entrySet()) {
          // The latest repository is kept even when idle; an older one is kept until its last
          // running query finishes.
          if (!entry.getKey().equals(state.latest) &&
              entry.getValue() == 0) {
            SearchRepository repo = entry.getKey();
            if (repo instanceof LuceneSearchRepository) {
              LuceneSearchRepository luceneRepo = (LuceneSearchRepository) repo;
              luceneRepo.close();
              toDelete.add(luceneRepo);
              staleRepos.add(luceneRepo);
            }
          }
        }
        for (SearchRepository repo : staleRepos) {
          state.repos.remove(repo);
        }
      }
    }

    for (LuceneSearchRepository repo : toDelete) {
      // Rename the directory to DIR.deleting, then delete it, so that a
      // partially deleted directory no longer matches the index naming scheme.
      File dir = repo.getDirectory();
      File target = new File(dir.getParentFile(), dir.getName() + ".deleting");
      // Renaming first means an interrupted delete leaves a name with five parts, which
      // initializeState skips on the next start.
      if (dir.renameTo(target)) {
        LuceneSearchRepository.delete(target);
      }
    }
  }

  // May create the directory if it does not exist. Returns null if the
  // directory does not seem valid.
  private synchronized File getBaseDir() {
    String storage = paramTrackerStore.get(ScmParams.SERVER_STORAGE_PATH);
    File storageDir = new File(storage);
    if (!checkStorageDir(storageDir)) {
      return null;
    }

    File searchBase = new File(storage, "search");
    if (!searchBase.exists()) {
      searchBase.mkdirs();
    } else if (!checkStorageDir(searchBase)) {
      return null;
    }

    return searchBase;
  }

  private boolean checkStorageDir(File storageDir) {
    Preconditions.checkNotNull(storageDir);
    boolean checkResult = true;

    if (!storageDir.exists()) {
      LOG.error("The server storage directory [" + storageDir.getAbsolutePath() +
          "] doesn't exist.");
      checkResult = false;
    }
    if (storageDir.exists() && !storageDir.isDirectory()) {
      LOG.error("The directory [" + storageDir.getAbsolutePath() + "] cannot be " +
          "created because a file with that name already exists. Index builds will fail.");
      checkResult = false;
    }
    if (!storageDir.canRead()) {
      LOG.error("No read permission to the server storage " +
          "directory [" + storageDir.getAbsolutePath() + "]");
      checkResult = false;
    }

    if (!storageDir.canWrite()) {
      LOG.error("No write permission to the server storage " +
          "directory [" + storageDir.getAbsolutePath() + "]");
      checkResult = false;
    }
    return checkResult;
  }

  /**
   * @return The repository corresponding to 'locale'. The returned value may be
   * stale; queries performed on this repository that take a significant
   * amount of time may result in inconsistent results or a failed query:
   * the repository is deleted (eventually) by this manager.
   * May return null.
   */
  public SearchRepository getRepository(Locale locale) {
    synchronized (this) {
      enqueueBuildIfNecessary(locale);
      RepoState state = stateByLocale.get(locale);
      if (state == null ||
          state.latest == null) {
        // Will happen when we're initializing for the first time.
        return null;
      }

      return new WrappedSearchRepository(state);
    }
  }

  /**
   * Wraps query() so that the underlying repository is not reclaimed while a
   * query is running against it.
   */
  private class WrappedSearchRepository implements SearchRepository {
    private final RepoState state;

    public WrappedSearchRepository(RepoState state) {
      // Must be created under the manager's lock, as getRepository does, so that 'state' is read
      // consistently.
      Preconditions.checkState(Thread.holdsLock(SearchRepositoryManager.this));
      this.state = state;
    }

    @Override
    public List<SearchDocument> query(String queryString, int limit) throws QueryExecutionException {
      return query(queryString, null, limit);
    }

    @Override
    public List<SearchDocument> query(
        String queryString, List<Long> clusterIds, int limit) throws QueryExecutionException {
      SearchRepository repo = null;
      TimerContext context = indexSearches.time();
      try {
        synchronized (SearchRepositoryManager.this) {
          // The newest repository is taken when the query starts, not when the wrapper was made,
          // so a long-held wrapper still sees rebuilds.
          repo = state.latest;
          // Raising the count under the lock stops deleteUnusedRepos from reclaiming this
          // repository while the query runs.
          state.repos.put(repo, state.repos.get(repo) + 1);
        }

        // we have the repository, we won't delete it.
        return repo.query(queryString, clusterIds, limit);
      } finally {
        // Runs even when the query throws, so the count goes back down and the repository can be
        // reclaimed later.
        synchronized (SearchRepositoryManager.this) {
          // acknowledge that we don't need it anymore.
          state.repos.put(repo, state.repos.get(repo) - 1);
        }
        context.stop();
      }
    }
  }

  /**
   * Enqueue a build if the current one doesn't exist or is out of date.
   */
  private void enqueueBuildIfNecessary(Locale locale) {
    Preconditions.checkState(Thread.holdsLock(this));

    RepoState state = stateByLocale.get(locale);
    if (state == null) {
      state = new RepoState();
      stateByLocale.put(locale, state);
    }

    // Only allow one build per locale to be queued at once.
    if (state.hasQueuedBuild) {
      return;
    }

    if (state.latest == null ||
        olderThanThreshold(state.lastSuccessfulBuild) ||
        (lastDirtyInstant != null && state.lastSuccessfulBuild.isBefore(lastDirtyInstant))) {
      state.hasQueuedBuild = true;
      // A single thread runs builds one at a time, across every locale.
      executor.submit(new Builder(locale));
    }
  }

  private boolean olderThanThreshold(Instant lastSuccessfulBuild) {
    Duration age =  new Duration(lastSuccessfulBuild, new Instant());
    return age.isLongerThan(REBUILD_INDEX_DURATION);
  }

  /**
   * This class is called to do the actual work. Calling enqueueBuildIfNecessary
   * with the appropriate values is equivalent to submitting one of these
   * objects.
   */
  private class Builder implements Runnable {
    private Locale locale;

    Builder(Locale locale) {
      this.locale = locale;
    }

    @Override
    public void run() {
      try {
        runInternal();
      } catch (RuntimeException e) {
        LOG.error("Failed to construct repository.", e);
      }
    }

    private void runInternal() {
      RepoState state = null;
      synchronized (SearchRepositoryManager.this) {
        state = stateByLocale.get(locale);
        // Cleared before building so that changes arriving mid-build queue a fresh rebuild rather
        // than being lost.
        state.hasQueuedBuild = false;
      }
      File targetDir = makeTargetDir(locale);
      if (targetDir == null) {
        return;
      }

      TimerContext context = indexBuilds.time();
      try {
        // construct the SearchRepository and swap it in state.
        SearchRepository searchRepository = null;
        try {
          List<SearchDocument> docs = createDocuments(locale);
          LOG.info("Constructing repo:" + new Instant());
          searchRepository = new LuceneSearchRepository(targetDir, docs);
          LOG.info("Finished constructing repo:" + new Instant());

          synchronized (SearchRepositoryManager.this) {
            state.lastSuccessfulBuild = new Instant();
            state.latest = searchRepository;
            // Each target directory carries a fresh millisecond timestamp, so a new repository
            // must never already be in the map.
            Integer prev = state.repos.put(searchRepository, 0);
            Preconditions.checkState(prev == null);
          }
          // The previous latest is reclaimed here once nothing is querying it; a repository still
          // in use is removed on a later call.
          deleteUnusedRepos();
        } catch (IOException e) {
          LOG.error("Failed to construct repository for {}", locale, e);
        }
      } finally {
        context.stop();
      }
    }
  }

  // Construct and return the unique target directory; this always exists or
  // we return null.
  private File makeTargetDir(Locale locale) {
    File baseDir = getBaseDir();
    if (baseDir == null) {
      return null;
    }
    File target = new File(baseDir, "lucene." + locale.getLanguage() + "." +
              locale.getCountry() + "." + System.currentTimeMillis());
    // mkdirs returning false is not checked directly; isDirectory below covers both "already
    // existed" and "failed".
    target.mkdirs();
    if (!target.isDirectory()) {
      LOG.error("Could not make search index dir: {}", target);
      return null;
    }
    return target;
  }

  List<SearchDocument> createDocuments(Locale locale) throws IOException {
    // Template i18n lookups read this locale, so documents are rendered in the locale being built.
    I18n.setLocale(locale);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // The transaction is read-only and rolled back, so generating entities never writes to the
      // database.
      cmfEM.beginForRollbackAndReadonly();

      LOG.info("Initializing SearchTemplateManager:" + new Instant());
      // A new manager for each build picks up search.json and compiles its templates again every
      // time.
      SearchTemplateManager stm = new SearchTemplateManager();
      stm.initialize();

      LOG.info("Generating entities:" + new Instant());
      SearchEntityManager sem = new SearchEntityManager(shr, cmfEM, viewFactory);
      sem.generate();
      List<SearchEntity> searchEntities = sem.getEntities();
      LOG.info("Num entities:" + searchEntities.size());

      LOG.info("Generating documents:" + new Instant());
      List<SearchDocument> docs = stm.createDocuments(searchEntities);
      LOG.info("Num docs:" + docs.size());

      return docs;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Notifies that state included in the search index has changed, and queues
   * rebuilds for all known locales where needed.
   */
  public synchronized void dirty() {
    // Locales never asked for through getRepository have no state and so get no rebuild here.
    lastDirtyInstant = new Instant();
    for (Locale locale : stateByLocale.keySet()) {
      enqueueBuildIfNecessary(locale);
    }
  }
}
