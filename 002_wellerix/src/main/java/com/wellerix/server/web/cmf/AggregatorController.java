/*
 * Serves the aggregator status page and the JSON behind it, which lists each cluster of every
 * configured peer along with that cluster's services. getStatusData opens a read-only entity
 * manager, loads the peers through a DAO created on first use, and scatters one task per peer onto
 * a shared daemon pool. Each task uses ApiClient to read the peer's clusters and their services,
 * groups the services by lower-cased type into a PeerClusterInfo, and raises that cluster's health
 * to the highest service health. The gather step waits up to 10 seconds per peer, logs and skips
 * peers that fail or time out, and sorts the combined list by health.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.api.ApiClient;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.CmPeerManagerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiCmPeerList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v2.ClustersResourceV2;
import com.wellerix.cmf.aggregator.PeerClusterInfo;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping({
  "/*"
})
public class AggregatorController extends WebController {

  private final DAOFactory daoFactory;

  public AggregatorController(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }


  // Uses the shared DAO factory singleton; the other constructor lets a different factory be
  // supplied.
  public AggregatorController() {
    this(ScmDAOFactory.getSingleton());
  }

  private static final Logger LOG = LoggerFactory.getLogger(AggregatorController.class);
  // Per-peer errors repeat on every status request, so they go through a logger throttled to
  // 15-minute intervals.
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));
  private static final int SCATTER_GATHER_TIMEOUT_SEC = 10;
  // Static, so every controller instance shares one unbounded pool of daemon threads for peer
  // queries.
  private static ExecutorService executor = Executors.newCachedThreadPool(
    new ThreadFactoryBuilder().setDaemon(true).setNameFormat(AggregatorController.class.getSimpleName() + " %s").build());

  private CmPeerManagerDao cmPeerManagerDao;

  // Runs on a pool thread, one call per peer, and makes one summary read for the clusters plus one
  // per cluster for its services.
  private List<PeerClusterInfo> getAllClusters(ApiCmPeer peer) throws MalformedURLException {
    List<PeerClusterInfo> res = Lists.newArrayList();
    ApiClient client = new ApiClient(peer);
    try {
      final ClustersResourceV2 clustersResource = client.getRootV2().getClustersResource();
      ApiClusterList clusters = clustersResource.readClusters(DataView.SUMMARY);
      // Iterate over clusters.
      for (ApiCluster cluster : clusters) {
        // Iterate over the services in the cluster.
        List<ApiService> services = clustersResource.getServicesResource(cluster.getName())
                .readServices(DataView.SUMMARY).getServices();
        // Sorting by type fixes the order of each grouped view, because a filtered view keeps the
        // order of this list.
        Collections.sort(services, new Comparator<ApiService>() {
          @Override
          public int compare(ApiService o1, ApiService o2) {
            return o1.getType().compareTo(o2.getType());
          }
        });
        // The credentials are cleared once the client already holds them, so PeerClusterInfo
        // objects built from this peer carry no username or password.
        peer.setUsername(null);
        peer.setPassword(null);
        Map<String, Collection<ApiService>> serviceMap = Maps.newHashMap();
        final PeerClusterInfo peerClusterInfo = new PeerClusterInfo(peer, cluster);
        for (final ApiService service : services) {
          final String serviceType = service.getType();
          String lowerCaseServiceType = serviceType.toLowerCase();
          // Keys are lower-cased, for example "HDFS" becomes "hdfs", while the filter matches the
          // exact type string; each view is a live filtered view over the whole sorted list, not a
          // copy.
          if (!serviceMap.containsKey(lowerCaseServiceType)) {
            serviceMap.put(lowerCaseServiceType, Collections2.filter(services, new Predicate<ApiService>() {
              @Override
              public boolean apply(ApiService input) {
                // This side effect runs for every service tested, not just matching ones, so after
                // one pass the cluster health is the highest health summary among all of its
                // services under compareTo.
                if(peerClusterInfo.getHealth().compareTo(input.getHealthSummary()) < 0) {
                  peerClusterInfo.setHealth(input.getHealthSummary());
                }
                return serviceType.contentEquals(input.getType());
              }
            }));
          }
        }
        peerClusterInfo.setServices(serviceMap);
        // Iterating the views now applies the health update before the clusters are sorted.
        for (Collection<ApiService> view : serviceMap.values()) {
          // size() on a filtered view walks the whole backing list, which runs the predicate for
          // every service.
          view.size();
        }
        res.add(peerClusterInfo);
      }
    } finally {
      // The client is closed even if a read throws, and that exception then reaches the pool task
      // as an ExecutionException.
      client.close();
    }
    return res;
  }

  // Creates the DAO at most once per controller; the lock stops concurrent first requests from
  // each building one.
  private synchronized CmPeerManagerDao getCmPeerManagerDao() {
    if (cmPeerManagerDao == null) {
      cmPeerManagerDao = daoFactory.newCmPeerManager();
    }
    return cmPeerManagerDao;
  }

  @RequestMapping( { "aggregator/status/" })
  public ModelAndView showAggregatorTable() throws InterruptedException {
    return JamonModelAndView.of(new AggregatorStatus().makeRenderer());
  }

  @RequestMapping("aggregator/status/data")
  public @ResponseBody
  List<PeerClusterInfo> getStatusData() throws InterruptedException {
    // The entity manager stays open in a read-only, rollback-only transaction for the whole
    // scatter-gather and is closed even if listing or gathering throws.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      ApiCmPeerList peerList = getCmPeerManagerDao().listPeers(DataView.FULL);
      return scatterGatherClusters(peerList);
    } finally {
      cmfEM.close();
    }
  }

  // Timeouts apply to each future in turn, so three hung peers can hold a request for about 30
  // seconds; a peer that fails or times out is only left out of the result.
  private List<PeerClusterInfo> scatterGatherClusters(ApiCmPeerList peerList) throws InterruptedException {
    Map<ApiCmPeer, Future<List<PeerClusterInfo>>> futures = Maps.newHashMap();
    for (final ApiCmPeer peer : peerList) {
      futures.put(peer, executor.submit(new Callable<List<PeerClusterInfo>>() {
        @Override
        public List<PeerClusterInfo> call() throws MalformedURLException {
          return getAllClusters(peer);
        }
      }));
    }
    List<PeerClusterInfo> res = Lists.newArrayList();
    for (Map.Entry<ApiCmPeer, Future<List<PeerClusterInfo>>> entry : futures.entrySet()) {
      ApiCmPeer peer = entry.getKey();
      Future<List<PeerClusterInfo>> future = entry.getValue();
      try {
        res.addAll(future.get(SCATTER_GATHER_TIMEOUT_SEC, TimeUnit.SECONDS));
      } catch (ExecutionException e) {
        THROTTLED_LOG.error(String.format(
          "Error getting service list from peer '%s'. Skip.", peer.getName()), e.getCause());
      } catch (TimeoutException e) {
        THROTTLED_LOG.error(String.format(
          "Timeout while getting service list from peer '%s'. Skip.", peer.getName()));
      }
    }
    // Sorts ascending by health, and because Collections.sort is stable, clusters with equal
    // health keep their gathered order.
    Collections.sort(res,new Comparator<PeerClusterInfo>() {
      @Override
      public int compare(PeerClusterInfo left, PeerClusterInfo right) {
        return left.getHealth().compareTo(right.getHealth());
      }
    });
    return res;
  }

}
