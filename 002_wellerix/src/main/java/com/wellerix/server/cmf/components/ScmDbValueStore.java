/*
 * Reads two values from the database once, right after Spring builds the bean, and keeps them in
 * fields for later getters. The public initialize runs the work inside its own entity manager,
 * begun with beginForRollbackAndReadonly and closed in a finally block. It stores the config
 * generation from the config container, then the GUID: from the first row of CM_VERSION, or, on
 * HSQL, from the generation written in hex. resetConfigGeneration refreshes only the generation,
 * and clear resets both fields to 0 and null.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores values fetched from the database during server initialization.
 */
@Component
public class ScmDbValueStore {

  private long configGeneration;
  private String guid;

  private EntityManagerFactory emf;

  @Autowired
  public ScmDbValueStore(EntityManagerFactory emf) {
    this.emf = emf;

  }

  @PostConstruct
  public void initialize() {
    initialize(emf);
  }

  private void initialize(EntityManagerFactory emf) {
    // Populate configGeneration & guid
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      initialize(cmfEM);
    } finally {
      // Closing in finally releases the entity manager even when one of the reads throws.
      cmfEM.close();
    }
  }

  @VisibleForTesting
  public void initialize(CmfEntityManager cmfEM) {

    // Retrieve generation of currently created/updated configs
    configGeneration = cmfEM.getScmConfigProvider().getConfigContainer().getConfigGeneration();

    // On HSQL the GUID is the generation in base 16, so a generation of 255 gives "ff".
    if (!DbType.getDatabaseType(emf).isHSQL()) {
      List results = cmfEM.createNativeQuery("select GUID from CM_VERSION").getResultList();
      // With no rows, guid is left unchanged: still null after construction or after clear.
      if (results != null && results.size() >= 1) {
        guid = (String) results.get(0);
      }
    } else {
      // On HSQL the GUID is derived from the config generation.
      guid = Long.toString(configGeneration, 16);
    }
  }

  @VisibleForTesting
  public void clear() {
    configGeneration = 0;
    guid = null;
  }

  /**
   * Reloads the config generation from the database.
   */
  public void resetConfigGeneration() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      configGeneration = cmfEM.getScmConfigProvider().getConfigContainer().getConfigGeneration();
    } finally {
      cmfEM.close();
    }
  }

  public long getConfigGeneration() {
    return configGeneration;
  }

  public String getCMGUID() {
    return guid;
  }
}
