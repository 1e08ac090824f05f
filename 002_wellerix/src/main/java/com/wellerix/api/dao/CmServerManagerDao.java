package com.wellerix.api.dao;

import com.wellerix.api.model.ApiCmServer;
import com.wellerix.api.model.ApiCmServerList;

/**
 * DAO for APIs relevant to CM server operations.
 */
public interface CmServerManagerDao {
  ApiCmServer getCmServer(String name);

  ApiCmServerList getCmServers();
}
