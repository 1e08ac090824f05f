/*
 * Writes the body of the service charts page inside the ServiceBase layout. The body has optional
 * nameservice sub-tabs, shown only when the service handler supports the HDFS connector for this
 * service, followed by every view rendered through an ExhaustiveViewContainer. The constructor
 * first fills in defaults for the optional arguments, then copies the arguments from ImplData into
 * final fields that the render methods read.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.server.web.cmf.include.NameserviceSubTabs;
import com.wellerix.server.web.cmf.view.ExhaustiveViewContainer;
import com.wellerix.server.web.common.CurrentUser;

public class ServiceChartsImpl
  extends com.wellerix.server.web.cmf.ServiceBaseImpl
  implements ServiceCharts.Intf
{

  /**
   * Runs before any parent code reads the data. selectedPathType becomes CHARTS only if the caller
   * left it at its default, so an explicit type is kept; then ServiceBase's own defaults are
   * applied to the same object.
   */
  protected static ServiceCharts.ImplData __jamon_setOptionalArguments(ServiceCharts.ImplData  p_implData)
  {
    if(! p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.CHARTS);
    }
    ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ServiceChartsImpl(org.jamon.TemplateManager p_templateManager, ServiceCharts.ImplData  p_implData)
  {
    // Defaulting happens inside the super argument, so the parent constructor already sees CHARTS
    // and its own defaults.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    selectedPathType = p_implData.getSelectedPathType();
    serviceHandler = p_implData.getServiceHandler();
    views = p_implData.getViews();
    context = p_implData.getContext();
    key = p_implData.getKey();
  }

  /**
   * Fills the body slot at depth 4 of the template chain: sub-tabs first, then the views. The last
   * container argument is whether the current user holds ROLE_ADMIN for this service.
   */
  @Override
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__renderSubTabs(jamonWriter);
    jamonWriter.write("\n\n");
    ExhaustiveViewContainer viewContainer = new ExhaustiveViewContainer(getTemplateManager());
    viewContainer.renderNoFlush(jamonWriter, views, context, CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN"));
    jamonWriter.write("\n\n");
  }

  protected void __jamon_innerUnit__renderSubTabs(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The test is made against this service's connector context. CHARTS is passed to the sub-tabs
    // directly, not the selectedPathType field. A newline is written whether or not the tabs
    // appear.
    if (serviceHandler.supportsConnectorType(HdfsConnector.TYPE, ConnectorContext.of(service)))
    {
      jamonWriter.write("\n");
      NameserviceSubTabs subTabs = new NameserviceSubTabs(getTemplateManager());
      subTabs.renderNoFlush(jamonWriter, service, serviceHandler, CmfPath.Type.CHARTS, key);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }

  private final com.wellerix.cmf.model.DbService service;
  private final CmfPath.Type selectedPathType;
  private final com.wellerix.cmf.service.ServiceHandler serviceHandler;
  private final com.google.common.collect.ImmutableList<com.wellerix.server.web.cmf.view.View> views;
  private final java.util.Map<String,String> context;
  private final
  String key;
}
