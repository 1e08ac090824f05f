/*
 * Spring MVC controller for configuration revision history in four scopes: one service, one
 * cluster, the all-hosts config container and the SCM config container. GET pages render Jamon
 * templates with a time control model. The data endpoints return the revisions in a time range as
 * JSON, and the diff endpoints render the changes of one revision. POST endpoints revert a
 * revision's config changes through revertConfigRevision, which checks each change against the
 * live config before restoring it. Each handler opens its own CmfEntityManager, starts a read-only
 * rollback transaction for reads or a begin/commit/rollback transaction for writes, and closes the
 * manager in a finally block.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigContainerType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.wellerix.cmf.persist.DbRevisionDao.Change;
import com.wellerix.cmf.persist.DbRevisionDao.ChangeClass;
import com.wellerix.cmf.persist.DbRevisionDao.RevisionDetail;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlModel.Mode;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * The controller component of the configuration history screens.
 */

@Controller
@RequestMapping("/*")
public class ConfigHistoryController extends WebController {
  // Controller path constants.
  public static final String CONFIG_REVISIONS = "config/revisions";
  /**
   * Each path constant is appended to a scope prefix such as services/{serviceId}/; the data
   * suffix serves JSON revision lists for a time range and the diff suffix renders a single
   * revision.
   */
  public static final String CONFIG_REVISIONS_DATA = "config/revisions/data";
  public static final String CONFIG_REVISIONS_DIFF = "config/revisions/diff";

  /**
   * Renders the revision history page for one service; access is decided by the authorizer bean
   * from the authentication and the serviceId path variable.
   */
  @RequestMapping(value = { "services/{serviceId}/" + CONFIG_REVISIONS },
      method = RequestMethod.GET)
  @PreAuthorize("@authorizer.serviceTypeForConfigEdits(authentication, #serviceId)")
  public ModelAndView configRevisionsForService(HttpSession session,
                                                @PathVariable Long serviceId) {
    // Validation, the time control and rendering all happen in the renderer inside a read-only
    // transaction.
    return configRevisionsForServiceRenderer(serviceId, session);
  }

  /**
   * Cluster history page; it lists revisions of every service in the cluster through the matching
   * data endpoint.
   */
  @RequestMapping(value = { "clusters/{clusterId}/" + CONFIG_REVISIONS },
      method = RequestMethod.GET)
  public ModelAndView configRevisionsForCluster(HttpSession session,
                                                @PathVariable Long clusterId) {
    return configRevisionsForClusterRenderer(clusterId, session);
  }

  /**
   * History page for the all-hosts config container, restricted to ROLE_ADMIN.
   */
  @RequestMapping(value = { "hardware/hosts/" + CONFIG_REVISIONS },
      method = RequestMethod.GET)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  public ModelAndView configRevisionsForAllHosts(HttpSession session) {
    return configRevisionsForAllHostsRenderer(session);
  }

  /**
   * History page for the SCM config container, restricted to ROLE_ADMIN.
   */
  @RequestMapping(value = { "settings/" + CONFIG_REVISIONS },
      method = RequestMethod.GET)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  public ModelAndView configRevisionsForScm(HttpSession session) {
    return configRevisionsForScmRenderer(session);
  }

  /**
   * Reverts one revision's config changes for a service; it uses the same path as the history page
   * but is mapped to POST, and service_version must match the service's current version.
   */
  @RequestMapping(
    value = { "services/{serviceId}/" + CONFIG_REVISIONS },
    method = RequestMethod.POST)
  @PreAuthorize("@authorizer.serviceTypeForConfigEdits(authentication, #serviceId)")
  @ResponseBody
  public JsonResponse<String> revertConfigRevisionForService(
      @PathVariable long serviceId, @RequestParam("revision_id") long revisionId,
      @RequestParam("service_version") long serviceVersion)
      throws MessageException {
    // A MessageException from the revert becomes a JSON error response instead of an error page;
    // any other runtime exception propagates to Spring after the transaction has been rolled back.
    try {
      revertConfigRevisionForServiceInternal(revisionId, serviceId, serviceVersion);
    } catch (MessageException me) {
      return new JsonResponse<String>(me);
    }

    // Service reverts report with the revertedRestart key, while host and SCM reverts use the
    // plain reverted key.
    String msg = I18n.t("message.configResponseMsg.revertedRestart");
    return new JsonResponse<String>("OK", msg);
  }

  /**
   * Reverts one revision of the all-hosts container; unlike the service revert, no version check
   * is taken.
   */
  @RequestMapping(
      value = { "hardware/hosts/" + CONFIG_REVISIONS },
      method = RequestMethod.POST)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  @ResponseBody
  public JsonResponse<String> revertConfigRevisionForAllHosts(
      @RequestParam("revision_id") long revisionId)
      throws MessageException {
    // MessageException is turned into a JSON error in the same way as the service revert.
    try {
      revertConfigRevisionForAllHostsInternal(revisionId);
    } catch (MessageException me) {
      return new JsonResponse<String>(me);
    }

    String msg = I18n.t("message.configResponseMsg.reverted");
    return new JsonResponse<String>("OK", msg);
  }

  /**
   * Reverts one revision of the SCM container, admin only, with the same error handling as the
   * other reverts.
   */
  @RequestMapping(
      value = { "settings/" + CONFIG_REVISIONS },
      method = RequestMethod.POST)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  @ResponseBody
  public JsonResponse<String> revertConfigRevisionForScm(
      @RequestParam("revision_id") long revisionId)
      throws MessageException {
    try {
      revertConfigRevisionForScmInternal(revisionId);
    } catch (MessageException me) {
      return new JsonResponse<String>(me);
    }

    String msg = I18n.t("message.configResponseMsg.reverted");
    return new JsonResponse<String>("OK", msg);
  }

  /**
   * Runs the whole service revert in one write transaction: validate the service, load the
   * revision's config changes, build the annotation, open config work, check the version, apply
   * the revert and commit.
   */
  private void revertConfigRevisionForServiceInternal(long revisionId, long serviceId, long serviceVersion) throws MessageException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbService service = validateService(cmfEM, serviceId);

      DbRevisionDao dao = cmfEM.getRevisionDao();
      // Only CONFIG changes are loaded, so role and role config group changes in the same revision
      // are not reverted.
      Multimap<RevisionDetail, Change<DbConfig>> configChanges =
          dao.getChanges(service, revisionId, ChangeClass.CONFIG);
      // The multimap is keyed by revision, so the key set holds zero or one entry; zero yields
      // null and the message below, while more than one key would make Guava's getOnlyElement
      // throw IllegalArgumentException, which the catch rolls back.
      RevisionDetail rd = Iterables.getOnlyElement(configChanges.keySet(), null);
      if (rd == null) {
        throw new MessageException("Service revision not found");
      }

      // Create the annotation in English rather than in the current locale.
      Locale currentLocale = I18n.getLocale();
      // The annotation is stored with the revert, so it is built in English to keep stored history
      // independent of the requesting user's locale.
      I18n.setLocale(Locale.ENGLISH);
      String annotation =
          I18n.t("message.configRevision.revert", rd.getRev().getMessage(), Humanize
              .humanizeDateTimeMediumAndTZ(rd.getRev().getCreatedInstant()));
      // Reset to the original locale after creating the annotation.
      I18n.setLocale(currentLocale);

      // Config work must be opened with the annotation before any config write in this
      // transaction.
      opsManager.beginConfigWork(cmfEM, annotation);

      // Don't allow revert for a service whose version has changed.
      ConfigControllerUtils.checkServiceVersionBeforeUpdate(service, serviceVersion);

      // This call throws MessageException (unchecked, since getCurrentEntity throws it without
      // declaring it) on conflict, so the catch below rolls back every change made so far.
      revertConfigRevision(cmfEM, getServiceHandlerRegistry(), service, configChanges);

      cmfEM.commit();
    } catch (RuntimeException e) {
      // Any runtime failure, including the MessageExceptions above, undoes the partial revert
      // before it is rethrown.
      cmfEM.rollback();
      throw e;
    } finally {
      // The manager is closed on both paths, after commit or after rollback.
      cmfEM.close();
    }
  }

  /**
   * Same flow as the service revert, but the scope is the all-hosts container found by type, the
   * annotation uses the current locale, and there is no version check.
   */
  private void revertConfigRevisionForAllHostsInternal(long revisionId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbConfigContainer hostsConfigContainer =
          cmfEM.findConfigContainerByType(ConfigContainerType.ALL_HOSTS);
      DbRevisionDao dao = cmfEM.getRevisionDao();
      Multimap<RevisionDetail, Change<DbConfig>> configChanges =
          dao.getChanges(hostsConfigContainer, revisionId, ChangeClass.CONFIG);
      RevisionDetail rd = Iterables.getOnlyElement(configChanges.keySet(), null);
      if (rd == null) {
        // Thrown inside the try, so it also passes through the rollback before reaching the POST
        // handler.
        throw new MessageException("All hosts revision not found");
      }

      String annotation =
          I18n.t("message.configRevision.revert", rd.getRev().getMessage(), Humanize
              .humanizeDateTimeMediumAndTZ(rd.getRev().getCreatedInstant()));
      opsManager.beginConfigWork(cmfEM, annotation);

      revertConfigRevision(cmfEM, getServiceHandlerRegistry(), hostsConfigContainer, configChanges);

      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * SCM counterpart of the all-hosts revert; only the container type and the not-found message
   * differ.
   */
  private void revertConfigRevisionForScmInternal(long revisionId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbConfigContainer scmConfigContainer =
          cmfEM.findConfigContainerByType(ConfigContainerType.SCM);
      DbRevisionDao dao = cmfEM.getRevisionDao();
      Multimap<RevisionDetail, Change<DbConfig>> configChanges =
          dao.getChanges(scmConfigContainer, revisionId, ChangeClass.CONFIG);
      RevisionDetail rd = Iterables.getOnlyElement(configChanges.keySet(), null);
      if (rd == null) {
        throw new MessageException("SCM revision not found");
      }

      String annotation =
          I18n.t("message.configRevision.revert", rd.getRev().getMessage(), Humanize
              .humanizeDateTimeMediumAndTZ(rd.getRev().getCreatedInstant()));
      // The annotation quotes the reverted revision's message and its creation time in medium
      // date-time form with time zone.
      opsManager.beginConfigWork(cmfEM, annotation);

      revertConfigRevision(cmfEM, getServiceHandlerRegistry(), scmConfigContainer, configChanges);

      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns the "current version" of the given historical entity.
   */
  private <T extends DbBase> T getCurrentEntity(CmfEntityManager cmfEM, Class<T> clazz,
      T historical) {
    // Null means the historical config was not attached to this kind of entity, so null is passed
    // through and the caller forwards it unchanged to opsManager.
    if (historical == null) {
      return null;
    }
    // Looks the entity up again by id, so the revert is applied to the live row and not to the
    // snapshot held in the revision.
    T entity = cmfEM.findEntityById(clazz, historical.getId());
    if (entity == null) {
      // A missing entity means it was deleted after the revision; the revert aborts with a
      // localized message.
      throw new MessageException(I18n.t("message.configResponseMsg.entityGone"));
    }
    return entity;
  }

  /**
   * Applies, in reverse, each config change of the single revision in configChanges to the live
   * config of provider; prev is the value before the revision and the entity is the value it set.
   */
  private void revertConfigRevision(CmfEntityManager cmfEM, ServiceHandlerRegistry shr,
      DbConfigProvider provider, Multimap<RevisionDetail, Change<DbConfig>> configChanges) {

    // An empty multimap means the revision changed no config, so nothing is written and the caller
    // still commits.
    if (configChanges.isEmpty()) {
      return;
    }
    // asMap groups the changes by revision, and the callers have already ensured that exactly one
    // revision is present.
    for (Change<DbConfig> change : Iterables.getOnlyElement(configChanges.asMap().values())) {
      DbConfig prev = change.getPrev();
      DbConfig selected = change.getEntity();

      // A change must keep the same config scope on both sides; otherwise checkArgument throws
      // IllegalArgumentException and the caller rolls back.
      if (prev != null && selected != null) {
        Preconditions.checkArgument(prev.getConfigScope() == selected.getConfigScope());
      }
      // prev is null when the revision created the config and selected is null when it deleted it;
      // the non-null side identifies which parameter and which owners are involved.
      DbConfig notNullConfig = prev != null ? prev : selected;
      ParamSpec<?> ps = shr.getParamSpec(notNullConfig);
      // Configs with no ParamSpec, for example a parameter that the service handlers no longer
      // define, are logged and skipped while the rest of the revert goes on.
      if (ps == null) {
        LOG.warn("Skipping audited config {}, no matching ParamSpec found", notNullConfig);
        continue;
      }

      DbConfig current = null;
      // Searches the provider's live configs for one that is equal to the historical config,
      // leaving current null if none is found.
      for (DbConfig c : provider.getImmutableConfigs()) {
        if (c.equals(notNullConfig)) {
          current = c;
          break;
        }
      }

      // The revert is allowed only if the live state still matches what the revision left.
      // Example: the revision changed a value from 10 to 20; if live is still 20 the value 10 is
      // restored, but if it is now 30, or if the revision deleted the config and it exists again,
      // this throws a conflict.
      if ((!Objects.equal(selected, current))
          || (selected != null && current != null && !selected.getValueCoercingNull().equals(
              current.getValueCoercingNull()))) {
        throw new MessageException(I18n.t("message.configResponseMsg.conflict"));
      }

      // Get the "current" version of each of these entities.
      DbService service = getCurrentEntity(cmfEM, DbService.class, notNullConfig.getService());
      DbRoleConfigGroup group = getCurrentEntity(cmfEM, DbRoleConfigGroup.class, notNullConfig
          .getRoleConfigGroup());
      DbRole role = getCurrentEntity(cmfEM, DbRole.class, notNullConfig.getRole());
      DbConfigContainer container =
          getCurrentEntity(cmfEM, DbConfigContainer.class, notNullConfig.getConfigContainer());
      DbHost host = getCurrentEntity(cmfEM, DbHost.class, notNullConfig.getHost());

      // No previous value means the revision added the config, so undoing it deletes the config
      // from the same owners.
      if (prev == null) {
        opsManager.deleteConfig(cmfEM, ps, service, role, group, container, host);
      } else {
        // Restore the previous value with the unchecked setter.
        opsManager
            .setConfigUnsafe(cmfEM, ps, prev.getValueCoercingNull(), service, role, group, container, host);
      }
    }
  }

  /**
   * Read-only transaction that checks the service exists before building the page; the revision
   * list itself is loaded later through the data endpoint using the time range.
   */
  private ModelAndView configRevisionsForServiceRenderer(long serviceId, HttpSession session) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      // The time control state comes from the HTTP session in interactive mode, and the range
      // display is switched on so the user can choose a start and end time.
      TimeControlModel timeControlModel =
          getTimeControlModel(session, Mode.INTERACTIVE, null);
      timeControlModel.setShowRange(true);

      ServiceHandler serviceHandler = getServiceHandler(service);

      ServiceConfigRevisions page = new ServiceConfigRevisions();
      page.setTimeControlModel(timeControlModel);
      // The service handler is passed alongside the service so the page can render
      // service-specific details.
      return JamonModelAndView.of(page.makeRenderer(service, serviceHandler));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Same page setup for a cluster, except the time control model is passed to makeRenderer instead
   * of through a setter.
   */
  private ModelAndView configRevisionsForClusterRenderer(long clusterId, HttpSession session) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Validate the cluster so we can abort early if it doesn't exist.
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      TimeControlModel timeControlModel =
          getTimeControlModel(session, Mode.INTERACTIVE, null);
      timeControlModel.setShowRange(true);

      ClusterConfigRevisions page = new ClusterConfigRevisions();
      return JamonModelAndView.of(page.makeRenderer(cluster, timeControlModel));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * All-hosts page setup; there is no entity to validate, so only the time control is prepared.
   */
  private ModelAndView configRevisionsForAllHostsRenderer(HttpSession session) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      TimeControlModel timeControlModel =
          getTimeControlModel(session, Mode.INTERACTIVE, null);
      timeControlModel.setShowRange(true);

      AllHostsConfigRevisions page = new AllHostsConfigRevisions();
      page.setTimeControlModel(timeControlModel);
      return JamonModelAndView.of(page.makeRenderer());
    } finally {
      cmfEM.close();
    }
  }

  /**
   * SCM page setup, identical to the all-hosts renderer apart from the page class.
   */
  private ModelAndView configRevisionsForScmRenderer(HttpSession session) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      TimeControlModel timeControlModel =
          getTimeControlModel(session, Mode.INTERACTIVE, null);
      timeControlModel.setShowRange(true);

      ScmConfigRevisions page = new ScmConfigRevisions();
      page.setTimeControlModel(timeControlModel);
      return JamonModelAndView.of(page.makeRenderer());
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns, as JSON, the service's revisions between startTime and endTime, both taken from
   * required request parameters.
   */
  @RequestMapping({ "services/{serviceId}/" + CONFIG_REVISIONS_DATA })
  @ResponseBody
  public List<ConfigRevisionInfo> configRevisionsDataForService(
      @PathVariable Long serviceId, @RequestParam("startTime") Long startTime,
      @RequestParam("endTime") Long endTime) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);

      List<RevisionDetail> revDetails =
          cmfEM.getRevisionDao().getRevisions(service, startTime, endTime);

      // ConfigRevisionInfo.create turns each RevisionDetail into a serializable row inside the
      // same read-only transaction.
      return ConfigRevisionInfo.create(cmfEM, revDetails);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Cluster data endpoint; the cluster is validated first so an unknown id fails before any query
   * is run.
   */
  @RequestMapping({ "clusters/{clusterId}/" + CONFIG_REVISIONS_DATA })
  @ResponseBody
  public List<ConfigRevisionInfo> configRevisionsDataForCluster(
      @PathVariable Long clusterId, @RequestParam("startTime") Long startTime,
      @RequestParam("endTime") Long endTime) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);

      // Revisions are collected across every service in the cluster, not for the cluster entity
      // itself.
      List<RevisionDetail> revDetails =
          cmfEM.getRevisionDao().getRevisions(cmfEM.findServicesInCluster(cluster), startTime,
              endTime);
      return ConfigRevisionInfo.create(cmfEM, revDetails);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * All-hosts data endpoint; here the container comes from the hosts config provider, while the
   * revert finds it by ConfigContainerType.ALL_HOSTS.
   */
  @RequestMapping({ "hardware/hosts/" + CONFIG_REVISIONS_DATA })
  @ResponseBody
  public List<ConfigRevisionInfo> configRevisionsDataForAllHosts(
      @RequestParam("startTime") Long startTime, @RequestParam("endTime") Long endTime) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbConfigContainer hostsConfigContainer =
          cmfEM.getHostsConfigProvider().getConfigContainer();

      List<RevisionDetail> revDetails =
          cmfEM.getRevisionDao().getRevisions(hostsConfigContainer, startTime, endTime);
      return ConfigRevisionInfo.create(cmfEM, revDetails);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * SCM data endpoint, taking the container from the SCM config provider.
   */
  @RequestMapping({ "settings/" + CONFIG_REVISIONS_DATA })
  @ResponseBody
  public List<ConfigRevisionInfo> configRevisionsDataForScm(
      @RequestParam("startTime") Long startTime, @RequestParam("endTime") Long endTime) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbConfigContainer scmConfigContainer =
          cmfEM.getScmConfigProvider().getConfigContainer();

      List<RevisionDetail> revDetails =
          cmfEM.getRevisionDao().getRevisions(scmConfigContainer, startTime, endTime);
      return ConfigRevisionInfo.create(cmfEM, revDetails);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Renders one service revision, identified by the id parameter, as a diff of config, role and
   * role config group changes.
   */
  @RequestMapping({ "services/{serviceId}/" + CONFIG_REVISIONS_DIFF })
  public ModelAndView serviceConfigDiffView(@PathVariable long serviceId, @RequestParam("id") long id) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      DbRevisionDao dao = cmfEM.getRevisionDao();

      Multimap<RevisionDetail, Change<DbConfig>> configChanges =
          dao.getChanges(service, id, ChangeClass.CONFIG);
      Multimap<RevisionDetail, Change<DbRole>> roleChanges =
          dao.getChanges(service, id, ChangeClass.ROLE);
      Multimap<RevisionDetail, Change<DbRoleConfigGroup>> groupChanges =
          dao.getChanges(service, id, ChangeClass.ROLE_CONFIG_GROUP);

      // A revision may touch only roles or only groups, so the revision detail is taken from
      // config changes first, then role changes, then group changes; an error is raised only when
      // all three are empty.
      RevisionDetail rd = Iterables.getOnlyElement(configChanges.keySet(), null);
      if (rd == null) {
        rd = Iterables.getOnlyElement(roleChanges.keySet(), null);
      }
      if (rd == null) {
        rd = Iterables.getOnlyElement(groupChanges.keySet(), null);
      }
      if (rd == null) {
        throw new MessageException("Service revision not found");
      }

      // Config changes are resolved against ParamSpecs through the registry, while role and group
      // changes go into a separate group view.
      DiffConfigInfo configInfo = new DiffConfigInfo(getServiceHandlerRegistry(), configChanges);
      ServiceDiffGroupInfo groupInfo = new ServiceDiffGroupInfo(roleChanges, groupChanges);

      ServiceConfigRevisionDiff page = new ServiceConfigRevisionDiff();
      // The service's optimistic lock version is passed to the page; the revert POST takes a
      // service_version that is checked against the service before any change.
      return JamonModelAndView.of(page.makeRenderer(ConfigRevisionInfo.create(cmfEM, rd),
          configInfo, groupInfo, service.getOptimisticLockVersion()));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * All-hosts diff view, which shows only config changes because the container has no roles or
   * groups.
   */
  @RequestMapping({ "hardware/hosts/" + CONFIG_REVISIONS_DIFF })
  public ModelAndView allHostsConfigDiffView(@RequestParam("id") long id) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbConfigContainer hostsConfigContainer =
          cmfEM.getHostsConfigProvider().getConfigContainer();
      DbRevisionDao dao = cmfEM.getRevisionDao();

      Multimap<RevisionDetail, Change<DbConfig>> configChanges =
          dao.getChanges(hostsConfigContainer, id, ChangeClass.CONFIG);

      // The same zero-or-one revision rule as the reverts applies here.
      RevisionDetail rd = Iterables.getOnlyElement(configChanges.keySet(), null);
      if (rd == null) {
        throw new MessageException("All hosts revision not found");
      }

      DiffConfigInfo configInfo = new DiffConfigInfo(getServiceHandlerRegistry(), configChanges);

      DbConfigContainerConfigRevisionDiff page = new DbConfigContainerConfigRevisionDiff();
      return JamonModelAndView.of(page.makeRenderer(ConfigRevisionInfo.create(cmfEM, rd),
          hostsConfigContainer, configInfo));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * SCM diff view, built the same way as the all-hosts view with the SCM container.
   */
  @RequestMapping({ "settings/" + CONFIG_REVISIONS_DIFF })
  public ModelAndView scmConfigDiffView(@RequestParam("id") long id) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbConfigContainer scmConfigContainer =
          cmfEM.getScmConfigProvider().getConfigContainer();
      DbRevisionDao dao = cmfEM.getRevisionDao();

      Multimap<RevisionDetail, Change<DbConfig>> configChanges =
          dao.getChanges(scmConfigContainer, id, ChangeClass.CONFIG);

      RevisionDetail rd = Iterables.getOnlyElement(configChanges.keySet(), null);
      if (rd == null) {
        throw new MessageException("SCM revision not found");
      }

      DiffConfigInfo configInfo = new DiffConfigInfo(getServiceHandlerRegistry(), configChanges);

      DbConfigContainerConfigRevisionDiff page = new DbConfigContainerConfigRevisionDiff();
      // The container is passed so the diff page can show it as the owner of the changed configs.
      return JamonModelAndView.of(page.makeRenderer(ConfigRevisionInfo.create(cmfEM, rd),
          scmConfigContainer, configInfo));
    } finally {
      cmfEM.close();
    }
  }
}
