/*
 * Writes the body and title bar of the service health details page. The constructor applies the
 * default for breadcrumbs, then copies every argument from ImplData into final fields. The two
 * rendering methods pass those fields to embedded templates: HealthDetails for the body and
 * TitleBreadcrumbsAndTimeControl for the title bar. The trigger, table and status URLs are all
 * built from the same service through CmfPath.
 */
package com.wellerix.server.web.cmf.health;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.server.web.cmf.ClustersBaseImpl;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.kaiser.ActionItem;
import com.wellerix.server.web.kaiser.HealthAdvice;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

public class ServiceHealthDetailsPageImpl
  extends ClustersBaseImpl
  implements ServiceHealthDetailsPage.Intf
{
  private final DbService service;
  private final String nameserviceName;
  private final HealthTestDescriptor healthTest;
  private final TimeControlModel timeControlModel;
  private final HealthAdvice advice;
  private final List<ActionItem> actionItems;
  private final View view;
  private final AlarmConfig alarmConfig;
  private final Map<String,String> viewContext;
  private final String editTriggerUrl;
  private final String smonStatusUrl;
  private final List<Link> breadcrumbs;
  /**
   * If the caller never set breadcrumbs, this sets it to null; the parent's defaults are then
   * applied to the same object. It returns its argument so it can run inside the super call.
   */
  protected static ServiceHealthDetailsPage.ImplData __jamon_setOptionalArguments(final ServiceHealthDetailsPage.ImplData p_implData)
  {
    if(!p_implData.getBreadcrumbs__IsNotDefault())
    {
      p_implData.setBreadcrumbs(null);
    }
    ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ServiceHealthDetailsPageImpl(org.jamon.TemplateManager p_templateManager, ServiceHealthDetailsPage.ImplData p_implData)
  {
    // Defaults have to be applied in the super argument, before the field copies below, so that
    // breadcrumbs reads as null when the caller never set it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    service = p_implData.getService();
    nameserviceName = p_implData.getNameserviceName();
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

  /**
   * Writes the page body by filling a HealthDetails template with this page's values.
   */
  protected void child_render_3(final Writer jamonWriter)
    throws IOException
  {
    {
      com.wellerix.server.web.cmf.include.HealthDetails _jamon_embeddedClass = new com.wellerix.server.web.cmf.include.HealthDetails(this.getTemplateManager());
      _jamon_embeddedClass.setAlarmConfig(alarmConfig);
      _jamon_embeddedClass.setView(view);
      _jamon_embeddedClass.setNameserviceName(nameserviceName);
      // The suppress and enable trigger URLs both point at the same service, differing only in the
      // path type.
      _jamon_embeddedClass.setSetSuppressedTriggerUrl(CmfPath.to(CmfPath.Type.SETSUPPRESSED_TRIGGER, service));
      _jamon_embeddedClass.setSetEnabledTriggerUrl(CmfPath.to(CmfPath.Type.SETENABLED_TRIGGER, service));
      // Admin authority for this service is checked for the current user each time the page
      // renders; the positional arguments follow the order of HealthDetails' renderNoFlush.
      _jamon_embeddedClass.renderNoFlush(jamonWriter, healthTest, advice, actionItems, CmfPath.to(CmfPath.Type.HEALTH_CHECK_TABLE, service), viewContext, CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN"), "label.healthDetails.smonError", "message.mgmt.smon", editTriggerUrl, CmfPath.Service.buildGetUrl(service, "triggers/delete"), CmfPath.to(CmfPath.Type.STATUS, service), smonStatusUrl, timeControlModel);
    }
    jamonWriter.write("\n");
  }

  /**
   * Builds the page title from the health test and renders it with the time control and
   * breadcrumbs.
   */
  protected void __jamon_innerUnit__renderTitleBar(final Writer jamonWriter)
    throws IOException
  {
    {
      // Alarm tests are titled by alarm name, others by their localized short description
      String pageTitle = healthTest.isAlarm()
          ? healthTest.getAlarmName()
          : I18n.t(healthTest.getShortDescriptionKey());
      
      
      // breadcrumbs may be null here when the caller never set it, because of the default step in
      // the constructor.
      com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl _jamon_embeddedClass = new com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl(this.getTemplateManager());
      _jamon_embeddedClass.setTimeControlModel(timeControlModel);
      _jamon_embeddedClass.setBreadcrumbs(breadcrumbs);
      _jamon_embeddedClass.renderNoFlush(jamonWriter, pageTitle);
    }
    jamonWriter.write("\n");
  }

}
