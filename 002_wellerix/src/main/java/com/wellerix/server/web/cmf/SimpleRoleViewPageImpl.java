/*
 * Renders the body of SimpleRoleViewPage at inheritance depth 4. It fills defaults for any
 * optional argument the caller left unset, then copies every argument into final fields. Its hook
 * builds a non-standalone SimpleView for entity type "role" from those fields and renders it with
 * the page title and view URL.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmon.components.ViewFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.TemplateManager;

public class SimpleRoleViewPageImpl
  extends RoleInstanceBaseImpl
  implements SimpleRoleViewPage.Intf
{
  private final String pageTitle;
  private final String getViewUrl;
  private final String filterPlaceholderExample;
  private final ViewFactory.ChartsLibrary chartsLibrary;
  private final boolean enableLoadAll;
  private final boolean enableTriggers;
  private final Map<String, String> context;
  private final String defaultFilter;
  private final boolean showFilters;
  private final String allEntitiesLabel;
  private final String pageDescription;
  private final Map<String, List<ViewFactory.EntityDescription>> entities;
  private final String entitiesHeader;

  /**
   * Applies this page's defaults only where a flag shows no caller value, then hands off to
   * RoleInstanceBaseImpl's defaults. Example: with nothing set, filterPlaceholderExample becomes
   * rackId="/default", enableLoadAll and showFilters become true, and enableTriggers becomes
   * false.
   */
  protected static SimpleRoleViewPage.ImplData __jamon_setOptionalArguments(SimpleRoleViewPage.ImplData p_implData)
  {
    if (!p_implData.getFilterPlaceholderExample__IsNotDefault()) {
      p_implData.setFilterPlaceholderExample("rackId=\"/default\"");
    }
    if (!p_implData.getChartsLibrary__IsNotDefault()) {
      p_implData.setChartsLibrary(null);
    }
    if (!p_implData.getEnableLoadAll__IsNotDefault()) {
      p_implData.setEnableLoadAll(true);
    }
    if (!p_implData.getEnableTriggers__IsNotDefault()) {
      p_implData.setEnableTriggers(false);
    }
    if (!p_implData.getContext__IsNotDefault()) {
      p_implData.setContext(null);
    }
    if (!p_implData.getDefaultFilter__IsNotDefault()) {
      p_implData.setDefaultFilter("");
    }
    if (!p_implData.getShowFilters__IsNotDefault()) {
      p_implData.setShowFilters(true);
    }
    if (!p_implData.getAllEntitiesLabel__IsNotDefault()) {
      p_implData.setAllEntitiesLabel("");
    }
    if (!p_implData.getPageDescription__IsNotDefault()) {
      p_implData.setPageDescription(null);
    }
    if (!p_implData.getEntities__IsNotDefault()) {
      p_implData.setEntities(null);
    }
    if (!p_implData.getEntitiesHeader__IsNotDefault()) {
      p_implData.setEntitiesHeader("");
    }
    RoleInstanceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public SimpleRoleViewPageImpl(TemplateManager p_templateManager, SimpleRoleViewPage.ImplData p_implData)
  {
    // The defaults run as the super argument, before the parent constructor reads the data, so the
    // copies below always see filled values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.pageTitle = p_implData.getPageTitle();
    this.getViewUrl = p_implData.getGetViewUrl();
    this.filterPlaceholderExample = p_implData.getFilterPlaceholderExample();
    this.chartsLibrary = p_implData.getChartsLibrary();
    this.enableLoadAll = p_implData.getEnableLoadAll();
    this.enableTriggers = p_implData.getEnableTriggers();
    this.context = p_implData.getContext();
    this.defaultFilter = p_implData.getDefaultFilter();
    this.showFilters = p_implData.getShowFilters();
    this.allEntitiesLabel = p_implData.getAllEntitiesLabel();
    this.pageDescription = p_implData.getPageDescription();
    this.entities = p_implData.getEntities();
    this.entitiesHeader = p_implData.getEntitiesHeader();
  }

  /**
   * Overrides the hook numbered for inheritance depth 4 and writes this page's view.
   */
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    // Passes every stored option through unchanged. Only the entity type and standalone flag are
    // fixed here.
    SimpleView simpleView = new SimpleView(getTemplateManager())
      .setEnableTriggers(this.enableTriggers)
      .setStandalonePage(false)
      .setAllEntitiesLabel(this.allEntitiesLabel)
      .setFilterPlaceholderExample(this.filterPlaceholderExample)
      .setEntityType("role")
      .setPageDescription(this.pageDescription)
      .setShowFilters(this.showFilters)
      .setContext(this.context)
      .setEnableLoadAll(this.enableLoadAll)
      .setDefaultFilter(this.defaultFilter)
      .setEntities(this.entities)
      .setChartsLibrary(this.chartsLibrary)
      .setEntitiesHeader(this.entitiesHeader);

    // The required title and URL go in at render time, not through setters.
    simpleView.renderNoFlush(jamonWriter, this.pageTitle, this.getViewUrl);

    jamonWriter.write("\n");
  }
}
