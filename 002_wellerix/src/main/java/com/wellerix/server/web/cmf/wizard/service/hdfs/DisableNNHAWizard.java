/*
 * Drives the server side of the wizard that turns off NameNode high availability for one HDFS
 * nameservice. Wizard choices live in the HTTP session, keyed by service id: the NameNode role to
 * keep, the host assignments for one new SecondaryNameNode, and the request parameters saved at
 * review. renderWizardPage clears that state. updateRoleAssignmentsState must then run before
 * getAutoConfigs, updateReviewState or runFinalCommand, because those read the kept NameNode id
 * and require exactly one assigned SecondaryNameNode host. runFinalCommand rebuilds the
 * configuration, applies the reviewed values again and starts the DisableNNHA service command.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.DisableNNHACmdArgs;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.RoleInfo;
import com.wellerix.server.web.cmf.hdfs.HaFedWizardUtils;
import com.wellerix.server.web.cmf.wizard.AccsAndValidations;
import com.wellerix.server.web.cmf.wizard.AddWizardState;
import com.wellerix.server.web.cmf.wizard.AddWizardStateHelper;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;
import com.wellerix.server.web.cmf.wizard.service.AbstractHAWizard;
import com.wellerix.server.web.cmf.wizard.service.GenericAddRoleWizard;
import com.wellerix.server.web.cmf.wizard.service.HAWizardOptions;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

public final class DisableNNHAWizard
  extends AbstractHAWizard
  implements GenericAddRoleWizard
{
  public DisableNNHAWizard(ServiceHandlerRegistry shr, OperationsManager opsManager, AutoConfigComparator cmp)
  {
    super(shr, opsManager, cmp);
  }
  
  /**
   * Per-service wizard state stored in the session; it adds the id of the NameNode to keep to the
   * assignments and parameters held by the base state.
   */
  private static final class DisableNNHAWizardState
    extends AddWizardState
  {
    private Long roleIdForMaster;
    
    /**
     * Returns the hosts that the stored assignments give an HDFS SecondaryNameNode role, so the
     * result is empty until assignments have been saved.
     */
    Set<String> getHostIdsForSNNs(CmfEntityManager cmfEM)
    {
      return getAssignedHostIdsByServiceRoleType(cmfEM, "HDFS", HdfsServiceHandler.RoleNames.SECONDARYNAMENODE
        .name());
    }
    
    String getHostIdForSNN(CmfEntityManager cmfEM)
    {
      Set<String> hostIds = getHostIdsForSNNs(cmfEM);
      // Throws IllegalArgumentException when zero or several hosts are assigned, for example when
      // the assignment step was skipped.
      Preconditions.checkArgument(hostIds.size() == 1);
      return Iterables.getOnlyElement(hostIds);
    }
    
    void setRoleIdForMaster(long roleId)
    {
      this.roleIdForMaster = Long.valueOf(roleId);
    }
    
    long getRoleIdForMaster()
    {
      // Unboxing throws a NullPointerException if setRoleIdForMaster was never called in this
      // session.
      return this.roleIdForMaster.longValue();
    }
  }
  
  /**
   * Creates the state on first use; the checkArgument throws if some other object is already
   * stored under this service's key.
   */
  private DisableNNHAWizardState getWizardState(HttpSession session, DbService service)
  {
    String sessionKey = makeWizardStateKey(service.getId());
    Object obj = session.getAttribute(sessionKey);
    if (obj == null)
    {
      obj = new DisableNNHAWizardState();
      session.setAttribute(sessionKey, obj);
    }
    Preconditions.checkArgument(obj instanceof DisableNNHAWizardState);
    
    return (DisableNNHAWizardState)obj;
  }
  
  public ModelAndView renderWizardPage(HttpSession session, CmfEntityManager cmfEM, DbService service, WebRequest request)
  {
    // Drops any state left by an earlier run of the wizard for this service before the first page
    // is shown.
    cleanUp(session, service);
    
    String returnUrl = CmfPath.to(CmfPath.Type.STATUS, service);
    String roleType = HdfsServiceHandler.RoleNames.NAMENODE.name();
    Set<DbRole> masterRoles = service.getRolesWithType(roleType);
    // Turning HA off only makes sense with at least two NameNodes; with one or none this throws
    // IllegalArgumentException.
    Preconditions.checkArgument(masterRoles.size() >= 2);
    

    // An optional roleId picks the NameNode whose nameservice is handled; a non-numeric value
    // makes parseLong throw NumberFormatException.
    String roleIdStr = request.getParameter("roleId");
    DbRole namenode;
    if (roleIdStr != null)
    {
      namenode = service.getRoleWithId(Long.parseLong(roleIdStr));
    }
    else
    {
      // Without roleId, the first NameNode in the set's iteration order decides which nameservice
      // is shown.
      namenode = Iterables.getFirst(masterRoles, null);
    }
    HdfsServiceHandler hdfsSH = (HdfsServiceHandler)this.shr.get(service);
    String nameserviceName = hdfsSH.getNameNodeRoleHandler().getNameservice(namenode);
    // The masters list holds every NameNode of that nameservice, not the whole service, so
    // federated nameservices are handled one at a time.
    Set<DbRole> namenodes = HaFedWizardUtils.getNameNodes(cmfEM, hdfsSH, service, nameserviceName);
    List<RoleInfo> namenodeInfos = namenodes.stream()
      .map(nn -> new RoleInfo(nn))
      .collect(Collectors.toList());
    

    // Left empty here; the page template adds the step ids, role type, service type, masters and
    // exit URL on the client.
    HAWizardOptions jsOptions = new HAWizardOptions();
    return JamonModelAndView.of(new DisableHAWizardPage()
      .makeRenderer(service, returnUrl, jsOptions, namenodeInfos, roleType, nameserviceName));
  }
  
  public WizardRoleAssignmentData getRoleAssignmentData(HttpSession session, CmfEntityManager cmfEM, DbService service, WebRequest request)
  {
    String snnRoleType = HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name();
    
    // Exactly one new Secondary NameNode on top of the existing ones.
    int snnMin = service.getRoleInstanceCountOfRoleType(snnRoleType) + 1;
    // Min and max are equal, so the client must assign exactly that many; with one existing
    // SecondaryNameNode both are 2.
    int snnMax = snnMin;
    
    Map<String, WizardRoleAssignmentData.RoleTypeLimits> limitsByRoleType = ImmutableMap.of(snnRoleType, new WizardRoleAssignmentData.RoleTypeLimits(snnMin, snnMax));
    
    // Every host in the cluster is offered as a candidate for the new role.
    List<DbHost> hosts = Lists.newArrayList(service.getCluster().getHosts());
    return WizardRoleAssignmentData.of(cmfEM, this.shr, hosts, service, limitsByRoleType);
  }
  
  public List<String> updateRoleAssignmentsState(HttpSession session, CmfEntityManager cmfEM, DbService service, WebRequest request)
  {
    List<String> errors = Lists.newLinkedList();
    DisableNNHAWizardState state = getWizardState(session, service);
    try
    {
      // A missing parameter reaches parseLong as null and also throws NumberFormatException, so it
      // gets the same single error, and the method returns before assignments are read.
      long roleIdForMaster = Long.parseLong(request
        .getParameter("roleIdForMaster"));
      state.setRoleIdForMaster(roleIdForMaster);
    }
    catch (NumberFormatException ex)
    {
      errors.add("The selected NameNode is invalid");
      return errors;
    }
    String[] assignmentsArr = request.getParameterValues("assignment");
    if (assignmentsArr != null) {
      state.setAssignments(Arrays.asList(assignmentsArr));
    } else {
      // The assignments saved earlier are kept, so the check below still runs against them and can
      // add a second error.
      errors.add("Select a host for the new Secondary NameNode.");
    }
    Set<String> hostIdsForSNNs = state.getHostIdsForSNNs(cmfEM);
    // Reads the SecondaryNameNode hosts from the stored assignments; for example, no assignment
    // gives 0 hosts and two hosts give 2, and both cases add this error.
    if (hostIdsForSNNs.size() != 1)
    {
      errors.add("Exactly one Secondary NameNode should be selected");
    }
    else
    {
      String hostIdForSNN = Iterables.getOnlyElement(hostIdsForSNNs);
      DbRole namenode = service.getRoleWithId(state.getRoleIdForMaster());
      // Rejects placing the new SecondaryNameNode on the same host as the NameNode being kept.
      if (hostIdForSNN.equals(namenode.getHost().getHostId())) {
        errors.add(I18n.t("message.haNsWizard.doNotColocateNnSnn", new Object[] {namenode
          .getHost().getDisplayName() }));
      }
    }
    return errors;
  }
  
  public List<String> updateReviewState(HttpSession session, CmfEntityManager cmfEM, DbService service, WebRequest request)
  {
    AutoConfigCollection acc;
    DisableNNHAWizardState state = getWizardState(session, service);
    // The raw parameters are saved so runFinalCommand can apply the same customized values again
    // later.
    state.setParameterMap(request.getParameterMap());
    
    // Auto-configs are rebuilt from the current state on each call rather than cached, and the
    // saved customized values are then applied on top.
    acc = getAutoConfigs(session, cmfEM, service);
    acc.updateWithCustomizedValues(state.getParameterMap(), getExcludedRequestParamNames());
    HdfsServiceHandler hdfsSH = (HdfsServiceHandler)this.shr.get(service);
    return HaFedWizardUtils.validateAutoConfigs(this.shr, hdfsSH, acc);
  }
  
  private List<String> getExcludedRequestParamNames()
  {
    // Empty, so every request parameter may override an auto-config value.
    return ImmutableList.of();
  }
  
  @Nonnull
  public AutoConfigCollection getAutoConfigs(HttpSession session, CmfEntityManager cmfEM, DbService service)
  {
    DisableNNHAWizardState state = getWizardState(session, service);
    // Throws IllegalArgumentException unless exactly one SecondaryNameNode host is assigned, so
    // the assignment step must have succeeded first.
    String hostIdForSNN = state.getHostIdForSNN(cmfEM);
    DbRole namenode = service.getRoleWithId(state.getRoleIdForMaster());
    Preconditions.checkNotNull(hostIdForSNN);
    Preconditions.checkNotNull(namenode);
    HdfsServiceHandler hdfsSH = (HdfsServiceHandler)this.shr.get(service);
    return HaFedWizardUtils.getAutoConfigsForDisableHA(cmfEM, hdfsSH, namenode, hostIdForSNN, this.cmp);
  }
  
  public ModelAndView renderReviewStep(HttpSession session, CmfEntityManager cmfEM, DbService service, AccsAndValidations accv)
  {
    AddWizardStateHelper awsh = new AddWizardStateHelper();
    // Renders the review step from the session state while skipping the save step of the helper.
    return awsh.renderReviewStepAndSkipSave(cmfEM, getWizardState(session, service), accv, this.opsManager, this.shr);
  }
  
  public DbCommand runFinalCommand(HttpSession session, CmfEntityManager cmfEM, DbService service)
  {
    DisableNNHAWizardState state = getWizardState(session, service);
    // Rebuilds the configs and applies again the parameters saved by updateReviewState, so the
    // command uses the values shown at review.
    AutoConfigCollection acc = getAutoConfigs(session, cmfEM, service);
    acc.updateWithCustomizedValues(state.getParameterMap(), getExcludedRequestParamNames());
    
    DbRole namenode = service.getRoleWithId(state.getRoleIdForMaster());
    String hostIdForSNN = state.getHostIdForSNN(cmfEM);
    
    HdfsServiceHandler hdfsSH = (HdfsServiceHandler)this.shr.get(service);
    DisableNNHACmdArgs arguments = HaFedWizardUtils.prepareDisableNnHaArguments(cmfEM, hdfsSH, namenode, hostIdForSNN, acc);
    // Starts the DisableNNHA command on the service with the prepared arguments and returns the
    // command record the wizard tracks in its command steps.
    return this.opsManager.executeServiceCmd(cmfEM, service, "DisableNNHA", arguments);
  }
}
