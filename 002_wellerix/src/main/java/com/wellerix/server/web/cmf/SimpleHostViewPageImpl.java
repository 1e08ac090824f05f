/*
 * Rendering side of the single-host view page: the constructor fills defaults for every unset
 * optional argument and copies all arguments into final fields, and child_render_4 passes them to
 * a SimpleView marked as a host view inside this page.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmon.components.ViewFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.TemplateManager;

/**
 * Page showing a simple view for a single host.
 **/
public class SimpleHostViewPageImpl
  extends HostBaseImpl
  implements SimpleHostViewPage.Intf
{
  /**
   * Copied once in the constructor after defaults are filled, so later setter calls on the proxy
   * do not reach this instance.
   */
  private final String pageTitle;
  private final String getViewUrl;
  private final String pageDescription;
  private final boolean enableTriggers;
  private final String entitiesHeader;
  private final boolean showFilters;
  private final boolean enableLoadAll;
  private final ViewFactory.ChartsLibrary chartsLibrary;
  private final String filterPlaceholderExample;
  private final String defaultFilter;
  private final String allEntitiesLabel;
  private final Map<String,String> context;
  private final Map<String,List<ViewFactory.EntityDescription>> entities;

  protected static SimpleHostViewPage.ImplData __jamon_setOptionalArguments(SimpleHostViewPage.ImplData p_implData)
  {
    // Each check replaces only an argument the caller never set. A default goes through the
    // setter, which also flips the flag, so running this twice changes nothing.
    if (! p_implData.getPageDescription__IsNotDefault())
    {
      p_implData.setPageDescription(null);
    }
    if (! p_implData.getEnableTriggers__IsNotDefault())
    {
      p_implData.setEnableTriggers(false);
    }
    if (! p_implData.getEntitiesHeader__IsNotDefault())
    {
      p_implData.setEntitiesHeader("");
    }
    // Example: with no setShowFilters call the flag is false and showFilters becomes true; after
    // setShowFilters(false) the flag is true and false is kept.
    if (! p_implData.getShowFilters__IsNotDefault())
    {
      p_implData.setShowFilters(true);
    }
    if (! p_implData.getEnableLoadAll__IsNotDefault())
    {
      p_implData.setEnableLoadAll(true);
    }
    if (! p_implData.getChartsLibrary__IsNotDefault())
    {
      p_implData.setChartsLibrary(null);
    }
    if (! p_implData.getFilterPlaceholderExample__IsNotDefault())
    {
      p_implData.setFilterPlaceholderExample("rackId=\"/default\"");
    }
    if (! p_implData.getDefaultFilter__IsNotDefault())
    {
      p_implData.setDefaultFilter("");
    }
    if (! p_implData.getAllEntitiesLabel__IsNotDefault())
    {
      p_implData.setAllEntitiesLabel("");
    }
    if (! p_implData.getContext__IsNotDefault())
    {
      p_implData.setContext(null);
    }
    if (! p_implData.getEntities__IsNotDefault())
    {
      p_implData.setEntities(null);
    }
    // HostBase's own defaults are filled after this page's.
    HostBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public SimpleHostViewPageImpl(TemplateManager p_templateManager, SimpleHostViewPage.ImplData p_implData)
  {
    // Defaults are applied inside the super call so that HostBaseImpl's constructor and the field
    // copies below see completed data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    pageTitle = p_implData.getPageTitle();
    getViewUrl = p_implData.getGetViewUrl();
    pageDescription = p_implData.getPageDescription();
    enableTriggers = p_implData.getEnableTriggers();
    entitiesHeader = p_implData.getEntitiesHeader();
    showFilters = p_implData.getShowFilters();
    enableLoadAll = p_implData.getEnableLoadAll();
    chartsLibrary = p_implData.getChartsLibrary();
    filterPlaceholderExample = p_implData.getFilterPlaceholderExample();
    defaultFilter = p_implData.getDefaultFilter();
    allEntitiesLabel = p_implData.getAllEntitiesLabel();
    context = p_implData.getContext();
    entities = p_implData.getEntities();
  }

  @Override
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    // The view gets entity type host and is not a standalone page, since it is rendered inside
    // this page; every other option is passed through unchanged.
    SimpleView simpleView = new SimpleView(getTemplateManager()).setEnableTriggers(enableTriggers).setStandalonePage(false).setAllEntitiesLabel(allEntitiesLabel).setFilterPlaceholderExample(filterPlaceholderExample).setEntityType("host").setPageDescription(pageDescription).setShowFilters(showFilters).setContext(context).setEnableLoadAll(enableLoadAll).setDefaultFilter(defaultFilter).setEntities(entities).setChartsLibrary(chartsLibrary).setEntitiesHeader(entitiesHeader);
    // The title and view URL go to the view's render call rather than to setters.
    simpleView.renderNoFlush(jamonWriter, pageTitle, getViewUrl);
    jamonWriter.write("\n");
  }
}
