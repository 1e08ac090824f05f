/*
 * Renders the health details page for one host by filling in the content and title-bar hooks of
 * the cluster page layout it extends. The constructor first applies defaults for optional
 * arguments, then copies every argument out of the shared ImplData into final fields. Because both
 * render hooks read only these fields, their values are fixed for the life of this object.
 * child_render_3 hands the health test, advice, action items and host-based URLs to a
 * HealthDetails include. __jamon_innerUnit__renderTitleBar picks a page title and renders it with
 * the breadcrumbs and time control.
 */
package com.wellerix.server.web.cmf.health;

import com.wellerix.server.web.cmf.ClustersBaseImpl;

public class HostHealthDetailsPageImpl
  extends com.wellerix.server.web.cmf.ClustersBaseImpl
  implements HostHealthDetailsPage.Intf
{
  
  // Defaults the optional breadcrumbs argument to null when it was not set.
  protected static HostHealthDetailsPage.ImplData __jamon_setOptionalArguments(HostHealthDetailsPage.ImplData p_implData)
  {
    // A false flag means setBreadcrumbs was never called, so the value is forced to null; calling
    // setBreadcrumbs(null) here also sets the flag, so a second pass changes nothing.
    if(! p_implData.getBreadcrumbs__IsNotDefault())
    {
      p_implData.setBreadcrumbs(null);
    }
    // The parent class then applies its own optional defaults to the same ImplData, so both levels
    // are set before any field is read.
    ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public HostHealthDetailsPageImpl(org.jamon.TemplateManager p_templateManager, HostHealthDetailsPage.ImplData p_implData)
  {
    // Defaults are applied inside the super argument so they are in place before the parent
    // constructor and the field copies below read the ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    host = p_implData.getHost();
    healthTest = p_implData.getHealthTest();
    timeControlModel = p_implData.getTimeControlModel();
    advice = p_implData.getAdvice();
    actionItems = p_implData.getActionItems();
    view = p_implData.getView();
    alarmConfig = p_implData.getAlarmConfig();
    viewContext = p_implData.getViewContext();
    editTriggerUrl = p_implData.getEditTriggerUrl();
    hmonStatusUrl = p_implData.getHmonStatusUrl();
    // Breadcrumbs is the only optional argument copied here, and it stays null unless the caller
    // set it.
    breadcrumbs = p_implData.getBreadcrumbs();
  }
  
  final private com.wellerix.cmf.model.DbHost host;
  final private com.wellerix.cmon.kaiser.HealthTestDescriptor healthTest;
  final private com.wellerix.server.web.common.TimeControlModel timeControlModel;
  final private com.wellerix.server.web.kaiser.HealthAdvice advice;
  final private java.util.List<com.wellerix.server.web.kaiser.ActionItem> actionItems;
  final private com.wellerix.server.web.cmf.view.View view;
  final private com.wellerix.cmon.AlarmConfig alarmConfig;
  final private java.util.Map<String,String> viewContext;
  final private String editTriggerUrl;
  final private String hmonStatusUrl;
  final private java.util.List<com.wellerix.server.web.common.Link> breadcrumbs;
  /**
   * Fills the page's main content; the include gets its optional settings through setters first,
   * and its required values by position in renderNoFlush.
   */
  @Override protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      com.wellerix.server.web.cmf.include.HealthDetails healthDetails = null;
      
      healthDetails = new com.wellerix.server.web.cmf.include.HealthDetails(getTemplateManager());
      healthDetails.setAlarmConfig((alarmConfig));
      healthDetails.setView((view));
      // Both trigger URLs are built from the same host, so the suppress and enable actions target
      // this host's triggers.
      healthDetails.setSetSuppressedTriggerUrl((com.wellerix.server.web.cmf.CmfPath.to(
	com.wellerix.server.web.cmf.CmfPath.Type.SETSUPPRESSED_TRIGGER, host)));
      healthDetails.setSetEnabledTriggerUrl((com.wellerix.server.web.cmf.CmfPath.to(
	com.wellerix.server.web.cmf.CmfPath.Type.SETENABLED_TRIGGER, host)));
      // Argument order must match HealthDetails' signature: the admin flag comes from the current
      // user's ROLE_ADMIN authority on this host, two message keys follow, and the delete URL is
      // the host URL with "triggers/delete".
      healthDetails.renderNoFlush(jamonWriter, ((healthTest)), ((advice)), ((actionItems)),
	((com.wellerix.server.web.cmf.CmfPath.to(
		  com.wellerix.server.web.cmf.CmfPath.Type.HEALTH_CHECK_TABLE, host))),
	((viewContext)), ((com.wellerix.server.web.common.CurrentUser.hasAuthorityForHost(host,
			   "ROLE_ADMIN"))), ((
	      "label.healthDetails.hmonError")), ((
						       "message.mgmt.hmon")), ((
										 editTriggerUrl)),
	((com.wellerix.server.web.cmf.CmfPath.Host.buildGetUrl(host,
							       "triggers/delete"))),
	((com.wellerix.server.web.cmf.CmfPath.to(com.wellerix.server.web.cmf.CmfPath.Type.STATUS,
						 host))), ((
							     hmonStatusUrl)), ((
										 timeControlModel)));
      jamonWriter.write("\n");
    }
  }
  /**
   * Renders the title bar shared with the layout, using the same time control model as the content
   * and the breadcrumbs, which may be null.
   */
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl titleBar = null;
    String pageTitle = null;
    // An alarm test shows its alarm name as is; any other test shows the translated short
    // description, so the title is a user-facing string either way.
    pageTitle = healthTest.isAlarm() ? healthTest.getAlarmName() :
		com.wellerix.server.web.common.I18n.t(healthTest.getShortDescriptionKey());
    
    titleBar = new com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl(getTemplateManager());
    titleBar.setTimeControlModel((timeControlModel));
    titleBar.setBreadcrumbs((breadcrumbs));
    titleBar.renderNoFlush(jamonWriter, ((pageTitle)));
    jamonWriter.write("\n");
  }
}
