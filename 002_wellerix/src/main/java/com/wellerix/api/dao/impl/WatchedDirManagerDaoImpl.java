/*
 * Lists, adds and removes the watched directories of an HDFS service chosen by name, handing the
 * actual work to WatchedDirHelper. Each public method first resolves the service through
 * getAndValidateService, which rejects unknown names and non-HDFS services, then passes it to the
 * helper together with the optional nameservice, the locator and the service data provider. Any
 * failure is logged and handed to rethrow, which throws it again as an unchecked exception.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.WatchedDirManagerDao;
import com.wellerix.api.model.ApiWatchedDir;
import com.wellerix.api.model.ApiWatchedDirList;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.headlamp.api.ListWatchedDirectoriesResult;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.WatchedDirHelper;
import com.google.common.annotations.VisibleForTesting;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get the watched directories
 */
public class WatchedDirManagerDaoImpl extends ManagerDaoBase implements WatchedDirManagerDao {
  protected WatchedDirManagerDaoImpl(DAOFactory daoFactory) {
    super(daoFactory);
  }
  
@VisibleForTesting
  public WatchedDirManagerDaoImpl(DAOFactory daoFactory, MgmtServiceLocator mgmtServiceLocator) {
    super(daoFactory);
  // Sets the locator that every helper call below receives, so a test can supply its own.
  this.mgmtServiceLocator = mgmtServiceLocator;
  }
  private static Logger LOG = LoggerFactory.getLogger(WatchedDirManagerDaoImpl.class);

  /**
   * Always throws: unchecked exceptions, MessageException among them, pass through unchanged, and
   * checked ones are wrapped in a RuntimeException. The trailing return null statements in the
   * callers are therefore only there for the compiler and never run.
   */
  private static void rethrow(Exception e) {
    if (e instanceof RuntimeException) {
      throw (RuntimeException) e;
    }
    throw new RuntimeException(e);
  }
  
  private DbService getAndValidateService(String serviceName) {
    DbService service = cmfEM.findServiceByName(serviceName);
    // MessageException is thrown here although the method declares no throws clause, so it is
    // unchecked and reaches callers as it is.
    if (service == null) {
      throw new MessageException("Service with name " + serviceName + " not found.");
    } else if(!service.getServiceType().equals("HDFS")) {
      throw new MessageException(String.format(
            "Service with name %s is not of type %s.",
            serviceName, "HDFS"));
    }
    return service;
  }
  /**
   * List the watched locations
   */
  @TxReadOnly
  @Override
  public ApiWatchedDirList listWatchedDirectories(String serviceName,String nameservice) {
    try {
      final DbService service = getAndValidateService(serviceName);
      ListWatchedDirectoriesResult result = WatchedDirHelper.listWatchedDirs(service, nameservice, null, mgmtServiceLocator, sdp);
      ApiWatchedDirList dirlist = new ApiWatchedDirList();
      Iterator<FileSearchResult> iterator = result.getWatchedDirectoriesIterator();
      // A null iterator from the helper gives an empty list instead of an error.
      if (iterator == null) {
        return dirlist;
      }
      while (iterator.hasNext()) {
        FileSearchResult searchResult = iterator.next();
        // Only the path of each search result is kept in the returned list.
        dirlist.add(new ApiWatchedDir(searchResult.getPath()));
      }
      return dirlist;
    }
    catch(Exception e) {
      LOG.error("Error getting watched directories: ", e);
      rethrow(e);
    }
    return null;
  }

  /**
   * add watch dir
   */
  @TxReadOnly
  @Override
  public ApiWatchedDir addWatchedDirectory(String serviceName,String nameservice,ApiWatchedDir dir) {
    try {
      final DbService service = getAndValidateService(serviceName);
      WatchedDirHelper.addWatchedDirs(service, nameservice, dir, null, mgmtServiceLocator, sdp);
      // Returns the caller's own object once the helper has accepted it, with nothing read back.
      return  dir;
    }
    catch(Exception e) {
      LOG.error("Error adding directories: ", e);
      rethrow(e);
    }
    return null;
  }
  
  /**
   * remove watched dir
   */
  @TxReadOnly
  @Override
  public ApiWatchedDir removeWatchedDirectory(String serviceName,String nameservice,String directoryPath) {
    try {
      final DbService service = getAndValidateService(serviceName);
      WatchedDirHelper.removeWatchedDirs(service, nameservice, directoryPath, null, mgmtServiceLocator, sdp);
      // The result is built from the requested path, not from anything the helper returns.
      return new ApiWatchedDir(directoryPath);
    }
    catch(Exception e) {
      LOG.error("Error deleting watched directories: ", e);
      rethrow(e);
    }
    return null;
  }
}
