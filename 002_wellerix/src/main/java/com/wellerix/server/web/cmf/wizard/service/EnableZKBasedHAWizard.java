/*
 * Runs the web wizard that turns on high availability with ZooKeeper-based automatic failover for
 * a service, leaving subclasses to pick the message keys and role limits. Progress is kept in an
 * EnableHAWizardState stored in the HTTP session under a key made from the service id, so each
 * service has its own state. renderWizardPage calls cleanUp before anything else, then shows the
 * ZooKeeper service the target already depends on along with every ZooKeeper service in the
 * cluster. Later steps store the posted role assignments, the chosen ZooKeeper id and the review
 * parameters into that state, and the review step is rendered from it.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.ReviewOption;
import com.wellerix.server.web.cmf.wizard.AccsAndValidations;
import com.wellerix.server.web.cmf.wizard.AddWizardState;
import com.wellerix.server.web.cmf.wizard.AddWizardStateHelper;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

public abstract class EnableZKBasedHAWizard extends AbstractHAWizard implements GenericAddRoleWizard {
  /**
   * Names the dependency parameter; renderWizardPage reads it to find the ZooKeeper service
   * already in use, which becomes the preselected choice.
   */
  private final ServiceParamSpec dependencyPS;
  /**
   * Default message keys; subclasses replace them through the protected setters, and a null notes
   * key means the page gets no notes text.
   */
  private String wizardTitleKey = "message.enableHA.title";
  private String roleAssignmentStepDescriptionKey = "message.enableHA.generic.desc";
  private String roleAssignmentStepNotesKey = null;

  /**
   * Passed unchanged into the role-assignment data; the first key in the map's iteration order is
   * used as the master role type in page messages.
   */
  private final Map<String, WizardRoleAssignmentData.RoleTypeLimits> limitsByRoleType;

  public EnableZKBasedHAWizard(ServiceHandlerRegistry shr,
                                       OperationsManager opsManager,
                                       AutoConfigComparator cmp,
                                       Map<String, WizardRoleAssignmentData.RoleTypeLimits> limitsByRoleType,
                                       ServiceParamSpec dependencyPS) {
    super(shr, opsManager, cmp);
    this.dependencyPS = dependencyPS;
    this.limitsByRoleType = limitsByRoleType;
  }

  /**
   * Adds to the base wizard state the id of the ZooKeeper service picked for failover; it stays
   * null until a numeric value is posted.
   */
  public static class EnableHAWizardState extends AddWizardState {
    private Long zkForAutoFailoverId = null;

    public void setZkForAutoFailoverId(Long zkForAutoFailoverId) {
      this.zkForAutoFailoverId = zkForAutoFailoverId;
    }

    public Long getZkForAutoFailoverId() {
      return zkForAutoFailoverId;
    }
  }

  /**
   * Creates the state lazily on first use; checkState throws IllegalStateException if some other
   * kind of object already sits under this service's key.
   */
  @Nonnull
  protected EnableHAWizardState getWizardState(HttpSession session, DbService service) {
    String sessionKey = makeWizardStateKey(service.getId());
    Object obj = session.getAttribute(sessionKey);
    if (obj == null) {
      obj = new EnableHAWizardState();
      session.setAttribute(sessionKey, obj);
    }
    Preconditions.checkState(obj instanceof EnableHAWizardState);
    return (EnableHAWizardState) obj;
  }

  @Override
  public ModelAndView renderWizardPage(HttpSession session,
      CmfEntityManager cmfEM,
      DbService service, WebRequest request) {
    // Runs first, so whatever the session still holds for this service is handed to cleanUp before
    // the page is built.
    cleanUp(session, service);

    String returnUrl = CmfPath.to(CmfPath.Type.STATUS, service);
    ServiceHandler sh = shr.get(service);

    // May be null when no ZooKeeper dependency is set; the options object then leaves its
    // preselected id null.
    DbService zkForAutoFailover = DependencyUtils.getDependencyService(
        service, sh, shr, dependencyPS, cmfEM);
    DbCluster cluster = service.getCluster();
    String zkServiceType = "ZOOKEEPER";
    List<DbService> zkServices = cmfEM.findServicesInClusterByType(cluster, zkServiceType);
    EnableZKBasedHAWizardOptions jsOptions = new EnableZKBasedHAWizardOptions(zkForAutoFailover, zkServices);
    // Null when the limits map is empty; otherwise the first role type, which both message texts
    // below use.
    String masterRoleType = Iterables.getFirst(
        limitsByRoleType.keySet(), null);

    EnableHAWizardPage page = new EnableHAWizardPage();
    String wizardTitle = I18n.t(wizardTitleKey, service.getDisplayName());
    String roleAssignmentStepDescription =
        I18n.t(roleAssignmentStepDescriptionKey,
            Humanize.humanizeServiceType(service.getServiceType()),
            Humanize.humanizeRoleType(masterRoleType));

    String roleAssignmentStepNotes = null;
    // Notes are looked up only when a subclass has set a key, so renderers must accept a null
    // notes value.
    if (roleAssignmentStepNotesKey != null) {
      roleAssignmentStepNotes =
          I18n.t(roleAssignmentStepNotesKey,
              Humanize.humanizeRoleType(masterRoleType));
    }

    return JamonModelAndView.of(page.makeRenderer(
        service, masterRoleType, returnUrl, jsOptions, wizardTitle,
        roleAssignmentStepDescription, roleAssignmentStepNotes));
  }

  protected void setWizardTitleKey(String wizardTitleKey) {
    this.wizardTitleKey = wizardTitleKey;
  }

  protected void setRoleAssignmentStepDescriptionKey(
      String roleAssignmentStepDescriptionKey) {
    this.roleAssignmentStepDescriptionKey = roleAssignmentStepDescriptionKey;
  }

  protected void setRoleAssignmentStepNotesKey(String roleAssignmentStepNotesKey) {
    this.roleAssignmentStepNotesKey = roleAssignmentStepNotesKey;
  }


  @Override
  public WizardRoleAssignmentData getRoleAssignmentData(HttpSession session,
      CmfEntityManager cmfEM,
      DbService dbService, WebRequest request) {
    // Candidate hosts are every host in the service's cluster, copied into a new list.
    List<DbHost> hosts = Lists.newArrayList(dbService.getCluster().getHosts());
    return WizardRoleAssignmentData.of(cmfEM, shr, hosts, dbService, limitsByRoleType);
  }

  @Override
  public List<String> updateRoleAssignmentsState(HttpSession session,
      CmfEntityManager cmfEM,
      DbService service, WebRequest request) {
    EnableHAWizardState state = getWizardState(session, service);

    List<String> assignments = Arrays.asList(request.getParameterValues("assignment"));
    // The assignments are saved before the ZooKeeper id is checked, so they are kept even when
    // that step returns an error.
    state.setAssignments(assignments);

    List<String> errors = Lists.newLinkedList();
    // A missing or non-numeric value leaves any earlier id in place. The error message is
    // collected and returned, so the step reports the failure.
    String zkForAutoFailover = request.getParameter("zkForAutoFailover");
    try {
      state.setZkForAutoFailoverId(Long.parseLong(zkForAutoFailover));
    } catch (NumberFormatException ex) {
      errors.add("The selected zookeeper service for failover is invalid");
    }

    return errors;
  }

  /**
   * Returns the name of each extra review option in the order getExtraReviewOptions gives them; no
   * options gives an empty list.
   */
  protected List<String> getExcludedRequestParamNames() {
    List<String> res = Lists.newLinkedList();
    for (ReviewOption option : getExtraReviewOptions()) {
      res.add(option.name);
    }
    return res;
  }

  @Override
  public List<String> updateReviewState(HttpSession session,
      CmfEntityManager cmfEM,
      DbService service, WebRequest request) {
    EnableHAWizardState state = getWizardState(session, service);
    // Keeps the whole parameter map for the review render; this step never reports errors.
    state.setParameterMap(request.getParameterMap());
    return ImmutableList.<String>of();
  }

  @Override
  public ModelAndView renderReviewStep(HttpSession session,
      CmfEntityManager cmfEM,
      DbService service, AccsAndValidations accv) {
    // The review page is built from the session state of this service, not from the request.
    return new AddWizardStateHelper().renderReviewStepAndSkipSave(
        cmfEM,
        getWizardState(session, service),
        accv, opsManager, shr);
  }
}
