/*
 * Base wizard controller for disabling HA on a service, where the subclass supplies the master
 * role type. renderWizardPage starts the flow: it calls cleanUp, collects the service's roles of
 * that type and returns the page renderer. A later role-assignment update stores the chosen master
 * role id in session state kept for each service. The auto-config and review methods throw
 * UnsupportedOperationException, and the other updates return empty lists.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.RoleInfo;
import com.wellerix.server.web.cmf.wizard.AccsAndValidations;
import com.wellerix.server.web.cmf.wizard.AddWizardState;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

public abstract class DisableZKBasedHAWizard
  extends AbstractHAWizard
  implements GenericAddRoleWizard
{
  /**
   * Role type whose roles are listed as masters and passed to the page as roleType.
   */
  protected final String masterRoleType;
  
  public DisableZKBasedHAWizard(ServiceHandlerRegistry shr, OperationsManager opsManager, AutoConfigComparator cmp, String masterRoleType)
  {
    super(shr, opsManager, cmp);
    this.masterRoleType = masterRoleType;
  }
  





  /**
   * Session-held state for one service's wizard; roleIdForMaster stays null until
   * updateRoleAssignmentsState stores the request value.
   */
  protected static final class DisableHAWizardState
    extends AddWizardState
  {
    private String roleIdForMaster = null;
    
    public String getRoleIdForMaster() {
      return roleIdForMaster;
    }
    
    public void setRoleIdForMaster(String roleIdForMaster) {
      this.roleIdForMaster = roleIdForMaster;
    }
  }
  
  /**
   * Creates the state on first use and stores it under a key built from the service id, so
   * repeated calls in one session share one object. If another type is stored under that key,
   * checkArgument throws IllegalArgumentException.
   */
  protected DisableHAWizardState getWizardState(HttpSession session, DbService service)
  {
    String sessionKey = makeWizardStateKey(service.getId());
    Object obj = session.getAttribute(sessionKey);
    if (obj == null) {
      obj = new DisableHAWizardState();
      session.setAttribute(sessionKey, obj);
    }
    Preconditions.checkArgument(obj instanceof DisableHAWizardState);
    return (DisableHAWizardState)obj;
  }
  

  public ModelAndView renderWizardPage(HttpSession session, CmfEntityManager cmfEM, DbService service, WebRequest request)
  {
    // Runs before the page is built; the state object itself is created only later, on the first
    // getWizardState call.
    cleanUp(session, service);
    
    // When the wizard exits, the client goes to the service's status page.
    String returnUrl = CmfPath.to(CmfPath.Type.STATUS, service);
    
    // masterRoleInfos follows the set's iteration order, and an empty set gives an empty list.
    Set<DbRole> masterRoles = service.getRolesWithType(masterRoleType);
    List<RoleInfo> masterRoleInfos = masterRoles.stream()
      .map(role -> new RoleInfo(role))
      .collect(Collectors.toList());
    // Default options, which the page script merges with its own values in the browser.
    HAWizardOptions jsOptions = new HAWizardOptions();
    
    return JamonModelAndView.of(new DisableHAWizardPage()
      .makeRenderer(service, returnUrl, jsOptions, masterRoleInfos, masterRoleType));
  }
  
  @Nonnull
  public AutoConfigCollection getAutoConfigs(HttpSession session, CmfEntityManager cmfEM, DbService service)
  {
    throw new UnsupportedOperationException();
  }
  
  public ModelAndView renderReviewStep(HttpSession session, CmfEntityManager cmfEM, DbService service, AccsAndValidations accv)
  {
    throw new UnsupportedOperationException();
  }
  
  public WizardRoleAssignmentData getRoleAssignmentData(HttpSession session, CmfEntityManager cmfEM, DbService service, WebRequest request)
  {
    // Both lists are empty. The master choice is read from the request instead, in
    // updateRoleAssignmentsState.
    List<DbHost> hosts = ImmutableList.of();
    List<String> roleTypes = ImmutableList.of();
    
    return WizardRoleAssignmentData.of(cmfEM, shr, hosts, service, roleTypes);
  }
  
  public List<String> updateRoleAssignmentsState(HttpSession session, CmfEntityManager cmfEM, DbService service, WebRequest request)
  {
    DisableHAWizardState state = getWizardState(session, service);
    // getParameter returns null when the parameter is absent, and in that case the stored field
    // becomes null.
    state.setRoleIdForMaster(request.getParameter("roleIdForMaster"));
    // Returns an empty list for every request.
    return ImmutableList.of();
  }
  
  public List<String> updateReviewState(HttpSession session, CmfEntityManager cmfEM, DbService service, WebRequest request)
  {
    return ImmutableList.of();
  }
}
