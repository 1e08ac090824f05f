/*
 * Renders the alerts page body and title bar within the SimpleBase layout. The constructor first
 * fills defaults into the proxy's ImplData for optional arguments the caller never set, then
 * copies every argument into final fields. child_render_2 writes a GenericConfigAndFilters block
 * with search, filters and the classic switch turned off. The title-bar unit writes a TitleBar
 * from the page title and navigation values.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.include.GenericConfigAndFilters;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.include.TitleBar;
import com.wellerix.server.web.common.menu.MenuItem;

import java.util.Map;

public class AlertsPageImpl
  extends com.wellerix.server.web.common.SimpleBaseImpl
  implements AlertsPage.Intf
{
  private final String metadataJsonUrl;
  private final Map<String,String> userSettings;
  private final boolean editIndividualValues;
  private final String pageTitle;
  private final java.util.List<Link> breadcrumbs;
  private final java.util.List<MenuItem> tabs;
  private final String selectedTabText;
  private final java.util.List<MenuItem> pageButtons;
  private final MenuItem actionsMenu;
  private final String customMessage;

  /**
   * Defaults go in only where a caller left the flag off: editIndividualValues becomes true,
   * pageTitle becomes "", and the rest become null. Because each setter turns its flag on, every
   * flag is on after this call. SimpleBaseImpl then adds the inherited arguments' defaults.
   */
  protected static AlertsPage.ImplData __jamon_setOptionalArguments(AlertsPage.ImplData p_implData)
  {
    if(!p_implData.getEditIndividualValues__IsNotDefault())
    {
      p_implData.setEditIndividualValues(true);
    }
    if(!p_implData.getPageTitle__IsNotDefault())
    {
      p_implData.setPageTitle("");
    }
    if(!p_implData.getBreadcrumbs__IsNotDefault())
    {
      p_implData.setBreadcrumbs(null);
    }
    if(!p_implData.getTabs__IsNotDefault())
    {
      p_implData.setTabs(null);
    }
    if(!p_implData.getSelectedTabText__IsNotDefault())
    {
      p_implData.setSelectedTabText(null);
    }
    if(!p_implData.getPageButtons__IsNotDefault())
    {
      p_implData.setPageButtons(null);
    }
    if(!p_implData.getActionsMenu__IsNotDefault())
    {
      p_implData.setActionsMenu(null);
    }
    if(!p_implData.getCustomMessage__IsNotDefault())
    {
      p_implData.setCustomMessage(null);
    }
    com.wellerix.server.web.common.SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public AlertsPageImpl(org.jamon.TemplateManager p_templateManager, AlertsPage.ImplData p_implData)
  {
    // Defaults are applied inside the super call argument, so both SimpleBaseImpl's constructor
    // and the field copies below see completed ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    metadataJsonUrl = p_implData.getMetadataJsonUrl();
    userSettings = p_implData.getUserSettings();
    editIndividualValues = p_implData.getEditIndividualValues();
    pageTitle = p_implData.getPageTitle();
    breadcrumbs = p_implData.getBreadcrumbs();
    tabs = p_implData.getTabs();
    selectedTabText = p_implData.getSelectedTabText();
    pageButtons = p_implData.getPageButtons();
    actionsMenu = p_implData.getActionsMenu();
    customMessage = p_implData.getCustomMessage();
  }

  /**
   * Page body: configuration content driven by the metadata URL and user settings, with
   * editIndividualValues and customMessage passed through from this page's arguments.
   */
  @Override
  protected void child_render_2(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    GenericConfigAndFilters genericConfigAndFilters = new GenericConfigAndFilters(getTemplateManager());
    genericConfigAndFilters.setEditIndividualValues(editIndividualValues);
    // Search, filters and the switch to classic view are fixed off for this page, whatever the
    // caller passed.
    genericConfigAndFilters.setShowSearch(false );
    genericConfigAndFilters.setCustomMessage(customMessage);
    genericConfigAndFilters.setShowFilters(false );
    genericConfigAndFilters.setShowSwitchToClassic(false );
    genericConfigAndFilters.renderNoFlush(jamonWriter, metadataJsonUrl, userSettings);
    jamonWriter.write("\n");
  }


  /**
   * pageTitle is TitleBar's required argument, so an unset title renders as "" rather than null;
   * the other navigation values may be null.
   */
  @Override
  protected void  __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    TitleBar titleBar = new TitleBar(getTemplateManager());
    titleBar.setSelectedTabText(selectedTabText);
    titleBar.setTabs(tabs);
    titleBar.setPageButtons(pageButtons);
    titleBar.setBreadcrumbs(breadcrumbs);
    titleBar.setActionsMenu(actionsMenu);
    titleBar.renderNoFlush(jamonWriter, pageTitle);
    jamonWriter.write("\n");
  }
}
