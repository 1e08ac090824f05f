/*
 * Static helpers that build list, add and remove requests for watched HDFS directories and send
 * them to the Headlamp client from MgmtServiceLocator. Each request carries the HDFS service's
 * name and a nameservice. When the caller passes null for the nameservice, the service's first
 * nameservice is used instead. The add and remove helpers take either a single entry or a list,
 * and a non-null list wins. Client failures propagate to the caller as HeadlampOperationException
 * or TException.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.api.model.ApiWatchedDir;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.headlamp.api.AddWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.HeadlampOperationException;
import com.wellerix.headlamp.api.HeadlampService;
import com.wellerix.headlamp.api.ListWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.ListWatchedDirectoriesResult;
import com.wellerix.headlamp.api.RemoveWatchedDirectoriesRequest;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.thrift.TException;

/**
 * Helper class to make various watched-dir APIs easier.
 */
public class WatchedDirHelper {
  /**
   * Finds the first nameservice for an HDFS service, or null if it has none.
   */
  private static String getFirstNameserviceOrNull(DbService service,
                                                  ServiceDataProvider sdp) {
    // The cast assumes the registry returns an HdfsServiceHandler for this service. Any other
    // handler type throws ClassCastException.
    HdfsServiceHandler hdfsSH =
      (HdfsServiceHandler) sdp.getServiceHandlerRegistry().get(service);
    List<NameserviceInfo> nameserviceInfos = hdfsSH.getNameserviceInfos(service);
    // When there are no nameservices, this returns null, and that null is then set on the request.
    if (!nameserviceInfos.isEmpty()) {
      return nameserviceInfos.get(0).getName();
    }
    return null;
  }

  public static ListWatchedDirectoriesResult listWatchedDirs(
      DbService service, String nameservice, String parentPath,
      MgmtServiceLocator mgmtServiceLocator, ServiceDataProvider sdp) throws
      HeadlampOperationException, TException {
    if (nameservice == null) {
      nameservice = getFirstNameserviceOrNull(service, sdp);
    }
    ListWatchedDirectoriesRequest req =
        new ListWatchedDirectoriesRequest();
    req.setHdfsName(service.getName());
    req.setNameservice(nameservice);
    // The parent path is set only when given, so a null leaves the request field unset.
    if (parentPath != null) {
      req.setParentPath(parentPath);
    }

    // A client is fetched on every call; none is cached by this class.
    HeadlampService.Iface client = mgmtServiceLocator.getHeadlampClient();
    ListWatchedDirectoriesResult result =
        client.listWatchedDirectories(req);
    return result;
  }

  public static void addWatchedDirs(DbService service,
      String nameservice, ApiWatchedDir dir, List<String> paths,
      MgmtServiceLocator mgmtServiceLocator, ServiceDataProvider sdp) throws
      HeadlampOperationException, TException {
    if (nameservice == null) {
      nameservice = getFirstNameserviceOrNull(service, sdp);
    }
    AddWatchedDirectoriesRequest req =
        new AddWatchedDirectoriesRequest();
    req.setHdfsName(service.getName());
    req.setNameservice(nameservice);
    // When paths is null, dir must be non-null and its single path is sent. For example, a dir
    // with path "/user/a" becomes the list ["/user/a"]. When paths is non-null, dir is ignored.
    if (paths == null) { // bulk is null, single is not
      List<String> pathsToAddList = Lists.newArrayList();
      pathsToAddList.add(dir.getPath());
      req.setDirectoriesToAdd(pathsToAddList);
    } else { // bulk is not null
      req.setDirectoriesToAdd(paths);
    }
    HeadlampService.Iface client = mgmtServiceLocator.getHeadlampClient();
    client.addWatchedDirectories(req);
  }

  public static void removeWatchedDirs(DbService service,
      String nameservice, String directoryName, List<String> paths,
      MgmtServiceLocator mgmtServiceLocator,
      ServiceDataProvider sdp) throws HeadlampOperationException, TException {
    if (nameservice == null) {
      nameservice = getFirstNameserviceOrNull(service, sdp);
    }
    RemoveWatchedDirectoriesRequest req =
        new RemoveWatchedDirectoriesRequest();
    req.setHdfsName(service.getName());
    req.setNameservice(nameservice);
    // When paths is null, directoryName is wrapped in a one-element list. Otherwise directoryName
    // is ignored and the whole list is sent.
    if (paths == null) { // bulk is null, single is not
      List<String> pathsToDeleteList = Lists.newArrayList();
      pathsToDeleteList.add(directoryName);
      req.setDirectoriesToRemove(pathsToDeleteList);
    } else { // bulk is not null
      req.setDirectoriesToRemove(paths);
    }
    HeadlampService.Iface client = mgmtServiceLocator.getHeadlampClient();
    client.removeWatchedDirectories(req);
  }
}
