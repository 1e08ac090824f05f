package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.hosttemplate.HostTemplateManager;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.Alert;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.collections4.map.MultiValueMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for showing and altering Host Templates.
 */
@Controller
@RequestMapping("hardware/*")
public class HostTemplateController extends BaseCmonController {

  /**
   * Injected by Spring in normal use; tests set it through initializeForTesting instead.
   */
  @Autowired
  private HostTemplateManager htm;

  /**
   * Test hook that sets the template manager and passes the remaining dependencies to the base
   * controller's initialize.
   */
  @VisibleForTesting
  void initializeForTesting(HostTemplateManager htm,
      EntityManagerFactory emf, ServiceDataProvider sdp,
      ClientProtocol cp) {
    this.htm = htm;
    initialize(emf, sdp, cp);
  }

  /**
   * With a clusterId, the page lists only that cluster's templates, with cluster breadcrumbs and
   * the clusters tab selected. Without one, it lists all clusters in Humanize order under a single
   * home breadcrumb. Nothing is committed; the entity manager is only closed.
   */
  @RequestMapping(value = "hosts/templates", method = RequestMethod.GET)
  public ModelAndView hostTemplates(@RequestParam(value = "clusterId", required = false) Long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      HostTemplates page = new HostTemplates();
      List<DbCluster> clusters;
      if (clusterId != null) {
        // Link in clusters if a clusterId argument is supplied
        DbCluster cluster = validateCluster(cmfEM, clusterId);
        page.setBreadcrumbs(EntityLinkHelper.getBreadcrumbsForCluster(cluster));
        page.setSelectedAppTab("clusters");
        clusters = ImmutableList.of(cluster);
      } else {
        page.setBreadcrumbs(ImmutableList.of(EntityLinkHelper.getHomeLink()));
        clusters = Humanize.sortClusters(cmfEM.findAllClusters());
      }
      return JamonModelAndView.of(page.makeRenderer(clusters));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Opens the creation popup for an existing cluster; validateCluster handles an unknown id before
   * any popup state depends on it.
   */
  @RequestMapping(value = "hosts/templates/create", method = RequestMethod.GET)
  public ModelAndView createHostTemplateView(@RequestParam(value = "clusterId", required = true) long clusterId) {
    CreateHostTemplatePopup chtp = new CreateHostTemplatePopup();
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      chtp.setTitle(I18n.t("label.createNewHostTemplateForCluster",
            cluster.getDisplayName()));
      chtp.setAction(I18n.t("label.create"));
      // The form posts back to the same path, which createHostTemplate handles.
      chtp.setTargetUrl(CmfPath.Hosts.buildGetUrl("hosts/templates/create"));
      return renderHostTemplateFormPopup(cmfEM, chtp, cluster);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Shared by the create and edit popups. It builds a map from service type to role names for the
   * cluster's version and passes it to the popup as JSON together with the cluster id and name.
   */
  private ModelAndView renderHostTemplateFormPopup(CmfEntityManager cmfEM,
      CreateHostTemplatePopup chtp, DbCluster cluster) {
    // Only role types supported by the cluster's CDH version can be added
    // to a group
    MultiValueMap supported = new MultiValueMap();
    for (ServiceHandler sh : getServiceHandlerRegistry().getAllByVersion(cluster.getCdhVersion())) {
      for (RoleHandler rh: sh.getRoleHandlers()) {
        // The containsValue check stops duplicates: if two handlers of one service type both
        // report role X, X is still listed once under that type.
        if (!supported.containsValue(sh.getServiceType(), rh.getRoleName())) {
          supported.put(sh.getServiceType(), rh.getRoleName());
        }
      }
    }
    return JamonModelAndView.of(chtp.makeRenderer(JsonUtil.mapToJsonString(supported),
            cluster.getId(), cluster.getName()));
  }

  /**
   * Creates a template and attaches the named groups in a single transaction, so a failure on any
   * group rolls back the template as well.
   */
  @RequestMapping(value = "hosts/templates/create", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<String> createHostTemplate(
          @RequestParam(value = "newTemplateName", required = true) String templateName,
          @RequestParam(value = "groupNames[]", required = false, defaultValue = "") List<String> groupNames,
          @RequestParam(value = "clusterId", required = true) long clusterId) {
    // Validation happens before any entity manager is opened, so a bad form never touches the
    // database.
    JsonResponse<String> error = getEditFormJsonErrors(templateName, groupNames);
    if (error != null) {
      return error;
    }

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();

      // Ensure uniqueness at DB level too, returning an error JsonResponse
      // if needed
      DbHostTemplate existingHt = cmfEM.findHostTemplate(templateName);
      // Returns without committing; the finally block still closes the entity manager.
      if (existingHt != null) {
        return new JsonResponse<String>(I18n.t("error.hostTemplates.existingGroup",
              templateName), null);
      }

      // The template has to exist before groups can be added, because
      // addRoleConfigGroupToHostTemplate looks it up by templateName.
      htm.createHostTemplate(cmfEM, templateName, clusterId);
      for (String name : groupNames) {
        htm.addRoleConfigGroupToHostTemplate(cmfEM, templateName, name);
      }
      cmfEM.commit();
      return new JsonResponse<String>("OK", null);
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      return new JsonResponse<String>(ex);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns the first failure or null when the form is valid. Only an exact empty name fails, so a
   * name of spaces passes; an empty group list fails second.
   */
  private JsonResponse<String> getEditFormJsonErrors(
          String templateName, List<String> groupNames) {
    if ("".equals(templateName)) {
      return new JsonResponse<String>(
              I18n.t("error.hostTemplates.nameRequired"), null);
    }
    if (groupNames.isEmpty()) {
      return new JsonResponse<String>(
              I18n.t("error.hostTemplates.groupRequired"), null);
    }
    return null;
  }

  /**
   * Shows the delete confirmation only when the template exists; otherwise it shows a not-found
   * Alert.
   */
  @RequestMapping(value = "hosts/template/delete", method = RequestMethod.GET)
  public ModelAndView deleteHostTemplateView(@RequestParam(value = "templateName", required = true)
          String templateName) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHostTemplate hostTemplate = cmfEM.findHostTemplate(templateName);
      if (hostTemplate != null) {
        return JamonModelAndView.of(new DeleteHostTemplatePopup().
                makeRenderer(templateName));
      } else {
        String title = I18n.t("label.error");
        String message = I18n.t("error.hostTemplates.notFound");
        return JamonModelAndView.of(new Alert().makeRenderer(title, message));
      }
    } finally {
      cmfEM.close();
    }
  }

  /**
   * No existence check is done here, so the result for an unknown name depends on
   * removeHostTemplate. Any RuntimeException it throws rolls back the transaction and is returned
   * as the JSON error.
   */
  @RequestMapping(value = "hosts/template/delete", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<String> deleteHostTemplate(@RequestParam(value = "templateName", required = true) String templateName) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      htm.removeHostTemplate(cmfEM, templateName);
      cmfEM.commit();
      return new JsonResponse<String>("OK", null);
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      return new JsonResponse<String>(ex);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Prefills the shared popup with the template's current name and groups and points the form at
   * the edit POST path.
   */
  @RequestMapping(value = "hosts/template/edit", method = RequestMethod.GET)
  public ModelAndView editHostTemplateView(@RequestParam(value = "templateName", required = true) String templateName) {
    CreateHostTemplatePopup chtp = new CreateHostTemplatePopup();
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHostTemplate template = cmfEM.findHostTemplate(templateName);
      if (template != null) {
        DbCluster cluster = template.getCluster();
        chtp.setTitle(I18n.t("label.editHostTemplate", template.getName()));
        chtp.setAction(I18n.t("label.ok"));
        chtp.setTargetUrl(CmfPath.Hosts.buildGetUrl("hosts/template/edit"));
        chtp.setExistingGroups(template.getRoleConfigGroups());
        chtp.setTemplateName(template.getName());
        return renderHostTemplateFormPopup(cmfEM, chtp, cluster);
      } else {
        String title = I18n.t("label.error");
        String message = I18n.t("error.hostTemplates.notFound");
        return JamonModelAndView.of(new Alert().makeRenderer(title, message));
      }
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "hosts/template/edit", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<String> editHostTemplate(@RequestParam(value = "oldTemplateName", required = true) String oldTemplateName,
          @RequestParam(value = "newTemplateName", required = true) String newTemplateName,
          @RequestParam(value = "groupNames[]", required = false, defaultValue = "") List<String> groupNames,
          @RequestParam(value = "clusterId", required = true) long clusterId) {
    JsonResponse<String> error = getEditFormJsonErrors(newTemplateName, groupNames);
    if (error != null) {
      return error;
    }

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      // The template is looked up by its old name, because the form may carry a new one.
      DbHostTemplate ht = cmfEM.findHostTemplate(oldTemplateName);
      if (ht == null) {
        return new JsonResponse<String>(I18n.t("error.hostTemplates.notFound"), null);
      }

      // Checks for a name clash only on rename; if the name is unchanged, the lookup would find
      // this same template.
      if (!oldTemplateName.equals(newTemplateName) && cmfEM.findHostTemplate(newTemplateName) != null) {
        return new JsonResponse<String>(I18n.t("error.hostTemplates.existingGroup",
              newTemplateName), null);
      }


      if (!oldTemplateName.equals(newTemplateName)) {
        // Renames first, then changes groups through the same ht object.
        htm.renameHostTemplate(cmfEM, ht, newTemplateName);
      }
      // Remove groups not present
      for (DbRoleConfigGroup group : Sets.newHashSet(ht.getRoleConfigGroups())) {
        if (!groupNames.contains(group.getName())) {
          htm.removeRoleConfigGroupFromHostTemplate(cmfEM, ht, group);
        }
      }
      // Add new groups
      for (String groupName : groupNames) {
        // Each submitted name goes through validateRoleConfigGroup. The contains check skips
        // groups already attached, so an unchanged list adds nothing.
        DbRoleConfigGroup group = validateRoleConfigGroup(cmfEM, groupName);
        if (!ht.getRoleConfigGroups().contains(group)) {
          htm.addRoleConfigGroupToHostTemplate(cmfEM, ht, group);
        }
      }
      cmfEM.commit();
      return new JsonResponse<String>("OK", null);
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      return new JsonResponse<String>(ex);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Shows the clone popup only when the source template exists; otherwise it shows a not-found
   * Alert.
   */
  @RequestMapping(value = "hosts/template/clone", method = RequestMethod.GET)
  public ModelAndView cloneHostTemplateView(@RequestParam(value = "templateName", required = true) String templateName) {
    CloneHostTemplatePopup chtp = new CloneHostTemplatePopup();
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHostTemplate ht = cmfEM.findHostTemplate(templateName);
      if (ht != null) {
        return JamonModelAndView.of(chtp.makeRenderer(templateName));
      } else {
        String title = I18n.t("label.error");
        String message = I18n.t("error.hostTemplates.notFound");
        return JamonModelAndView.of(new Alert().makeRenderer(title, message));
      }
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Copies a template under a new name: the source must exist and the new name must be free. The
   * copy uses the source's cluster and its role config groups, added by name.
   */
  @RequestMapping(value = "hosts/template/clone", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<String> cloneHostTemplate(@RequestParam(value = "srcTemplateName", required = true) String srcTemplateName,
          @RequestParam(value = "newTemplateName", required = true) String newTemplateName) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbHostTemplate ht = cmfEM.findHostTemplate(srcTemplateName);
      if (ht == null) {
        return new JsonResponse<String>(I18n.t("error.hostTemplates.notFound"), null);
      }
      if (cmfEM.findHostTemplate(newTemplateName) != null) {
        return new JsonResponse<String>(I18n.t("error.hostTemplates.existingGroup",
              newTemplateName), null);
      }
      // The clone is created in the same cluster as the source before any groups are added to it.
      htm.createHostTemplate(cmfEM, newTemplateName, ht.getCluster().getId());

      // Add all groups that the source template has
      for (DbRoleConfigGroup g : ht.getRoleConfigGroups()) {
        htm.addRoleConfigGroupToHostTemplate(cmfEM, newTemplateName, g.getName());
      }
      cmfEM.commit();
      return new JsonResponse<String>("OK", null);
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      return new JsonResponse<String>(ex);
    } finally {
      cmfEM.close();
    }
  }
}
