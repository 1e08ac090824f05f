package com.wellerix.server.cmf.node;

import com.wellerix.cmf.command.GlobalHostInstallCommand;
import com.wellerix.cmf.command.GlobalHostInstallCommandArgs;
import com.wellerix.cmf.command.HostInstallCommandArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the host install requests of the add-hosts wizard. A request owns one node configurator
 * per host it installs, runs them on its own threads and remembers which hosts failed so that a
 * retry installs only those again. Replaceable by tests through setSingleton.
 */
public class NodeConfiguratorService {
  private static final Logger LOG = LoggerFactory.getLogger(NodeConfiguratorService.class);

  private static NodeConfiguratorService singleton = new NodeConfiguratorService();

  private final AtomicLong nextRequestId = new AtomicLong(1);
  private final AtomicLong nextConfiguratorId = new AtomicLong(1);
  private final ConcurrentMap<Long, Request> requests = new ConcurrentSkipListMap<Long, Request>();

  public static NodeConfiguratorService getSingleton() {
    return singleton;
  }

  @VisibleForTesting
  public static void setSingleton(NodeConfiguratorService service) {
    singleton = service;
  }

  /**
   * One install request: the hosts of one wizard run and their configurators, keyed by id.
   */
  public class Request {
    private final long id;
    private volatile Long cmdId;
    private volatile Instant lastAccess = Instant.now();
    private final List<String> hosts = Lists.newArrayList();
    private final List<String> existingHosts = Lists.newArrayList();
    private int baseMaxThreads;
    /** Hosts to install again on the next run of the install command. */
    private final List<String> retryList = Lists.newArrayList();
    private final Map<String, Long> hostIds = Maps.newHashMap();
    private final ConcurrentMap<Long, NodeConfigurator> configurators =
        new ConcurrentSkipListMap<Long, NodeConfigurator>();
    private ExecutorService executor;

    Request(long id) {
      this.id = id;
    }

    private synchronized void init(GlobalHostInstallCommandArgs args) {
      hosts.addAll(args.getHosts());
      existingHosts.addAll(args.getExistingHosts());
      baseMaxThreads = args.getParallelInstallCount();
    }

    public long getId() {
      return id;
    }

    public Long getCmdId() {
      return cmdId;
    }

    public void setCmdId(Long cmdId) {
      this.cmdId = cmdId;
    }

    /** Marks the request as used at the given time; requests unused too long are evicted. */
    public void touch(Instant when) {
      lastAccess = when;
    }

    public List<String> getHosts() {
      return ImmutableList.copyOf(hosts);
    }

    public List<String> getExistingHosts() {
      return ImmutableList.copyOf(existingHosts);
    }

    public int getBaseMaxThreads() {
      return baseMaxThreads;
    }

    public synchronized List<String> getRetryList() {
      return ImmutableList.copyOf(retryList);
    }

    public synchronized void clearRetryList() {
      retryList.clear();
    }

    public Map<Long, NodeConfigurator> getConfigurators() {
      return configurators;
    }

    public NodeConfigurator getConfigurator(long configuratorId) {
      return configurators.get(configuratorId);
    }

    /** The configurators ordered by host name. */
    public Map<Long, NodeConfigurator> getSortedConfigurators() {
      List<NodeConfigurator> sorted = Lists.newArrayList(configurators.values());
      Collections.sort(sorted, new Comparator<NodeConfigurator>() {
        @Override
        public int compare(NodeConfigurator a, NodeConfigurator b) {
          return a.getHostname().compareTo(b.getHostname());
        }
      });
      Map<Long, NodeConfigurator> result = Maps.newLinkedHashMap();
      for (NodeConfigurator c : sorted) {
        result.put(c.getId(), c);
      }
      return result;
    }

    /**
     * Starts the install of one host: builds its configurator and runs it on this request's
     * threads. A configurator already held under the same id is replaced.
     */
    public NodeConfigurator add(HostInstallCommandArgs args, ServiceDataProvider sdp,
        String cmDefaultBaseArchive, String cdhDefaultBaseArchive) {
      NodeConfigurator configurator = nodeConfiguratorFactory(args, sdp,
          cmDefaultBaseArchive, cdhDefaultBaseArchive);
      synchronized (this) {
        configurators.put(configurator.getId(), configurator);
        hostIds.put(configurator.getHostname(), configurator.getId());
        if (executor == null) {
          executor = Executors.newFixedThreadPool(Math.max(1, baseMaxThreads),
              new ThreadFactoryBuilder().setDaemon(true)
                  .setNameFormat("NodeConfigurator-" + id + "-%d").build());
        }
        executor.submit(configurator);
      }
      touch(Instant.now());
      return configurator;
    }

    /**
     * Readies the request for a run of the install command. When no hosts were named for retry,
     * the hosts whose install failed are retried. The configurators of the last run are dropped;
     * the hosts installed again get new ones under their old ids.
     */
    public synchronized void prepareForRetry() {
      if (retryList.isEmpty()) {
        for (NodeConfigurator c : configurators.values()) {
          if (c.getProgress().getIsDone() && c.getProgress().getIsErrorState()) {
            retryList.add(c.getHostname());
          }
        }
      }
      configurators.clear();
    }

    /**
     * Returns the configurator id of a host for this run, or null when the host is not installed
     * in this run: on a retry only the hosts on the retry list are installed, keeping their ids.
     */
    public synchronized Long getOrSetConfiguratorId(String host) {
      Long configuratorId = hostIds.get(host);
      if (!retryList.isEmpty()) {
        return retryList.contains(host) ? configuratorId : null;
      }
      if (configuratorId == null) {
        configuratorId = nextConfiguratorId.getAndIncrement();
        hostIds.put(host, configuratorId);
      }
      return configuratorId;
    }

    /**
     * Installs the hosts of the given configurators again, through a new run of the install
     * command with the arguments of the last one.
     */
    public void wizardRetry(CmfEntityManager em, ServiceDataProvider sdp,
        Collection<Long> configuratorIds) {
      synchronized (this) {
        retryList.clear();
        for (Long configuratorId : configuratorIds) {
          NodeConfigurator c = configurators.get(configuratorId);
          if (c != null) {
            retryList.add(c.getHostname());
          }
        }
      }
      DbCommand last = em.findCommand(cmdId);
      GlobalHostInstallCommandArgs args = (GlobalHostInstallCommandArgs)
          CommandUtils.getCmdArguments(last);
      DbCommand cmd = sdp.getServiceHandlerRegistry().executeGlobalCommand(
          GlobalHostInstallCommand.COMMAND_NAME, args);
      setCmdId(cmd.getId());
    }

    /** Stops the configurators' threads. */
    public synchronized void destroy() {
      for (NodeConfigurator c : configurators.values()) {
        c.abort();
      }
      if (executor != null) {
        executor.shutdownNow();
        executor = null;
      }
    }
  }

  /** Creates an empty request under the given id. */
  public Request createRequest(long id) {
    Request req = new Request(id);
    requests.put(id, req);
    return req;
  }

  /**
   * Creates a request for the hosts of the arguments and starts the install command for it.
   */
  public Request createRequest(GlobalHostInstallCommandArgs args, ServiceHandlerRegistry shr) {
    Request req = createRequest(nextRequestId.getAndIncrement());
    req.init(args);
    args.setReqId(req.getId());
    DbCommand cmd = shr.executeGlobalCommand(GlobalHostInstallCommand.COMMAND_NAME, args);
    req.setCmdId(cmd.getId());
    return req;
  }

  /** Same, in a transaction of its own. */
  public Request createRequest(GlobalHostInstallCommandArgs args, ServiceHandlerRegistry shr,
      EntityManagerFactory emf) {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      Request req = createRequest(args, shr);
      cmfEM.commit();
      return req;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Rebuilds a request this service no longer holds (for example after a restart) from the
   * arguments of its install command.
   */
  public Request recreateRequest(GlobalHostInstallCommandArgs args) {
    Request req = new Request(args.getReqId());
    req.init(args);
    Request old = requests.putIfAbsent(req.getId(), req);
    return old != null ? old : req;
  }

  public Request getRequest(long id) {
    Request req = requests.get(id);
    if (req != null) {
      req.touch(Instant.now());
    }
    return req;
  }

  public Map<Long, Request> getRequests() {
    return ImmutableMap.copyOf(requests);
  }

  /** Finds a configurator of any request by its id, or null. */
  public NodeConfigurator getConfigurator(long configuratorId) {
    for (Request req : requests.values()) {
      NodeConfigurator c = req.getConfigurator(configuratorId);
      if (c != null) {
        return c;
      }
    }
    return null;
  }

  /** Drops and stops the requests not used within the given age. */
  public void clearRequests(Duration maxAge) {
    Instant oldest = Instant.now().minus(maxAge);
    for (Request req : requests.values()) {
      if (req.lastAccess.isBefore(oldest)) {
        LOG.info("Evicting stale node configurator request {}", req.getId());
        requests.remove(req.getId());
        req.destroy();
      }
    }
  }

  /** Copies a configurator; test services return stand-ins that run nothing. */
  protected NodeConfigurator nodeConfiguratorFactory(NodeConfigurator other) {
    return new NodeConfigurator(other);
  }

  public NodeConfigurator nodeConfiguratorFactory(HostInstallCommandArgs args,
      ServiceDataProvider sdp, String cmDefaultBaseArchive, String cdhDefaultBaseArchive) {
    return new NodeConfigurator(args, sdp, cmDefaultBaseArchive, cdhDefaultBaseArchive);
  }
}
