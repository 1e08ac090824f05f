/*
 * Spring MVC controller that serves file-browser pages for HBase and HDFS services. Each request
 * opens a read-only CmfEntityManager transaction, resolves the service from the path id, and
 * requires ROLE_ADMIN or AUTH_BDR_ADMIN for the service's auth scope before choosing a page by
 * service type. HDFS pages also load watched directories from the Headlamp service, reached
 * through the locator that initialize builds, so initialize must run before any request. Two
 * exception handlers turn Headlamp failures into error pages and show the first Headlamp server
 * role, if one is found.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hbase.HBaseUtils;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.enterprise.ThriftUtil;
import com.wellerix.headlamp.api.FileSearchResults;
import com.wellerix.headlamp.api.HeadlampOperationException;
import com.wellerix.headlamp.api.HeadlampService;
import com.wellerix.headlamp.api.ListWatchedDirectoriesResult;
import com.wellerix.reports.HeadlampServerUnavailableException;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.reports.HeadlampRequestFailed;
import com.wellerix.server.web.reports.HeadlampServerUnavailable;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpSession;

import org.apache.thrift.TException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller that provides access to the browser. This will return the browser
 * Jamon page with access to the request parameters, depending on the type of
 * service being browsed.
 */
@RequestMapping(value = "/*")
@Controller
@BelongsTo(ProductState.Feature.BDR)
public class ServiceBrowseController extends WebController {

  /**
   * Assigned only in initialize; until then it is null and any Headlamp lookup would fail.
   */
  private MgmtServiceLocator mgmtServiceLocator;

  @Override
  public void initialize(EntityManagerFactory emf,
                         ServiceDataProvider sdp,
                         ClientProtocol cp) {
    super.initialize(emf, sdp, cp);
    // Built from the same entity manager factory and the data provider's handler registry passed
    // to the base class.
    this.mgmtServiceLocator = new MgmtServiceLocator(emf, sdp.getServiceHandlerRegistry());
  }

  /**
   * Returns the locator's Headlamp client, so it depends on initialize having run.
   */
  protected HeadlampService.Iface createHeadlampClient() {
    return mgmtServiceLocator.getHeadlampClient();
  }

  /**
   * The entity manager is closed in finally on every path; a RuntimeException while looking up the
   * role is logged, and the page is still rendered.
   */
  @ExceptionHandler(HeadlampServerUnavailableException.class)
  public ModelAndView headlampServerUnavailableException(HeadlampServerUnavailableException ex) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    DbRole role = null;
    try {
      cmfEM.beginForRollbackAndReadonly();
      role = getHeadlampRole(cmfEM);
      return JamonModelAndView.of(new HeadlampServerUnavailable().makeRenderer(ex, role));
    } catch (RuntimeException re) {
      LOG.error("Error while rendering Headlamp exception.", re);
      // role is still null if getHeadlampRole threw, so the fallback page is built without a role.
      return JamonModelAndView.of(new HeadlampServerUnavailable().makeRenderer(ex, role));
    } finally {
      cmfEM.close();
    }
  }

  @ExceptionHandler(HeadlampOperationException.class)
  public ModelAndView headlampOperationException(HeadlampOperationException ex) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    DbRole role = null;
    try {
      cmfEM.beginForRollbackAndReadonly();
      role = getHeadlampRole(cmfEM);
      return JamonModelAndView.of(new HeadlampRequestFailed().makeRenderer(ex, role));
    } catch (RuntimeException re) {
      LOG.error("Error while rendering Headlamp exception.", re);
      return JamonModelAndView.of(new HeadlampRequestFailed().makeRenderer(ex, role));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Runs the lookup inside AuthScopeContext.privilegedMode and returns the first Headlamp server
   * role, or null when the list is empty.
   */
  private DbRole getHeadlampRole(final CmfEntityManager cmfEM) {
    return AuthScopeContext.privilegedMode(new Supplier<DbRole>() {
      @Override
      public DbRole get() {
        MgmtServiceHandler mgmt = ServiceBrowseController.this.getServiceHandlerRegistry().getMgmtHandler();
        List<DbRole> roles = mgmt.getHeadlampServers(cmfEM);
        return Iterables.getFirst(roles, null);
      }
    });
  }

  /**
   * Retrieves the browser HTML.
   */
  @RequestMapping("services/{serviceId}/browse")
  public ModelAndView getBrowser(HttpSession session,
          @PathVariable Long serviceId,
          @RequestParam(required = false) String path) throws TException, IOException, HeadlampOperationException {
    // The authorization check runs before dispatch, so an unauthorized user gets a
    // SecurityException whatever the service type; the entity manager stays open while the browse
    // helpers run and closes in finally.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // identify the service being browsed based on the passed in ID
      DbService service = validateService(cmfEM, serviceId);
      // check for authorization
      if (!getServiceDataProvider().getCurrentUserManager().hasAnyAuthority(
              Authorizer.SERVICE_TO_AUTHSCOPE.apply(service), "ROLE_ADMIN", "AUTH_BDR_ADMIN")) {
        throw new SecurityException(String.format(
            "Require %s or %s privileges", "ROLE_ADMIN", "AUTH_BDR_ADMIN"));
      }
      // Only HBASE and HDFS can be browsed; any other type fails with IllegalStateException.
      // Putting the constant first means a null type takes that branch instead of throwing
      // NullPointerException.
      if ("HBASE".equals(service.getServiceType())) {
        return browseHBase(session, service);
      } else if ("HDFS".equals(service.getServiceType())) {
        return browseHdfs(session, service, path);
      } else {
        throw new IllegalStateException("non-browseable service type");
      }
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping("services/{serviceId}/nameservices/{nameservice}/browse")
  public ModelAndView getBrowserForNS(HttpSession session,
              @PathVariable Long serviceId, @PathVariable String nameservice,
              @RequestParam(required = false) String path)
          throws TException, IOException, HeadlampOperationException {
    // Checks the service and roles in its own transaction, then getBrowser opens another and
    // checks again before choosing the page.
    verifyRoles(serviceId);
    return getBrowser(session, serviceId, path);
  }

  private ModelAndView browseHBase(HttpSession session, DbService service) {
    HBaseBrowse page = new HBaseBrowse();
    // S3 stores are turned on only when getS3PathNoThrow returns a non-null path for the service.
    page.setEnableS3Stores(HBaseUtils.getS3PathNoThrow(service) != null);
    page.setTimeControlModel(getTimeControlModel(session, TimeControlModel.Mode.TIMEONLY, true));
    String serviceUrl = ApiPath.forV6().forCluster(service.getCluster()).forService(service).toUrl();
    return JamonModelAndView.of(page.makeRenderer(service,
          getServiceHandler(service), serviceUrl));
  }

  private ModelAndView browseHdfs(HttpSession session, final DbService service,
                                  String path) throws TException, IOException, HeadlampOperationException {
    // Starts true and becomes false only on HeadlampServerUnavailableException; the page is then
    // rendered without the time control, watched directories or snapshot flag, which are set only
    // in the try block.
    boolean hasHeadlamp = true;
    HdfsBrowse page = new HdfsBrowse();
    final String allServicesUrl = ApiPath.forV6().forCluster(service.getCluster()).forAllServices().toUrl();
    final String serviceUrl = ApiPath.forV6().forCluster(service.getCluster()).forService(service).toUrl();

    try {
      // A Callable is used because listWatchedDirs may throw checked exceptions; privilegedMode
      // passes them on, and they are sorted out in the catch below.
      ListWatchedDirectoriesResult watchedDirs =
              AuthScopeContext.privilegedMode(new Callable<ListWatchedDirectoriesResult>() {
        @Override
        public ListWatchedDirectoriesResult call() throws Exception {
          return WatchedDirHelper.listWatchedDirs(service, null, null,
                  mgmtServiceLocator, serviceProvider);
        }
      });
      page.setTimeControlModel(getTimeControlModel(session, TimeControlModel.Mode.TIMEONLY, true));
      FileSearchResults results = new FileSearchResults();
      results.setResults(watchedDirs.getWatchedDirectories());
      // Watched directories are wrapped in a FileSearchResults and sent to the page as Thrift
      // JSON.
      page.setWatchedDirsJson(ThriftUtil.thriftToJson(results));
      // This requires the service to have a cluster; snapshot support needs cluster version 5 or
      // higher, so version 4 gives false and version 5 gives true.
      page.setSupportsSnapshots(service.getCluster().getVersion() >= 5);
    } catch (HeadlampServerUnavailableException ex) {
      hasHeadlamp = false;
    } catch (Exception e) {
      Throwables.propagateIfInstanceOf(e, IOException.class);
      Throwables.propagateIfInstanceOf(e, TException.class);
      Throwables.propagateIfInstanceOf(e, HeadlampOperationException.class);
      throw Throwables.propagate(e);
    }
    page.setHasHeadlamp(hasHeadlamp);
    // A null or empty path opens the browser at the root "/".
    return JamonModelAndView.of(page.makeRenderer(service,
          getServiceHandler(service),
          Strings.isNullOrEmpty(path) ? "/" : path, allServicesUrl, serviceUrl));
  }

  /**
   * Uses the same lookup as getBrowser but checks access with verifyUserAnyAuth, closing the
   * entity manager in finally.
   */
  private void verifyRoles(Long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // identify the service being browsed based on the passed in ID
      DbService service = validateService(cmfEM, serviceId);
      // check for authorization
      verifyUserAnyAuth(service, "ROLE_ADMIN", "AUTH_BDR_ADMIN");
    } finally {
      cmfEM.close();
    }
  }
}
