/*
 * Handles the web flow of a wizard that imports MR settings into a YARN service. An AJAX check
 * confirms the service exists and the user holds ROLE_ADMIN, then redirects to the wizard page
 * with a return URL pointing at the service status page. The wizard page runs the import command's
 * validation and passes the translated errors to the template. The review endpoint builds a
 * collection of proposed configuration changes and renders it as an editable table. The POST
 * endpoint rebuilds that same collection, overlays the submitted values, and applies and commits
 * it. Each handler opens its own CmfEntityManager and closes it in a finally block.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.yarn.ImportMrConfigsCommand;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.include.AcceptChangesTable;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.AjaxRedirect;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/*")
public class YarnImportMRWizardController extends BaseCmonController {
  /**
   * These endpoints take a numeric serviceId, while the review and apply endpoints below look the
   * service up by name instead.
   */
  private static final String URL_PREFIX = "services/{serviceId}/";

  /**
   * Checks that the service exists and the current user has admin
   * privileges, then redirects to the wizard page.
   */
  @RequestMapping(URL_PREFIX + "yarnImportMRAjaxCheck")
  public ModelAndView importMRWizardAjaxCheck(@PathVariable long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Read-only transaction that is rolled back. Nothing is written here.
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "ROLE_ADMIN");
      // The status page URL is passed as the returnUrl query parameter, and getYarnImportMRWizard
      // hands it to the template.
      String returnUrl = CmfPath.to(CmfPath.Type.STATUS, service);
      String url = CmfPath.Service.buildGetUrl(service, "yarnImportMRWizard",
          ImmutableMap.<String, String>of("returnUrl", returnUrl));
      return JamonModelAndView.of(new AjaxRedirect().makeRenderer(url));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Requires a non-null service whose type is "YARN", otherwise Preconditions throws. The
   * handler's YARN_IMPORT_FROM_MR command is looked up and cast to ImportMrConfigsCommand, and
   * each validation message is translated through I18n. An empty result means no errors, so the
   * template's error block stays hidden.
   */
  private List<String> prewizardValidation(CmfEntityManager cmfEM, DbService yarn) {
    Preconditions.checkNotNull(yarn);
    Preconditions.checkArgument("YARN".equals(yarn.getServiceType()));

    ImportMrConfigsCommand ch = (ImportMrConfigsCommand) serviceProvider.getServiceHandlerRegistry().get(yarn).getServiceCommand(CommandPurpose.YARN_IMPORT_FROM_MR);
    List<String> ret = Lists.newArrayList();
    for(MessageWithArgs msg : ch.getValidationErrors(yarn, true)) {
      ret.add(I18n.t(msg));
    }
    return ret;
  }

  @RequestMapping(URL_PREFIX + "yarnImportMRWizard")
  public ModelAndView getYarnImportMRWizard(@PathVariable long serviceId,
                               @RequestParam(value = "returnUrl", required = false) String returnUrl) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      verifyUserAnyAuth(service, "ROLE_ADMIN");
      // Validation errors do not stop the page from rendering. They are shown inside it instead.
      List<String> errors = prewizardValidation(cmfEM, service);
      return JamonModelAndView.of(new YarnImportMRWizard().makeRenderer(service, errors, returnUrl));
    } finally {
      cmfEM.close();
    }
  }


  /*
   * Builds the configuration changes shown for review.
   */
  private AutoConfigCollection getAutoConfigCollection(CmfEntityManager cmfEM, DbService yarnService) {
    // Builds the proposed changes in two passes. For each NodeManager group, the local dirs
    // default to /dfs/nm. If the current value parses to a non-empty list, that list is kept and
    // reformatted; for example, parsed dirs [/a, /b] stay as their config-file string. A parse
    // failure is logged and the default is kept. For each ResourceManager group, an entry is added
    // only when the scheduler class exactly matches the CapacityScheduler class name. Its new
    // value is the group's current capacity scheduler config. A parse failure there is logged and
    // that group is skipped.
    List<AutoConfig> autoConfigs = Lists.newArrayList();

    // Uses /dfs/nm if no value is set.
    String nmRoleType = YarnServiceHandler.RoleNames.NODEMANAGER.name();
    Set<DbRoleConfigGroup> nmGroups = yarnService.getRoleConfigGroups(nmRoleType);
    PathListParamSpec nmDirsPs = YarnParams.NM_LOCAL_DIRS;
    for (DbRoleConfigGroup group : nmGroups) {
      String newValueStr = "/dfs/nm";
      try {
        List<String> currentDirs = nmDirsPs.extractFromStringMap(group.getConfigsMap(),
            yarnService.getServiceVersion());
        if (null != currentDirs && !currentDirs.isEmpty()) {
          newValueStr = nmDirsPs.toConfigFileString(currentDirs);
        }
      } catch (ParamParseException e) {
        LOG.warn("Parse Error when rendering configs for review", e);
      }
      // The old value is always passed as an empty string, and only the new value carries data.
      AutoConfig autoConfig = AutoConfig.createRoleConfigGroupConfig(group, nmDirsPs, "", newValueStr);
      autoConfigs.add(autoConfig);
    }

    // Includes the current capacity scheduler config if the capacity scheduler is in use
    Set<DbRoleConfigGroup> rmGroups = yarnService.getRoleConfigGroups(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
    for (DbRoleConfigGroup group : rmGroups) {
      try {
        String schedulerClass = YarnParams.RM_SCHEDULER_CLASS.extractFromStringMap(group.getConfigsMap(),
            yarnService.getServiceVersion());
        if ("org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler".equals(schedulerClass)) {
          // Create a config for the Capacity Scheduler Config.
          AutoConfig autoConfig = AutoConfig.createRoleConfigGroupConfig(group, YarnParams.RM_CAPACITY_SCHEDULER_CONFIG, "", YarnParams.RM_CAPACITY_SCHEDULER_CONFIG.extractFromStringMap(
              group.getConfigsMap(), yarnService.getServiceVersion()));
          autoConfigs.add(autoConfig);
        }
      } catch (ParamParseException e) {
        LOG.warn("Parse Error when rendering configs for review", e);
      }
    }

    AutoConfigComparator cmp = getAutoConfigComparator();
    return new AutoConfigCollection(autoConfigs, cmp);
  }

  /**
   * Shows an editable table of configuration changes the wizard will make.
   */
  @RequestMapping("services/{serviceName}/yarnImportMRReview")
  public ModelAndView getYarnImportMRReview(@PathVariable String serviceName) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService yarnService = cmfEM.findServiceByName(serviceName);
      verifyUserAnyAuth(yarnService, "ROLE_ADMIN");
      // The same builder is used by the POST handler, so the table shown here and the set applied
      // later follow identical rules, though they are computed from the state at each call.
      AutoConfigCollection acc = getAutoConfigCollection(cmfEM, yarnService);
      AcceptChangesTable fragment = new AcceptChangesTable();
      // The tip is hidden and an empty set of global errors is passed, so the table only shows the
      // per-config rows.
      fragment.setShowGroupTip(false);
      Set<String> globalErrors = Collections.emptySet();
      ModelAndView mv = JamonModelAndView.of(fragment.makeRenderer(acc,
          new ConfigWidgetManager(cmfEM, getServiceHandlerRegistry()),
          globalErrors));
      return mv;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns an empty list for any collection, so setYarnImportMRReview always continues on to
   * apply.
   */
  private List<String> validateAutoConfigs(AutoConfigCollection acc) {
    return ImmutableList.of();
  }

  /**
   * Applies the reviewed configuration changes.
   */
  @ResponseBody
  @RequestMapping(value = "services/{serviceName}/yarnImportMRAutoConfig", method = RequestMethod.POST)
  public JsonResponse<String> setYarnImportMRReview(
      @PathVariable String serviceName,
      WebRequest request) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Uses a writable transaction, unlike the GET handlers, because applying the configs changes
      // stored state.
      cmfEM.begin();
      DbService yarnService = cmfEM.findServiceByName(serviceName);
      verifyUserAnyAuth(yarnService, "ROLE_ADMIN");
      AutoConfigCollection acc = getAutoConfigCollection(cmfEM, yarnService);
      // When there is no request, nothing is overlaid or applied, and the transaction commits with
      // no changes from this method.
      if (null != request) {
        // The exclusion list is empty, so every request parameter is offered to
        // updateWithCustomizedValues.
        List<String> excludedRequestParamNames = Lists.newArrayList();
        acc.updateWithCustomizedValues(request.getParameterMap(),
            excludedRequestParamNames);
        List<String> errors = validateAutoConfigs(acc);
        if (!errors.isEmpty()) {
          cmfEM.rollback();
          // Errors are joined with <br/> so the client can show them as separate HTML lines.
          String message = Joiner.on("<br/>").join(errors);
          return new JsonResponse<String>(message);
        }
        acc.applyAutoConfigs(cmfEM, opsManager);
      }
      cmfEM.commit();
      return new JsonResponse<String>("OK");
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      return new JsonResponse<String>(ex);
    } finally {
      cmfEM.close();
    }
  }



}
