package com.wellerix.cmf.service.components;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A helper component to resolve parameters used by services.
 *
 */
@Component
public class ParamResolver {

  private static Logger LOG = LoggerFactory.getLogger(ParamResolver.class);

  private final ServiceHandlerRegistry shr;

  @Autowired
  public ParamResolver(ServiceHandlerRegistry shr) {
    this.shr = shr;
  }

  /**
   * The owner of a parameter. The owner includes the service that holds the parameter
   * and possibly the role handler which this parameter belongs to. For service parameter,
   * the role handler should be null.
   */
  public static final class Owner {
    private DbService service;
    private RoleHandler roleType;

    private Owner(DbService service, RoleHandler roleType) {
      this.service = Preconditions.checkNotNull(service);
      this.roleType = roleType;
    }

    public DbService getService() {
      return service;
    }

    public RoleHandler getRoleHandler() {
      return roleType;
    }
  }

  /**
   * Find the service/roleHandler given a ParamSpec. It first checks the service itself
   * and its role types then tries to find from the dependencies of the given service.
   * The preferred RoleHandler takes precedence over other role handlers, in case multiple
   * RoleHandlers contain params with the same name.
   *
   * If it is found to belong to a {@link RoleHandler}, it returns the role handler type.
   * If it belongs to service itself, the RoleHandler is null.
   *
   * @param service The service which the parameter would be searched.
   * @param preferRh If it is not null, it is searched before other role handlers
   * @param ps The parameter to search for
   * @return The owner of the parameter, or null if none is found
   */
  public Owner findParamOwner(DbService service,
      final RoleHandler preferRh,
      final ParamSpec<?> ps) {
    // Doing a BFS from DbService.
    LinkedList<DbService> toBeVisited = Lists.newLinkedList();
    // The start service is visited first, so its own params and role handlers win over any
    // dependency's.
    toBeVisited.addFirst(service);

    Set<DbService> visited = Sets.newHashSet();

    while (!toBeVisited.isEmpty()) {
      DbService tbv = toBeVisited.removeFirst();
      // Dependency graphs can share or cycle back to services; skipping visited ones keeps the
      // search finite.
      if (visited.contains(tbv)) {
        continue;
      }

      // Every service reached must have a registered handler; a missing one fails here rather than
      // being skipped.
      ServiceHandler selfSh = Preconditions.checkNotNull(shr.get(tbv));
      Owner owner = findDirectOwner(ps, tbv, selfSh, preferRh);
      if (owner != null) {
        return owner;
      }

      // Marked visited only after the direct check, so a service queued twice is still checked
      // just once.
      visited.add(tbv);
      Map<String, String> configs = tbv.getServiceConfigsMap();
      // Each service-typed param of the current service names a dependency; its value from the
      // config map is enqueued at the back, giving breadth-first order.
      for (ServiceParamSpec sps : selfSh.getConfigSpec().getServiceParams(
          tbv.getServiceVersion())) {
        try {
          DbService dependency = sps.extractFromStringMap(configs, tbv.getServiceVersion());
          if (dependency != null) {
            toBeVisited.addLast(dependency);
          }
        } catch (ParamParseException e) {
          LOG.warn("Invalid param value", e);
        }
      }
    }

    // Last resort, if this service belongs to a Compute cluster, check its base cluster services.
    if (service.getCluster().isCompute()) {
      for (DbService tbv : service.getCluster().getFromDataContext().getBaseServices()) {
        Owner owner = findParamOwner(tbv, preferRh, ps);
        if (owner != null) {
          return owner;
        }
      }
    }

    return null;
  }

  /**
   * Order matters: the service's own params beat any role's, and the preferred role beats the
   * others, which are tried in the handler's own order.
   */
  private Owner findDirectOwner(ParamSpec<?> ps, DbService service, ServiceHandler sh,
      RoleHandler preferRh) {
    if (sh.getConfigSpec().containsParam(ps)) {
      return new Owner(service, null);
    }
    // The contains check comes first, so a null or foreign preferred handler is never
    // dereferenced.
    if (sh.getRoleHandlers().contains(preferRh) && preferRh.getConfigSpec().containsParam(ps)) {
      return new Owner(service, preferRh);
    }
    for (RoleHandler depRh : sh.getRoleHandlers()) {
      if (depRh.getConfigSpec().containsParam(ps)) {
        return new Owner(service, depRh);
      }
    }
    return null;
  }
}
