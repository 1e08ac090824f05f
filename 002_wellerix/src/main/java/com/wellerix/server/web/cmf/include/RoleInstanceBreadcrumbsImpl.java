/*
 * Assembles the breadcrumb trail for a role instance and hands it, with the time control model, to
 * BreadcrumbsAndTimeControl for output. The trail starts with a Services link and the role's
 * service. It adds the role itself on every tab other than status and default, and ends with any
 * breadcrumbs the caller passed.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.BreadcrumbsAndTimeControl;
import com.google.common.collect.Lists;

import java.util.List;

public class RoleInstanceBreadcrumbsImpl
  extends org.jamon.AbstractTemplateImpl
  implements RoleInstanceBreadcrumbs.Intf
{
  
  protected static RoleInstanceBreadcrumbs.ImplData __jamon_setOptionalArguments(RoleInstanceBreadcrumbs.ImplData p_implData) { return p_implData; }
  
  /**
   * Copies the arguments into final fields once, so this instance renders only the values present
   * at construction.
   */
  public RoleInstanceBreadcrumbsImpl(org.jamon.TemplateManager p_templateManager, RoleInstanceBreadcrumbs.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    role = p_implData.getRole();
    selectedPathType = p_implData.getSelectedPathType();
    breadcrumbs = p_implData.getBreadcrumbs();
    timeControlModel = p_implData.getTimeControlModel();
  }
  private final DbRole role; private final CmfPath.Type selectedPathType; @Override
  public void renderNoFlush(java.io.Writer jamonWriter) throws java.io.IOException { List<Link> allBreadcrumbs = Lists.newLinkedList();
    Link allServices = new Link(I18n.t("label.services"), (String)CmfPath.pathsForServicesCollection.get(CmfPath.Type.STATUS));
    allBreadcrumbs.add(allServices);
    // The role and its service are dereferenced here, so neither may be null.
    Link serviceLink = new Link(I18n.t("label.serviceAndName", new Object[] { this.role.getService().getDisplayName() }), CmfPath.to(CmfPath.Type.STATUS, this.role.getService()));
    allBreadcrumbs.add(serviceLink);
    // For example, on the status tab the trail is Services, Service; on another tab it is
    // Services, Service, Role, then the extras.
    if ((this.selectedPathType != CmfPath.Type.STATUS) && (this.selectedPathType != CmfPath.Type.DEFAULT)) {
      Link roleLink = new Link(I18n.t("label.roleInstanceAndName", new Object[] { this.role.getDisplayName() }), CmfPath.to(CmfPath.Type.STATUS, this.role));
      allBreadcrumbs.add(roleLink);
    }
    // A null list is treated as no extra breadcrumbs.
    if (this.breadcrumbs != null)
      allBreadcrumbs.addAll(this.breadcrumbs);
    BreadcrumbsAndTimeControl breadcrumbsAndTimeControl = new BreadcrumbsAndTimeControl(getTemplateManager());
    breadcrumbsAndTimeControl.renderNoFlush(jamonWriter, allBreadcrumbs, this.timeControlModel);
    jamonWriter.write("\n");
  }
  
  private final List<Link> breadcrumbs;
  
  private final TimeControlModel timeControlModel; }
