package com.wellerix.server.cmf.node;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the host scans of the add-hosts wizard. A request names hosts in the form that
 * {@link NodeParser} reads; each host is scanned by a {@link NodeScanner} on this service's
 * threads, and the request collects the scans as they end.
 * <p/>
 * A host whose scan is still running when another request names it is not scanned twice: the
 * second request waits for the same scan (a duplicate scan). A successful scan is reused by later
 * requests for as long as the cache time (a cache hit); failed scans are never reused.
 */
@SuppressWarnings("deprecation")
public class NodeScannerService {
  private static final Logger LOG = LoggerFactory.getLogger(NodeScannerService.class);

  public static final int DEFAULT_SSH_PORT = 22;
  public static final int DEFAULT_MAX_THREADS = 20;
  /** How long a successful scan is reused, in seconds. */
  public static final int DEFAULT_CACHE_TTL_SECONDS = 60;

  private static final NodeScannerService singleton = new NodeScannerService();

  private final ExecutorService executor;
  private final Duration cacheTtl;
  private final AtomicInteger nextRequestId = new AtomicInteger(0);
  private final ConcurrentMap<Integer, Request> requests =
      new ConcurrentSkipListMap<Integer, Request>();
  /** The latest scan of each host and port. Guarded by this. */
  private final Map<String, NodeScanner> scanners = Maps.newHashMap();

  private final AtomicLong numTriggeredScans = new AtomicLong();
  private final AtomicLong numDuplicateScans = new AtomicLong();
  private final AtomicLong numCacheHits = new AtomicLong();

  public static NodeScannerService getSingleton() {
    return singleton;
  }

  public NodeScannerService() {
    this(DEFAULT_MAX_THREADS);
  }

  /**
   * @param maxThreads how many hosts are scanned at the same time
   */
  public NodeScannerService(int maxThreads) {
    this(maxThreads, DEFAULT_CACHE_TTL_SECONDS);
  }

  /**
   * @param maxThreads how many hosts are scanned at the same time
   * @param ttl how long, in seconds, a successful scan is reused; 0 reuses none
   */
  public NodeScannerService(int maxThreads, int ttl) {
    this.executor = Executors.newFixedThreadPool(maxThreads,
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat("NodeScanner-%d").build());
    this.cacheTtl = Duration.standardSeconds(ttl);
  }

  /**
   * One scan request: the hosts of one submission and their scans, in the order they end.
   */
  public class Request implements Observer {
    private final int id;
    private final int numTotalScans;
    /** The scans of this request's hosts, ended or not. */
    private final List<NodeScanner> scans = Lists.newArrayList();
    private final List<NodeScanner> finishedScans = Lists.newArrayList();
    /** How many of the finished scans getNextFinishedScans has handed out. */
    private int numHandedOut = 0;
    private volatile Instant lastAccess = Instant.now();

    Request(int id, int numTotalScans) {
      this.id = id;
      this.numTotalScans = numTotalScans;
    }

    public int getId() {
      return id;
    }

    public int getNumTotalScans() {
      return numTotalScans;
    }

    public synchronized int getNumFinishedScans() {
      return finishedScans.size();
    }

    /** The scans that have ended so far. */
    public synchronized List<NodeScanner> getFinishedScans() {
      return ImmutableList.copyOf(finishedScans);
    }

    /** Waits until every scan of the request has ended, and returns them. */
    public synchronized List<NodeScanner> getAllFinishedScans() throws InterruptedException {
      while (finishedScans.size() < numTotalScans) {
        wait();
      }
      return ImmutableList.copyOf(finishedScans);
    }

    /** The scans that have ended since the last call; all that have ended on the first. */
    public synchronized List<NodeScanner> getNextFinishedScans() {
      List<NodeScanner> next =
          ImmutableList.copyOf(finishedScans.subList(numHandedOut, finishedScans.size()));
      numHandedOut = finishedScans.size();
      return next;
    }

    /** Stops the scans of this request that have not ended and that no other request waits for. */
    public void abort() {
      List<NodeScanner> toAbort;
      synchronized (this) {
        toAbort = ImmutableList.copyOf(scans);
      }
      synchronized (NodeScannerService.this) {
        for (NodeScanner scan : toAbort) {
          if (scan.countObservers() <= 1) {
            scan.abort();
          }
        }
      }
    }

    /** Marks the request as used at the given time; requests unused too long are evicted. */
    public void touch(Instant when) {
      lastAccess = when;
    }

    private synchronized void addScan(NodeScanner scan) {
      scans.add(scan);
    }

    /** Called by a scan of this request when it ends. */
    @Override
    public void update(Observable o, Object arg) {
      synchronized (this) {
        finishedScans.add((NodeScanner) o);
        notifyAll();
      }
    }
  }

  /**
   * Starts scanning the hosts of the input on the default SSH port.
   */
  public Request submit(String input) throws NodeParser.NodeParserException {
    return submit(input, DEFAULT_SSH_PORT);
  }

  /**
   * Starts scanning the hosts of the input, each host once.
   *
   * @param input host names, addresses and ranges, as {@link NodeParser} reads them
   * @param port the port the hosts' SSH servers listen on
   * @throws NodeParser.NodeParserException if the input is no valid list of hosts
   */
  public Request submit(String input, int port) throws NodeParser.NodeParserException {
    NodeParser parser = new NodeParser();
    parser.parse(input);
    Set<String> nodes = parser.getResults();
    Request req = new Request(nextRequestId.getAndIncrement(), nodes.size());
    requests.put(req.getId(), req);
    for (String node : nodes) {
      triggerScan(req, node, port);
    }
    return req;
  }

  /**
   * Adds the scan of one host to the request: the running scan of the host if there is one, else
   * its last successful scan while that is recent enough, else a new scan.
   */
  protected void triggerScan(Request req, String node, int port) {
    String key = node + ":" + port;
    NodeScanner scanner;
    synchronized (this) {
      NodeScanner existing = scanners.get(key);
      if (existing != null) {
        if (existing.tryAddObserver(req)) {
          numDuplicateScans.incrementAndGet();
          req.addScan(existing);
          return;
        }
        if (isReusable(existing, Instant.now())) {
          numCacheHits.incrementAndGet();
          req.addScan(existing);
          req.update(existing, null);
          return;
        }
      }
      scanner = nodeScannerFactory(node, port);
      scanner.tryAddObserver(req);
      req.addScan(scanner);
      scanners.put(key, scanner);
      numTriggeredScans.incrementAndGet();
    }
    // The scan logs its own failures; a RuntimeException of it ends in the discarded future.
    executor.submit(scanner);
  }

  private boolean isReusable(NodeScanner scan, Instant now) {
    return scan.getState() == NodeScanner.State.SUCCESS
        && scan.getFinishedTime().plus(cacheTtl).isAfter(now);
  }

  protected NodeScanner nodeScannerFactory(String node, int port) {
    return new NodeScanner(node, port);
  }

  /** The request of the given id, marked as used; null when there is none. */
  public Request getRequest(int id) {
    Request req = requests.get(id);
    if (req != null) {
      req.touch(Instant.now());
    }
    return req;
  }

  /**
   * Drops the requests not used within the given age, and the ended scans that can no longer be
   * reused.
   */
  public void clearRequests(Duration maxAge) {
    Instant now = Instant.now();
    Instant oldest = now.minus(maxAge);
    for (Request req : requests.values()) {
      if (req.lastAccess.isBefore(oldest)) {
        LOG.info("Evicting stale node scan request {}", req.getId());
        requests.remove(req.getId());
      }
    }
    synchronized (this) {
      for (Iterator<NodeScanner> it = scanners.values().iterator(); it.hasNext();) {
        NodeScanner scan = it.next();
        if (scan.isFinished() && !isReusable(scan, now)) {
          it.remove();
        }
      }
    }
  }

  /** Drops all requests and ended scans. */
  public void clearRequests() {
    requests.clear();
    synchronized (this) {
      for (Iterator<NodeScanner> it = scanners.values().iterator(); it.hasNext();) {
        if (it.next().isFinished()) {
          it.remove();
        }
      }
    }
  }

  /** Stops all scans and the threads of this service. */
  public void destroy() {
    synchronized (this) {
      for (NodeScanner scan : scanners.values()) {
        scan.abort();
      }
    }
    executor.shutdownNow();
  }

  /** How many scans this service has started. */
  public long getNumTriggeredScans() {
    return numTriggeredScans.get();
  }

  /** How many times a request joined a scan that another request had started. */
  public long getNumDuplicateScans() {
    return numDuplicateScans.get();
  }

  /** How many times a request reused a recent successful scan. */
  public long getNumCacheHits() {
    return numCacheHits.get();
  }
}
