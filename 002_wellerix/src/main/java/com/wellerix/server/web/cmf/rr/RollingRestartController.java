/*
 * Serves rolling-restart dialogs and commands for whole clusters and for single services. Each
 * handler creates a CmfEntityManager, begins a transaction, validates the target, requires
 * AUTH_POWER_OPS and closes the manager in finally. The cluster popup builds default arguments and
 * embeds them as JSON; the cluster execute endpoint parses that JSON back, validates it and
 * submits a "RollingRestart" command through opsManager, returning the command id. The service
 * popup works out which role types to offer and whether batch fields apply; the service execute
 * handler binds the posted form, validates it, submits the command and returns its details dialog.
 */
package com.wellerix.server.web.cmf.rr;

import com.wellerix.cmf.cluster.ClusterRollingRestartHelpers;
import com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RollingRestartCmdArgs;
import com.wellerix.cmf.service.RollingRestartProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/*")
public class RollingRestartController extends WebController {

  /**
   * Route templates; for example, serviceId 7 resolves the confirm route to
   * services/7/rollingRestart/confirm.
   */
  private static final String SERVICE_URL_PREFIX
    = "services/{serviceId}/rollingRestart/";
  private static final String CLUSTER_URL_PREFIX
    = "clusters/{clusterId}/";

  /**
   * Displays a dialog with RR options on a particular cluster.
   */
  @RequestMapping(CLUSTER_URL_PREFIX + "rollingRestartPopup")
  public ModelAndView confirmClusterRRPopup(@PathVariable long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // No commit follows in this handler; the transaction is used only to read, and the manager
      // is closed in finally.
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      // The cluster is looked up first, so an unknown id fails in validateCluster before any
      // permission check.
      verifyUserAnyAuth(cluster, "AUTH_POWER_OPS");
      ServiceHandlerRegistry shr = getServiceHandlerRegistry();
      RollingRestartClusterCmdArgs arguments =
        ClusterRollingRestartHelpers.makeDefaultRRArgs(cmfEM, shr, cluster);
      // The default arguments travel to the page as a JSON string. The execute endpoint receives
      // that string back as its jsonArgs parameter.
      String jsonArgs =
        ClusterRRArgsJsonHelper.getJsonForClusterRRArgs(cmfEM,
                                                        shr,
                                                        cluster,
                                                        arguments);
      ClusterRollingRestartConfirmPopup page =
        new ClusterRollingRestartConfirmPopup();
      return JamonModelAndView.of(page.makeRenderer(cluster, jsonArgs));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Actually executes a RR command on the cluster with the arguments
   * selected in the dialog.
   */
  @RequestMapping(value = CLUSTER_URL_PREFIX + "executeRollingRestart",
                  method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Long> clusterRollingRestartJson(@PathVariable long clusterId,
      @RequestParam(value = "jsonArgs", required = true) String jsonArgs,
      @RequestParam(value = "serviceIds", required = false,
                    defaultValue = "") List<Long> serviceIds) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // This is a read-write transaction, committed only after the command has been submitted.
      cmfEM.begin();
      validateAndHasAuth(clusterId, cmfEM, "AUTH_POWER_OPS");
      DbCommand command = executeClusterRollingRestartCommand(cmfEM,
                                                              clusterId,
                                                              jsonArgs,
                                                              serviceIds);
      cmfEM.commit();
      return new JsonResponse<Long>("OK", command.getId());

    } catch (RuntimeException ex) {
      cmfEM.rollback();
      return new JsonResponse<Long>(ex);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Execute a Cluster RollingRestart command.
   *
   * @param clusterId   Id of cluster.
   * @param jsonArgs    The arguments as json.
   * @param serviceIds  Ids of the services passed along with the arguments.
   * @return DbCommand of newly submitted command.
   */
  public DbCommand executeClusterRollingRestartCommand(CmfEntityManager cmfEM,
          long clusterId, String jsonArgs, List<Long> serviceIds) {
    // This method checks only the cluster and the arguments, so callers must verify authority
    // first, as clusterRollingRestartJson does.
    DbCluster cluster = validateCluster(cmfEM, clusterId);

    RollingRestartClusterCmdArgs arguments =
      ClusterRRArgsJsonHelper.getClusterRRArgsFromJson(cmfEM,
                                                       jsonArgs,
                                                       serviceIds);
    // validate() returns null when the arguments are acceptable, otherwise a message. That message
    // is thrown as a MessageException, which the JSON endpoint reports back.
    String validationString = arguments.validate();
    if (validationString != null) {
      throw new MessageException(validationString);
    }

    DbCommand command = opsManager.executeClusterCmd(cmfEM,
                                                     cluster,
                                                     "RollingRestart",
                                                     arguments);

    return command;
  }

  /**
   * Displays a dialog with RR options on a particular service and roles of the
   * service.
   */
  @RequestMapping(SERVICE_URL_PREFIX + "confirm")
  public ModelAndView confirmPopup(@PathVariable long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "AUTH_POWER_OPS");

      // The arguments start from a fresh instance, and only their restart role types are set
      // below; every other field keeps its default.
      RollingRestartCmdArgs arguments = new RollingRestartCmdArgs();

      ServiceHandler sh = getServiceHandlerRegistry().get(service);
      RollingRestartProvider rrSH = sh.getRollingRestartProvider();
      Set<String> roleTypes = Sets.newHashSet();
      Map<String, String> roleTypeHumanizeMap = Maps.newHashMap();
      boolean showSlaveArgs = false;
      // Worked example: a service with handlers for two role types, only one of which has roles,
      // offers just that one type. showSlaveArgs becomes true only if that type is the provider's
      // batch-restart type.
      for (DaemonRoleHandler rh : sh.getDaemonRoleHandlers()) {
        String roleType = rh.getRoleName();
        // Only add roleTypes for which there are actually roles
        Set<DbRole> roles = service.getRolesWithType(roleType);
        if (!roles.isEmpty()) {
          roleTypes.add(roleType);
          roleTypeHumanizeMap.put(roleType, Humanize.humanizeRoleType(roleType));
          if (rh.getRoleName().equals(rrSH.getRoleTypeForBatchRestart())) {
            showSlaveArgs = true;
          }
        }
      }
      arguments.setRestartRoleTypes(roleTypes);
      RollingRestartConfirmPopup page = new RollingRestartConfirmPopup();
      // The caveat is computed from the same role-type set that is preselected in the form.
      return JamonModelAndView.of(page.makeRenderer(service, arguments,
          roleTypeHumanizeMap, showSlaveArgs, rrSH.getCaveatMessage(service, roleTypes)));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Spring binds the posted form fields into arguments. roleIds collects the hidden "id" fields,
   * and the empty default yields an empty list when none were posted.
   */
  @RequestMapping(value = SERVICE_URL_PREFIX + "execute", method = RequestMethod.POST)
  public ModelAndView rollingRestart(@PathVariable long serviceId,
      RollingRestartCmdArgs arguments,
      @RequestParam(value = "id", required = false, defaultValue = "")
      List<Long> roleIds) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      // With no posted role ids, the restart is driven by role types alone, so an empty or missing
      // type set is rejected here.
      if (roleIds.isEmpty()) {
        // Without explicit roles, at least one role type must be selected
        if (arguments.getRestartRoleTypes() == null || arguments.getRestartRoleTypes().isEmpty()) {
          throw new MessageException(I18n.t("message.rollingRestartCmdArgs.validate.noRoleOrRoleType"));
        }
      } else {
        // Explicit role ids set the target roles directly. Collecting them into a set drops
        // duplicate roles.
        arguments.targetRoles = Sets.newHashSet(cmfEM.findRoles(roleIds));
      }
      // Arguments are validated before the service lookup and permission check, so a malformed
      // request reports its argument error first.
      String invalidReason = arguments.validate();
      if (invalidReason != null) {
        throw new MessageException(invalidReason);
      }

      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "AUTH_POWER_OPS");

      DbCommand command = opsManager.executeServiceCmd(
          cmfEM, service, "RollingRestart", arguments);
      cmfEM.commit();
      return getCommandDetailsDialog(cmfEM, command);
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

}
