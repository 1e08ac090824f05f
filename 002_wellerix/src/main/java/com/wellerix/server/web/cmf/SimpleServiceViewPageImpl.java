/*
 * Renders the charts body of a service page inside the ServiceBaseImpl layout. The constructor
 * first fills defaults into any optional argument the caller left unset, then copies every
 * argument into final fields. At render time it writes nameservice sub-tabs only when the
 * service's handler supports the HDFS connector type. It then hands the main content to an
 * embedded SimpleView configured from the same fields.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsConnector;

public class SimpleServiceViewPageImpl extends com.wellerix.server.web.cmf.ServiceBaseImpl
  implements SimpleServiceViewPage.Intf
{

  /**
   * Defaults are chosen by the IsNotDefault flags, not by the values, so an argument the caller
   * set explicitly to null, false or an empty string is kept as given. Example: with no call to
   * setShowFilters the flag is false and showFilters becomes true, while an explicit
   * setShowFilters(false) survives. The base class defaults run last, and the same object is
   * returned so the call can sit inside the super(...) argument.
   */
  protected static SimpleServiceViewPage.ImplData __jamon_setOptionalArguments(SimpleServiceViewPage.ImplData p_implData)
  {
    if (! p_implData.getKey__IsNotDefault())
    {
      p_implData.setKey(null);
    }
    if (! p_implData.getShowFilters__IsNotDefault())
    {
      p_implData.setShowFilters(true);
    }
    if (! p_implData.getEnableTriggers__IsNotDefault())
    {
      p_implData.setEnableTriggers(false);
    }
    if (! p_implData.getChartsLibrary__IsNotDefault())
    {
      p_implData.setChartsLibrary(null);
    }
    if (! p_implData.getEntitiesHeader__IsNotDefault())
    {
      p_implData.setEntitiesHeader("");
    }
    if (! p_implData.getContext__IsNotDefault())
    {
      p_implData.setContext(null);
    }
    if (! p_implData.getEnableLoadAll__IsNotDefault())
    {
      p_implData.setEnableLoadAll(true);
    }
    if (! p_implData.getAllEntitiesLabel__IsNotDefault())
    {
      p_implData.setAllEntitiesLabel("");
    }
    if (! p_implData.getPageDescription__IsNotDefault())
    {
      p_implData.setPageDescription(null);
    }
    if (! p_implData.getFilterPlaceholderExample__IsNotDefault())
    {
      // Unless the caller overrides it, this sample expression is what SimpleView receives as its
      // filterPlaceholderExample.
      p_implData.setFilterPlaceholderExample("rackId=\"/default\"");
    }
    if (! p_implData.getDefaultFilter__IsNotDefault())
    {
      p_implData.setDefaultFilter("");
    }
    if (! p_implData.getEntities__IsNotDefault())
    {
      p_implData.setEntities(null);
    }
    ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public SimpleServiceViewPageImpl(org.jamon.TemplateManager p_templateManager, SimpleServiceViewPage.ImplData p_implData)
  {
    // Defaults must be applied inside the super call because Java requires super to run first; the
    // field reads below then see the defaulted values rather than unset ones.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Required arguments such as service, serviceHandler, pageTitle and getViewUrl get no default
    // above, so they are copied exactly as the caller supplied them.
    service = p_implData.getService();
    serviceHandler = p_implData.getServiceHandler();
    pageTitle = p_implData.getPageTitle();
    getViewUrl = p_implData.getGetViewUrl();
    key = p_implData.getKey();
    showFilters = p_implData.getShowFilters();
    enableTriggers = p_implData.getEnableTriggers();
    chartsLibrary = p_implData.getChartsLibrary();
    entitiesHeader = p_implData.getEntitiesHeader();
    context = p_implData.getContext();
    enableLoadAll = p_implData.getEnableLoadAll();
    allEntitiesLabel = p_implData.getAllEntitiesLabel();
    pageDescription = p_implData.getPageDescription();
    filterPlaceholderExample = p_implData.getFilterPlaceholderExample();
    defaultFilter = p_implData.getDefaultFilter();
    entities = p_implData.getEntities();
  }
  
  private final DbService service;
  private final ServiceHandler serviceHandler;
  private final String pageTitle;
  private final String getViewUrl;
  private final String key;
  private final boolean showFilters;
  private final boolean enableTriggers;
  private final com.wellerix.cmon.components.ViewFactory.ChartsLibrary chartsLibrary;
  private final String entitiesHeader;
  private final java.util.Map<String,String> context;
  private final boolean enableLoadAll;
  private final String allEntitiesLabel;
  private final String pageDescription;
  private final String filterPlaceholderExample;
  private final String defaultFilter;
  private final java.util.Map<String,java.util.List<com.wellerix.cmon.components.ViewFactory.EntityDescription>> entities;
  /**
   * Writes the sub-tabs block, then one SimpleView, each followed by blank lines. Every optional
   * SimpleView argument comes from this page's fields, so a default chosen in
   * __jamon_setOptionalArguments reaches the view unchanged.
   */
  protected void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__renderSubTabs(jamonWriter);
    jamonWriter.write("\n\n");
    {
      com.wellerix.server.web.cmf.SimpleView _jamon_p1 = new com.wellerix.server.web.cmf.SimpleView(getTemplateManager());
      _jamon_p1.setEnableTriggers(enableTriggers);
      // These two values are fixed rather than taken from arguments: the view is always embedded
      // rather than standalone, and its entity type is always service.
      _jamon_p1.setStandalonePage(false);
      _jamon_p1.setAllEntitiesLabel(allEntitiesLabel);
      _jamon_p1.setFilterPlaceholderExample(filterPlaceholderExample);
      _jamon_p1.setEntityType("service");
      _jamon_p1.setPageDescription(pageDescription);
      _jamon_p1.setShowFilters(showFilters);
      _jamon_p1.setContext(context);
      _jamon_p1.setEnableLoadAll(enableLoadAll);
      _jamon_p1.setDefaultFilter(defaultFilter);
      _jamon_p1.setEntities(entities);
      _jamon_p1.setChartsLibrary(chartsLibrary);
      _jamon_p1.setEntitiesHeader(entitiesHeader);
      // renderNoFlush leaves flushing the shared writer to whoever renders the outer page.
      _jamon_p1.renderNoFlush(jamonWriter, pageTitle, getViewUrl);
    }
    jamonWriter.write("\n\n");
  }
  
  
  
  protected void __jamon_innerUnit__renderSubTabs(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The support check uses a ConnectorContext built from this page's service; when it fails,
    // only the trailing newline is written and no tabs appear.
    if ( serviceHandler.supportsConnectorType(HdfsConnector.TYPE, ConnectorContext.of(service)) )
    {
      jamonWriter.write("\n");
      {
        com.wellerix.server.web.cmf.include.NameserviceSubTabs _jamon_p0 = new com.wellerix.server.web.cmf.include.NameserviceSubTabs(getTemplateManager());
        // CHARTS marks which sub-tab this page belongs to; key is passed through as given and is
        // null unless the caller set it.
        _jamon_p0.renderNoFlush(jamonWriter, service, serviceHandler, CmfPath.Type.CHARTS, key);
      }
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }

}
