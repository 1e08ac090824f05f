/*
 * Spring controller managing the directories that headlamp watches on an HDFS service, with add,
 * remove and list endpoints each reachable with or without a nameservice path segment. The
 * variants without one pass a null nameservice to their twins. Each handler opens a read-only
 * transaction, validates the service and hands the work to WatchedDirHelper along with the
 * management service locator and service provider. Add and remove first require ROLE_ADMIN.
 */
package com.wellerix.server.web.headlamp.hdfs.watcheddir;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.ThriftUtil;
import com.wellerix.headlamp.api.HeadlampOperationException;
import com.wellerix.headlamp.api.ListWatchedDirectoriesResult;
import com.wellerix.reports.ReportFormat;
import com.wellerix.server.web.cmf.WatchedDirHelper;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.headlamp.HeadlampController;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/*")
public class WatchedDirController extends HeadlampController {
  private static final String WITH_NS_PREFIX = "services/{serviceId}/nameservices/{nameservice}/watcheddir/";
  private static final String WITHOUT_NS_PREFIX = "services/{serviceId}/watcheddir/";

  private static final Logger LOG = LoggerFactory.getLogger(WatchedDirController.class);

  /**
   * Add watched directories to an hdfs service with nameservice param
   * 
   * @throws HeadlampOperationException
   * @throws TException
   */
  @RequestMapping(value = WITH_NS_PREFIX + "add", method = RequestMethod.POST)
  public @ResponseBody JsonResponse<Void> addWatchedDirs(@PathVariable long serviceId,
      @PathVariable String nameservice,
      @RequestParam(value = "path", required = true) List<String> paths) throws TException,
      HeadlampOperationException {
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      // The transaction is read-only; the entity manager serves the service lookup and role check,
      // while the change itself is made by WatchedDirHelper.
      cmfEM.beginForRollbackAndReadonly();

      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "ROLE_ADMIN");

      // The nameservice may be null when reached through the shorter mapping; it is passed to the
      // helper unchanged, whereas QuotaController resolves a first nameservice.
      WatchedDirHelper.addWatchedDirs(service, nameservice, null, paths, getMgmtServiceLocator(),
          serviceProvider);
      return new JsonResponse<Void>("OK");
    } catch (RuntimeException ex) {
      // Only runtime exceptions are caught and returned as JSON; the declared TException and
      // HeadlampOperationException propagate out of the handler.
      cmfEM.rollback();
      LOG.error("error", ex);
      return new JsonResponse<Void>(ex);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Add watched directories to an hdfs service without nameservice param
   * 
   * @throws HeadlampOperationException
   * @throws TException
   */
  @RequestMapping(value = WITHOUT_NS_PREFIX + "add", method = RequestMethod.POST)
  public @ResponseBody JsonResponse<Void> addWatchedDirs(@PathVariable long serviceId,
      @RequestParam(value = "path", required = true) List<String> paths) throws TException,
      HeadlampOperationException {
    // Delegates with a null nameservice, which the helper receives as is.
    return addWatchedDirs(serviceId, null, paths);
  }

  /**
   * Remove watched directories from an hdfs service with nameservice param
   * 
   * @throws HeadlampOperationException
   * @throws TException
   */
  @RequestMapping(value = WITH_NS_PREFIX + "remove", method = RequestMethod.POST)
  public @ResponseBody JsonResponse<Void> removeWatchedDirs(@PathVariable long serviceId,
      @PathVariable String nameservice,
      @RequestParam(value = "path", required = true) List<String> paths) throws TException,
      HeadlampOperationException {
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.beginForRollbackAndReadonly();

      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "ROLE_ADMIN");

      // Same arguments as addWatchedDirs, forwarding the possibly null nameservice and the list of
      // paths.
      WatchedDirHelper.removeWatchedDirs(service, nameservice, null, paths,
          getMgmtServiceLocator(), serviceProvider);
      return new JsonResponse<Void>("OK");
    } catch (Exception ex) {
      // Every exception, checked or not, is logged and returned as an error JsonResponse instead
      // of propagating.
      LOG.error("error", ex);
      return new JsonResponse<Void>(ex);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Remove watched directories from an hdfs service without nameservice param
   * 
   * @throws HeadlampOperationException
   * @throws TException
   */
  @RequestMapping(value = WITHOUT_NS_PREFIX + "remove", method = RequestMethod.POST)
  public @ResponseBody JsonResponse<Void> removeWatchedDirs(@PathVariable long serviceId,
      @RequestParam(value = "path", required = true) List<String> paths) throws TException,
      HeadlampOperationException {
    // Delegates with a null nameservice.
    return removeWatchedDirs(serviceId, null, paths);
  }

  /**
   * List watched directories for an hdfs service with nameservice param
   * 
   * @throws HeadlampOperationException
   * @throws TException
   */
  @RequestMapping(WITH_NS_PREFIX + "list")
  public void getWatchedDirs(@PathVariable long serviceId, @PathVariable String nameservice,
      @RequestParam(value = "format", required = true, defaultValue = "DEFAULT") ReportFormat format,
      HttpServletResponse response) throws TException, IOException, HeadlampOperationException {
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      // The service is validated and its watched directories fetched inside a read-only
      // transaction that is closed in finally, never committed.
      cmfEM.beginForRollbackAndReadonly();

      DbService service = validateService(cmfEM, serviceId);
      // Helper errors are not caught here and propagate out of the handler, unlike in add and
      // remove.
      ListWatchedDirectoriesResult result = WatchedDirHelper.listWatchedDirs(service, nameservice,
          null, getMgmtServiceLocator(), serviceProvider);

      // CSV converts only the watched-directory list and writes it under the fixed filename; every
      // other format, the DEFAULT included, serializes the whole Thrift result to JSON.
      switch (format) {
      case CSV:
        String filename = "hdfs-watched-dirs-report.csv";
        writeCsvStringToHttpResponse(getSearchResultsAsCsv(result.getWatchedDirectories()),
            filename, response);

        break;
      default:
        writeJsonStringToHttpResponse(ThriftUtil.thriftToJson((TBase) result), response);
      }

    } finally {
      cmfEM.close();
    }
  }

  /**
   * List watched directories for an hdfs service without nameservice param
   * 
   * @throws HeadlampOperationException
   * @throws TException
   */
  @RequestMapping(WITHOUT_NS_PREFIX + "list")
  public void getWatchedDirs(@PathVariable long serviceId,
      @RequestParam(value = "format", required = true, defaultValue = "DEFAULT") ReportFormat format,
      HttpServletResponse response) throws TException, IOException, HeadlampOperationException {
    // Delegates with a null nameservice, passed through to the helper as is.
    getWatchedDirs(serviceId, null, format, response);
  }
}
