/*
 * Holds the rendering bodies behind the LinkWithMenu template. renderNoFlush writes the subclass's
 * child_render_1 output followed by a newline. __jamon_innerUnit__renderLink either wraps the
 * caller's content fragment in a tracked anchor or writes it bare, and it reuses the icon and
 * dropdown helpers. The dropdown builds a MenuList with this template's TemplateManager and lets
 * it write the list items, so menu markup is produced in that template and not here.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.menu.MenuItem;
import com.wellerix.server.web.common.menu.MenuList;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public abstract class LinkWithMenuImpl
  extends AbstractTemplateImpl
  implements LinkWithMenu.Intf
{


  /**
   * There are no top-level optional arguments to default, so the data passes through unchanged.
   */
  protected static LinkWithMenu.ImplData __jamon_setOptionalArguments(LinkWithMenu.ImplData p_implData)
  {
    return p_implData;
  }

  public LinkWithMenuImpl(TemplateManager p_templateManager, LinkWithMenu.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }



  /**
   * Newline follows the subclass output. Subclasses must implement child_render_1 or nothing is
   * written before it.
   */
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    child_render_1(jamonWriter);
    jamonWriter.write("\n");
  }

  protected abstract void child_render_1(final Writer jamonWriter)
    throws IOException;


  /**
   * When makeLink is true, it writes an anchor with the tooltip class and the analytics data
   * attributes, all STRICT_HTML-escaped. The icon (when showIcon is set) and the content go inside
   * the anchor, and the dropdown follows it only if showDropdown is true. When makeLink is false,
   * only the icon and the content are written: url, title, the data attributes and menuItems go
   * unused, and no dropdown appears even if showDropdown is true.
   */
  protected void __jamon_innerUnit__renderLink(final Writer jamonWriter, final String url, final String dataEventCategory, final String dataEvent, final String iconClass, final String title, final boolean makeLink, final boolean showIcon, final List<MenuItem> menuItems, final boolean showDropdown, final Fragment_renderLink__jamon__content content)
    throws IOException
  {
    if (makeLink) {
      jamonWriter.write("\n    <a class=\"showTooltip\" data-event-category=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(dataEventCategory), jamonWriter);
      jamonWriter.write("\" data-event=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(dataEvent), jamonWriter);
      jamonWriter.write("\" title=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(title), jamonWriter);
      jamonWriter.write("\" href=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(url), jamonWriter);
      jamonWriter.write("\">");
      if (showIcon) {
        __jamon_innerUnit__renderIcon(jamonWriter, iconClass);
      }
      content.renderNoFlush(jamonWriter);
      jamonWriter.write("</a>\n    ");
      if (showDropdown) {
        jamonWriter.write("\n    ");
        __jamon_innerUnit__renderDropdown(jamonWriter, menuItems);
        jamonWriter.write("\n    ");
      }
      jamonWriter.write("\n");
    } else {
      jamonWriter.write("\n    ");
      if (showIcon) {
        __jamon_innerUnit__renderIcon(jamonWriter, iconClass);
      }
      content.renderNoFlush(jamonWriter);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }

  /**
   * Supplies false when the caller omits showDropdown, so a link gets no dropdown unless it asks
   * for one.
   */
  protected boolean __jamon__get_Method_Opt_showDropdown_default()
  {
    return false;
  }

  /**
   * A non-breaking space follows the icon, so it stays on the same line as the link text and apart
   * from it.
   */
  protected void __jamon_innerUnit__renderIcon(final Writer jamonWriter, final String iconClass)
    throws IOException
  {
    jamonWriter.write("<i aria-hidden=\"true\" class=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(iconClass), jamonWriter);
    jamonWriter.write("\"></i>&nbsp;");
  }

  /**
   * menuItems goes straight to MenuList, and a new MenuList proxy is made on each call with this
   * template's manager. The surrounding ul must stay open across that call, because the items are
   * written inside it.
   */
  protected void __jamon_innerUnit__renderDropdown(final Writer jamonWriter, final List<MenuItem> menuItems)
    throws IOException
  {
    jamonWriter.write("<div class=\"inlineBlock\">\n    <div class=\"btn-group inline\">\n        <a class=\"dropdown-toggle btn-link\" data-toggle=\"dropdown\"><i aria-hidden=\"true\" class=\"caret valignMiddle\"></i></a>\n        <ul class=\"dropdown-menu\">\n            ");
    MenuList menuList = new MenuList(getTemplateManager());
    menuList.renderNoFlush(jamonWriter, menuItems);
    jamonWriter.write("\n        </ul>\n    </div>\n</div>\n");
  }

  /**
   * Represents the caller's content block. renderLink only calls renderNoFlush on it, so the
   * content is written inline and is never flushed here.
   */
  protected interface Fragment_renderLink__jamon__content {

    void renderNoFlush(final Writer jamonWriter)
      throws IOException;

    Renderer makeRenderer();

  }

}
