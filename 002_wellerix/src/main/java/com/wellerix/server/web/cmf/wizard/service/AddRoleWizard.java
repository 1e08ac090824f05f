/*
 * Drives a multi-step web wizard that adds new roles to an existing service, keeping the user's
 * choices in an AddRoleWizardState stored in the HTTP session under a per-service key.
 * renderWizardPage starts a run by clearing old state, filtering the requested role types against
 * the licensed ones and rendering the page with its step options. Later requests record host
 * assignments, database setup parameters and review parameters into that same state object.
 * getServiceRoleHosts turns the recorded assignment strings into ServiceRoleHost entries, which
 * feed the database test data, the auto-configuration of the new roles and the review
 * configuration. AddWizardStateHelper renders the review and saves, and cleanUp drops the session
 * state when the run ends.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HostUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigAdapter;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.cmf.cluster.ServiceRoleHost;
import com.wellerix.server.cmf.components.EmbeddedDbManager;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.config.ConfigFilterStrategy;
import com.wellerix.server.web.cmf.config.GenericConfigResponse;
import com.wellerix.server.web.cmf.config.components.GenericConfigHelper;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnInfo;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnUtil;
import com.wellerix.server.web.cmf.include.ReviewOption;
import com.wellerix.server.web.cmf.wizard.AccsAndValidations;
import com.wellerix.server.web.cmf.wizard.AddWizardState;
import com.wellerix.server.web.cmf.wizard.AddWizardStateHelper;
import com.wellerix.server.web.cmf.wizard.WizardTestDatabaseData;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

public class AddRoleWizard implements GenericAddRoleWizard {
  protected final ServiceHandlerRegistry shr;
  protected final OperationsManager opsManager;
  protected final AutoConfigComparator cmp;
  protected final EmbeddedDbManager embeddedDb;
  private final GenericConfigHelper genericConfigHelper;
  private final ScmParamTrackerStore scmParamTrackerStore;
  private final FeatureManager fm;

  /** Shared wizard state helper */
  private AddWizardStateHelper addStateHelper = new AddWizardStateHelper();

  public AddRoleWizard(ServiceHandlerRegistry shr, OperationsManager opsManager,
      AutoConfigComparator cmp, EmbeddedDbManager embeddedDb,
      GenericConfigHelper genericConfigHelper,
      ScmParamTrackerStore scmParamTrackerStore, FeatureManager fm) {
    this.shr = shr;
    this.opsManager = opsManager;
    this.cmp = cmp;
    this.embeddedDb = embeddedDb;
    this.genericConfigHelper = genericConfigHelper;
    this.scmParamTrackerStore = scmParamTrackerStore;
    this.fm = fm;
  }

  /**
   * Adds the selected role types to the shared add-wizard state; getRoleTypes returns an empty
   * immutable list until a non-null list is set, so callers never receive null.
   */
  private static class AddRoleWizardState extends AddWizardState {
    /** The selected role types */
    private List<String> roleTypes;

    public void setRoleTypes(List<String> roleTypes) {
      this.roleTypes = roleTypes;
    }

    public List<String> getRoleTypes() {
      if (roleTypes == null) {
        return ImmutableList.of();
      }
      return roleTypes;
    }
  }

  @Override
  public ModelAndView renderWizardPage(HttpSession session,
      CmfEntityManager cmfEM, DbService service, WebRequest request) {
    // Clears any state left from an earlier run for this service, so the getWizardState call below
    // starts from a new, empty state object.
    cleanUp(session, service);

    // The url to which we will return.
    String returnUrl = CmfPath.to(CmfPath.Type.DETAILS, service);

    // Use the roleType from the request as initial preSelected.
    String[] roleTypesArray = request.getParameterValues("roleType");
    // With no roleType parameter the list is empty, which getAllowedRoleTypes treats as every
    // licensed role type of the service.
    List<String> roleTypes = roleTypesArray != null ? Arrays
        .asList(roleTypesArray) : ImmutableList.<String> of();

    // Get the wizard state.
    AddRoleWizardState state = getWizardState(session, service);

    // Here we compute the role types that can be added.
    List<String> allowedRoleTypes = getAllowedRoleTypes(service, roleTypes);
    // Storing the filtered list lets getRoleAssignmentData fall back to this selection when a
    // later request carries no roleType parameter.
    state.setRoleTypes(allowedRoleTypes);

    // Compute the wizard options with step ID offset 0.
    service.getCluster();
    // An offset of 0 gives step IDs with no numeric suffix, such as roleAssignmentsStep instead of
    // roleAssignmentsStep1.
    AddRoleWizardOptions wizardOptions = new AddRoleWizardOptions(service,
        allowedRoleTypes, 0);

    // Render!
    AddRoleWizardPage page = new AddRoleWizardPage();
    return JamonModelAndView.of(page.makeRenderer(service, returnUrl,
        wizardOptions));
  }

  /**
   * A separate key per service keeps wizards for different services in one session apart; service
   * 7 maps to "addRole:7".
   */
  private String makeWizardStateKey(long serviceId) {
    // Key has the form 'addRole:%SERVICE_ID%'
    return "addRole:" + serviceId;
  }

  /**
   * Finds the wizard state stored in {@code session} associated with
   * {@code service}.
   *
   * @throws an {@code IllegalArgumentException} if a stored wizard state is
   * found but does not have the proper type.
   */
  private AddRoleWizardState getWizardState(HttpSession session,
      DbService service) {
    String sessionKey = makeWizardStateKey(service.getId());
    Object obj = session.getAttribute(sessionKey);
    // On first use a new state is created and stored, so later steps of the same run read and
    // update this one object without calling setAttribute again.
    if (obj == null) {
      obj = new AddRoleWizardState();
      session.setAttribute(sessionKey, obj);
    }
    Preconditions.checkArgument(obj instanceof AddWizardState);
    return (AddRoleWizardState) obj;
  }

  /**
   * Returns the allowed role types based on the given {@code roleTypeCandidates}. If
   * {@code roleTypeCandidates} is {@literal null} or empty, returns all the licensed
   * roles.
   */
  private List<String> getAllowedRoleTypes(DbService service,
      List<String> roleTypeCandidates) {
    // Requested candidates keep their request order and any duplicates, while the all-licensed
    // branch follows the set's iteration order; for candidates [A, X] with only A licensed, the
    // result is [A], and if none are licensed it is empty.
    Set<String> licensedRoleTypes = getLicensedRoleTypes(service);
    List<String> allowedRoleTypes = Lists.newArrayList();
    if (roleTypeCandidates == null || roleTypeCandidates.isEmpty()) {
      allowedRoleTypes.addAll(licensedRoleTypes);
    } else {
      for (String roleType : roleTypeCandidates) {
        // Filter out unlicensed roles.
        if (licensedRoleTypes.contains(roleType)) {
          allowedRoleTypes.add(roleType);
        }
      }
    }
    return allowedRoleTypes;
  }

  /**
   * Get the distinct list of licensed role types for the given service.
   */
  private Set<String> getLicensedRoleTypes(DbService service) {
    ServiceHandler sh = shr.get(service);
    Collection<RoleHandler> roleHandlers = sh.getLicensedRoleHandlers();
    // A set is used so several handlers reporting the same role name give a single entry.
    Set<String> roleTypes = Sets.newHashSet();
    for (RoleHandler rh : roleHandlers) {
      roleTypes.add(rh.getRoleName());
    }
    return roleTypes;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public WizardRoleAssignmentData getRoleAssignmentData(HttpSession session,
      CmfEntityManager cmfEM, DbService service, WebRequest request) {
    // Get the assignable hosts
    List<DbHost> hosts = Lists.newArrayList(HostUtils.getAssignableHosts(cmfEM,
        service));

    // Get the wizard state.
    AddRoleWizardState state = getWizardState(session, service);

    // Use the roleType from the request as our new pre-selection.
    String[] roleTypesArray = request.getParameterValues("roleType");
    // Without a roleType parameter, the selection stored earlier by renderWizardPage or by a
    // previous call stays in force.
    if (roleTypesArray != null) {
      List<String> roleTypes = Arrays.asList(roleTypesArray);
      List<String> allowedRoleTypes = getAllowedRoleTypes(service, roleTypes);
      state.setRoleTypes(allowedRoleTypes);
    }

    return WizardRoleAssignmentData.of(cmfEM, shr, hosts, service,
        state.getRoleTypes());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> updateRoleAssignmentsState(HttpSession session,
      CmfEntityManager cmfEM, DbService service, WebRequest request) {
    AddWizardState state = getWizardState(session, service);
    String[] assignmentsArray = request.getParameterValues("assignment");
    // A request with no assignment parameters replaces any earlier assignments with an empty list
    // instead of keeping them.
    List<String> assignments = ImmutableList.of();
    if (assignmentsArray != null) {
      assignments = Arrays.asList(assignmentsArray);
    }
    state.setAssignments(assignments);
    // Return any messages surrounding the user input.
    return ImmutableList.of();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public WizardTestDatabaseData getTestDatabaseData(HttpSession session,
      CmfEntityManager cmfEM, DbService service) {

    Release serviceVersion = service.getServiceVersion();
    Collection<DbHost> hosts = HostUtils.getAssignableHosts(cmfEM, service);

    // Connection info is derived from the role placements that are not yet created, together with
    // the name of the first assignable host.
    Map<ConfigLocator, DbTestConnInfo> roleType2DbTestConnInfo = DbTestConnUtil
        .getConfigLocator2DbTestConnInfo(serviceVersion,
            getRoleAssignments(session, cmfEM, service), Iterables
                .getFirst(hosts, null).getName());

    // Remove all service level entries. We only want roles with DB config.
    Iterator<ConfigLocator> keys = roleType2DbTestConnInfo.keySet().iterator();
    // Entries are dropped through the iterator so the key set can shrink while it is being walked.
    while (keys.hasNext()) {
      ConfigLocator key = keys.next();
      if (key.isServiceLevelConfig()) {
        keys.remove();
      }
    }

    Multimap<ConfigLocator, DbType> configLocatorToSupportedDbTypes = DbTestConnUtil
        .getConfigLocatorToSupportedDbTypes(serviceVersion);
    // The helper fills the remaining connection infos from the embedded database's regular and
    // admin properties and returns whether the embedded database applies; that flag goes into the
    // result.
    boolean useEmbeddedDb = DbTestConnUtil.populateDbTestConnInfos(
        roleType2DbTestConnInfo, embeddedDb.getDbProperties(),
        embeddedDb.getDbAdminProperties());

    return new WizardTestDatabaseData(roleType2DbTestConnInfo,
        configLocatorToSupportedDbTypes, useEmbeddedDb);
  }

  /**
   * Builds a simple role assignments map.
   */
  private Map<String, List<ServiceRoleHost>> getRoleAssignments(
      HttpSession session, CmfEntityManager cmfEM, DbService service) {
    // Pull the assignable role types from the session
    AddWizardState state = getWizardState(session, service);
    List<ServiceRoleHost> serviceRoleHosts = getServiceRoleHosts(cmfEM, service,
        state.getAssignments());
    // The map has a single entry, keyed by the service type and holding only the new role
    // placements computed from the session's assignments.
    return ImmutableMap.of(service.getServiceType(), serviceRoleHosts);
  }

  /**
   * Returns a list of {@link ServiceRoleHost}s from a list of role host assignment strings.
   */
  private List<ServiceRoleHost> getServiceRoleHosts(CmfEntityManager cmfEM,
      DbService service, List<String> assignments) {
    ServiceHandler serviceHandler = shr.get(service);
    Set<String> validRoleTypes = new HashSet<>();
    // Only role types that have a handler for this service are accepted below; any other role type
    // in an assignment raises a MessageException.
    for (RoleHandler roleHandler : serviceHandler.getRoleHandlers()) {
      String roleType = roleHandler.getRoleName();
      validRoleTypes.add(roleType);
    }
    // Copying into a set drops duplicate assignment strings, and removing the IDs the service
    // already reports leaves only new placements, so the output follows set order, not request
    // order.
    Set<String> roleTypeHostIdsSet = new HashSet<>(assignments);
    for (String roleTypeHostId : service.getRoleTypeHostIds()) {
      roleTypeHostIdsSet.remove(roleTypeHostId);
    }
    List<ServiceRoleHost> serviceRoleHosts = Lists.newArrayList();
    for (String roleTypeHostId : roleTypeHostIdsSet) {
      // The limit of 3 keeps any further dashes inside the host part; for "a-B-7" the role type is
      // "B" and the host ID is 7, while a string with fewer than three parts throws
      // ArrayIndexOutOfBoundsException and a non-numeric host part throws NumberFormatException.
      String[] roleTypeHostIdArray = roleTypeHostId
          .split("-", 3);
      String roleType = roleTypeHostIdArray[1];
      String hostId = roleTypeHostIdArray[2];
      DbHost host = cmfEM.findHost(Long.parseLong(hostId));
      // The host is checked before the role type, so an assignment with both an unknown host and
      // an invalid role type reports the missing host.
      if (host == null) {
        throw new MessageException(String.format(
            "Could not find host with ID %s", hostId));
      }
      if (validRoleTypes.contains(roleType)) {
        serviceRoleHosts.add(new ServiceRoleHost(service.getName(), roleType,
            host));
      } else {
        throw new MessageException(String.format(
            "Could not find %s as a valid role type", roleType));
      }
    }
    return serviceRoleHosts;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> updateTestDatabaseState(HttpSession session,
      CmfEntityManager cmfEM, DbService service, WebRequest request) {
    AddWizardState state = getWizardState(session, service);
    // Record it as-is
    state.setDatabaseSetupMap(request.getParameterMap());
    return ImmutableList.of();
  }

  /**
   * Renders the review step, or skips it and saves when no review is needed.
   */
  @Override
  public ModelAndView renderReviewStep(HttpSession session,
      CmfEntityManager cmfEM, DbService service, AccsAndValidations accv) {
    // A helper is created for each call here rather than reusing the addStateHelper field; both
    // branches get the same session state, validations, operations manager and registry.
    AddWizardStateHelper awsh = new AddWizardStateHelper();
    AddWizardState state = getWizardState(session, service);

    if (accv.isReviewNeeded()) {
      return awsh.renderReviewStepAndSkipSave(cmfEM, state, accv, opsManager,
          shr);
    } else {
      return awsh.skipReviewStepAndSave(cmfEM, state, accv, opsManager, shr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> updateReviewState(HttpSession session,
      CmfEntityManager cmfEM, DbService service, WebRequest request) {
    AddWizardState state = getWizardState(session, service);

    // Record the parameter map.
    state.setParameterMap(request.getParameterMap());

    // No messages to return
    return ImmutableList.of();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AutoConfigCollection getAutoConfigs(HttpSession session,
      CmfEntityManager cmfEM, DbService service) {
    // Need to compute autoconfigs for all new roles.
    AddWizardState state = getWizardState(session, service);
    // Placements come from the same assignment parsing as the review and database steps, so an
    // invalid assignment fails here with the same MessageException.
    List<ServiceRoleHost> serviceRoleHosts = getServiceRoleHosts(cmfEM, service,
        state.getAssignments());

    Set<DbRole> createdRoles = Sets.newHashSet();
    for (ServiceRoleHost srh : serviceRoleHosts) {
      // A role object is built for each new placement, with the numeric host ID turned into a
      // string; these roles are what the auto-configuration below is computed for.
      createdRoles
          .add(opsManager.createRole(cmfEM, srh.getServiceName(), srh
              .getHostId()
              + "", srh.getRoleType(), false));
    }
    // No services are created and no existing configs are given, so editable configs cover only
    // the roles created above.
    AutoConfigAdapter aca = new AutoConfigAdapter(shr, fm, ImmutableSet
        .<DbService> of(), createdRoles);

    // Return autoconfigs for all new roles.
    ImmutableList<AutoConfig> autoConfigList = ImmutableList.copyOf(aca
        .getEditableConfigs(ImmutableList.<DbConfig> of()));
    return new AutoConfigCollection(autoConfigList, cmp);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ReviewOption> getExtraReviewOptions() {
    return ImmutableList.of();
  }

  @Override
  public boolean hasFinalCommand() {
    // Because this returns false, the flow is not expected to reach runFinalCommand, which throws
    // if it is called.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DbCommand runFinalCommand(HttpSession session,
      CmfEntityManager cmfEM, DbService service) {
    throw new UnsupportedOperationException(
        "add role wizards should not have a final command");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GenericConfigResponse getReviewConfigData(HttpSession session,
      CmfEntityManager cmfEM, DbService service, WebRequest request) {
    AddWizardState state = getWizardState(session, service);
    // The filter strategy depends on the feature manager, so the configs shown in review can
    // differ with enabled features.
    ConfigFilterStrategy filterStrategy = addStateHelper
        .getConfigFilterStrategy(fm);
    GenericConfigResponse.Builder responseBuilder = GenericConfigResponse.builder().filterStrategy(
        filterStrategy).suppressNonParamValidations().sortByTemplateName();

    // Calculate the roles to add from the role assignments.
    List<ServiceRoleHost> serviceRoleHosts = getServiceRoleHosts(cmfEM, service,
        state.getAssignments());

    // Role types go into a set so that each type's config groups are added once, even when the
    // same role goes to several hosts.
    Set<String> createdRoleTypes = Sets.newHashSet();
    for (ServiceRoleHost srh : serviceRoleHosts) {
      createdRoleTypes.add(srh.getRoleType());
    }
    for (String roleType : createdRoleTypes) {
      Set<DbRoleConfigGroup> groups = service
          .getRoleConfigGroups(roleType);
      // Only the base group of each new role type is added; other role config groups of that type
      // are left out of the review response.
      for (DbRoleConfigGroup roleConfigGroup : groups) {
        // check if base config group, if so add
        if (roleConfigGroup.isBase()) {
          genericConfigHelper.addConfigForRoleGroup(cmfEM, roleConfigGroup,
              responseBuilder);
        }
      }
    }

    return responseBuilder.build();
  }

  @Override
  public void cleanUp(HttpSession session, DbService service) {
    // Removes the state under the same key getWizardState uses; renderWizardPage also calls this
    // to start each run fresh.
    String sessionKey = makeWizardStateKey(service.getId());
    session.removeAttribute(sessionKey);
  }
}
