/*
 * Serves the two requests behind a role's Impala diagnostic collection: one renders a modal, the
 * other starts the collection command. The modal is given default arguments as JSON and a submit
 * URL that points back to impalaDiagExecute under the same role's path. The browser then posts the
 * edited JSON as jsonArgs. Both handlers look up the role and require AUTH_POWER_OPS before doing
 * anything else. The modal uses a read-only transaction that is rolled back. The execute handler
 * commits on success and rolls back on any RuntimeException.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.api.model.ApiImpalaRoleDiagnosticsArgs;
import com.wellerix.cmf.command.datacollection.ImpalaRoleDiagArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.SimpleKOComponent;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller to handle modal flows for Impala diagnostic collection.
 */
@Controller
@RequestMapping("/*")
public class ImpalaDiagController extends WebController {

  /**
   * Displays an Impala diagnostic collection modal.
   */
  @RequestMapping("services/{serviceId}/instances/{roleId}/impalaDiagPopup")
  public ModelAndView impalaDiagPopup(@PathVariable long roleId) {
    // The finally block closes this entity manager whether rendering returns or throws.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Nothing is written while building the modal, so a read-only transaction that ends in
      // rollback is enough.
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = validateRole(cmfEM, roleId);
      verifyUserAnyAuth(role, "AUTH_POWER_OPS");
      // A fresh args object is serialized so the modal opens with default values;
      // impalaDiagExecute parses the same JSON shape back.
      String jsonArgs = JsonUtil.valueAsString(new ApiImpalaRoleDiagnosticsArgs());
      // The last path segment of the execute mapping is appended to the role's path prefix, so the
      // modal posts to impalaDiagExecute for this same role.
      String submitUrl = CmfPath.to(CmfPath.Type.PREFIX, role) + "impalaDiagExecute";
      Map<String, Object> parameters =
          ImmutableMap.<String, Object>builder()
          .put("jsonArgs", jsonArgs)
          .put("submitUrl", submitUrl)
          .build();

      SimpleKOComponent component = new SimpleKOComponent();
      component.setJsPath("cloudera/cmf/impala/roleDiag/ImpalaRoleDiagModal");
      component.setParameters(parameters);

      return JamonModelAndView.of(component.makeRenderer("impalaRoleDiag"));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Executes the Impala role diagnostic collection commands. Upon success,
   * returns the command ID.
   */
  @RequestMapping(value="services/{serviceId}/instances/{roleId}/impalaDiagExecute",
      method=RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Long> impalaDiagExecute(
      @PathVariable long roleId,
      @RequestParam(value="jsonArgs", required=true) String jsonArgs) {

    // Parsing runs before any entity manager exists, so malformed JSON fails without opening a
    // transaction.
    ApiImpalaRoleDiagnosticsArgs args = JsonUtil2.valueFromString(
        ApiImpalaRoleDiagnosticsArgs.class, jsonArgs);
    ImpalaRoleDiagArgs roleDiagArgs = new ImpalaRoleDiagArgs(args);
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // A read/write transaction is needed because executeRoleCommand records a new command.
      cmfEM.begin(); // Start R/W transaction
      DbRole role = validateRole(cmfEM, roleId);
      // Authorization is checked before the command is created, so a denied user leaves nothing to
      // roll back.
      verifyUserAnyAuth(role, "AUTH_POWER_OPS");

      DbCommand command = opsManager.executeRoleCommand(cmfEM, role,
          "ImpalaRoleDiagnosticsCollection", roleDiagArgs);

      // The commit comes before the response is built, so the returned id belongs to a stored
      // command.
      cmfEM.commit();
      return new JsonResponse<Long>("OK", command.getId());
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      throw ex;
    } finally {
      cmfEM.close();
    }
  }
}
