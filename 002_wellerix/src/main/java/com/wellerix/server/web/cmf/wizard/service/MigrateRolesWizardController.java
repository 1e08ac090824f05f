/*
 * Serves the GET page of the HDFS role-migration wizard and decides which blocking errors that
 * page shows. The request first passes the Spring Security check, then opens an entity manager in
 * a rollback-only, read-only transaction and validates the service id. It reads the HDFS handler's
 * nameservice list to build the error list, collects the service's display fields and wizard URLs
 * into an immutable map, and hands that map to a Jamon wizard page. The entity manager is closed
 * in every case, and runtime failures are logged before being rethrown.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.SimplePage;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import javax.servlet.http.HttpSession;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/*")
public class MigrateRolesWizardController extends com.wellerix.server.web.cmf.WebController{
  private static final String URL_PREFIX = "services/{serviceId}//migrate-roles/";

  private HdfsServiceHandler getHdfsServiceHandler(DbService service) {
    // The cast assumes the registry maps this service to an HDFS handler; any other handler type
    // fails here with a ClassCastException.
    return (HdfsServiceHandler) getServiceHandlerRegistry().get(service);
  }

  // Return ServiceHandler specific Nameservice info on service
  private List<NameserviceInfo> getExistingNameservices(DbService service) {
    HdfsServiceHandler hdfsHandler = getHdfsServiceHandler(service);
    return hdfsHandler.getNameserviceInfos(service);
  }

  /**
   * The authorizer bean runs before the method body with the path's serviceId, so an unauthorized
   * caller never opens the entity manager.
   */
  @PreAuthorize("@authorizer.addAnyRolesToService(authentication, #serviceId)")
  @RequestMapping(value = "services/{serviceId}//migrate-roles/wizard", method = RequestMethod.GET)
  public ModelAndView renderWizardPage(HttpSession session,
      @PathVariable long serviceId, final WebRequest request) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Nothing is written on this page, so the transaction is read-only and is rolled back when
      // the entity manager closes.
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      SimplePage page = JSPageController.getWizardPage("cloudera/cmf/wizard/service/migrateRoles/MigrateRolesWizardPage");

      String returnUrl = CmfPath.to(CmfPath.Type.DETAILS, service);

      List<String> errors = Lists.newLinkedList();
      List<NameserviceInfo> nsInfos = getExistingNameservices(service);
      // With two nameservices the federation error is added. With none, or one that is not HA
      // enabled, the non-HA error is added, carrying an enable-HA wizard link. One HA-enabled
      // nameservice leaves the list empty.
      if (nsInfos.size() > 1) {
        errors.add(I18n.t("message.migrateRoles.error.federationNotSupported"));
      } else if (nsInfos.size() == 0 || !nsInfos.get(0).isHAEnabled()) {
        // The HDFS is not HA enabled. Migrate-roles is not supported for
        // non-HA enabled clusters. Go to Enable HA wizard instead
        String url = CmfPath.AddRoleWizard2.buildEnableHAUrl(service, "index", null);
        errors.add(I18n.t("message.migrateRoles.error.nonHANotSupported", url));
      }

      // The page is rendered even when errors is non-empty, so the template gets the errors
      // together with the URLs and names it needs.
      ImmutableMap.Builder<String,Object> b = ImmutableMap.builder();
      b.put("roleAssignmentsUrl", CmfPath.AddRoleWizard2.buildAddRoleUrl(service, "roleAssignments", null));
      b.put("clusterName", service.getCluster().getName());
      b.put("serviceDisplayName", service.getDisplayName());
      b.put("serviceName", service.getName());
      b.put("serviceType", service.getServiceType());
      b.put("errors", errors);
      b.put("returnUrl", returnUrl);
      page.setParameters(b.build());
      return JamonModelAndView.of(page.makeRenderer());
    } catch (RuntimeException ex) {
      LOG.error("Unexpected exception when calling renderWizardPage:", ex);
      throw ex;
    } finally {
      // Runs on success and on failure, so the transaction and entity manager never outlive the
      // request.
      cmfEM.close();
    }
  }

}
