package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.components.DataContextHelper;
import com.wellerix.cmf.service.config.AbstractRoleParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the services a service depends on through its dependency parameters (for example its
 * HDFS or ZooKeeper service), the services that depend on it, and orders services so that each
 * comes after the services it depends on.
 */
public class DependencyUtils {
  private static final Logger LOG = LoggerFactory.getLogger(DependencyUtils.class);

  private static final String DATA_CONTEXT_CONNECTOR = "DATA_CONTEXT_CONNECTOR";
  private static final String MGMT = "MGMT";

  /**
   * Service types that run before every other service of their cluster: they get no start
   * dependencies themselves and every other service waits for them.
   */
  public static final Set<String> PRIORITY_RUN_SERVICES =
      ImmutableSet.of("ZOOKEEPER", "KNOX", "RANGER_RAZ");

  private DependencyUtils() {
  }

  /**
   * Thrown when a service type needs services of types that are not available.
   */
  public static class UnsatisfiedDependencyException extends Exception {
    private static final long serialVersionUID = 1L;
    private final Set<String> unsatisfiedTypes;

    public UnsatisfiedDependencyException(Collection<String> unsatisfiedTypes) {
      super(Joiner.on(", ").join(unsatisfiedTypes));
      this.unsatisfiedTypes = ImmutableSet.copyOf(unsatisfiedTypes);
    }

    public Set<String> getUnsatisfiedDependencyServiceTypes() {
      return unsatisfiedTypes;
    }
  }

  /** A service together with its handler. */
  public static class ServiceHandlerTuple<T extends ServiceHandler> {
    public final DbService service;
    public final T handler;

    public ServiceHandlerTuple(DbService service, T handler) {
      this.service = service;
      this.handler = handler;
    }
  }

  /** A dependency service found by type, together with its handler. */
  public static class Service<T extends ServiceHandler> extends ServiceHandlerTuple<T> {
    public Service(DbService service, T handler) {
      super(service, handler);
    }
  }

  public static List<String> servicesToNameList(Collection<DbService> services) {
    List<String> names = Lists.newArrayList();
    for (DbService s : services) {
      names.add(s.getName());
    }
    return names;
  }

  // ---------------------------------------------------------------------------------------------
  // Direct dependencies through a parameter

  /**
   * The dependency of the service (as its handler finds them) of a type that the given dependency
   * parameter takes; null if it has none. A data context connector stands for the base service of
   * a valid type.
   */
  public static DbService getDependencyService(DbService service, ServiceHandler sh,
      ServiceHandlerRegistry shr, ServiceParamSpec ps, CmfEntityManager cmfEM) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(sh);
    Preconditions.checkNotNull(ps);
    Set<String> validTypes = ps.getValidServiceTypes(shr, service.getServiceVersion(),
        ConnectorContext.of(service));
    for (DbService dep : sh.getDependencies(cmfEM, service, false).getSatisfied()) {
      if (validTypes.contains(dep.getServiceType())) {
        return dep;
      }
      if (DATA_CONTEXT_CONNECTOR.equals(dep.getServiceType())) {
        DbService base = findBaseService(service.getCluster(), validTypes);
        if (base != null) {
          return base;
        }
      }
    }
    return null;
  }

  public static DbService getDependencyService(DbService service, AbstractServiceHandler sh,
      ServiceParamSpec ps, CmfEntityManager cmfEM) {
    return getDependencyService(service, sh,
        sh.getServiceDataProvider().getServiceHandlerRegistry(), ps, cmfEM);
  }

  /**
   * The dependency of the given type that one of the handler's dependency parameters points at,
   * with its handler; null if there is none.
   */
  @SuppressWarnings("unchecked")
  public static <T extends ServiceHandler> Service<T> getDependencyService(DbService service,
      AbstractServiceHandler sh, String serviceType, CmfEntityManager cmfEM) {
    ServiceHandlerRegistry shr = sh.getServiceDataProvider().getServiceHandlerRegistry();
    for (ServiceParamSpec ps : sh.getConfigSpec().getServiceParams(service.getServiceVersion())) {
      if (!ps.getValidServiceTypes(shr, service.getServiceVersion(), ConnectorContext.of(service))
          .contains(serviceType)) {
        continue;
      }
      DbService dep = getDependencyService(service, sh, shr, ps, cmfEM);
      if (dep != null && serviceType.equals(dep.getServiceType())) {
        return new Service<T>(dep, (T) shr.get(dep));
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public static <T extends ServiceHandler> ServiceHandlerTuple<T> getDependencyServiceAndHandler(
      DbService service, AbstractServiceHandler sh, ServiceParamSpec ps, CmfEntityManager cmfEM) {
    ServiceHandlerRegistry shr = sh.getServiceDataProvider().getServiceHandlerRegistry();
    DbService dep = getDependencyService(service, sh, shr, ps, cmfEM);
    if (dep == null) {
      return null;
    }
    return new ServiceHandlerTuple<T>(dep, (T) shr.get(dep));
  }

  /** The NameNode of the HDFS that the service depends on; null if there is none. */
  public static DbRole getDependencyNameNode(DbService service, AbstractServiceHandler sh,
      CmfEntityManager cmfEM) {
    Service<HdfsServiceHandler> hdfs = getDependencyService(service, sh, "HDFS", cmfEM);
    if (hdfs == null) {
      return null;
    }
    Set<DbRole> nns = hdfs.handler.getNameNodes(hdfs.service);
    return nns.isEmpty() ? null : nns.iterator().next();
  }

  /**
   * The NameNodes of the HDFS that the given parameter points at; null if it points at none.
   */
  public static Set<DbRole> getDependencyNameNodes(DbService service, AbstractServiceHandler sh,
      ServiceParamSpec hdfsPS, CmfEntityManager cmfEM) {
    ServiceHandlerRegistry shr = sh.getServiceDataProvider().getServiceHandlerRegistry();
    DbService hdfs = getDependencyService(service, sh, shr, hdfsPS, cmfEM);
    if (hdfs == null || !(shr.get(hdfs) instanceof HdfsServiceHandler)) {
      return null;
    }
    return ((HdfsServiceHandler) shr.get(hdfs)).getNameNodes(hdfs);
  }

  /**
   * True if the service that the parameter points at requires Kerberos credentials.
   */
  public static boolean dependencyRequiresCredentials(DbService service,
      AbstractServiceHandler sh, ServiceParamSpec ps, CmfEntityManager cmfEM) {
    ServiceHandlerRegistry shr = sh.getServiceDataProvider().getServiceHandlerRegistry();
    DbService dep = getDependencyService(service, sh, shr, ps, cmfEM);
    if (dep == null) {
      return false;
    }
    ServiceHandler depSh = shr.get(dep);
    return depSh != null && depSh.requiresCredentials(cmfEM, dep);
  }

  /** True if any service of the given type requires Kerberos credentials. */
  public static boolean serviceTypeRequiresCredentials(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr, String serviceType) {
    for (DbService s : cmfEM.findServicesByType(serviceType)) {
      ServiceHandler sh = shr.get(s);
      if (sh != null && sh.requiresCredentials(cmfEM, s)) {
        return true;
      }
    }
    return false;
  }

  // ---------------------------------------------------------------------------------------------
  // Dependency chains

  /**
   * The service's dependencies: the satisfied ones direct and transitive (direct first), the
   * unsatisfied and untracked ones of the service itself.
   */
  public static ServiceHandler.DependencyList getAllDependencies(DbService service,
      ServiceHandlerRegistry shr, CmfEntityManager cmfEM, boolean crossCluster) {
    ServiceHandler sh = Preconditions.checkNotNull(shr.get(service),
        "No handler for service " + service.getName());
    ServiceHandler.DependencyList direct = sh.getDependencies(cmfEM, service, crossCluster);
    LinkedHashSet<DbService> all = Sets.newLinkedHashSet();
    // The optional types missing anywhere in the chain, each once; required ones stay the
    // service's own.
    LinkedHashSet<String> unsatisfiedOptional =
        Sets.newLinkedHashSet(direct.getUnsatisfiedOptional());
    Deque<DbService> queue = new ArrayDeque<>();
    Deque<DbService> base = new ArrayDeque<>();
    addChainStep(queue, base, service, sh, direct, crossCluster);
    // Resolved across clusters, a connector that the service itself names stands for all the
    // base services it connects, as one further down the chain does.
    if (crossCluster && direct.getSatisfied().stream()
        .anyMatch(dep -> !Objects.equals(dep.getCluster(), service.getCluster()))) {
      base.addAll(shr.getDataContextHandler().getConnectedServices(ConnectorContext.of(service)));
    }
    while (!queue.isEmpty() || !base.isEmpty()) {
      DbService dep = queue.isEmpty() ? base.poll() : queue.poll();
      if (dep.equals(service) || !all.add(dep)) {
        continue;
      }
      ServiceHandler depSh = shr.get(dep);
      if (depSh != null) {
        unsatisfiedOptional.addAll(addChainStep(queue, base, dep, depSh,
            depSh.getDependencies(cmfEM, dep, false), crossCluster));
      }
    }
    return new AbstractServiceHandler.DependencyListImpl(Lists.newArrayList(all),
        direct.getUnsatisfied(), Lists.newArrayList(unsatisfiedOptional),
        direct.getUntracked());
  }

  /**
   * The nearest service of the given type in the service's dependency chain; null if there is
   * none.
   */
  public static DbService getDependencyTypeFromChain(DbService service,
      ServiceHandlerRegistry shr, CmfEntityManager cmfEM, String serviceType,
      boolean crossCluster) {
    return findInChain(service, shr, cmfEM, crossCluster,
        dep -> serviceType.equals(dep.getServiceType()));
  }

  /**
   * The first service of the dependency chain, nearest first (the order of getAllDependencies),
   * that matches; the chain is walked only as far as that service.
   */
  private static DbService findInChain(DbService service, ServiceHandlerRegistry shr,
      CmfEntityManager cmfEM, boolean crossCluster, Predicate<DbService> match) {
    ServiceHandler sh = Preconditions.checkNotNull(shr.get(service),
        "No handler for service " + service.getName());
    Set<DbService> seen = Sets.newHashSet(service);
    Deque<DbService> queue = new ArrayDeque<>();
    Deque<DbService> base = new ArrayDeque<>();
    addChainStep(queue, base, service, sh, sh.getDependencies(cmfEM, service, false),
        crossCluster);
    while (!queue.isEmpty() || !base.isEmpty()) {
      DbService dep = queue.isEmpty() ? base.poll() : queue.poll();
      if (!seen.add(dep)) {
        continue;
      }
      if (match.test(dep)) {
        return dep;
      }
      ServiceHandler depSh = shr.get(dep);
      if (depSh != null) {
        addChainStep(queue, base, dep, depSh, depSh.getDependencies(cmfEM, dep, false),
            crossCluster);
      }
    }
    return null;
  }

  /**
   * Queues the dependencies of a service (returning its missing optional ones); across clusters,
   * a data context connector further down the chain (read without cross-cluster resolution)
   * leads on to all the base services it connects, which come after the services of the
   * chain's own cluster.
   */
  private static List<String> addChainStep(Deque<DbService> queue, Deque<DbService> base,
      DbService service, ServiceHandler sh, ServiceHandler.DependencyList deps,
      boolean crossCluster) {
    queue.addAll(deps.getSatisfied());
    if (crossCluster) {
      DataContextHelper.collectConnectedServices(service, sh, base);
    }
    return deps.getUnsatisfiedOptional();
  }

  public static DbService getDependencyTypeFromChain(DbService service,
      ServiceHandlerRegistry shr, CmfEntityManager cmfEM, String serviceType) {
    return getDependencyTypeFromChain(service, shr, cmfEM, serviceType, true);
  }

  /**
   * A connector of the given type made by the nearest service in the dependency chain that
   * offers one; null if none does.
   */
  public static <T extends ServiceConnector> T createDependencyConnectorFromChain(
      DbService service, ServiceHandlerRegistry shr, CmfEntityManager cmfEM,
      ServiceConnectorType<T> type) {
    DbService dep = findInChain(service, shr, cmfEM, false,
        s -> shr.supportsServiceConnector(type, s));
    return dep == null ? null : shr.createServiceConnector(type, dep);
  }

  /** The DFS of the service itself if it is one, else that of its dependency chain. */
  public static DfsConnector getDfsConnectorForService(DbService service,
      ServiceHandlerRegistry shr, CmfEntityManager cmfEM) {
    if (shr.supportsServiceConnector(DfsConnector.TYPE, service)) {
      return shr.createServiceConnector(DfsConnector.TYPE, service);
    }
    return createDependencyConnectorFromChain(service, shr, cmfEM, DfsConnector.TYPE);
  }

  /** True if the DFS the service is, or uses, has Hadoop SSL turned on. */
  public static boolean isDfsSslEnabled(DbService service, ServiceHandlerRegistry shr) {
    DfsConnector dfs = getDfsConnectorForService(service, shr,
        CmfEntityManager.currentCmfEntityManager());
    return dfs != null && dfs.isSslEnabled();
  }

  /**
   * Hadoop SSL is set on the HDFS service; a service that uses HDFS follows its setting.
   */
  public static boolean hadoopSSLEnabledForService(DbService service, ServiceHandler sh,
      ServiceHandlerRegistry shr, CmfEntityManager cmfEM) {
    DfsConnector dfs = getDfsConnectorForService(service, shr, cmfEM);
    return dfs != null && dfs.isSslEnabled();
  }

  public static boolean hadoopSSLEnabledForRole(DbRole role, RoleHandler rh,
      ServiceHandlerRegistry shr, CmfEntityManager cmfEM) {
    DbService service = role.getService();
    return hadoopSSLEnabledForService(service, shr.get(service), shr, cmfEM);
  }

  // ---------------------------------------------------------------------------------------------
  // Dependents

  /**
   * Services whose own dependency parameters point at the given service; depsOf keeps the
   * dependencies of each service already asked, so that a walk asks each service once.
   */
  private static List<DbService> getDirectDependents(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr, DbService service, Map<DbService, List<DbService>> depsOf) {
    return cmfEM.findAllServicesMatchingFilter(s -> {
      ServiceHandler sh = shr.get(s);
      return !s.equals(service) && sh != null
          && depsOf.computeIfAbsent(s, x -> sh.getDependencies(cmfEM, x, true).getSatisfied())
              .contains(service);
    });
  }

  /**
   * The services that depend on the given one, directly or (unless directOnly) through others;
   * in dependency order if inOrder; with the service itself if includeSelf.
   */
  public static List<DbService> getDependentServices(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr, DbService service, boolean directOnly, boolean inOrder,
      boolean includeSelf) {
    LinkedHashSet<DbService> found = Sets.newLinkedHashSet();
    if (includeSelf) {
      found.add(service);
    }
    Map<DbService, List<DbService>> depsOf = Maps.newHashMap();
    Deque<DbService> queue = new ArrayDeque<>(getDirectDependents(cmfEM, shr, service, depsOf));
    while (!queue.isEmpty()) {
      DbService s = queue.poll();
      if (s.equals(service) || !found.add(s) || directOnly) {
        continue;
      }
      queue.addAll(getDirectDependents(cmfEM, shr, s, depsOf));
    }
    List<DbService> result = Lists.newArrayList(found);
    if (inOrder) {
      result = getDependencyOrderedInconsistentServices(result, shr, cmfEM);
    }
    return result;
  }

  public static List<DbService> getDependentServices(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr, DbService service, boolean directOnly, boolean inOrder) {
    return getDependentServices(cmfEM, shr, service, directOnly, inOrder, false);
  }

  public static List<DbService> getDependentServices(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr, DbService service, boolean directOnly) {
    return getDependentServices(cmfEM, shr, service, directOnly, true, false);
  }

  public static List<DbService> getDependentServicesOfType(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr, DbService service, String dependentServiceType,
      boolean directOnly, boolean inOrder) {
    // The services of the type (in the service's cluster, if it has one) are asked whether they
    // depend on the service, directly or, unless directOnly, through others.
    List<DbService> candidates = service.getCluster() == null
        ? cmfEM.findServicesByType(dependentServiceType)
        : cmfEM.findServicesInClusterByType(service.getCluster(), dependentServiceType);
    List<DbService> result = candidates.stream()
        .filter(s -> !s.equals(service) && shr.get(s) != null
            && (directOnly ? shr.get(s).getDependencies(cmfEM, s, true)
                : getAllDependencies(s, shr, cmfEM, true)).getSatisfied().contains(service))
        .collect(Collectors.toList());
    return inOrder ? getDependencyOrderedInconsistentServices(result, shr, cmfEM) : result;
  }

  public static List<DbService> getDependentServicesOfType(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr, DbService service, String dependentServiceType) {
    return getDependentServicesOfType(cmfEM, shr, service, dependentServiceType, false, false);
  }

  /** The roles of the given type in the dependent services of the given type. */
  public static List<DbRole> getDependentRolesOfType(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr, DbService service, String dependentServiceType,
      String roleType, boolean directOnly) {
    List<DbRole> roles = Lists.newArrayList();
    for (DbService s : getDependentServicesOfType(cmfEM, shr, service, dependentServiceType,
        directOnly, true)) {
      for (DbRole r : s.getRoles()) {
        if (roleType.equals(r.getRoleType())) {
          roles.add(r);
        }
      }
    }
    return roles;
  }

  public static List<DbRole> getDependentRolesOfType(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr, DbService service, String dependentServiceType,
      String roleType) {
    return getDependentRolesOfType(cmfEM, shr, service, dependentServiceType, roleType, false);
  }

  /** Services of the role's cluster with a role parameter that points at the given role. */
  public static List<DbService> getServicesDependentOnRole(DbRole role,
      ServiceHandlerRegistry shr, CmfEntityManager cmfEM) {
    List<DbService> dependents = Lists.newArrayList();
    for (DbService s : cmfEM.findServicesInCluster(role.getService().getCluster())) {
      ServiceHandler sh = shr.get(s);
      if (sh == null) {
        continue;
      }
      for (AbstractRoleParamSpec ps : sh.getConfigSpec().getRoleParams(s.getServiceVersion())) {
        DbRole value;
        try {
          value = ps.extractFromStringMap(s.getServiceConfigsMap(), s.getServiceVersion());
        } catch (ParamParseException e) {
          LOG.warn("Could not read {} of service {}", ps.getTemplateName(), s.getName(), e);
          continue;
        }
        if (role.equals(value)) {
          dependents.add(s);
          break;
        }
      }
    }
    return dependents;
  }

  // ---------------------------------------------------------------------------------------------
  // Ordering

  /** Priority run services first, then by service type and name. */
  private static final Comparator<DbService> READY_ORDER =
      Comparator.comparing((DbService s) -> !PRIORITY_RUN_SERVICES.contains(s.getServiceType()))
          .thenComparing(DbService::getServiceType)
          .thenComparing(DbService::getName);

  /**
   * For each service, the services of the given collection it depends on. Dependencies outside
   * the collection are followed through, so that the order among the collection holds. With
   * checkUnset, a required dependency that is not set while the collection holds a service of
   * its type leaves the order unknown: IllegalArgumentException. The untracked dependencies that
   * are honored are added to untrackedDeps.
   */
  private static Map<DbService, Set<DbService>> dependencyGraph(Collection<DbService> services,
      ServiceHandlerRegistry shr, CmfEntityManager cmfEM, boolean honorUntracked,
      boolean checkUnset, Set<DbService> untrackedDeps) {
    Map<DbService, Set<DbService>> graph = Maps.newLinkedHashMap();
    Set<DbService> members = Sets.newHashSet(services);
    Set<String> memberTypes = members.stream().map(DbService::getServiceType)
        .collect(Collectors.toSet());
    for (DbService s : services) {
      ServiceHandler sh = shr.get(s);
      Set<DbService> deps = Sets.newHashSet();
      if (sh != null) {
        ServiceHandler.DependencyList direct = sh.getDependencies(cmfEM, s, false);
        for (String unset : direct.getUnsatisfied()) {
          if (checkUnset && !Collections.disjoint(memberTypes, Arrays.asList(unset.split("/")))) {
            throw new IllegalArgumentException("Service " + s.getName()
                + " has no " + unset + " dependency set");
          }
        }
        for (DbService dep : getAllDependencies(s, shr, cmfEM, false).getSatisfied()) {
          if (members.contains(dep) && !dep.equals(s)) {
            deps.add(dep);
          }
        }
        if (honorUntracked) {
          for (DbService dep : direct.getUntracked()) {
            if (members.contains(dep) && !dep.equals(s)) {
              deps.add(dep);
              untrackedDeps.add(dep);
            }
          }
        }
      }
      graph.put(s, deps);
    }
    return graph;
  }

  /**
   * Orders the graph's services in levels: each level holds the services whose dependencies
   * are all in earlier levels. Services in a cycle are left out.
   */
  private static List<Set<DbService>> levels(Map<DbService, Set<DbService>> graph) {
    List<Set<DbService>> levels = Lists.newArrayList();
    Set<DbService> done = Sets.newHashSet();
    while (done.size() < graph.size()) {
      Set<DbService> level = new TreeSet<>(READY_ORDER);
      for (Map.Entry<DbService, Set<DbService>> e : graph.entrySet()) {
        if (!done.contains(e.getKey()) && done.containsAll(e.getValue())) {
          level.add(e.getKey());
        }
      }
      if (level.isEmpty()) {
        break;
      }
      done.addAll(level);
      levels.add(Sets.newLinkedHashSet(level));
    }
    return levels;
  }

  /**
   * Orders the graph one service at a time, always taking the first ready service in the given
   * order. Services in a cycle are left out.
   */
  private static List<DbService> order(Map<DbService, Set<DbService>> graph,
      Comparator<DbService> readyOrder) {
    List<DbService> ordered = Lists.newArrayList();
    Map<DbService, Integer> waiting = Maps.newHashMap();
    PriorityQueue<DbService> ready = new PriorityQueue<>(readyOrder);
    for (Map.Entry<DbService, Set<DbService>> e : graph.entrySet()) {
      waiting.put(e.getKey(), e.getValue().size());
      if (e.getValue().isEmpty()) {
        ready.add(e.getKey());
      }
    }
    while (!ready.isEmpty()) {
      DbService s = ready.poll();
      ordered.add(s);
      for (Map.Entry<DbService, Set<DbService>> e : graph.entrySet()) {
        if (e.getValue().contains(s)) {
          int left = waiting.get(e.getKey()) - 1;
          waiting.put(e.getKey(), left);
          if (left == 0) {
            ready.add(e.getKey());
          }
        }
      }
    }
    return ordered;
  }

  /**
   * Orders the services so that each comes after the ones it depends on; a required dependency
   * that is not set while the services hold one of its type fails (see dependencyGraph). With
   * honorUntracked, a service that others depend on untracked (HBase, for YARN's jobs) comes last
   * among the services ready at each step.
   */
  public static List<DbService> getDependencyOrderedServices(Collection<DbService> services,
      ServiceHandlerRegistry shr, CmfEntityManager cmfEM, boolean honorUntracked) {
    Set<DbService> untrackedDeps = Sets.newHashSet();
    Map<DbService, Set<DbService>> graph =
        dependencyGraph(services, shr, cmfEM, honorUntracked, true, untrackedDeps);
    List<DbService> ordered = order(graph, Comparator.comparing(
        (DbService s) -> !PRIORITY_RUN_SERVICES.contains(s.getServiceType()))
        .thenComparing(untrackedDeps::contains).thenComparing(READY_ORDER));
    if (ordered.size() < graph.size()) {
      throw new IllegalArgumentException("Circular dependency among services "
          + servicesToNameList(Sets.difference(graph.keySet(), Sets.newHashSet(ordered))));
    }
    return ordered;
  }

  public static List<DbService> getDependencyOrderedServices(Collection<DbService> services,
      ServiceHandlerRegistry shr, CmfEntityManager cmfEM) {
    return getDependencyOrderedServices(services, shr, cmfEM, false);
  }

  /**
   * Like {@link #getDependencyOrderedServices}, for services whose dependencies may be missing
   * or inconsistent; services in a cycle come last.
   */
  public static List<DbService> getDependencyOrderedInconsistentServices(
      Collection<DbService> services, ServiceHandlerRegistry shr, CmfEntityManager cmfEM) {
    Map<DbService, Set<DbService>> graph =
        dependencyGraph(services, shr, cmfEM, false, false, Sets.newHashSet());
    List<DbService> ordered = order(graph, READY_ORDER);
    List<DbService> rest = Lists.newArrayList(
        Sets.difference(graph.keySet(), Sets.newHashSet(ordered)));
    Collections.sort(rest, READY_ORDER);
    ordered.addAll(rest);
    return ordered;
  }

  /**
   * The services in levels that can be handled in parallel, each level after the ones it
   * depends on; with honorUntracked, untracked dependencies order the levels too.
   */
  public static List<Set<DbService>> getParallelDependencyOrderedServices(
      Collection<DbService> services, ServiceHandlerRegistry shr, CmfEntityManager cmfEM,
      boolean honorUntracked) {
    Map<DbService, Set<DbService>> graph =
        dependencyGraph(services, shr, cmfEM, honorUntracked, false, Sets.newHashSet());
    List<Set<DbService>> levels = levels(graph);
    int placed = levels.stream().mapToInt(Set::size).sum();
    if (placed < graph.size()) {
      throw new IllegalArgumentException("Circular dependency among services in "
          + servicesToNameList(services));
    }
    return levels;
  }

  // ---------------------------------------------------------------------------------------------
  // Service types (wizards)

  private static Set<String> baseServiceTypes(DbCluster cluster) {
    if (cluster == null || !cluster.isCompute() || cluster.getFromDataContext() == null) {
      return ImmutableSet.of();
    }
    DbDataContext dc = cluster.getFromDataContext();
    return dc.getBaseServices().stream().map(DbService::getServiceType)
        .collect(Collectors.toSet());
  }

  private static DbService findBaseService(DbCluster cluster, Set<String> validTypes) {
    if (cluster == null || cluster.getFromDataContext() == null) {
      return null;
    }
    return cluster.getFromDataContext().getBaseServices().stream()
        .filter(s -> validTypes.contains(s.getServiceType()))
        .findFirst().orElse(null);
  }

  /**
   * The positions at which services of the given type and of the types it depends on can be
   * added: a type with no dependencies among the available types is at 0, any other one after
   * the dependencies it uses. Required dependencies that no available type satisfies, nor
   * (in a compute cluster) a base service, raise UnsatisfiedDependencyException.
   *
   * @param minPositions positions already known, may be null
   */
  public static Map<String, Integer> findMinPositions(ServiceHandlerRegistry shr,
      String serviceType, Release release, Set<String> availableServiceTypes,
      Map<String, Integer> minPositions, DbCluster cluster)
      throws UnsatisfiedDependencyException {
    Map<String, Integer> positions = Maps.newHashMap();
    if (minPositions != null) {
      positions.putAll(minPositions);
    }
    Set<String> unsatisfied = Sets.newTreeSet();
    findMinPosition(shr, serviceType, release, availableServiceTypes, positions, cluster,
        Sets.newHashSet(), unsatisfied);
    if (!unsatisfied.isEmpty()) {
      throw new UnsatisfiedDependencyException(unsatisfied);
    }
    return positions;
  }

  private static int findMinPosition(ServiceHandlerRegistry shr, String serviceType,
      Release release, Set<String> available, Map<String, Integer> positions,
      DbCluster cluster, Set<String> visiting, Set<String> unsatisfied) {
    Integer known = positions.get(serviceType);
    if (known != null) {
      return known;
    }
    ServiceHandler sh = shr.get(serviceType, release);
    if (sh == null || !visiting.add(serviceType)) {
      // No handler, or a dependency cycle: the type imposes no order of its own.
      return 0;
    }
    Set<String> baseTypes = baseServiceTypes(cluster);
    ConnectorContext ctx = ConnectorContext.of(cluster);
    int position = 0;
    for (ServiceParamSpec ps : sh.getConfigSpec().getServiceParams(release)) {
      Set<String> validTypes = ps.getValidServiceTypes(shr, release, ctx);
      boolean required = ps.isRequired(release);
      if (!Sets.intersection(validTypes, baseTypes).isEmpty()
          || (cluster != null && cluster.isCompute()
              && validTypes.contains(DATA_CONTEXT_CONNECTOR))) {
        continue;
      }
      Integer best = null;
      for (String type : new TreeSet<>(validTypes)) {
        if (type.equals(serviceType) || !available.contains(type)) {
          continue;
        }
        int p = findMinPosition(shr, type, release, available, positions, cluster, visiting,
            unsatisfied);
        best = (best == null) ? p : Math.min(best, p);
      }
      if (best != null) {
        position = Math.max(position, best + 1);
      } else if (required && !validTypes.isEmpty() && !validTypes.contains(serviceType)) {
        unsatisfied.add(Joiner.on('/').join(new TreeSet<>(validTypes)));
      }
    }
    visiting.remove(serviceType);
    positions.put(serviceType, position);
    return position;
  }

  /**
   * The requested service types plus the types they need, ordered so that each type comes
   * after the types it depends on, with the management service last.
   */
  public static List<String> getConformantServicesList(ServiceHandlerRegistry shr,
      Set<String> serviceTypes, Release release, DbCluster cluster) {
    Set<String> types = Sets.newHashSet(serviceTypes);
    Map<String, Integer> positions = Maps.newHashMap();
    boolean changed = true;
    while (changed) {
      changed = false;
      positions.clear();
      for (String type : ImmutableList.copyOf(types)) {
        try {
          positions.putAll(findMinPositions(shr, type, release, types, null, cluster));
        } catch (UnsatisfiedDependencyException e) {
          for (String missing : e.getUnsatisfiedDependencyServiceTypes()) {
            // Of alternatives (joined by '/'), take the first that has a handler.
            for (String alt : missing.split("/")) {
              if (shr.get(alt, release) != null) {
                changed |= types.add(alt);
                break;
              }
            }
          }
        }
      }
      if (!changed && positions.keySet().containsAll(types)) {
        break;
      }
      if (!changed) {
        LOG.warn("Could not satisfy the dependencies of service types {}", types);
        break;
      }
    }
    List<String> ordered = Lists.newArrayList(types);
    ordered.sort(Comparator.comparing((String t) -> MGMT.equals(t))
        .thenComparing(t -> positions.getOrDefault(t, 0))
        .thenComparing(t -> t));
    return ordered;
  }

  // ---------------------------------------------------------------------------------------------
  // Possible dependencies of a new service

  /**
   * The sets of existing services that a new service of the given type could depend on: one
   * service (or, for an optional parameter, none) for each of its dependency parameters, such
   * that the chosen services and the services they depend on agree. A chosen service's own
   * dependency of a type the new service also needs must be the one chosen for it, and no two
   * services of one parameter's alternative types may come together. A set holds the chosen
   * services with the services they depend on; a service lacking a required dependency of its
   * own is no candidate. Larger sets come first.
   *
   * @throws UnsatisfiedDependencyException if a required parameter has no candidate at all
   */
  public static Set<Set<DbService>> findPossibleDependencies(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr, DbCluster cluster, String serviceType, Release release)
      throws UnsatisfiedDependencyException {
    ServiceHandler sh = shr.get(serviceType, release);
    Preconditions.checkArgument(sh != null, "No handler for %s", serviceType);
    ConnectorContext ctx = ConnectorContext.of(cluster);

    List<Set<String>> paramTypes = Lists.newArrayList();
    List<List<DbService>> options = Lists.newArrayList();
    Set<String> unsatisfied = Sets.newTreeSet();
    for (ServiceParamSpec ps : sh.getConfigSpec().getServiceParams(release)) {
      Set<String> validTypes = ps.getValidServiceTypes(shr, release, ctx);
      List<DbService> candidates = Lists.newArrayList();
      for (String type : new TreeSet<>(validTypes)) {
        candidates.addAll(cluster == null ? cmfEM.findServicesByType(type)
            : cmfEM.findServicesInClusterByType(cluster, type));
      }
      if (candidates.size() > 1) {
        candidates.removeIf(s -> DATA_CONTEXT_CONNECTOR.equals(s.getServiceType()));
      }
      candidates.removeIf(
          s -> !getAllDependencies(s, shr, cmfEM, false).getUnsatisfied().isEmpty());
      boolean required = ps.isRequired(release);
      if (candidates.isEmpty()) {
        if (required) {
          unsatisfied.add(Joiner.on('/').join(new TreeSet<>(validTypes)));
        }
        continue;
      }
      List<DbService> opts = Lists.newArrayList(candidates);
      if (!required) {
        opts.add(null);
      }
      paramTypes.add(validTypes);
      options.add(opts);
    }
    if (!unsatisfied.isEmpty()) {
      throw new UnsatisfiedDependencyException(unsatisfied);
    }

    Map<DbService, List<DbService>> closures = Maps.newHashMap();
    Set<Set<DbService>> found = Sets.newHashSet();
    collectCandidates(cmfEM, shr, paramTypes, options, 0, Lists.newArrayList(), closures, found);

    List<Set<DbService>> sorted = Lists.newArrayList(found);
    sorted.sort(Comparator.comparing((Set<DbService> s) -> -s.size()));
    return new LinkedHashSet<>(sorted);
  }

  public static Set<Set<DbService>> findPossibleDependenciesForAddServiceWizard(
      CmfEntityManager cmfEM, ServiceHandlerRegistry shr, DbCluster cluster, String serviceType,
      Release release) throws UnsatisfiedDependencyException {
    return findPossibleDependencies(cmfEM, shr, cluster, serviceType, release);
  }

  private static void collectCandidates(CmfEntityManager cmfEM, ServiceHandlerRegistry shr,
      List<Set<String>> paramTypes, List<List<DbService>> options, int index,
      List<DbService> chosen, Map<DbService, List<DbService>> closures,
      Set<Set<DbService>> found) {
    if (index == options.size()) {
      if (isConsistent(cmfEM, shr, paramTypes, chosen, closures)) {
        Set<DbService> set = Sets.newLinkedHashSet();
        chosen.stream().filter(s -> s != null).forEach(s -> {
          set.add(s);
          set.addAll(closures.get(s));
        });
        found.add(ImmutableSet.copyOf(set));
      }
      return;
    }
    for (DbService option : options.get(index)) {
      chosen.add(option);
      collectCandidates(cmfEM, shr, paramTypes, options, index + 1, chosen, closures, found);
      chosen.remove(chosen.size() - 1);
    }
  }

  private static boolean isConsistent(CmfEntityManager cmfEM, ServiceHandlerRegistry shr,
      List<Set<String>> paramTypes, List<DbService> chosen,
      Map<DbService, List<DbService>> closures) {
    // Everything the chosen services bring with them.
    Set<DbService> all = Sets.newHashSet();
    for (DbService s : chosen) {
      if (s == null) {
        continue;
      }
      all.add(s);
      List<DbService> closure = closures.get(s);
      if (closure == null) {
        closure = getAllDependencies(s, shr, cmfEM, false).getSatisfied();
        closures.put(s, closure);
      }
      all.addAll(closure);
    }
    // The groups of alternative types: the new service's parameters and those of every service
    // involved.
    List<Set<String>> groups = Lists.newArrayList(paramTypes);
    for (DbService s : all) {
      ServiceHandler sh = shr.get(s);
      if (sh == null) {
        continue;
      }
      for (ServiceParamSpec ps : sh.getConfigSpec().getServiceParams(s.getServiceVersion())) {
        groups.add(ps.getValidServiceTypes(shr, s.getServiceVersion(), ConnectorContext.of(s)));
      }
    }
    for (Set<String> group : groups) {
      long n = all.stream().filter(s -> group.contains(s.getServiceType())).count();
      if (n > 1) {
        return false;
      }
    }
    // A dependency brought in by a chosen service must also be the new service's own choice.
    for (int i = 0; i < paramTypes.size(); i++) {
      Set<String> group = paramTypes.get(i);
      DbService choice = chosen.get(i);
      for (DbService s : all) {
        if (group.contains(s.getServiceType()) && !s.equals(choice)) {
          return false;
        }
      }
    }
    return true;
  }
}
