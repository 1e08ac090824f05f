/*
 * Writes the HTML for a title bar from the arguments held in TitleBar's holder. The output is an
 * optional breadcrumb strip, a heading with the escaped title, an optional actions control and
 * page buttons, and an optional tab strip. The constructor first fills unset optional arguments
 * with null, then copies every argument into final fields. renderNoFlush reads only those fields
 * and hands each nested widget to its own renderer, which writes to the same writer.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.CompositeMenuItem;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuDropdown;
import com.wellerix.server.web.common.menu.MenuItem;
import com.wellerix.server.web.common.menu.MenuItems;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class TitleBarImpl
  extends org.jamon.AbstractTemplateImpl
  implements TitleBar.Intf
{

  private final String title;
  private final java.util.List<MenuItem> pageButtons;
  private final java.util.List<Link> breadcrumbs;
  private final MenuItem actionsMenu;
  private final java.util.List<MenuItem> tabs;
  private final String selectedTabText;
  /**
   * Every optional argument of this template defaults to null. Because the default goes through
   * the regular setter, its flag is raised too, so once this has run every flag in the holder
   * reads true.
   */
  protected static TitleBar.ImplData __jamon_setOptionalArguments(TitleBar.ImplData p_implData)
  {

    if (!p_implData.getPageButtons__IsNotDefault())
    {
      p_implData.setPageButtons(null);
    }
    if (!p_implData.getBreadcrumbs__IsNotDefault())
    {
      p_implData.setBreadcrumbs(null);
    }
    if (!p_implData.getActionsMenu__IsNotDefault())
    {
      p_implData.setActionsMenu(null);
    }
    if (!p_implData.getTabs__IsNotDefault())
    {
      p_implData.setTabs(null);
    }
    if (!p_implData.getSelectedTabText__IsNotDefault())
    {
      p_implData.setSelectedTabText(null);
    }
    return p_implData;
  }

  public TitleBarImpl(org.jamon.TemplateManager p_templateManager, TitleBar.ImplData p_implData)
  {
    // Defaults are applied inside the super call, before the field copies below, so each copy
    // reads the holder after defaulting.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));

    title = p_implData.getTitle();

    pageButtons = p_implData.getPageButtons();
    breadcrumbs = p_implData.getBreadcrumbs();
    actionsMenu = p_implData.getActionsMenu();
    tabs = p_implData.getTabs();
    selectedTabText = p_implData.getSelectedTabText();
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Breadcrumbs render only for a non-null list with at least one link; an empty list writes
    // nothing, not even an empty container.
    if (breadcrumbs != null && !breadcrumbs.isEmpty())
    {
      jamonWriter.write("\n<div class=\"page-header cmf-breadcrumb-container\">\n  ");
      {
        LinkListRenderer renderer = new LinkListRenderer(getTemplateManager());
        renderer.setClazz("breadcrumb");
        renderer.renderNoFlush(jamonWriter, breadcrumbs);
      }
      jamonWriter.write("\n</div>\n");
    }
    jamonWriter.write("\n\n<div class=\"page-header cmf-page-title\">\n  <div class=\"cui-flex-space-between\">\n    <div class=\"cui-flex-align-center\">\n      <h1>");
    // The title is HTML-escaped, so markup characters in it appear as text rather than tags.
    Escaping.HTML.write(StandardEmitter.valueOf(title), jamonWriter);
    jamonWriter.write("</h1>\n      ");
    // The actions control depends on the runtime type: a CompositeMenuItem becomes a dropdown and
    // a LinkMenuItem becomes a single button for its link. Any other type, null included since
    // instanceof is false for null, writes nothing between the heading and its closing div.
    if (actionsMenu instanceof CompositeMenuItem)
    {
      jamonWriter.write("\n      <div class=\"btn-group\">\n        ");
      {
        MenuDropdown renderer = new MenuDropdown(getTemplateManager());
        renderer.setClazz("btn btn-default btn-sm");
        renderer.renderNoFlush(jamonWriter, actionsMenu);
      }
      jamonWriter.write("\n      </div>\n      ");
    }
    else if (actionsMenu instanceof LinkMenuItem)
    {
      jamonWriter.write("\n      <div class=\"btn-group\">\n        ");
      {
        ButtonLinkRenderer renderer = new ButtonLinkRenderer(getTemplateManager());
        renderer.renderNoFlush(jamonWriter, ((LinkMenuItem) actionsMenu).getLink());
      }
      jamonWriter.write("\n      </div>\n      ");
    }
    jamonWriter.write("\n    </div>\n\n    ");
    // Page buttons, like breadcrumbs, need a non-null, non-empty list. Their renderer is given an
    // empty selected text, whereas the tabs below receive selectedTabText.
    if (pageButtons != null && !pageButtons.isEmpty())
    {
      jamonWriter.write("\n      ");
      {
        MenuItems renderer = new MenuItems(getTemplateManager());
        renderer.setClazz("nav nav-buttons nowrap");
        renderer.renderNoFlush(jamonWriter, pageButtons, "");
      }
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n  </div>\n</div>\n\n");
    // The tab bar is only shown when there is more than one tab
    if (tabs != null && tabs.size() > 1)
    {
      jamonWriter.write("\n<div class=\"page-header cmf-page-nav\">\n  ");
      {
        MenuItems renderer = new MenuItems(getTemplateManager());
        renderer.setClazz("nav nav-tabs");
        renderer.renderNoFlush(jamonWriter, tabs, selectedTabText);
      }
      jamonWriter.write("\n</div>\n");
    }
    jamonWriter.write("\n");
  }
}
