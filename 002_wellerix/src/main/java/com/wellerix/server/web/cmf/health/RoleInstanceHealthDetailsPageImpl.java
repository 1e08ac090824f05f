/*
 * Renders the health details page for one role instance by filling in the content and title-bar
 * hooks of the cluster page layout it extends. The constructor applies optional defaults first,
 * then copies the role, health test, advice, URLs and other arguments from the ImplData into final
 * fields. child_render_3 builds role-based trigger, status and health-check URLs and passes them
 * to a HealthDetails include, together with the current user's admin authority on the role.
 * __jamon_innerUnit__renderTitleBar picks the title and renders it with breadcrumbs and the time
 * control model.
 */
package com.wellerix.server.web.cmf.health;

import com.wellerix.server.web.cmf.ClustersBaseImpl;

public class RoleInstanceHealthDetailsPageImpl
  extends com.wellerix.server.web.cmf.ClustersBaseImpl
  implements RoleInstanceHealthDetailsPage.Intf
{
  
  // Defaults the optional breadcrumbs argument to null when it was not set.
  protected static RoleInstanceHealthDetailsPage.ImplData __jamon_setOptionalArguments(RoleInstanceHealthDetailsPage.ImplData p_implData)
  {
    // If the caller never set breadcrumbs, the flag is false and the value becomes null; that
    // setter call sets the flag, so the value is not reset on a later pass.
    if(! p_implData.getBreadcrumbs__IsNotDefault())
    {
      p_implData.setBreadcrumbs(null);
    }
    ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public RoleInstanceHealthDetailsPageImpl(org.jamon.TemplateManager p_templateManager, RoleInstanceHealthDetailsPage.ImplData p_implData)
  {
    // Defaulting runs as the super argument so both the parent constructor and the field copies
    // below see completed optional values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    role = p_implData.getRole();
    healthTest = p_implData.getHealthTest();
    timeControlModel = p_implData.getTimeControlModel();
    advice = p_implData.getAdvice();
    actionItems = p_implData.getActionItems();
    view = p_implData.getView();
    alarmConfig = p_implData.getAlarmConfig();
    viewContext = p_implData.getViewContext();
    editTriggerUrl = p_implData.getEditTriggerUrl();
    smonStatusUrl = p_implData.getSmonStatusUrl();
    breadcrumbs = p_implData.getBreadcrumbs();
  }
  
  final private com.wellerix.cmf.model.DbRole role;
  final private com.wellerix.cmon.kaiser.HealthTestDescriptor healthTest;
  final private com.wellerix.server.web.common.TimeControlModel timeControlModel;
  final private com.wellerix.server.web.kaiser.HealthAdvice advice;
  final private java.util.List<com.wellerix.server.web.kaiser.ActionItem> actionItems;
  final private com.wellerix.server.web.cmf.view.View view;
  final private com.wellerix.cmon.AlarmConfig alarmConfig;
  final private java.util.Map<String,String> viewContext;
  final private String editTriggerUrl;
  final private String smonStatusUrl;
  final private java.util.List<com.wellerix.server.web.common.Link> breadcrumbs;
  /**
   * Main content hook: optional include settings go through setters first, then the required
   * values in the include's positional order.
   */
  @Override protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      com.wellerix.server.web.cmf.include.HealthDetails healthDetails = null;
      
      healthDetails = new com.wellerix.server.web.cmf.include.HealthDetails(getTemplateManager());
      healthDetails.setAlarmConfig((alarmConfig));
      healthDetails.setView((view));
      // Both trigger URLs are derived from the same role, so suppress and enable actions apply to
      // this role's triggers.
      healthDetails.setSetSuppressedTriggerUrl((com.wellerix.server.web.cmf.CmfPath.to(
	com.wellerix.server.web.cmf.CmfPath.Type.SETSUPPRESSED_TRIGGER, role)));
      healthDetails.setSetEnabledTriggerUrl((com.wellerix.server.web.cmf.CmfPath.to(
	com.wellerix.server.web.cmf.CmfPath.Type.SETENABLED_TRIGGER, role)));
      // Order matters here: the admin flag checks ROLE_ADMIN authority for this role, the two
      // message keys follow, and the delete URL is the role URL with "triggers/delete" appended.
      healthDetails.renderNoFlush(jamonWriter, ((healthTest)), ((advice)), ((actionItems)),
	((com.wellerix.server.web.cmf.CmfPath.to(
		  com.wellerix.server.web.cmf.CmfPath.Type.HEALTH_CHECK_TABLE, role))),
	((viewContext)), ((com.wellerix.server.web.common.CurrentUser.hasAuthorityForRole(role,
			   "ROLE_ADMIN"))), ((
	      "label.healthDetails.smonError")), ((
						       "message.mgmt.smon")), ((
										 editTriggerUrl)),
	((com.wellerix.server.web.cmf.CmfPath.Role.buildGetUrl(role,
							       "triggers/delete"))),
	((com.wellerix.server.web.cmf.CmfPath.to(com.wellerix.server.web.cmf.CmfPath.Type.STATUS,
						 role))), ((
							     smonStatusUrl)),
	((timeControlModel)));
      jamonWriter.write("\n");
    }
  }
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl titleBar = null;
    String pageTitle = null;
    // For an alarm test the alarm name is used as is; otherwise the short description key is
    // translated, so the title is always a display string.
    pageTitle = healthTest.isAlarm() ? healthTest.getAlarmName() :
		com.wellerix.server.web.common.I18n.t(healthTest.getShortDescriptionKey());
    
    titleBar = new com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl(getTemplateManager());
    titleBar.setTimeControlModel((timeControlModel));
    titleBar.setBreadcrumbs((breadcrumbs));
    titleBar.renderNoFlush(jamonWriter, ((pageTitle)));
    jamonWriter.write("\n");
  }
}
