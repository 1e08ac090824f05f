/*
 * Reads CM server records through the inherited entity manager and converts each into its API
 * model with the model factory, inside read-only transactions. The single lookup and the full
 * listing treat absence the same way: both throw NoSuchElementException instead of returning null
 * or an empty list.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.dao.CmServerManagerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCmServer;
import com.wellerix.api.model.ApiCmServerList;
import com.wellerix.cmf.model.DbCmServer;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class CmServerManagerDaoImpl extends ManagerDaoBase implements CmServerManagerDao {

  protected CmServerManagerDaoImpl(DAOFactory daoFactory) {
    super(daoFactory);
  }


  @Override
  @TxReadOnly
  public ApiCmServer getCmServer(String cmServerId) {
    // A null id fails fast with NullPointerException before any query runs.
    Preconditions.checkNotNull(cmServerId);

    DbCmServer dbCmServer = cmfEM.findCmServerWithCmServerId(cmServerId);
    if (dbCmServer == null) {
      String msg = String.format("CM server '%s' not found.", cmServerId);
      throw new NoSuchElementException(msg);
    }

    return modelFactory.newCmServer(dbCmServer);
  }

  @Override
  @TxReadOnly
  public ApiCmServerList getCmServers() {
    List<DbCmServer> dbCmServers = cmfEM.findAllCmServer();
    // An empty result is reported as an error, so callers never get an empty ApiCmServerList.
    if (dbCmServers.isEmpty()) {
      String msg = String.format("CM server not found.");
      throw new NoSuchElementException(msg);
    }

    List<ApiCmServer> apiCmServers = new ArrayList<ApiCmServer>();

    for (DbCmServer dbCmServer : dbCmServers) {
      apiCmServers.add(modelFactory.newCmServer(dbCmServer));
    }

    return new ApiCmServerList(apiCmServers);
  }
}
