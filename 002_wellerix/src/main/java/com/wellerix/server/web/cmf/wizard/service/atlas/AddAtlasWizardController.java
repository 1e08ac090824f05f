/*
 * Renders two pages of the Atlas add-service wizard: a Navigator extraction page and a migration
 * setup page for the Atlas server's base role config group. Each handler runs an authorization
 * check against the cluster id before opening a read-only, rollback transaction, which it closes
 * in finally.
 */
package com.wellerix.server.web.cmf.wizard.service.atlas;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.ClusterInfo;
import com.wellerix.server.web.cmf.RoleConfigGroupInfo;
import com.wellerix.server.web.cmf.SimpleKOComponent;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.collect.ImmutableMap;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Authorization is checked inside each handler rather than by a class-level annotation, so any new
 * handler needs its own check.
 */
@Controller
public class AddAtlasWizardController extends WebController {

  private static final String URL_PREFIX = "clusters/{clusterId}/addAtlas/";

  @RequestMapping(value = URL_PREFIX + "extractNavigator", method = RequestMethod.GET)
  public ModelAndView renderExtractNavigator(@PathVariable long clusterId) {
    // This check is placed before the entity manager is created, so a refused request never opens
    // one.
    authorizationCheck((authorizer, authentication) ->
        authorizer.addAnyService(authentication, clusterId));
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      SimpleKOComponent page = JSPageController.getSimpleKOComponent(
          "cloudera/cmf/wizard/service/atlas/ExtractNavigatorPage");
      page.setParameters(ImmutableMap.<String, Object>of("cluster",
          new ClusterInfo(cluster)));
      return JamonModelAndView.of(page.makeRenderer("extractNavigator"));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = URL_PREFIX + "setupMigration", method = RequestMethod.GET)
  public ModelAndView renderSetupMigrationMode(@PathVariable long clusterId,
      @RequestParam(value = "serviceId", required = true) long serviceId) {
    authorizationCheck((authorizer, authentication) ->
        authorizer.addAnyService(authentication, clusterId));
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      validateCluster(cmfEM, clusterId);
      // serviceId is required, so this step only works once an Atlas service exists to read from.
      DbService service = validateService(cmfEM, serviceId);
      // Only this ATLAS_SERVER base role config group is passed to the page.
      DbRoleConfigGroup group = service.getBaseRoleConfigGroup(
          "ATLAS_SERVER");
      SimpleKOComponent page = JSPageController.getSimpleKOComponent(
          "cloudera/cmf/wizard/service/atlas/SetupMigrationPage");
      page.setParameters(ImmutableMap.<String, Object>of("roleConfigGroup",
          new RoleConfigGroupInfo(group)));
      return JamonModelAndView.of(page.makeRenderer("setupMigration"));
    } finally {
      cmfEM.close();
    }
  }
}
