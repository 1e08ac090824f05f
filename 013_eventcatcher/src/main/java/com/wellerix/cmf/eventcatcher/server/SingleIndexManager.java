/*
 * Stores events in a Lucene index through one IndexWriter and answers queries from a
 * near-real-time IndexReader opened on that writer. The reader is shared and reference-counted:
 * queries and term listings take a counted reference under this object's lock, and a refresh swaps
 * in a newer reader and drops the old one's reference, so the old reader closes only after
 * in-flight users release it. startService launches one scheduler thread that refreshes, commits
 * and trims the index in turn. stopService stops that thread, then commits and closes the writer
 * and the directory.
 */
package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.SystemTag;
import com.wellerix.cmf.event.query.DocumentGenerationException;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.event.query.LuceneUtil;
import com.wellerix.cmf.event.query.QueryAnalyzerSettings;
import com.wellerix.cmf.eventcatcher.server.uuid.JavaUuidGenerator;
import com.wellerix.cmf.eventcatcher.server.uuid.UuidGenerator;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps all events in one Lucene index. Each event written gets a UUID and the time it was
 * persisted. Writes become visible to queries when the searcher is refreshed (every
 * searcherRefreshInterval, or on {@link #forceUpdateView()}); they are committed to the directory
 * every indexCommitInterval and on {@link #flush()}. Every indexCleanupInterval, when the index
 * holds more than maxEventCapacity events (a capacity of 0 or less means no limit), the events
 * persisted first are deleted to bring it back to the capacity. At most maxQueryers queries and
 * maxPublishers writes run at once.
 */
public class SingleIndexManager extends LuceneIndexManager {
  private static final Logger LOG = LoggerFactory.getLogger(SingleIndexManager.class);

  /**
   * Directory holding the index; stopService closes it last, after the writer.
   */
  private final Directory store;
  private final IndexWriter writer;
  private final Duration searcherRefreshInterval;
  private final Duration indexCommitInterval;
  private final Duration indexCleanupInterval;
  /**
   * Bounds how many runQuery calls search at once; fair, so waiting threads get permits in arrival
   * order.
   */
  private final Semaphore queryers;
  /**
   * Bounds concurrent addDocument calls in writeEvent; getAllTermsForField and cleanup take
   * neither permit.
   */
  private final Semaphore publishers;
  private final long maxEventCapacity;
  private final UuidGenerator uuidGenerator = new JavaUuidGenerator();
  /**
   * Current shared reader; after construction it is read or replaced only while holding this
   * object's lock.
   */
  private IndexReader reader;
  /**
   * Null until startService and again after stopService.
   */
  private ScheduledExecutorService executor;

  public SingleIndexManager(Directory store, Duration searcherRefreshInterval,
      Duration indexCommitInterval, Duration indexCleanupInterval, int maxQueryers,
      int maxPublishers, long maxEventCapacity) throws IOException {
    super("Single Index Manager");
    this.store = store;
    this.searcherRefreshInterval = searcherRefreshInterval;
    this.indexCommitInterval = indexCommitInterval;
    this.indexCleanupInterval = indexCleanupInterval;
    this.queryers = new Semaphore(maxQueryers, true);
    this.publishers = new Semaphore(maxPublishers, true);
    this.maxEventCapacity = maxEventCapacity;
    this.writer = makeIndexWriter(store);
    // Commit so that a new index exists in the directory before any reader opens it.
    this.writer.commit();
    // Opened on the writer, so it sees added documents without a commit; true asks Lucene to apply
    // deletions, so deleted events are not returned.
    this.reader = IndexReader.open(writer, true);
  }

  /**
   * A writer on the directory, creating the index if there is none, that analyzes fields with
   * the event analyzers.
   */
  public static IndexWriter makeIndexWriter(Directory directory) throws IOException {
    IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_31,
        new QueryAnalyzerSettings().getDefaultAnalyzer());
    config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
    return new IndexWriter(directory, config);
  }

  @Override
  public void writeEvent(Event event) throws IOException {
    Document doc;
    try {
      // Converting before taking a publisher permit keeps conversion time outside the write limit.
      doc = LuceneUtil.eventToDocument(event);
    } catch (DocumentGenerationException e) {
      throw new IOException("Cannot index event " + event, e);
    }
    // A generated UUID is added only to events that have no id; cleanup finds the documents to
    // delete by this stored field.
    if (EventUtil.getId(event) == null) {
      doc.add(new Field(SystemTag.UUID.getTagName(), uuidGenerator.generateUuid(),
          Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));
    }
    // The persist time is set from the current clock only when the event doesn't already carry
    // one; it is indexed as a numeric long so range queries and the cleanup sort can use it.
    if (EventUtil.getFirstAttributeIfExists(event,
        SystemTag.PERSIST_TIMESTAMP.getTagName()) == null) {
      doc.add(new NumericField(SystemTag.PERSIST_TIMESTAMP.getTagName(), Field.Store.YES, true)
          .setLongValue(System.currentTimeMillis()));
    }
    // Uninterruptible: an interrupt does not abort the write, the thread keeps waiting for a
    // permit.
    publishers.acquireUninterruptibly();
    try {
      writer.addDocument(doc);
    } finally {
      publishers.release();
    }
  }

  /**
   * Synchronized with forceUpdateView so a refresh can't release the reader between reading the
   * field and incRef; every caller must decRef the result.
   */
  private synchronized IndexReader acquireReader() {
    reader.incRef();
    return reader;
  }

  /**
   * Decodes the trie-encoded long values with NUMERIC_UTILS_LONG_PARSER; equal times fall back to
   * document number, that is, index order.
   */
  private static Sort sortBy(String field, boolean descending) {
    return new Sort(new SortField(field, FieldCache.NUMERIC_UTILS_LONG_PARSER, descending),
        SortField.FIELD_DOC);
  }

  @Override
  public EventStoreQueryAPI.QueryResult runQuery(Query query, int numResults,
      boolean descending) throws IOException {
    queryers.acquireUninterruptibly();
    IndexReader r = acquireReader();
    try {
      IndexSearcher searcher = new IndexSearcher(r);
      // When no events are wanted only matches are counted: numResults 0 gives the total and an
      // empty list.
      if (numResults <= 0) {
        TotalHitCountCollector counter = new TotalHitCountCollector();
        searcher.search(query, counter);
        return new EventStoreQueryAPI.QueryResult(counter.getTotalHits(),
            Lists.<Event>newArrayList());
      }
      // Caps the hit count at the index size so Lucene doesn't size its queue beyond the
      // documents, and keeps it at least 1 because search needs a positive count. Example: 1000
      // wanted on 10 documents gives 10; on an empty index it gives 1.
      int n = Math.min(numResults, Math.max(1, r.maxDoc()));
      TopFieldDocs docs = searcher.search(query, null, n,
          sortBy(EventAttribute.CREATE_TIMESTAMP.name(), descending));
      List<Event> events = Lists.newArrayListWithCapacity(docs.scoreDocs.length);
      for (ScoreDoc sd : docs.scoreDocs) {
        events.add(LuceneUtil.eventFromDocument(searcher.doc(sd.doc)));
      }
      // totalHits counts every match, not only the events returned.
      return new EventStoreQueryAPI.QueryResult(docs.totalHits, events);
    } finally {
      // Released in finally so a failed search neither leaks a reader reference nor keeps a query
      // permit.
      r.decRef();
      queryers.release();
    }
  }

  @Override
  public List<String> getAllTermsForField(String field) throws IOException {
    List<String> ret = Lists.newArrayList();
    IndexReader r = acquireReader();
    try {
      // Positions the enumeration at the field's first term, because terms are ordered by field
      // and then by text.
      TermEnum terms = r.terms(new Term(field, ""));
      try {
        do {
          Term t = terms.term();
          // Stops when terms run out (null) or the next field begins, so the list holds the
          // field's terms in index order, or is empty.
          if (t == null || !t.field().equals(field)) {
            break;
          }
          ret.add(t.text());
        } while (terms.next());
      } finally {
        terms.close();
      }
    } finally {
      r.decRef();
    }
    return ret;
  }

  @Override
  public void flush() throws IOException {
    // Only makes writes durable; queries see them after forceUpdateView.
    writer.commit();
  }

  @Override
  public void forceUpdateView() throws IOException {
    IndexReader newReader;
    synchronized (this) {
      // Null means the writer has nothing new, so the current reader stays.
      newReader = IndexReader.openIfChanged(reader, writer, true);
      if (newReader == null) {
        return;
      }
      IndexReader old = reader;
      reader = newReader;
      // Drops only this object's reference; the old reader closes once queries still holding it
      // call decRef.
      old.decRef();
    }
  }

  @Override
  public int getNumEvents() throws IOException {
    // Counts from the writer, so it can include events that queries can't see yet.
    return writer.numDocs();
  }

  @Override
  public long getMaxEventCapacity() {
    return maxEventCapacity;
  }

  /**
   * Deletes the events persisted first until the index holds no more than maxEventCapacity.
   */
  void cleanup() throws IOException {
    if (maxEventCapacity <= 0) {
      return;
    }
    // Refreshes first so the count includes recent writes.
    forceUpdateView();
    IndexReader r = acquireReader();
    try {
      // Example: capacity 1000 with 1250 events gives an excess of 250, so the 250
      // earliest-persisted events are deleted.
      long excess = r.numDocs() - maxEventCapacity;
      if (excess <= 0) {
        return;
      }
      LOG.info("Index holds {} events, more than its capacity of {}; deleting the oldest {}",
          new Object[] {r.numDocs(), maxEventCapacity, excess});
      IndexSearcher searcher = new IndexSearcher(r);
      // Ascending persist time puts the earliest-persisted events first; the cast caps a huge
      // excess at the int range.
      TopFieldDocs oldest = searcher.search(new MatchAllDocsQuery(), null,
          (int) Math.min(excess, Integer.MAX_VALUE),
          sortBy(SystemTag.PERSIST_TIMESTAMP.getTagName(), false));
      for (ScoreDoc sd : oldest.scoreDocs) {
        String uuid = searcher.doc(sd.doc).get(SystemTag.UUID.getTagName());
        // Documents without a stored UUID stay in the index.
        if (uuid != null) {
          writer.deleteDocuments(new Term(SystemTag.UUID.getTagName(), uuid));
        }
      }
    } finally {
      r.decRef();
    }
    // The commit makes the deletions durable and the refresh hides them from queries.
    writer.commit();
    forceUpdateView();
  }

  private void schedule(final String what, Duration interval, final Runnable task) {
    // With a fixed delay each run starts one interval after the previous run ends, and the single
    // thread runs refresh, commit and cleanup one at a time. Catching Throwable keeps the task
    // scheduled, since a scheduled task that throws is never run again.
    executor.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        try {
          task.run();
        } catch (Throwable t) {
          LOG.error("Index " + what + " failed", t);
        }
      }
    }, interval.getMillis(), interval.getMillis(), TimeUnit.MILLISECONDS);
  }

  private abstract static class IOTask implements Runnable {
    abstract void runIO() throws IOException;

    @Override
    public void run() {
      try {
        runIO();
      } catch (IOException e) {
        // Wraps the checked exception so it can leave Runnable.run and reach schedule's handler
        // with its cause.
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  protected synchronized void startService() throws EnterpriseServiceException {
    // One daemon thread, so the scheduler doesn't keep the JVM alive.
    executor = Executors.newScheduledThreadPool(1,
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat("SingleIndexManager-%d").build());
    schedule("refresh", searcherRefreshInterval, new IOTask() {
      @Override
      void runIO() throws IOException {
        forceUpdateView();
      }
    });
    schedule("commit", indexCommitInterval, new IOTask() {
      @Override
      void runIO() throws IOException {
        flush();
      }
    });
    schedule("cleanup", indexCleanupInterval, new IOTask() {
      @Override
      void runIO() throws IOException {
        cleanup();
      }
    });
  }

  @Override
  protected synchronized void stopService() throws EnterpriseServiceException {
    if (executor != null) {
      // Interrupts a running task and cancels the scheduled ones before the index is closed.
      executor.shutdownNow();
      executor = null;
    }
    try {
      // Pending writes are committed, then the reader reference is released before the writer
      // closes, and the directory closes last.
      writer.commit();
      synchronized (this) {
        reader.decRef();
      }
      writer.close();
      store.close();
    } catch (IOException e) {
      throw new EnterpriseServiceException(e);
    }
  }

  @Override
  public void reportState(PrintWriter writer) {
    try {
      writer.println("Events in index: " + getNumEvents() + "<br/>");
    } catch (IOException e) {
      writer.println("Error counting events: " + e + "<br/>");
    }
    // A capacity of 0 or less is shown as unlimited, matching cleanup's no-limit case.
    writer.println("Capacity: " + (maxEventCapacity > 0 ? maxEventCapacity : "unlimited")
        + "<br/>");
  }
}
