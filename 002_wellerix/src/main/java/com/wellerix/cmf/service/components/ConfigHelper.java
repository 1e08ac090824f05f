package com.wellerix.cmf.service.components;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.parcel.ProductVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Component to handle config related tasks.
 * The idea is that the config code can create one of these in one place, and
 * pass it to all places that need it. This way we can control
 * and centralize caches that are created when an actual DB session is in place.
 */
@Component
public class ConfigHelper {

    /**
     * Key for cached calls to ParamResolver.
     */
    private static class ParamResolverKey {
        private final DbService service;
        private final RoleHandler preferRh;
        private final ParamSpec<?> ps;

        public ParamResolverKey(DbService service, RoleHandler preferRh,
                                ParamSpec<?> ps) {
            this.service = service;
            this.preferRh = preferRh;
            this.ps = ps;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(service, preferRh, ps);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof ParamResolverKey)) {
                return false;
            }
            ParamResolverKey that = (ParamResolverKey)other;
            return Objects.equal(service, that.service) &&
                    Objects.equal(preferRh, that.preferRh) &&
                    Objects.equal(ps, that.ps);
        }
    }

    /**
     * Stuff that this class caches. This tries to share as many things as
     * possible and prevents rebuilding them.
     *
     * Assumes that the entity manager input to this class is the same across
     * all calls.
     */
    private static class EmCachedData {
        public final Map<DbCluster, Map<DbService, Map<ConfigFile, ConfigFileGenerator>>> serviceCCs =
                Maps.newHashMap();
        public final Map<ParamResolverKey, ParamResolver.Owner> paramOwners =
                Maps.newHashMap();
        public final Map<DbService, Boolean> safeWithoutRestartOnParcelChange =
                Maps.newHashMap();
        public final DependencyCache dependencyCache;

        public EmCachedData(ServiceHandlerRegistry shr,
                            CmfEntityManager em) {
            this.dependencyCache = new DependencyCache(shr, em);
        }
    }

    // Lets the config manager tell us to create caches.
    private final Map<CmfEntityManager, EmCachedData> emCachedData =
            Collections.synchronizedMap(Maps.<CmfEntityManager, EmCachedData>newHashMap());

    private final ServiceHandlerRegistry shr;
    private final ParamResolver pr;

    @Autowired
    public ConfigHelper(ServiceHandlerRegistry shr,
                        ParamResolver pr) {
        this.shr = shr;
        this.pr = pr;
    }

    /**
     * Enable caches on ConfigHelper for an entire operation (up to and
     * including parcel activation due to ParcelHelpers.safeWithoutRestart()).
     * @param em The cache key.
     */
    @VisibleForTesting
    public void enableCache(CmfEntityManager em) {
        Preconditions.checkNotNull(em);
        Preconditions.checkArgument(!emCachedData.containsKey(em));
        emCachedData.put(em, new EmCachedData(shr, em));
    }

    /**
     * Disable caches.
     * @param em The cache key.
     */
    @VisibleForTesting
    public void disableCache(CmfEntityManager em) {
        emCachedData.remove(em);
    }

    @VisibleForTesting
    public DependencyCache getDependencyCache(CmfEntityManager em){
      Preconditions.checkNotNull(em);
      if(emCachedData.containsKey(em)){
        return emCachedData.get(em).dependencyCache;
      }
      return null;
    }

    /**
     * Get client configs according to the ServiceHandler for this context.
     * @param em The cache key.
     * @param ctx
     * @return A newly built map that the caller owns.
     * @throws ConfigGenException
     */
    public Map<ConfigFile, ConfigFileGenerator> getClientConfigs(
            CmfEntityManager em,
            ConfigEvaluationContext ctx)
            throws ConfigGenException {
        EmCachedData cachedData = emCachedData.get(em);
        DbService s = ctx.getService();
        Preconditions.checkNotNull(s);
        if (cachedData == null) {
            return shr.get(s).getClientConfigHandler()
                    .buildClientConfigFiles(ctx);
        }
        // Get the cluster. Just follow the deployment even if the input
        // context for disambiguation is different.
        DbCluster cluster = ctx.getSubstitions().values().stream()
                    .map(sub -> sub.getCluster())
                    .filter(sub -> sub != null)
                    .findFirst()
                    .orElse(s.getCluster());
        Map<DbService, Map<ConfigFile, ConfigFileGenerator>> serviceCCs
                = cachedData.serviceCCs.get(cluster);
        if (serviceCCs == null) {
            serviceCCs = Maps.newHashMap();
            cachedData.serviceCCs.put(cluster, serviceCCs);
        }
        if (!serviceCCs.containsKey(s)) {
            serviceCCs.put(s, shr.get(s).getClientConfigHandler()
                    .buildClientConfigFiles(ctx));
        }
        return Maps.newHashMap(serviceCCs.get(s));
    }

    /**
     * Find a parameter owner using ParamResolver.
     * @param em The cache key.
     * @param service The service to value the parameter.
     * @param rh An optional role handler to prefer.
     * @param ps The parameter to resolve.
     * @return Either the service or role owner with the value.
     */
    public ParamResolver.Owner findParamOwner(
            CmfEntityManager em,
            DbService service,
            RoleHandler rh,
            ParamSpec<?> ps) {
        EmCachedData cachedData = emCachedData.get(em);
        if (cachedData == null) {
            return pr.findParamOwner(service, rh, ps);
        }
        Map<ParamResolverKey, ParamResolver.Owner> paramOwners =
                cachedData.paramOwners;
        ParamResolverKey prk = new ParamResolverKey(service, rh, ps);
        if (!paramOwners.containsKey(prk)) {
            paramOwners.put(prk, pr.findParamOwner(service, rh, ps));
        }
        return paramOwners.get(prk);
    }

    /**
     * Get the dependency list using DependencyUtils.
     * @param service
     * @param em The cache key.
     * @return The dependency list; the cached one when caching is enabled.
     */
    public ServiceHandler.DependencyList getDependencies(
            DbService service,
            CmfEntityManager em,
            boolean crossCluster) {
        EmCachedData cachedData = emCachedData.get(em);
        if (cachedData == null) {
            return DependencyUtils.getAllDependencies(service, shr, em, crossCluster);
        }
        return cachedData.dependencyCache.getDependencies(service);
    }

  public ServiceHandler.DependencyList getDependencies(
    DbService service,
    CmfEntityManager em) {
    return getDependencies(service, em, true);
  }

  public DbService getDependencyTypeFromChain(DbService service, CmfEntityManager em, String dependencyType){
    for(DbService dep : getDependencies(service, em).getSatisfied())
    {
      if(dep.getServiceType().equals(dependencyType)) return dep;
    }
    return null;
  }

    /**
     * Find all services that depend on this service.
     * @param em
     * @param service
     * @param directOnly Don't recurse.
     * @param inOrder return services in startup order
     * @param includeCurrent also include the service itself first
     * @return A newly built list.
     */
    public List<DbService> getDependentServices(
        CmfEntityManager em,
        DbService service,
        boolean directOnly,
        boolean inOrder,
        boolean includeCurrent) {
      List<DbService> ret = Lists.newLinkedList();
      if(includeCurrent){
        ret.add(service);
      }
      ret.addAll(getDependentServices(em, service, directOnly, inOrder));
      return ret;
    }

  public List<DbService> getDependentServices(
    CmfEntityManager em,
    DbService srv,
    boolean directOnly,
    boolean inOrder) {
    EmCachedData cachedData = emCachedData.get(em);
    if(cachedData == null){
      return DependencyUtils.getDependentServices(em, shr, srv, directOnly, inOrder);
    }
    return cachedData.dependencyCache.getDependentServices(srv, directOnly, inOrder);
  }

  public List<DbService> getDependentServicesOfType(
    CmfEntityManager em,
    DbService service,
    String requiredType,
    boolean directOnly,
    boolean inOrder) {
    List<DbService> filteredList = Lists.newLinkedList();
    for(DbService svc : getDependentServices(em, service, directOnly, inOrder)){
      if(svc.getServiceType().equals(requiredType)){
        filteredList.add(svc);
      }
    }
    return filteredList;
  }

    /**
     * Find out if this service is safe on a parcel change.
     * @param em The cache key.
     * @param service Service in question.
     * @param expectedParcel The new expected state.
     * @param actualParcel The old state.
     * @param ch This component, passed in for testability.
     * @return true if activating expectedParcel safe.
     */
    public boolean safeWithoutRestartOnParcelChange(
            CmfEntityManager em,
            DbService service,
            Set<ProductVersion> expectedParcel,
            Set<ProductVersion> actualParcel,
            ConfigHelper ch) {
        EmCachedData cachedData = emCachedData.get(em);
        if (cachedData == null) {
            return checkSafeWithoutRestart(
                    em, service, expectedParcel, actualParcel, ch);
        }
        Map<DbService, Boolean> safeWithoutRestart =
                cachedData.safeWithoutRestartOnParcelChange;
        Boolean ret = safeWithoutRestart.get(service);
        if (ret != null) {
            return ret;
        }
        boolean safe = checkSafeWithoutRestart(
                em, service, expectedParcel, actualParcel, ch);
        safeWithoutRestart.put(service, safe);
        return safe;
    }

    @VisibleForTesting
    public boolean checkSafeWithoutRestart(
            CmfEntityManager em,
            DbService service,
            Set<ProductVersion> expectedParcel,
            Set<ProductVersion> actualParcel,
            ConfigHelper ch) {
        return ParcelHelpers.safeWithoutRestartOnParcelChange(
                em, service, expectedParcel, actualParcel, ch);
    }

    /**
     * Get the cached dependency-ordered map.
     * @param em The cache key.
     * @return Map of services per cluster in dependency-satisfying order.
     * null if no cache for this entity manager.
     */
    @VisibleForTesting
    public Map<DbCluster, List<DbService>> getDependencyOrdered(CmfEntityManager em){
        EmCachedData cachedData = emCachedData.get(em);
        return cachedData != null ? cachedData.dependencyCache.clusterDependencyOrderedServices : null;
    }
}
