/*
 * Renders the frame shared by the pages under the hosts tab. Construction first fills unset
 * optional arguments with defaults, passing on through HostsBaseImpl, then copies the four
 * title-bar values into final fields. At render time the parent calls child_render_3, which hands
 * off to the subclass's child_render_4. The title-bar hook draws a TitleBreadcrumbsAndTimeControl
 * from the stored values.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.TitleBreadcrumbsAndTimeControl;
import com.wellerix.server.web.common.menu.MenuItem;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * The frame of the pages under the hosts tab: a title bar with the page title, breadcrumbs, page
 * buttons and time control, then the page's own body.
 */
public abstract class HardwareHostsBaseImpl
  extends HostsBaseImpl
  implements HardwareHostsBase.Intf
{
  /**
   * Null unless the caller set it. This field and the three below are passed as they stand to the
   * title bar.
   */
  private final List<Link> breadcrumbs;
  private final String pageTitle;
  private final TimeControlModel timeControlModel;
  private final List<MenuItem> pageButtons;

  /**
   * Fills in defaults only for arguments never set: the "Hosts" title, no breadcrumbs, buttons or
   * time control. The parent's defaults are applied afterwards.
   */
  protected static HardwareHostsBase.ImplData __jamon_setOptionalArguments(
    final HardwareHostsBase.ImplData p_implData)
  {
    if (!p_implData.getBreadcrumbs__IsNotDefault())
    {
      p_implData.setBreadcrumbs(null);
    }
    if (!p_implData.getPageTitle__IsNotDefault())
    {
      p_implData.setPageTitle(I18n.t("label.hosts"));
    }
    if (!p_implData.getTimeControlModel__IsNotDefault())
    {
      p_implData.setTimeControlModel(null);
    }
    if (!p_implData.getPageButtons__IsNotDefault())
    {
      p_implData.setPageButtons(null);
    }
    HostsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HardwareHostsBaseImpl(org.jamon.TemplateManager p_templateManager,
                               HardwareHostsBase.ImplData p_implData)
  {
    // Defaults must be applied before super runs and before the fields below are read, so an
    // argument that was never set reads as its default, for example pageTitle as the localized
    // hosts label.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    breadcrumbs = p_implData.getBreadcrumbs();
    pageTitle = p_implData.getPageTitle();
    timeControlModel = p_implData.getTimeControlModel();
    pageButtons = p_implData.getPageButtons();
  }

  @Override
  protected void child_render_3(final Writer jamonWriter)
    throws IOException
  {
    // Indents the child body by two spaces in the output; this whitespace only shapes the markup.
    jamonWriter.write("\n  ");
    child_render_4(jamonWriter);
    jamonWriter.write("\n");
  }

  protected abstract void child_render_4(final Writer jamonWriter)
    throws IOException;

  @Override
  protected void __jamon_innerUnit__renderTitleBar(final Writer jamonWriter)
    throws IOException
  {
    // A fresh include is built on each render. The page title is its required argument, and the
    // other values go in through setters before renderNoFlush.
    TitleBreadcrumbsAndTimeControl titleBreadcrumbsAndTimeControl = new TitleBreadcrumbsAndTimeControl(getTemplateManager());
    titleBreadcrumbsAndTimeControl.setBreadcrumbs(breadcrumbs);
    titleBreadcrumbsAndTimeControl.setPageButtons(pageButtons);
    titleBreadcrumbsAndTimeControl.setTimeControlModel(timeControlModel);
    titleBreadcrumbsAndTimeControl.renderNoFlush(jamonWriter, pageTitle);
    jamonWriter.write("\n");
  }
}
