package com.wellerix.server.cmf.components;

import com.wellerix.cmf.Constants;
import com.wellerix.server.cmf.CommandPusherThread;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configurator which enables using a heartbeat store if Cloudera Manager
 * server is executing with HA enabled. in addition, configures a lease lock
 * factory (in the same fashion).
 */
@Configuration
public class CMHAConfigurator {

  private final EntityManagerFactory emf;

  @Autowired
  public CMHAConfigurator(EntityManagerFactory emf) {
    this.emf = emf;
  }

  @PostConstruct
  public void init() {
    // Outside HA mode no heartbeat store is installed, so whatever default store is already in
    // place stays in use.
    if (!Constants.SCM_HA_MODE) {
      return;
    }
    new PersistableHeartbeatStore(emf).enableThisAsHeartbeatStore();
  }

  @Bean
  public LeaseLockFactory leaseLockFactory() {
    if (!Constants.SCM_HA_MODE) {
      return CommandPusherThread.NOOP_LEASE_LOCK_FACTORY;
    }
    return new SharedLeaseLockFactory(emf);
  }
}
