/*
 * Declares create, read and delete of named data contexts, a listing of all of them, and read and
 * create of remote data contexts, which can also be looked up by cluster name instead of by their
 * own name.
 */
package com.wellerix.api.dao;

import com.wellerix.api.model.ApiDataContext;
import com.wellerix.api.model.ApiDataContextList;
import com.wellerix.api.model.ApiRemoteDataContext;

public interface DataContextManagerDao {
  ApiDataContext createDataContext(ApiDataContext dataContext);
  ApiDataContext readDataContext(String name);
  ApiDataContext deleteDataContext(String name);

  ApiDataContextList readDataContexts();
  ApiRemoteDataContext readRemoteDataContext(String name);
  ApiRemoteDataContext readRemoteDataContextByCluster(String clusterName);

  ApiRemoteDataContext createRemoteDataContext(ApiRemoteDataContext dataContext);
}
