/*
 * Serves create, read, delete and list requests for data contexts. Each one delegates to a new
 * data-context DAO from the factory. Read and list use @PermitAll, while create and delete are
 * gated by Spring Security expressions that call an authorizer bean with the current
 * authentication and the request argument.
 */
package com.wellerix.api.v32.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiDataContext;
import com.wellerix.api.model.ApiDataContextList;
import com.wellerix.api.v32.DataContextsResourceV32;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;

import javax.annotation.security.PermitAll;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Implementation of DataContextsResourceV32.
 */
@BelongsTo(ProductState.Feature.MULTICLUSTER_SUPPORT)
public class DataContextsResourceV32Impl implements DataContextsResourceV32 {

  /**
   * Set once at construction and shared by every method here. Subclasses can reach it because it
   * is protected.
   */
  protected final DAOFactory daoFactory;

  public DataContextsResourceV32Impl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  /**
   * Leaves daoFactory null, so an instance built this way cannot serve requests that reach the
   * DAO.
   */
  protected DataContextsResourceV32Impl() {
    daoFactory = null;
  }

  @Override
  @PreAuthorize("@authorizer.createDataContext(authentication, #dataContext)")
  public ApiDataContext createDataContext(ApiDataContext dataContext) {
    // The #dataContext in the expression binds to this parameter. The call proceeds only if the
    // authorizer returns true.
    return daoFactory.newDataContextManagerDao().createDataContext(dataContext);
  }

  @Override
  @PermitAll
  public ApiDataContext readDataContext(String name) {
    // The name is passed to the DAO as received, with no checking here.
    return daoFactory.newDataContextManagerDao().readDataContext(name);
  }

  @Override
  @PreAuthorize("@authorizer.deleteDataContext(authentication, #name)")
  public ApiDataContext deleteDataContext(String name) {
    // The #name in the expression binds to this parameter, just as in createDataContext.
    return daoFactory.newDataContextManagerDao().deleteDataContext(name);
  }

  @Override
  @PermitAll
  public ApiDataContextList readDataContexts() {
    return daoFactory.newDataContextManagerDao().readDataContexts();
  }
}
