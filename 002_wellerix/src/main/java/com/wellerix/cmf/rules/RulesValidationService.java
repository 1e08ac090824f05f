/*
 * Keeps one Drools validation session per CmfEntityManager, filled with ParamSpec facts and
 * ValidationContext facts for every service, role config group, role and host plus the hosts and
 * SCM config containers, then fired once. get builds a State the first time an entity manager
 * asks, caches it in a concurrent map, and registers a close handler that disposes the session and
 * removes the cache entry. Later calls for the same entity manager reuse the already fired
 * session. The public getters on State only query results the firing produced, and each requires a
 * live session.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service for retrieving the set of CMF validations for the system.
 */
public class RulesValidationService {
  
  /**
   * The session is null until fireRules and again after close; every public getter throws
   * NullPointerException outside that window.
   */
  public static class State {
    private final ServiceHandlerRegistry shr;
    private final RulesValidationService rvs;
    private RulesEngine.RulesSession session;
    
    private State(ServiceHandlerRegistry shr, RulesValidationService rvs) {
      this.shr = shr;
      this.rvs = rvs;
    }
    
    /**
     * Hidden parameters are never inserted, so no rule can match them.
     */
    private void insertParamSpecs(ConfigSpec cs) {
      for (ParamSpec<?> ps : cs.getParams()) {
        if (ps.isHidden()) {
          // Skip hidden parameters
          continue;
        }
        session.insert(ps);
      }
    }
    
    /**
     * Deduplication relies on the handlers' equals and hashCode; two services of the same handler
     * would otherwise insert identical ParamSpec facts twice.
     */
    private void insertParamSpecs(Collection<DbService> services) {
      LOG.debug("Inserting ParamSpecs.");
      // Collect distinct handlers so each config spec's params are inserted
      // only once.
      Set<ServiceHandler> shs = Sets.newHashSet();
      Set<RoleHandler> rhs = Sets.newHashSet();
      for (DbService s : services) {
        ServiceHandler sh = shr.get(s);
        shs.add(sh);
        rhs.addAll(sh.getRoleHandlers());
      }
      for (ServiceHandler sh : shs) {
        insertParamSpecs(sh.getConfigSpec());
      }
      for (RoleHandler rh : rhs) {
        insertParamSpecs(rh.getConfigSpec());
      }
    }

    /**
     * Inserts one context per service, one per role config group of that service, one per role in
     * each group, one per host and one per config container.
     */
    private void insertValidationContexts(
        Collection<DbService> services,
        Collection<DbHost> hosts,
        Collection<DbConfigContainer> containers) {
      // Insert all of the pre-defined ValidationContexts
      LOG.debug("Inserting ValidationContexts.");
      for (DbService s : services) {
        session.insert(ValidationContext.of(s));
        for (DbRoleConfigGroup g : s.getRoleConfigGroups()) {
          session.insert(ValidationContext.of(s, g));
          for (DbRole r : g.getRoles()) {
            session.insert(ValidationContext.of(r));
          }
        }
      }
      for (DbHost h : hosts) {
        session.insert(ValidationContext.of(h));
      }           
      for (DbConfigContainer cc : containers) {
        session.insert(ValidationContext.of(cc));
      }
    }

    private void fireRules(CmfEntityManager cmfEM) {
      // Throws IllegalArgumentException if a session already exists, so a State fires at most once
      // until closed.
      Preconditions.checkArgument(session == null);

      LOG.debug("Beginning validation session.");
      session = rvs.createRulesSession();
      try {
        // Expose ServiceHandlerRegistry to all drools code
        session.setGlobal("shr", shr);

        List<DbService> services = cmfEM.findAllServices();
        List<DbHost> hosts = cmfEM.findAllHosts();
        insertParamSpecs(services);
        // Host and SCM parameters come from their own handlers, not from any service, so they are
        // inserted separately.
        insertParamSpecs(shr.getHostHandler().getConfigSpec());
        insertParamSpecs(shr.getScmHandler().getConfigSpec());

        DbConfigContainerConfigProvider hostsConfigProvider = cmfEM.getHostsConfigProvider();
        DbConfigContainerConfigProvider scmConfigProvider = cmfEM.getScmConfigProvider();

        insertValidationContexts(services, hosts,
            ImmutableSet.of(hostsConfigProvider.getConfigContainer(), scmConfigProvider.getConfigContainer()));

        LOG.debug("Firing validation rules.");
        session.fireValidationRules();
      } catch (RuntimeException e) {
        // Disposing here means a failed firing leaves no half-filled session; the exception also
        // propagates out of get before the State is cached.
        close(); // Make sure we clean up the old state.
        throw e;
      }
    }
    
    private void close() {
      // Calling close twice fails here, because the first call sets the session to null.
      Preconditions.checkNotNull(session);
      session.dispose();
      session = null;
    }

    /**
     * Like the other getters, this only queries validations already produced by
     * fireValidationRules; it does not fire rules again.
     */
    public Collection<Validation> getServiceValidations(
        DbService service) {
      Preconditions.checkNotNull(session);
      LOG.debug("Fetching validations for service {}", service);
      Collection<Validation> validations = session.findServiceValidations(service);
      LOG.debug("Done fetching validations with {} results", validations.size());
      return validations;
    }
    
    public Collection<Validation> getRoleConfigGroupValidations(
        DbService service,
        DbRoleConfigGroup group) {
      Preconditions.checkNotNull(session);
      LOG.debug("Fetching validations for service {} with role config group {}",
          service, group);
      Collection<Validation> validations = session.findRoleConfigGroupValidations(service, group);
      LOG.debug("Done fetching validations with {} results", validations.size());
      return validations;
    }
    
    public Collection<Validation> getRoleValidations(
        DbService service,
        DbRole role) {
      Preconditions.checkNotNull(session);
      LOG.debug("Fetching validations for service {} with role {}",
          service, role);
      Collection<Validation> validations = session.findRoleValidations(service, role);
      LOG.debug("Done fetching validations with {} results", validations.size());
      return validations;
    }

    /**
     * The caller supplies the hosts config container along with the host, and both are passed to
     * the session query.
     */
    public Collection<Validation> getHostValidations(
        DbConfigContainer hostsConfigContainer,
        DbHost host) {
      Preconditions.checkNotNull(session);
      LOG.debug("Fetching validations for host {}", host);
      Collection<Validation> validations = session.findHostValidations(hostsConfigContainer, host);
      LOG.debug("Done fetching validations with {} results", validations.size());
      return validations;
    }

    public Collection<Validation> getConfigContainerValidations(
        DbConfigContainer configContainer) {
      Preconditions.checkNotNull(session);
      LOG.debug("Fetching validations for all hosts config container");
      Collection<Validation> validations = session.findConfigContainerValidations(configContainer);
      LOG.debug("Done fetching validations with {} results", validations.size());
      return validations;
    }
  }
  
  private static final Logger LOG =
      LoggerFactory.getLogger(RulesValidationService.class);

  /**
   * Keyed by entity manager; an entry lives from its first get until that entity manager's close
   * handler runs.
   */
  private final Map<CmfEntityManager, State> validationStates;
  private final ServiceDataProvider sdp;

  public RulesValidationService(ServiceDataProvider sdp) {
    this.validationStates = Maps.newConcurrentMap();
    this.sdp = sdp;
  }

  public State get(CmfEntityManager cmfEM) {
    State ret = validationStates.get(cmfEM);
    if (ret == null) {
      LOG.debug("Creating new validation state.");
      final State state = new State(sdp.getServiceHandlerRegistry(), this);
      // Rules are fired before the State is cached, so a firing failure leaves no map entry and
      // the next get tries again.
      state.fireRules(cmfEM);
      LOG.debug("Done creating new validation state.");
      validationStates.put(cmfEM, state);
      ret = state;

      // Destroy the validation state when the EM is closed.
      cmfEM.addCloseHandler(new CmfEntityManager.CmfEMEventHandler() {
        @Override
        public void handleCmfEmEvent(CmfEntityManager cmfEM) {
          LOG.debug("Destroying stale validation state {}.", cmfEM);
          state.close();
          validationStates.remove(cmfEM);
        }
      });
    }
    return ret;
  }

  /**
   * Each call begins a fresh session from the service data provider's rules engine; being
   * protected, it can be overridden to supply a different session.
   */
  protected RulesEngine.RulesSession createRulesSession() {
    return sdp.getRulesEngine().begin();
  }
}
