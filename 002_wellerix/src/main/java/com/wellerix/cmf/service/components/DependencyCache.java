/*
 * Memoizes dependency lookups for one entity manager and handler registry. Each getter calls
 * DependencyUtils on the first request for a service or cluster, stores the answer in a public
 * HashMap and returns that same stored object on later calls, with no expiry. Ordered results come
 * from one per-cluster dependency order, which trimToRequested filters down to the services asked
 * for. The maps are not synchronized and nothing clears them, so an instance reflects the state
 * seen at first lookup.
 */
package com.wellerix.cmf.service.components;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cache to keep track of cluster-wide dependency lists
 */
public class DependencyCache {

  /**
   * Filled by getDependencies, always computed with cross-cluster lookup enabled.
   */
  public final Map<DbService, ServiceHandler.DependencyList> dependencies = Maps.newHashMap();
  public final Map<DbService, List<DbService>> dependents = Maps.newHashMap();
  /**
   * Kept apart from dependents because direct-only and recursive lookups give different lists for
   * the same service.
   */
  public final Map<DbService, List<DbService>> directOnlyDependents = Maps.newHashMap();
  public final Map<DbCluster, List<DbService>> clusterDependencyOrderedServices = Maps.newHashMap();
  private final ServiceHandlerRegistry shr;
  private final CmfEntityManager em;

  public DependencyCache(ServiceHandlerRegistry shr, CmfEntityManager em) {
    this.shr = shr;
    this.em = em;
  }

  /**
   * The list returned is the cached instance itself, so a caller that changes it changes what
   * later calls see.
   */
  public List<DbService> getDependents(DbService service) {
    if(!dependents.containsKey(service)){
      dependents.put(service, DependencyUtils.getDependentServices(em, shr, service, false, false));
    }
    return dependents.get(service);
  }

  public ServiceHandler.DependencyList getDependencies(DbService service) {
    if(!dependencies.containsKey(service)){
      dependencies.put(service, DependencyUtils.getAllDependencies(service, shr, em, true));
    }
    return dependencies.get(service);
  }

  public List<DbService> getDirectOnlyDependents(DbService service) {

    if(!directOnlyDependents.containsKey(service)){
      directOnlyDependents.put(service, DependencyUtils.getDependentServices(em, shr, service, true, false));
    }
    return directOnlyDependents.get(service);
  }

  public List<DbService> getClusterDependencyOrderedServices(DbCluster cluster) {
    if(!clusterDependencyOrderedServices.containsKey(cluster)){
      // Orders every service the entity manager finds in the cluster once; later ordering requests
      // for that cluster reuse this list.
      clusterDependencyOrderedServices.put(cluster, DependencyUtils.getDependencyOrderedServices(em.findServicesInCluster(cluster), shr, em));
    }
    return clusterDependencyOrderedServices.get(cluster);
  }

  public List<DbService> getDependentServices(DbService service, boolean directOnly, boolean inOrder){
    List<DbService> ret = null;
    if(directOnly) {
      ret = getDirectOnlyDependents(service);
    }else{
      ret = getDependents(service);
    }
    if(!inOrder){
      return ret;
    }
    // Ordering goes through the cluster of the first dependent, so dependents outside that cluster
    // do not appear in the ordered result.
    return inOrder(ret);
  }

  public List<DbService> getOrderedServices(List<DbService> requestedServices, CmfEntityManager em) {
    // An empty request returns the input list itself rather than a new one.
    if(requestedServices.isEmpty()){
      return requestedServices;
    }
    DbCluster cluster = requestedServices.get(0).getCluster();
    List<DbService> orderedServices = getClusterDependencyOrderedServices(cluster);
    return trimToRequested(orderedServices, requestedServices);
  }

  /**
   * With includeCurrent, the service itself comes first, ahead of its dependents in whichever
   * order was asked for.
   */
  public List<DbService> getDependentServices(DbService service, boolean directOnly, boolean inOrder, boolean includeCurrent){
    List<DbService> ret = Lists.newLinkedList();
    if(includeCurrent){
      ret.add(service);
    }
    ret.addAll(getDependentServices(service, directOnly, inOrder));
    return ret;
  }

  public List<DbService> getDependentServicesOfType(DbService service, String requiredType, boolean directOnly, boolean inOrder){
    List<DbService> filteredList = Lists.newLinkedList();
    for(DbService svc : getDependentServices(service, directOnly, inOrder)){
      if(svc.getServiceType().equals(requiredType)){
        filteredList.add(svc);
      }
    }
    return filteredList;
  }

  public List<DbService> getDependencyOrderedServices(List<DbService> requestedServices) {
    if(requestedServices.isEmpty()){
      return requestedServices;
    }
    DbCluster dbc = requestedServices.get(0).getCluster();
    List<DbService> orderedServices = getClusterDependencyOrderedServices(dbc);
    return trimToRequested(orderedServices, requestedServices);
  }

  /**
   * Keeps cluster order but only the requested members: order [A, B, C, D] with request [D, B]
   * gives [B, D]; requested services missing from the order are dropped.
   */
  private List<DbService> trimToRequested(List<DbService> orderedServices, List<DbService> requestedServices) {
    // Now filter
    Set<DbService> requestedServicesAsSet = Sets.newHashSet(requestedServices);
    List<DbService> ret = Lists.newLinkedList();
    for (DbService orderedService : orderedServices) {
      if(requestedServicesAsSet.contains(orderedService)){
        ret.add(orderedService);
      }
    }
    return ret;
  }

  private List<DbService> inOrder(List<DbService> dependents) {
    List<DbService> orderedServices = getDependencyOrderedServices(dependents);
    List<DbService> orderedDependents = Lists.newLinkedList();
    for (DbService orderedService : orderedServices) {
      if(dependents.contains(orderedService)){
        orderedDependents.add(orderedService);
      }
    }
    return orderedDependents;
  }
}
