/*
 * Fills defaults for eight optional arguments and copies them, along with the required getViewUrl,
 * into final fields at construction. At render it hands them all to a SimpleView that writes the
 * chart view inside the hosts frame. Only the default page title is localized; the filter strings
 * default to empty, context and description to null, triggers to off, and filters and load-all to
 * on.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.TemplateManager;

/**
 * The disks overview of all hosts: an embedded view of disk charts, loaded from getViewUrl, under
 * the hosts frame.
 */
public class HardwareDisksOverviewImpl
  extends HardwareHostsBaseImpl
  implements HardwareDisksOverview.Intf
{
  private final String getViewUrl;
  private final String pageTitle;
  private final String filterPlaceholderExample;
  private final String defaultFilter;
  private final boolean enableTriggers;
  private final Map<String,String> context;
  private final boolean showFilters;
  private final String pageDescription;
  private final boolean enableLoadAll;

  /**
   * Each default is applied only when the caller left the argument unset, as shown by its
   * IsNotDefault flag. This level's defaults go in before HardwareHostsBaseImpl's.
   */
  protected static HardwareDisksOverview.ImplData __jamon_setOptionalArguments(HardwareDisksOverview.ImplData p_implData)
  {
    if (! p_implData.getPageTitle__IsNotDefault())
    {
      p_implData.setPageTitle(I18n.t("label.disksOverview"));
    }
    if (! p_implData.getFilterPlaceholderExample__IsNotDefault())
    {
      p_implData.setFilterPlaceholderExample("");
    }
    if (! p_implData.getDefaultFilter__IsNotDefault())
    {
      p_implData.setDefaultFilter("");
    }
    if (! p_implData.getEnableTriggers__IsNotDefault())
    {
      p_implData.setEnableTriggers(false);
    }
    if (! p_implData.getContext__IsNotDefault())
    {
      p_implData.setContext(null);
    }
    if (! p_implData.getShowFilters__IsNotDefault())
    {
      p_implData.setShowFilters(true);
    }
    if (! p_implData.getPageDescription__IsNotDefault())
    {
      p_implData.setPageDescription(null);
    }
    if (! p_implData.getEnableLoadAll__IsNotDefault())
    {
      p_implData.setEnableLoadAll(true);
    }
    HardwareHostsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HardwareDisksOverviewImpl(TemplateManager p_templateManager, HardwareDisksOverview.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // getViewUrl has no default at this level, so the caller's value reaches the view unchanged.
    getViewUrl = p_implData.getGetViewUrl();
    pageTitle = p_implData.getPageTitle();
    filterPlaceholderExample = p_implData.getFilterPlaceholderExample();
    defaultFilter = p_implData.getDefaultFilter();
    enableTriggers = p_implData.getEnableTriggers();
    context = p_implData.getContext();
    showFilters = p_implData.getShowFilters();
    pageDescription = p_implData.getPageDescription();
    enableLoadAll = p_implData.getEnableLoadAll();
  }

  /**
   * Fills the body slot of the hosts frame with the view.
   */
  @Override
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    // The view is embedded in this page; the title bar above already shows the page title.
    SimpleView simpleView = new SimpleView(getTemplateManager()).setEnableTriggers(enableTriggers).setStandalonePage(false).setFilterPlaceholderExample(filterPlaceholderExample).setPageDescription(pageDescription).setShowFilters(showFilters).setContext(context).setEnableLoadAll(enableLoadAll).setDefaultFilter(defaultFilter);
    // pageTitle and getViewUrl are passed as the render call's required arguments; the rest go
    // through the chained setters above.
    simpleView.renderNoFlush(jamonWriter, pageTitle, getViewUrl);
    jamonWriter.write("\n");
  }
}
