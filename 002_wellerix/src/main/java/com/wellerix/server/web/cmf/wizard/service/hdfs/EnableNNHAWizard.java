/*
 * Drives the wizard that enables NameNode high availability on an HDFS service by adding one
 * standby NameNode and JournalNodes. Progress is kept in an EnableNNHAWizardState stored in the
 * HTTP session under a key built from the service id. renderWizardPage records the existing
 * NameNode's role id. updateRoleAssignmentsState then stores either the role assignments or a
 * nameservice name, and updateReviewState stores the posted parameters and three review flags.
 * getAutoConfigs and runFinalCommand rebuild the configuration from that state, and the final step
 * runs the EnableNNHA service command. They need the assignment step to have left exactly one
 * assigned NameNode host; otherwise getHostIdForSBN throws IllegalArgumentException.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.EnableNNHACmdArgs;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.hdfs.HaFedWizardUtils;
import com.wellerix.server.web.cmf.include.ReviewOption;
import com.wellerix.server.web.cmf.wizard.AccsAndValidations;
import com.wellerix.server.web.cmf.wizard.AddWizardState;
import com.wellerix.server.web.cmf.wizard.AddWizardStateHelper;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;
import com.wellerix.server.web.cmf.wizard.service.AbstractHAWizard;
import com.wellerix.server.web.cmf.wizard.service.GenericAddRoleWizard;
import com.wellerix.server.web.cmf.wizard.service.HAWizardOptions;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

public final class EnableNNHAWizard extends AbstractHAWizard implements GenericAddRoleWizard {

  /**
   * The three dependencies go to the parent and are used below as shr to fetch the HDFS handler,
   * opsManager to run the command, and cmp when building auto configs.
   */
  public EnableNNHAWizard(ServiceHandlerRegistry shr, OperationsManager opsManager, AutoConfigComparator cmp) {
    super(shr, opsManager, cmp);
  }

  /**
   * Filled across the wizard's requests: the NameNode role id on the first page, the assignments
   * or nameservice name at the assignment step, and the parameter map and flags at review.
   */
  public static final class EnableNNHAWizardState extends AddWizardState {
    private String newNameserviceName;
    private long nameNodeRoleId;
    private boolean forceInitZnode;
    private boolean clearSbnNameDirs;
    private boolean clearJnEditsDir;

    long getNameNodeRoleId() {
      return nameNodeRoleId;
    }

    void setNameNodeRoleId(long nameNodeRoleId) {
      this.nameNodeRoleId = nameNodeRoleId;
    }

    /**
     * The hosts the user assigned a new HDFS NAMENODE role to in this wizard; the code treats them
     * as standby NameNode hosts.
     */
    Set<String> getHostIdsForSBNs(CmfEntityManager cmfEM) {
      String serviceType = "HDFS";
      String roleType = HdfsServiceHandler.RoleNames.NAMENODE.name();
      return getAssignedHostIdsByServiceRoleType(cmfEM, serviceType, roleType);
    }

    String getHostIdForSBN(CmfEntityManager cmfEM) {
      Set<String> hostIdsForSBN = getHostIdsForSBNs(cmfEM);
      // Zero or several assigned NameNode hosts make this throw IllegalArgumentException, so
      // callers need the validated assignment step first.
      Preconditions.checkArgument(hostIdsForSBN.size() == 1);
      return Iterables.getOnlyElement(hostIdsForSBN);
    }

    Set<String> getHostIdsForJNs(CmfEntityManager cmfEM) {
      String serviceType = "HDFS";
      String roleType = HdfsServiceHandler.RoleNames.JOURNALNODE.name();
      return getAssignedHostIdsByServiceRoleType(cmfEM, serviceType, roleType);
    }

    /**
     * BooleanUtils.toBoolean gives true for "true", "on" or "yes" in any case and false for null
     * or anything else, so an unchecked, unsent box reads as false. The whole parameter map is
     * kept for later config customization.
     */
    void updateReviewRequest(WebRequest request) {
      setParameterMap(request.getParameterMap());
      clearJnEditsDir = BooleanUtils.toBoolean(request.getParameter(HaNsUIConstants.CLEAR_JN_EDITS_DIR));
      clearSbnNameDirs = BooleanUtils.toBoolean(request.getParameter(HaNsUIConstants.CLEAR_SBN_NAME_DIRS));
      forceInitZnode = BooleanUtils.toBoolean(request.getParameter(HaNsUIConstants.FORCE_INIT_ZNODE));
    }

    String getNewNameserviceName() {
      return newNameserviceName;
    }

    void setNewNameserviceName(String newNameserviceName) {
      this.newNameserviceName = newNameserviceName;
    }
  }

  /**
   * Creates and stores the state on first use, so every later step for the same service gets the
   * same object. The type check throws if another kind of object sits under the key.
   */
  private EnableNNHAWizardState getWizardState(HttpSession session, DbService service) {
    String sessionKey = makeWizardStateKey(service.getId());
    Object obj = session.getAttribute(sessionKey);
    if (obj == null) {
      obj = new EnableNNHAWizardState();
      session.setAttribute(sessionKey, obj);
    }
    Preconditions.checkArgument(obj instanceof EnableNNHAWizardState);
    return (EnableNNHAWizardState) obj;
  }

  @Override
  public ModelAndView renderWizardPage(HttpSession session, CmfEntityManager cmfEM,
      DbService service, WebRequest request) {
    // Runs before the state is fetched, at the start of each wizard visit.
    cleanUp(session, service);
    String returnUrl = CmfPath.to(CmfPath.Type.STATUS, service);
    String roleType = HdfsServiceHandler.RoleNames.NAMENODE.name();
    Set<DbRole> masterRoles = service.getRolesWithType(roleType);

    EnableNNHAWizardState state = getWizardState(session, service);
    DbRole existingNN;
    // A roleId parameter picks the existing NameNode; without it the first NAMENODE role of the
    // service is used. A non-numeric roleId makes Long.parseLong throw NumberFormatException.
    String roleIdStr = request.getParameter("roleId");
    if (roleIdStr != null) {
      existingNN = service.getRoleWithId(Long.parseLong(roleIdStr));
    } else {
      existingNN = Iterables.getFirst(masterRoles, null);
    }
    state.setNameNodeRoleId(existingNN.getId());

    HdfsServiceHandler hdfsSH = (HdfsServiceHandler) shr.get(service);
    String nameserviceName = hdfsSH.getNameNodeRoleHandler().getNameservice(existingNN);

    List<String> hueServiceNames = HaFedWizardUtils.
      getHueServicesForReconfiguration(cmfEM, shr, hdfsSH, service);
    // Empty lists become null rather than an empty string; for example, two services give "svcA,
    // svcB".
    String hueServiceNameList = hueServiceNames.isEmpty() ? null : Joiner.on(", ").join(hueServiceNames);
    List<DbService> hiveServices =
      cmfEM.findServicesInClusterByType(service.getCluster(), "HIVE");
    List<String> hiveServiceNames = Lists.newArrayList();
    for (DbService hiveService : hiveServices) {
      hiveServiceNames.add(hiveService.getDisplayName());
    }
    String hiveServiceNameList = hiveServiceNames.isEmpty() ? null : Joiner.on(", ").join(hiveServiceNames);

    EnableHAWizardPage page = new EnableHAWizardPage();
    boolean isFederation = hdfsSH.isFederation(service);
    // A federated service whose NameNode already has a nameservice reuses that name and shows no
    // name step. Otherwise the page shows the step, pre-filled with a generated name.
    if (isFederation && nameserviceName != null) {
      // Set to same nameservice as current namenode.
      state.setNewNameserviceName(nameserviceName);
    } else {
      page.setHasNameserviceNameStep(true);
      page.setNewNameserviceDefaultName(
        HaFedWizardUtils.generateNameservice(hdfsSH, existingNN));
    }

    HAWizardOptions jsOptions = new HAWizardOptions();
    return JamonModelAndView.of(page.makeRenderer(service, returnUrl, jsOptions, nameserviceName,
        hueServiceNameList, hiveServiceNameList));
  }

  @Override
  public WizardRoleAssignmentData getRoleAssignmentData(
      HttpSession session,
      CmfEntityManager cmfEM,
      DbService dbService,
      WebRequest request) {
    // The NameNode min and max are both the current count plus one, so
    // exactly one standby NameNode gets added.
    String nnRoleType = HdfsServiceHandler.RoleNames.NAMENODE.name();
    // Min and max are both one more than the current count, so exactly one NameNode must be added;
    // for example, 1 existing NameNode gives limits 2 to 2.
    int nnCount = dbService.getRoleInstanceCountOfRoleType(nnRoleType);
    int nnMin = nnCount + 1;
    int nnMax = nnMin;

    String jnRoleType = HdfsServiceHandler.RoleNames.JOURNALNODE.name();
    dbService.getRoleInstanceCountOfRoleType(jnRoleType);
    // JournalNodes need at least three, with no upper bound.
    int jnMin = 3;
    int jnMax = Integer.MAX_VALUE;

    // A LinkedHashMap keeps NameNode limits ahead of JournalNode limits in iteration order.
    Map<String, WizardRoleAssignmentData.RoleTypeLimits> limitsByRoleType = Maps.newLinkedHashMap();
    limitsByRoleType.put(nnRoleType, new WizardRoleAssignmentData.RoleTypeLimits(nnMin, nnMax));
    limitsByRoleType.put(jnRoleType, new WizardRoleAssignmentData.RoleTypeLimits(jnMin, jnMax));

    // Every host in the service's cluster is offered as a candidate.
    List<DbHost> hosts = Lists.newArrayList(dbService.getCluster().getHosts());

    return WizardRoleAssignmentData.of(cmfEM, shr, hosts, dbService, limitsByRoleType);
  }

  @Override
  public List<String> updateRoleAssignmentsState(HttpSession session,
      CmfEntityManager cmfEM, DbService service, WebRequest request) {
    EnableNNHAWizardState state = getWizardState(session, service);
    List<String> messages = Lists.newArrayList();

    String[] assignmentsArray = request.getParameterValues("assignment");

    // One endpoint serves two steps: a post with assignment values comes from role assignment and
    // is validated, while one without them can carry only the nameservice name. An empty returned
    // list means no problem was found.
    if (assignmentsArray != null) {
      List<String> assignments = Arrays.asList(assignmentsArray);
      state.setAssignments(assignments);

      // validate nn/sbn colocation
      DbRole namenode = service.getRoleWithId(state.getNameNodeRoleId());
      Set<String> hostIdsForSBNs = state.getHostIdsForSBNs(cmfEM);
      if (hostIdsForSBNs.size() == 1) {
        String hostIdForSBN = Iterables.getOnlyElement(hostIdsForSBNs);
        // The new standby may not share a host with the existing NameNode.
        if (hostIdForSBN.equals(namenode.getHost().getHostId())) {
          messages.add(
            I18n.t("message.haNsWizard.doNotColocateNns", namenode.getHost().getDisplayName()));
        }
      } else {
        messages.add("Exactly one standby NameNode should be selected");
      }

      // Validate JN count
      Set<String> hostIdsForJNs = state.getHostIdsForJNs(cmfEM);
      // Counts newly assigned JournalNodes plus the service's existing ones. For example, 2 new
      // and 0 existing give 2, which adds both the odd-number and the fewer-than-three messages; 4
      // adds only the odd-number message; 3 adds none.
      int numJNs = hostIdsForJNs.size() +
        service.getRolesWithType(HdfsServiceHandler.RoleNames.JOURNALNODE.name()).size();
      if (numJNs % 2 == 0) {
        messages.add(I18n.t("message.haWizard.oddNumberJournal"));
      }
      if (numJNs < 3) {
        messages.add(I18n.t("message.haWizard.lessThanThree"));
      }
    } else {
      String nameserviceName = request.getParameter(HaNsUIConstants.NAMESERVICE_NAME);
      // A missing parameter keeps any name stored earlier, such as the one set for a federated
      // service on the first page.
      if (nameserviceName != null) {
        state.setNewNameserviceName(nameserviceName);
      }
    }
    return messages;
  }

  @Nonnull
  @Override
  public List<ReviewOption> getExtraReviewOptions() {
    // The three review questions, whose names match the request parameters read in
    // updateReviewRequest; the last two also carry a backup message.
    ReviewOption forceInitZnode = new ReviewOption(
      HaNsUIConstants.FORCE_INIT_ZNODE,
      I18n.t("message.haWizard.enableHaExtraQuestions.forceInitZnode"),
      true,
      null);
    ReviewOption clearSbnNameDirs = new ReviewOption(
      HaNsUIConstants.CLEAR_SBN_NAME_DIRS,
      I18n.t("message.haWizard.enableHaExtraQuestions.clearSbnNameDirs"),
      true,
      I18n.t("message.haWizard.enableHaExtraQuestions.backupSbnNameDirs"));
    ReviewOption clearJnEditsDir = new ReviewOption(
      HaNsUIConstants.CLEAR_JN_EDITS_DIR,
      I18n.t("message.haWizard.enableHaExtraQuestions.clearJnEditsDir"),
      true,
      I18n.t("message.haWizard.enableHaExtraQuestions.backupJnEditsDir"));

    return ImmutableList.of(forceInitZnode, clearSbnNameDirs, clearJnEditsDir);
  }

  /**
   * These names are passed as exclusions when posted parameters customize the auto configs, so the
   * review checkboxes are not applied as configuration values.
   */
  private List<String> getExcludedRequestParamNames() {
    List<String> res = Lists.newLinkedList();
    for (ReviewOption option : getExtraReviewOptions()) {
      res.add(option.name);
    }
    return res;
  }

  @Override
  public List<String> updateReviewState(HttpSession session,
      CmfEntityManager cmfEM, DbService service, WebRequest request) {
    EnableNNHAWizardState state = getWizardState(session, service);
    // Must run before getAutoConfigs below, because the customization reads the parameter map
    // stored here.
    state.updateReviewRequest(request);

    AutoConfigCollection acc = getAutoConfigs(session, cmfEM, service);
    acc.updateWithCustomizedValues(state.getParameterMap(), getExcludedRequestParamNames());

    HdfsServiceHandler hdfsSH = (HdfsServiceHandler) shr.get(service);
    // Returns the validation messages for the customized configuration.
    return HaFedWizardUtils.validateAutoConfigs(shr, hdfsSH, acc);
  }

  @Nonnull
  @Override
  public AutoConfigCollection getAutoConfigs(HttpSession session,
      CmfEntityManager cmfEM, DbService service) {
    // Rebuilt from the session state on every call rather than cached, so callers must reapply
    // customized values themselves.
    EnableNNHAWizardState state = getWizardState(session, service);
    DbRole namenode = service.getRoleWithId(state.getNameNodeRoleId());
    Set<String> hostIdsForJNs = state.getHostIdsForJNs(cmfEM);
    String hostIdForSBN = state.getHostIdForSBN(cmfEM);

    HdfsServiceHandler hdfsSH = (HdfsServiceHandler) shr.get(service);
    AutoConfigCollection acc = HaFedWizardUtils.
      getAutoConfigsForEnableHA(cmfEM, hdfsSH, namenode, hostIdForSBN,
        true, hostIdsForJNs, cmp);

    return acc;
  }

  @Override
  public ModelAndView renderReviewStep(HttpSession session, CmfEntityManager cmfEM,
      DbService service, AccsAndValidations accv) {
    AddWizardStateHelper awsh = new AddWizardStateHelper();
    // Delegates to the helper's renderReviewStepAndSkipSave with this service's wizard state.
    return awsh.renderReviewStepAndSkipSave(cmfEM, getWizardState(session, service), accv, opsManager, shr);
  }

  @Override
  public DbCommand runFinalCommand(HttpSession session, CmfEntityManager cmfEM, DbService service) {
    EnableNNHAWizardState state = getWizardState(session, service);
    AutoConfigCollection acc = getAutoConfigs(session, cmfEM, service);
    // Reapplies the values saved at review, since getAutoConfigs returns a fresh, uncustomized
    // collection.
    acc.updateWithCustomizedValues(state.getParameterMap(), getExcludedRequestParamNames());

    Set<String> hostIdsForJNs = state.getHostIdsForJNs(cmfEM);
    DbRole namenode = service.getRoleWithId(state.getNameNodeRoleId());
    String hostIdForSBN = state.getHostIdForSBN(cmfEM);
    String newNameserviceName = state.getNewNameserviceName();

    HdfsServiceHandler hdfsSH = (HdfsServiceHandler) shr.get(service);
    EnableNNHACmdArgs arguments = HaFedWizardUtils.prepareEnableNnHaArguments(cmfEM,
      hdfsSH,  namenode, hostIdForSBN, true, hostIdsForJNs, acc, newNameserviceName,
      state.forceInitZnode, state.clearSbnNameDirs, state.clearJnEditsDir);
    // The EnableNNHA command gets the customized configs, the chosen hosts, the nameservice name
    // and the three review flags; the returned command is what the wizard reports.
    DbCommand command = opsManager.executeServiceCmd(cmfEM, service, "EnableNNHA", arguments);
    return command;
  }
}
