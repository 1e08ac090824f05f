/*
 * Serves the rename-service dialog and handles its submission; both handlers are limited to admins
 * by PreAuthorize. The GET handler opens a read-only transaction, loads the service and renders
 * ServiceRenamePopup for it. The POST handler opens a writable transaction, asks the operations
 * manager to rename the service, and commits or rolls back depending on the answer. Both handlers
 * close the entity manager in finally on every path.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/*")
@PreAuthorize("hasRole('ROLE_ADMIN')")
public class ServiceRenameController extends WebController {

  @RequestMapping(value = "services/{serviceId}/rename", method = RequestMethod.GET)
  public ModelAndView showRenameServiceForm(@PathVariable long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      return JamonModelAndView.of(new ServiceRenamePopup().makeRenderer(service));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "services/{serviceId}/rename", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse renameService(
      @PathVariable long serviceId,
      @RequestParam(value = "newName", required = true)
      String newName) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbService service = validateService(cmfEM, serviceId);
      String message = renameService(cmfEM, service, newName);
      return new JsonResponse(message);
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns "OK" both when the rename is committed and when the operations manager reports nothing
   * to change, in which case the transaction is rolled back. A MessageException also rolls back,
   * and its message becomes the response text instead of the exception propagating.
   */
  private String renameService(final CmfEntityManager cmfEM, DbService service,
      String newName) {
    try {
      boolean doChange = getServiceDataProvider().getOperationsManager().renameService(cmfEM, service, newName);
      if (doChange) {
        cmfEM.commit();
      } else {
        cmfEM.rollback();
      }
      return "OK";
    } catch (MessageException e) {
      cmfEM.rollback();
      return e.getMessage();
    }
  }
}
