package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/*")
public class ServiceController extends WebController {
  /**
   * Handles {@code GET} requests for service actions and commands.
   *
   * @param serviceId the service's ID
   * @param action the action to take on the service (e.g., "Delete")
   * @param commandName the name of the command to run against the service
   * @return the service dispatch result
   */
  @RequestMapping(
      value = "services/{serviceId}/do",
      method = RequestMethod.GET
  )
  public ModelAndView serviceDispatchGet(@PathVariable final long serviceId,
      @RequestParam(value = "action", required = false) String action,
      @RequestParam(value = "command", required = false) String commandName) {
    // A GET never confirms or carries command arguments, so it always ends in a confirmation page
    // or the delete dialog and never runs a command.
    return serviceDispatch(serviceId, action, commandName, null, null);
  }

  /**
   * Service types that are flagged as encryption services in the service
   * delete confirmation modal.
   */
  public static List<String> ENCRYPTION_SERVICE_TYPES =
      ImmutableList.of("KEYTRUSTEE",
                       "KEYTRUSTEE_SERVER",
                       "KMS",
                       "THALES_KMS",
                       "LUNA_KMS",
                       "RANGER_KMS",
                       "RANGER_KMS_KTS");

  /**
   * Handles {@code POST} requests for service actions and commands.
   *
   * @param serviceId the service's ID
   * @param action the action to take on the service (e.g., "Delete")
   * @param commandName the name of the command to run against the service
   * @param confirm if the value is "on", the command will be executed (if necessary)
   * @return the service dispatch result
   */
  @RequestMapping(
      value = "services/{serviceId}/do",
      method = RequestMethod.POST
  )
  public ModelAndView serviceDispatch(
      @PathVariable final long serviceId,
      @RequestParam(value = "action", required = false) String action,
      @RequestParam(value = "command", required = false) String commandName,
      @RequestParam(value = "confirm", required = false) String confirm,
      @RequestParam(value = "svcCmdArgs", required = false) String svcCmdArgsJson) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      final DbService service = validateService(cmfEM, serviceId);

      // The service is loaded before the check so its auth scope can be derived; any one of the
      // three grants is enough to pass.
      authorizationCheck(new WebController.AuthorizationOp() {
        @Override
        public boolean check(Authorizer authorizer, Authentication authentication) {
          if ("on".equals(confirm) && commandName != null && !"Delete".equals(action)) {
            // A confirmed command runs, so the command itself and its arguments must be allowed.
            return authorizer.serviceCmdWithArgs(authentication, commandName, serviceId,
                svcCmdArgsJson == null ? "" : svcCmdArgsJson);
          }
          AuthScope authScope =  Authorizer.getServiceAuthScope(service);
          return authorizer.buttonValue(authentication, authScope, action) ||
              ("Delete".equals(action) && authorizer.deleteService(authentication, serviceId)) ||
              authorizer.serviceCmdWithArgs(authentication, commandName, serviceId, "");
        }
      });

      // Delete only renders a dialog here: dependent services are reported first, then roles that
      // block deletion, and only when neither applies is the plain confirm modal shown. The actual
      // delete goes through the separate delete endpoint.
      if ("Delete".equals(action)) {
        ModelAndView mv = ControllerUtils.getDependentServicesAlertMV(cmfEM, getServiceHandlerRegistry(), service);
        if (mv == null) {
          mv = ControllerUtils.getDeleteRolesAlertMV(service, service.getRoles(),
              serviceProvider.getServiceHandlerRegistry(), cmfEM);
        }
        if (mv == null) {
          String serviceType = service.getServiceType();
          boolean isEncryptionService = ENCRYPTION_SERVICE_TYPES.contains(serviceType);
          SimpleKOComponent p = JSPageController.getSimpleKOComponent(
              "cloudera/cmf/services/ServiceDeleteModal");
          p.setParameters(ImmutableMap.<String, Object>of(
              "serviceName", service.getName(),
              "serviceDisplayName", service.getDisplayName(),
              "isEncryptionService", isEncryptionService,
              "clusterName", service.getCluster() != null ? service.getCluster().getName() : ""));
          mv = JamonModelAndView.of(p.makeRenderer("serviceDeleteConfirm"));
        }
        // Nothing is changed on this path, so the transaction is rolled back instead of committed.
        cmfEM.rollback();
        return mv;
      }

      // Malformed JSON throws here and is rolled back by the catch below.
      final SvcCmdArgs svcCmdArgs = (svcCmdArgsJson == null) ? null :
          JsonUtil2.valueFromString(SvcCmdArgs.class, svcCmdArgsJson);
      if ("on".equals(confirm)) {
        // A confirmation without a command name is treated as "nothing to run" and just returns to
        // the status page.
        if (null == commandName) {
          cmfEM.rollback();
          return redirectTo(CmfPath.to(CmfPath.Type.STATUS, service));
        }
        SvcCmdArgs args = (svcCmdArgs == null) ? SvcCmdArgs.of(service.getRoles()) :
            svcCmdArgs;
        // Missing or empty target roles mean every role of the service, so an empty list never
        // runs a command on no roles.
        if (args.targetRoles == null || args.targetRoles.isEmpty()) {
          args.targetRoles = service.getRoles();
        }

        DbCommand command = opsManager.executeServiceCmd(cmfEM, service, commandName, args);
        // Commit happens before building the dialog so the command record is persisted even if
        // rendering fails.
        cmfEM.commit();

        return getCommandDetailsDialog(cmfEM, command);
      }

      // Without confirmation the request only shows what would run; the command is looked up but
      // not executed.
      ServiceCommandHandler<?> cmd =
          getServiceHandler(service).getServiceCommand(commandName);
      ServiceCommandConfirmModel mdl = (svcCmdArgs == null) ?
          new ServiceCommandConfirmModel(service, cmd) :
          new ServiceCommandConfirmModel(service, cmd, svcCmdArgs);

      ModelAndView mv = JamonModelAndView.of(
          new ServiceCommandConfirm().makeRenderer(mdl));
      cmfEM.rollback();
      return mv;
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Deletes a service.
   *
   * @param serviceId the ID of the service to delete
   * @return a JSON response indicating success or failure
   */
  @RequestMapping(
      value = "services/{serviceId}/delete",
      method = RequestMethod.POST
  )
  @PreAuthorize("@authorizer.deleteService(authentication, #serviceId)")
  @ResponseBody
  public JsonResponse<Void> deleteService(
      @PathVariable long serviceId,
      @RequestParam(value = "submit", required = false) String submitValue,
      WebRequest request) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbService service = cmfEM.findService(serviceId);
      if (service == null) {
        throw new MessageException(String.format("Service with ID %s does not exist. " +
            "This service may have already been deleted.", serviceId));
      }
      // The existence check above gives a readable message when the service is already gone
      // instead of a lower-level failure.
      opsManager.deleteService(cmfEM, serviceId);
      cmfEM.commit();
      return new JsonResponse<>("OK");
    } catch (RuntimeException e) {
      cmfEM.rollback();
      // Errors are returned as a JSON error response rather than propagated, after rolling back.
      return new JsonResponse<Void>(e);
    } finally {
      cmfEM.close();
    }
  }
}
