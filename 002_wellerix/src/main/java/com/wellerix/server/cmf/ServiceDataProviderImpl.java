/*
 * Holds the shared server objects that service code needs and returns them from one provider: the
 * handler registries, operations manager, rules engine, entity manager factory and embedded
 * database properties. Most methods are getters or pass straight to the service handler registry.
 * Database lookups go through sessions from begin(). A session has no entity manager of its own
 * and uses whichever CmfEntityManager is current on the thread. So callers must open that entity
 * manager before begin() and keep it open while they use the session.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.rules.RulesEngine;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.enterprise.ORMProperties;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.persistence.EntityManagerFactory;

public class ServiceDataProviderImpl implements ServiceDataProvider {
  private final ServiceHandlerRegistry serviceHandlerRegistry;
  private final OperationsManager operationsManager;
  private final EntityManagerFactory emf;
  private final RulesEngine rulesEngine;
  private final UpgradeHandlerRegistry upgradeHandlerRegistry;
  private final Map<String, ORMProperties> embeddedDbProperties;

  public ServiceDataProviderImpl(EntityManagerFactory emf,
      ServiceHandlerRegistry serviceHandlerRegistry,
      OperationsManager operationsManager,
      RulesEngine rulesEngine,
      UpgradeHandlerRegistry upgradeHandlerRegistry,
      Map<String, ORMProperties> embeddedDbProperties) {
    this.serviceHandlerRegistry = serviceHandlerRegistry;
    this.operationsManager = operationsManager;
    this.emf = emf;
    this.rulesEngine = rulesEngine;
    this.upgradeHandlerRegistry = upgradeHandlerRegistry;
    // A null map is replaced with an empty HashMap, so getMgmtEmbeddedDbProperties never returns
    // null.
    this.embeddedDbProperties = (embeddedDbProperties == null)
        ? Maps.<String, ORMProperties>newHashMap()
        : embeddedDbProperties;
  }

  /**
   * Each call returns a new session. The check in the session constructor throws if no
   * CmfEntityManager is current.
   */
  public ServiceDataSession begin() {
    return new ServiceDataSessionImpl();
  }

  public static class ServiceDataSessionImpl implements ServiceDataSession {
    public ServiceDataSessionImpl() {
      // Throws IllegalStateException with the given message when no CmfEntityManager is current.
      Preconditions.checkState(null != CmfEntityManager.currentCmfEntityManager(),
          "Must have open CmfEntityManager");
    }

    /**
     * Does nothing, because the session owns no resources. The current CmfEntityManager stays open
     * and is closed elsewhere.
     */
    public void close() {

    }

    /**
     * Looks up the entity manager current at call time, not at construction, so the lookup uses
     * whatever is current on the calling thread.
     */
    public DbService findServiceByName(String name) {
      return CmfEntityManager.currentCmfEntityManager().findServiceByName(name);
    }
  }

  public HostHandler getHostHandler() {
    return serviceHandlerRegistry.getHostHandler();
  }

  /**
   * Looks a handler up by service type and version. The overload below looks it up from a
   * DbService.
   */
  public ServiceHandler getServiceHandler(String serviceType, Long version) {
    return serviceHandlerRegistry.get(serviceType, version);
  }

  @Override
  public ServiceHandler getServiceHandler(DbService service) {
    return serviceHandlerRegistry.get(service);
  }

  public ServiceHandlerRegistry getServiceHandlerRegistry() {
    return serviceHandlerRegistry;
  }

  public OperationsManager getOperationsManager() {
    return operationsManager;
  }

  public RulesEngine getRulesEngine() {
    return rulesEngine;
  }

  public EntityManagerFactory getEntityManagerFactory() {
    return emf;
  }

  public UpgradeHandlerRegistry getUpgradeHandlerRegistry() {
    return upgradeHandlerRegistry;
  }

  @Override
  public Map<String, ORMProperties> getMgmtEmbeddedDbProperties() {
    return embeddedDbProperties;
  }
}
